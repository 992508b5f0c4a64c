/*
 * The justice jobs as players and an admin run them on the stand-in server beside a settlement:
 * an attack, a murder or vandalism opens a case and calls wither-skeleton guards; the fine is paid
 * by option number, by item or with "ok" once the items are there (and not with too little);
 * the guards walk after the player and catch up from afar; refusing sets them on the player,
 * killing them ends the case at a cost, dying closes it; quitting, joining and changing worlds
 * pause the guards, and an ignored demand turns hostile;
 * /lrpg justice list, pardon and clear. Every player gets a place of their own, so the cases of one
 * test never meet another's.
 */
package com.jaldevik.livingrpg.justice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JusticeJobsTest {

    /**
     * Static so the one directory holds the config that StandIn.config edits for the whole class.
     */
    @TempDir
    static Path runDir;

    private StandInServer server;

    @BeforeAll
    void buildTheSettlement() {
        server = Village.start(runDir);
        // The shortest payment window (15 s) gives a 10 s demand, so a test can wait one out.
        StandIn.config(server, runDir, "payment-seconds: 120", "payment-seconds: 15");
    }

    @AfterAll
    void stop() {
        // Village.start throws before returning when no settlement is built, leaving server null.
        if (server != null) {
            server.stop();
        }
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    /** The reputation line of the player in the settlement, as an admin reads it. */
    private String reputation(String player) {
        // Takes the first line with "- " from the admin's /lrpg rep output; with none it gives "",
        // so the contains checks below fail and print it.
        return run("Alex: /lrpg rep " + player).lines().filter(line -> line.contains("- ")).findFirst().orElse("");
    }

    @Test
    void anAttackOpensACaseAndTheFineIsPaidByOptionNumber() {
        Village.join(server, "Bea", 50, 0);
        server.run("Bea: give emerald 3");
        // Bea holds 3 emeralds; an attack on a villager demands 1 of them as option 1 and calls
        // two guards.
        String crime = run("Bea: hit villager");
        assertTrue(crime.contains("Stop there, Bea! We are looking for you for attacking a villager.")
                && crime.contains("1. 1x emerald"), crime);
        assertEquals(2, Village.guardsNear(server, "Bea").size());
        assertTrue(reputation("Bea").contains(": -6 (Neutral)"), reputation("Bea"));
        assertTrue(run("Alex: /lrpg justice list").contains("Bea | demanding payment"));

        // "1" picks the first listed option; the +6 undoes the attack's -6, back to 0.
        String paid = run("Bea: say 1");
        assertTrue(paid.contains("Payment received: 1x emerald") && paid.contains("Settlement reputation: +6 -> 0."), paid);
        // The chosen number reaches the guard as a private line and never appears as public chat.
        assertTrue(paid.contains("You -> Dark Guard: 1") && !paid.contains("<Bea>"), paid);
        // 3 emeralds less the 1 paid leaves 2.
        assertTrue(run("Bea: inv").contains("EMERALD x2"));
        assertTrue(Village.guardsNear(server, "Bea").isEmpty());
        assertFalse(run("Alex: /lrpg justice list").contains("Bea |"));

        // The victim got 4 of its 5 points back: -1, and a blow within the cooldown costs 1 more.
        Matcher victim = Pattern.compile("The last name on the report is (\\S+)\\.").matcher(crime);
        assertTrue(victim.find(), crime);
        assertTrue(run("Bea: hit " + victim.group(1)).contains(victim.group(1) + ": Hey! Do not hit me again. Relationship: -2"));
        // Pardoning leaves Bea with no open case or guards while the other tests share the server.
        server.run("Alex: /lrpg justice pardon Bea");
    }

    @Test
    void guardsEscortTheOffenderAndCatchUpFromAfar() {
        Village.join(server, "Quy", -20, -60);
        server.run("Quy: hit villager");
        assertEquals(2, Village.guardsNear(server, "Quy").size());

        // 20 blocks south of the crime: no guard is within 6 blocks right after the jump, and 160
        // ticks later both have walked up.
        server.run("Quy: tp -20 65 -80");
        assertTrue(Village.guardsNear(server, "Quy", 6).isEmpty());
        server.tick(160);
        assertEquals(2, Village.guardsNear(server, "Quy", 6).size());

        // A further 70-block jump; 40 ticks later both guards are within the default 10 blocks.
        server.run("Quy: tp -20 65 -150");
        server.tick(40);
        assertEquals(2, Village.guardsNear(server, "Quy").size());
        server.run("Alex: /lrpg justice pardon Quy");
    }

    @Test
    void tooLittleToPayKeepsTheItemsUntilOkPaysTheChosenOne() {
        Village.join(server, "Cid", -50, 0);
        server.run("Cid: give iron_ingot 1");
        server.run("Cid: hit villager");

        // Cid holds 1 iron ingot and the iron option asks for 2: nothing is taken and the case
        // waits in the paying state.
        String tooLittle = run("Cid: say I will pay with iron");
        assertTrue(tooLittle.contains("You do not have enough. You have 15 seconds.")
                && tooLittle.contains("say I have 2x iron ingot"), tooLittle);
        assertTrue(run("Cid: inv").contains("IRON_INGOT x1"));
        assertTrue(run("Alex: /lrpg justice list").contains("Cid | paying"));

        // Now 3 ingots; "ok" pays the option chosen before, leaving 1.
        server.run("Cid: give iron_ingot 2");
        String paid = run("Cid: say ok");
        assertTrue(paid.contains("Payment received: 2x iron ingot"), paid);
        assertTrue(run("Cid: inv").contains("IRON_INGOT x1"));
        assertFalse(run("Alex: /lrpg justice list").contains("Cid |"));
    }

    @Test
    void guardsCannotBeHurtUntilARefusalSetsThemOnThePlayer() {
        Village.join(server, "Dag", 0, 50);
        Village.join(server, "Eli", 0, 56);
        server.run("Dag: hit villager");
        List<String> guards = Village.guardsNear(server, "Dag");

        // While payment is demanded the guards take no damage, from a bystander or from the
        // offender.
        String blocked = run("Eli: hit " + guards.get(0));
        assertTrue(blocked.contains("Do not make this worse") && blocked.contains("EntityDamageByEntityEvent cancelled"), blocked);
        assertTrue(run("Dag: hit " + guards.get(0)).contains("EntityDamageByEntityEvent cancelled"));

        // The refusal is recognised in Spanish too.
        assertTrue(run("Dag: say no pagaré").contains("Then you will answer by force."));
        // -6 for the attack and -12 for the refusal make -18.
        assertTrue(reputation("Dag").contains(": -18 (Neutral)"), reputation("Dag"));
        assertTrue(run("Alex: /lrpg justice list").contains("Dag | hostile"));
        // The extra argument deals 3 damage: 20.0 health drops to 17.0.
        assertTrue(run("Dag: hit " + guards.get(0) + " 3").contains("Dark Guard health 17.0/20.0"));

        // 400 ticks give the hostile guards time to strike Dag down.
        String fight = StandIn.text(server.tick(400));
        assertTrue(fight.contains("Dark Guard hits Dag") && fight.contains("[to Dag] Dark Guard: Your debt is closed by your fall."), fight);
        // The refusal already cost the village's penalty: the fall adds none.
        assertFalse(fight.contains("[to Dag] The village will remember"), fight);
        assertTrue(reputation("Dag").contains(": -18 (Neutral)"), reputation("Dag"));
    }

    @Test
    void killingTheGuardsEndsTheCaseAtACostAndWitnessesRefuseWork() {
        Village.join(server, "Fay", 0, -50);
        server.run("Fay: hit villager");
        server.run("Fay: say I refuse");
        List<String> guards = Village.guardsNear(server, "Fay");
        assertEquals(2, guards.size());

        // With one guard still alive the case is not over.
        assertFalse(run("Fay: kill " + guards.get(0)).contains("You defeated the guard"));
        String last = run("Fay: kill " + guards.get(1));
        assertTrue(last.contains("You defeated the guard."), last);
        assertFalse(run("Alex: /lrpg justice list").contains("Fay |"));
        // No item entities lie within 12 blocks of Fay's place at 0 -50: the guards' deaths left
        // no drops there.
        assertTrue(StandIn.entities(server, null).stream().noneMatch(e -> e.type().equals("ITEM") && Math.hypot(e.x(), e.z() + 50) < 12));
        // -6 for the blow, -12 for the refusal, -30 for the case's guards, -20 from the witnesses.
        assertTrue(reputation("Fay").contains(": -68 (Outlaw)"), reputation("Fay"));

        // The villager nearest Fay's place is one that saw the fight.
        Seen villager = StandIn.entities(server, null, "VILLAGER").stream()
                .min((a, b) -> Double.compare(Math.hypot(a.x(), a.z() + 50), Math.hypot(b.x(), b.z() + 50))).orElseThrow();
        // Fay stands one block south of that villager to talk to it.
        server.run("Fay: tp " + villager.x() + " 65 " + (villager.z() + 1));
        server.run("Fay: click " + villager.id());
        String asked = StandIn.say(server, "Fay", "do you have a quest for me");
        assertTrue(asked.contains("I saw you fight the guard. Give me"), asked);

        server.run("Fay: tp 0 65 -50");
        String again = run("Fay: hit villager");
        // The higher fine turns the single emerald of an attack into two.
        assertTrue(again.contains("Your fine is 20% higher.") && again.contains("1. 2x emerald"), again);
        server.run("Alex: /lrpg justice pardon Fay");
    }

    @Test
    void aMurderRaisesTheFineAndCostsMore() {
        Village.join(server, "Gus", 40, 40);
        // The killing blow is an attack (-6, one point) before it is a murder (-28, four points):
        // 40 x (1 + 4 x 0.06) = 49.6, five emeralds.
        String murder = run("Gus: kill villager");
        assertTrue(murder.contains("for villager murders") && murder.contains("blood debt")
                && murder.contains("1. 5x emerald"), murder);
        assertTrue(run("Alex: /lrpg justice list").contains("Gus | demanding payment"));
        // -6 for the attack and -28 for the murder make -34, which reads as Distrusted.
        assertTrue(reputation("Gus").contains(": -34 (Distrusted)"), reputation("Gus"));
        server.run("Alex: /lrpg justice pardon Gus");
    }

    @Test
    void dyingClosesAnUnpaidCaseUnlessConfiguredToKeepIt() {
        Village.join(server, "Hal", -40, -40);
        server.run("Hal: hit villager");
        // An admin's kill of Hal counts as Hal's fall, costing 6 more reputation and closing the
        // case.
        String fall = run("Alex: kill Hal");
        assertTrue(fall.contains("Your debt is closed by your fall.") && fall.contains("fell without paying your fine")
                && fall.contains("Settlement reputation: -12 -> -18."), fall);
        assertFalse(run("Alex: /lrpg justice list").contains("Hal |"));

        // The changed setting must be put back in the finally block, since later tests share this
        // config.
        StandIn.config(server, runDir, "death-clears-case: true", "death-clears-case: false");
        try {
            Village.join(server, "Ida", 40, -40);
            server.run("Ida: hit villager");
            assertTrue(run("Alex: kill Ida").contains("Dying does not settle your debt."));
            assertTrue(run("Alex: /lrpg justice list").contains("Ida | demanding payment"));
            // The kept case no longer has guards beside the dead player.
            assertTrue(Village.guardsNear(server, "Ida").isEmpty());
        } finally {
            StandIn.config(server, runDir, "death-clears-case: false", "death-clears-case: true");
            server.run("Alex: /lrpg justice pardon Ida");
        }
    }

    /**
     * One wait of the 10 s demand serves four jobs: guards leave on quit and on a world change and
     * come back 5 s later, the pause moves the deadline, /lrpg justice clear sends guards away for
     * 5 s, and the demand nobody answered turns hostile.
     */
    @Test
    void pausedGuardsComeBackAndAnIgnoredDemandTurnsHostile() throws InterruptedException {
        // Four players at four separate places commit the crime almost together, so their 10 s
        // demands run out at the same time.
        Village.join(server, "Jon", -40, 40);
        Village.join(server, "Kai", 60, 20);
        Village.join(server, "Lou", -60, 20);
        Village.join(server, "Max", 20, 60);
        for (String player : List.of("Jon", "Kai", "Lou", "Max")) {
            server.run(player + ": hit villager");
        }
        // The demand runs on wall-clock time, so the wait below is measured from this moment.
        long crimes = System.currentTimeMillis();

        // Kai's guards leave on quit while the case stays listed as demanding payment and marked
        // offline.
        server.run("quit Kai");
        assertTrue(Village.guardsNear(server, "Jon").size() == 2 && run("Alex: /lrpg justice list").contains("Kai | demanding payment | "));
        assertTrue(run("Alex: /lrpg justice list").contains("(offline)"));
        assertTrue(run("join Kai").contains("Wanted. Your case is still open"));
        assertTrue(Village.guardsNear(server, "Kai").isEmpty());

        // Going to another world sends Lou's guards away, and coming back does not bring them at
        // once.
        assertTrue(run("Lou: tp -60 65 20 world_nether").contains("the guard cannot follow you here"));
        server.run("Lou: tp -60 65 20 world");
        assertTrue(Village.guardsNear(server, "Lou").isEmpty());

        // clear removes Max's guards although Max keeps the case.
        assertTrue(Village.guardsNear(server, "Max").size() == 2 && run("Alex: /lrpg justice clear").contains("Guards removed:"));
        assertTrue(Village.guardsNear(server, "Max").isEmpty());

        // Sleeps until 10.5 s after the crimes, then 40 ticks: Jon's demand has run out and the 5
        // s pauses of Kai, Lou and Max are over.
        Thread.sleep(Math.max(0, crimes + 10_500 - System.currentTimeMillis()));
        String later = StandIn.text(server.tick(40));
        assertTrue(later.contains("[to Jon] Dark Guard: Ignoring the guard is also an answer."), later);
        assertTrue(later.contains("[to Kai] Dark Guard: We found you.") && later.contains("[to Lou] Dark Guard: We found you."), later);
        // Max's guards come back without the line said to Kai and Lou.
        assertFalse(later.contains("[to Max] Dark Guard: We found you."), later);
        for (String player : List.of("Kai", "Lou", "Max")) {
            assertEquals(2, Village.guardsNear(server, player).size(), player);
        }
        String list = run("Alex: /lrpg justice list");
        // The pause pushed Kai's and Lou's deadlines past this moment, so only Jon's case turned
        // hostile.
        assertTrue(list.contains("Jon | hostile") && list.contains("Kai | demanding payment") && list.contains("Lou | demanding payment"), list);
        for (String player : List.of("Jon", "Kai", "Lou", "Max")) {
            // Clears all four cases so no guard stays on the shared server.
            server.run("Alex: /lrpg justice pardon " + player);
        }
    }

    @Test
    void anAdminPardonsACaseAndUnknownPlayersAreReported() {
        Village.join(server, "Ned", 60, -20);
        server.run("Ned: hit villager");
        String pardon = run("Alex: /lrpg justice pardon Ned");
        // The pardon speaks to Ned through the guard and reports to the admin, then removes the
        // guards.
        assertTrue(pardon.contains("[to Ned] Dark Guard: You have been pardoned.") && pardon.contains("Ned's case was pardoned."), pardon);
        assertTrue(Village.guardsNear(server, "Ned").isEmpty());
        assertTrue(run("Alex: /lrpg justice pardon Ned").contains("Ned has no open case."));
        assertTrue(run("Alex: /lrpg justice pardon Nobody").contains("Player not found: Nobody"));
        // Ned is not an op, so the admin subcommand is refused.
        assertTrue(run("Ned: /lrpg justice list").contains("You do not have permission."));
    }

    @Test
    void vandalisingGeneratedBlocksOpensACaseButBypassIsExempt() throws Exception {
        // Both settings turn planks breaking into a crime; the finally block restores them in
        // reverse order.
        StandIn.config(server, runDir, "protect-generated-blocks: false", "protect-generated-blocks: true");
        StandIn.config(server, runDir, "protect-generated-action: \"no-drops\"", "protect-generated-action: \"crime\"");
        try {
            int[] block = generatedBlock();
            // Oli stands 3 blocks south of the chosen block.
            Village.join(server, "Oli", block[0], block[2] + 3);
            String broke = run("Oli: break " + block[0] + " " + block[1] + " " + block[2]);
            assertTrue(broke.contains("for wrecking village buildings") && broke.contains("Oli broke"), broke);
            // Breaking one generated block costs 3 reputation.
            assertTrue(reputation("Oli").contains(": -3 (Neutral)"), reputation("Oli"));
            server.run("Alex: /lrpg justice pardon Oli");

            Village.join(server, "Pia", -60, -20);
            // With the bypass permission the hit opens no case, calls no guards and gives Pia no
            // reputation record at all.
            server.run("perm Pia livingrpg.justice.bypass true");
            String hit = run("Pia: hit villager");
            assertFalse(hit.contains("Stop there"), hit);
            assertTrue(Village.guardsNear(server, "Pia").isEmpty());
            assertTrue(run("Alex: /lrpg rep Pia").contains("You do not have reputation in any village yet."));
        } finally {
            StandIn.config(server, runDir, "protect-generated-action: \"crime\"", "protect-generated-action: \"no-drops\"");
            StandIn.config(server, runDir, "protect-generated-blocks: true", "protect-generated-blocks: false");
        }
    }

    /** x y z of one planks block the settlement placed, read from the plugin's database. */
    private int[] generatedBlock() throws Exception {
        // The lowest row by x, then z, then y picks the same block each run; try-with-resources
        // closes the result, statement and connection.
        try (Connection connection = StandIn.database(runDir);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT x, y, z FROM generated_blocks WHERE world = 'world'"
                     + " AND placed_material LIKE '%PLANKS' AND y > 64 ORDER BY x, z, y LIMIT 1")) {
            // Fails if the settlement stored no planks above y 64 in the world called world.
            assertTrue(rs.next());
            return new int[] {rs.getInt(1), rs.getInt(2), rs.getInt(3)};
        }
    }
}
