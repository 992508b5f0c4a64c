/*
 * Handing a delivery in to its giver: short of items the NPC says how many are missing and takes
 * nothing; with all of them it takes exactly the asked amount and pays the offered reward; an NPC
 * the player has angered takes the goods and keeps the reward.
 */
package com.jaldevik.livingrpg.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class QuestHandInTest {

    /**
     * Kept as a string because each test compiles it again on the offer text. Group 1 is the
     * amount asked for and group 2 the item's English name.
     */
    private static final String DELIVERY = "Objective: Deliver (\\d+) ([a-z ]+)\\.";
    /**
     * Groups hold the reward's item count, the item's English name and the XP.
     */
    private static final Pattern REWARD = Pattern.compile("Reward: (\\d+) ([a-z ]+) \\+ (\\d+) XP");

    @TempDir
    Path runDir;

    private StandInServer server;
    private StandIn.Npc npc;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
        npc = StandIn.npc(server, "Alex", "farmer");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void aDeliveryShortOfItemsIsRefusedAndAFullOneIsRewarded() {
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Farmhand", npc, DELIVERY);
        String player = offer.player();
        Matcher asked = Pattern.compile(DELIVERY).matcher(offer.text());
        Matcher reward = REWARD.matcher(offer.text());
        // Both patterns must match before any group is read, or group() would throw.
        assertTrue(asked.find() && reward.find(), offer.text());
        int amount = Integer.parseInt(asked.group(1));
        Material item = material(asked.group(2));
        server.run(player + ": /lrpg quest accept");

        // One short of the asked amount, so the NPC's reply must say exactly "1 more".
        server.run(player + ": give " + item + " " + (amount - 1));
        String short1 = StandIn.say(server, player, "here you go");
        assertTrue(short1.contains(npc + ": You still need 1 more " + asked.group(2) + "."), short1);
        // A refused hand-in takes nothing: all amount - 1 items are still held.
        assertEquals(amount - 1, count(player, item));

        // The player now holds amount + 4 items; for an ask of 8 that is 12. Taking exactly 8
        // leaves 4, which the count below checks.
        server.run(player + ": give " + item + " 5");
        String done = StandIn.say(server, player, "here you go");
        assertTrue(done.contains("Reward: " + reward.group(1) + " " + reward.group(2) + " + " + reward.group(3) + " XP")
                && done.contains(npc + ": Thank you. I will remember this."), done);
        assertEquals(4, count(player, item));
        // Checked as at least the reward amount, not an exact count.
        assertTrue(count(player, material(reward.group(2))) >= Integer.parseInt(reward.group(1)));
        assertTrue(StandIn.text(server.run(player + ": /lrpg quest list")).contains("You have no active quests"));
    }

    @Test
    void anAngryNpcTakesTheGoodsButKeepsTheReward() {
        // Before the offer is taken, the callback sets this player's standing with the NPC, here
        // with -30, so the NPC starts out angry.
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Rude", npc, DELIVERY,
                player -> QuestWorld.standing(runDir, npc, player, -30, 0));
        String player = offer.player();
        Matcher asked = Pattern.compile(DELIVERY).matcher(offer.text());
        Matcher reward = REWARD.matcher(offer.text());
        assertTrue(asked.find() && reward.find(), offer.text());
        int amount = Integer.parseInt(asked.group(1));
        Material paid = material(reward.group(2));
        server.run(player + ": /lrpg quest accept");
        server.run(player + ": give " + material(asked.group(2)) + " " + amount);

        String done = StandIn.say(server, player, "here you go");
        // Even an angry NPC answers a full hand-in, and the reply shows the relationship after it.
        assertTrue(done.contains(npc + ": You brought what I asked for, but I will not reward you.")
                && done.contains("Relationship: -23"), done);
        // Every delivered item is gone and none of the reward item was paid out.
        assertEquals(0, count(player, material(asked.group(2))));
        assertEquals(0, count(player, paid));
    }

    /**
     * The English name goes through enumName to a Material constant. A name with no matching
     * constant makes valueOf throw, which fails the test.
     */
    private static Material material(String englishName) {
        return Material.valueOf(QuestWorld.enumName(englishName));
    }

    /**
     * Sums the stack amounts over the whole inventory, since items can be split over several
     * stacks; empty slots come back as null and are skipped.
     */
    private int count(String player, Material material) {
        Player online = server.getPlayerExact(player);
        int total = 0;
        for (ItemStack stack : online.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }
}
