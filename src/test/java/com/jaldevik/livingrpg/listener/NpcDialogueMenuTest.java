/*
 * The NPC dialogue menu and the small services behind it, with the local dialogue (AI off), as
 * players use them on the stand-in server: the [Ask for a quest], [Rumors], [Food], [Follow me] and
 * [Goodbye] buttons through /lrpg dialog <token> <action>; food with its per-NPC and global
 * cooldowns and refusals; rumours with their per-player cooldown; follow me and stop, and the
 * leash. Error paths: a bad, missing or someone else's token, an unknown action, a menu used from
 * too far.
 */
package com.jaldevik.livingrpg.listener;

import static com.jaldevik.livingrpg.StandIn.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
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
class NpcDialogueMenuTest {

    @TempDir
    static Path runDir;

    private StandInServer server;
    private StandIn.Npc farmer;
    private StandIn.Npc hunter;

    @BeforeAll
    void start() {
        server = StandIn.startWithAlex(runDir);
        // The farmer at 2.5 2.5, the hunter at 22.5 2.5: each player below has one of them alone
        // within the conversation radius.
        farmer = StandIn.npc(server, "Alex", "farmer");
        run("Alex: tp 20.5 65 0.5");
        hunter = StandIn.npc(server, "Alex", "hunter");
        // Another village for the rumours, made before anyone asks (the plugin keeps its list of
        // villages for 30 s).
        run("Alex: tp 300.5 65 300.5");
        assertTrue(run("Alex: /lrpg npc settlement").contains("building the settlement"));
        assertTrue(StandIn.text(server.tick(200)).contains("Settlement created"));
        run("Alex: tp 0.5 65 0.5");
        server.tick(20);
    }

    @AfterAll
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    private String menuOf(String player, StandIn.Npc npc) {
        return StandIn.token(say(server, player, "@" + npc.name() + " hello"));
    }

    @Test
    void menuButtonsOfferAQuestRumoursFoodFollowAndGoodbye() {
        StandIn.join(server, "Bea", false);
        String token = StandIn.token(run("Bea: /lrpg talk"));

        String quest = run("Bea: /lrpg dialog " + token + " quest");
        assertTrue(quest.contains("[Accept]{/lrpg quest accept ") && quest.contains("[Decline]{/lrpg quest decline "), quest);
        assertTrue(run("Bea: /lrpg dialog " + token + " rumors").contains("[to Bea] " + farmer.name() + ": "));

        assertTrue(run("Bea: /lrpg dialog " + token + " food").contains(farmer.name() + ": Here, but you owe me a favor."));
        assertTrue(run("Bea: inv").contains("slot 0: BREAD x3"));

        assertTrue(run("Bea: /lrpg dialog " + token + " follow").contains(farmer.name() + ": I will follow you"));
        assertTrue(say(server, "Bea", "stop").contains(farmer.name() + ": I will stay around here."));

        String bye = run("Bea: /lrpg dialog " + token + " bye");
        assertTrue(bye.contains("You say goodbye to " + farmer.name()), bye);
        assertTrue(run("Bea: /lrpg cancel").contains("You do not have an active NPC conversation."));
    }

    @Test
    void aBadMissingOrForeignTokenAnUnknownActionAndDistanceAreRefused() {
        StandIn.join(server, "Cid", false);
        StandIn.join(server, "Dan", false);
        server.tick(20);
        String token = menuOf("Cid", farmer);
        String expired = "Those options expired. Talk to the NPC again.";

        assertTrue(run("Cid: /lrpg dialog abcdefgh food").contains(expired));
        assertTrue(server.run("lrpg dialog " + token + " food").isEmpty());
        assertTrue(run("Cid: /lrpg dialog").contains(expired));
        assertTrue(run("Cid: /lrpg dialog " + token + " dance").contains(expired));
        // A token is only good for the player it was given to.
        assertTrue(run("Dan: /lrpg dialog " + token + " food").contains(expired));
        assertTrue(run("Dan: inv").lines().noneMatch(line -> line.contains("slot")));

        // 12 blocks is the menu's reach (conversation radius + 4): at 14.1 it refuses.
        run("Cid: tp 2.5 65 16.6");
        assertTrue(run("Cid: /lrpg dialog " + token + " food").contains("You are too far from " + farmer.name()));
        assertTrue(run("Cid: inv").lines().noneMatch(line -> line.contains("slot")));
        run("Cid: tp 0.5 65 0.5");
        // Upper case is the same token.
        assertTrue(run("Cid: /lrpg dialog " + token.toUpperCase() + " food").contains(farmer.name() + ": Here"));
    }

    @Test
    void foodIsGivenOnceAndRefusedOnCooldownWithFoodCarriedOrLyingAround() {
        StandIn.join(server, "Eve", false);
        server.tick(20);
        assertTrue(say(server, "Eve", "@" + farmer.name() + " I am hungry").contains(farmer.name() + ": Here, but you owe me a favor."));
        assertTrue(run("Eve: inv").contains("slot 0: BREAD x3"));
        // Three breads are less than four: the farmer's own cooldown answers.
        assertTrue(say(server, "Eve", "any food?").contains("I already gave you supplies recently."));

        run("Eve: tp 20.5 65 0.5");
        server.tick(20);
        assertTrue(say(server, "Eve", "@" + hunter.name() + " food please").contains("Someone already gave you food recently."));
        run("Eve: give BREAD 1");
        assertTrue(say(server, "Eve", "food please").contains("You already carry food."));
        run("Eve: drop 0");
        assertTrue(say(server, "Eve", "food please").contains("There is food on the ground nearby."));
    }

    @Test
    void rumoursPointToAnotherVillageOrAMineAndMakeThePlayerWait() {
        StandIn.join(server, "Fay", false);
        StandIn.join(server, "Gus", false);
        StandIn.join(server, "Hal", false);
        server.tick(20);

        String village = say(server, "Fay", "@" + farmer.name() + " any rumors of another village?");
        Matcher at = Pattern.compile("I heard village activity near X (-?\\d+), Z (-?\\d+)\\. Ask for (\\S+) if you reach it").matcher(village);
        assertTrue(at.find(), village);
        assertEquals(300, Integer.parseInt(at.group(1)), 25);
        assertEquals(300, Integer.parseInt(at.group(2)), 25);
        assertTrue(say(server, "Fay", "and rumors of danger?").contains(farmer.name() + ": Slow down, let me think..."));

        String mine = say(server, "Gus", "@" + farmer.name() + " rumors about the mines?");
        Matcher ore = Pattern.compile("If you want ore, try toward X (-?\\d+), Z (-?\\d+)\\.").matcher(mine);
        assertTrue(ore.find(), mine);
        assertEquals(0, Integer.parseInt(ore.group(1)) % 25);
        assertTrue(Math.abs(Integer.parseInt(ore.group(2))) <= 150, mine);

        // Trust (relationship + half the village reputation) below 35 keeps danger to itself.
        assertTrue(say(server, "Hal", "@" + farmer.name() + " any danger around?").contains("Dangerous rumors are not shared with just anyone."));
    }

    @Test
    void anNpcFollowsUntilToldToStopAndNotBeyondItsHome() {
        StandIn.join(server, "Ivy", false);
        run("Ivy: tp 20.5 65 0.5");
        server.tick(20);
        assertTrue(say(server, "Ivy", "@" + hunter.name() + " follow me").contains(hunter.name() + ": I will follow you"));
        run("Ivy: tp 20.5 65 10.5");
        // Two runs of the NPC movement (every 240 ticks) at least: the hunter reaches Ivy.
        server.tick(500);
        Seen at = hunterAt();
        assertTrue(at.distance(20.5, 10.5) <= 3.5, "the hunter stands at " + at.x() + " " + at.z());

        assertTrue(say(server, "Ivy", "@" + hunter.name() + " stop").contains(hunter.name() + ": I will stay around here."));
        run("Ivy: tp 20.5 65 20.5");
        server.tick(500);
        Seen stayed = hunterAt();
        assertTrue(stayed.distance(20.5, 20.5) > 5, "the hunter stands at " + stayed.x() + " " + stayed.z());

        run("Ivy: tp " + stayed.x() + " 65 " + (stayed.z() + 1));
        server.tick(20);
        say(server, "Ivy", "@" + hunter.name() + " follow me");
        // 40 blocks from the hunter's home is beyond its wander radius (30).
        run("Ivy: tp 20.5 65 42.5");
        assertTrue(StandIn.text(server.tick(260)).contains(hunter.name() + ": I cannot go any further, I might get lost."));
    }

    private Seen hunterAt() {
        return StandIn.entities(server, "world", "VILLAGER").stream()
                .filter(e -> e.line().contains(hunter.name())).findFirst().orElseThrow();
    }
}
