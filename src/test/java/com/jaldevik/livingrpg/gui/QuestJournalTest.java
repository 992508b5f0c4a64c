/*
 * The quest journal and tracking: /lrpg quest opens the journal; a left click tracks the quest with
 * a compass that points at its target and shows the action bar in hand, and the stop button takes
 * it back; a right click asks before abandoning; a dropped compass ends tracking; a full inventory
 * gets no compass; a handed-in quest stops being tracked.
 */
package com.jaldevik.livingrpg.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.quest.QuestWorld;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Before each test a fresh server with Alex and a farmer is started, the farmer is asked for a
 * quest through QuestWorld.ask, its title is kept, and Alex accepts it, so each test begins with
 * one active quest as journal entry 1. Journal and confirm screens act on the tick after a click,
 * hence the server.tick(1) after each slot. compassSlot scans Alex's inventory for a compass whose
 * name holds "Tracking: ", which tells whether tracking handed one out or took it back.
 */
class QuestJournalTest {

    @TempDir
    Path runDir;

    private StandInServer server;
    private StandIn.Npc npc;
    /**
     * The offer text is kept because it may name the zone the compass should point at.
     */
    private String offer;
    private String title;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
        npc = StandIn.npc(server, "Alex", "farmer");
        offer = QuestWorld.ask(server, "Alex", npc);
        title = QuestWorld.title(offer);
        // Accepting with no id takes the offer just made.
        server.run("Alex: /lrpg quest accept");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void aLeftClickTracksTheQuestWithACompassUntilStopped() {
        String journal = StandIn.text(server.run("Alex: /lrpg quest"));
        assertTrue(journal.contains("[inventory open] Quest Journal (18 slots)")
                && journal.contains("slot 0: ENCHANTED_BOOK x1 '#1 " + title + "'")
                && journal.contains("Given by: " + npc), journal);

        server.run("Alex: slot 0");
        String tracked = StandIn.text(server.tick(1));
        // Choosing to track closes the journal.
        assertTrue(tracked.contains("[inventory closed]") && tracked.contains("Now tracking " + title + ". Follow the compass."), tracked);
        assertTrue(compassSlot() >= 0);
        Location target = server.getPlayerExact("Alex").getCompassTarget();
        // The compass line printed to Alex must give the block coordinates of his compass target.
        assertTrue(tracked.contains("[to Alex] [compass] world " + target.getBlockX() + " " + target.getBlockY() + " "
                + target.getBlockZ()), tracked);
        // When the offer names a zone, its X and Z must equal the compass target rounded to whole
        // blocks.
        Matcher zone = Pattern.compile("near X (-?\\d+), Z (-?\\d+)").matcher(offer);
        if (zone.find()) {
            assertEquals(Integer.parseInt(zone.group(1)), Math.round(target.getX()));
            assertEquals(Integer.parseInt(zone.group(2)), Math.round(target.getZ()));
        } else {
            // A delivery points back to its giver, who may have taken a few steps.
            String[] at = npc.position().split(" ");
            // The giver's position string is "x y z", so indexes 0 and 2 are x and z; within 16
            // blocks on each counts as pointing at the giver.
            assertTrue(Math.abs(target.getX() - Double.parseDouble(at[0])) < 16
                    && Math.abs(target.getZ() - Double.parseDouble(at[2])) < 16, target.toString());
        }
        // Within 20 ticks the action bar shows the tracked quest's title followed by " | ".
        String bar = StandIn.text(server.tick(20));
        assertTrue(bar.contains("[action bar] " + title + " | "), bar);

        String again = StandIn.text(server.run("Alex: /lrpg quest"));
        // While a quest is tracked, the journal offers a stop button in slot 13.
        assertTrue(again.contains("slot 13: GRAY_DYE x1 'Stop tracking'"), again);
        server.run("Alex: slot 13");
        String stopped = StandIn.text(server.tick(1));
        assertTrue(stopped.contains("You stopped tracking the quest."), stopped);
        // Stopping takes the tracking compass back out of the inventory.
        assertEquals(-1, compassSlot());
    }

    @Test
    void aRightClickAsksBeforeAbandoning() {
        server.run("Alex: /lrpg quest");
        // A right click on the quest's entry opens the abandon confirmation.
        server.run("Alex: slot 0 right");
        String confirm = StandIn.text(server.tick(1));
        assertTrue(confirm.contains("[inventory open] Abandon quest? (27 slots)")
                && confirm.contains("slot 11: LIME_CONCRETE x1 'Yes, abandon it'")
                && confirm.contains("slot 15: BARRIER x1 'No, go back'"), confirm);

        // Slot 15 answers no and reopens the journal with the quest still listed.
        server.run("Alex: slot 15");
        String back = StandIn.text(server.tick(1));
        assertTrue(back.contains("[inventory open] Quest Journal") && back.contains("'#1 " + title + "'"), back);

        server.run("Alex: slot 0 right");
        server.tick(1);
        // Slot 11 confirms; the journal reopens with only the no-quests placeholder in slot 4.
        server.run("Alex: slot 11");
        String abandoned = StandIn.text(server.tick(1));
        assertTrue(abandoned.contains("You abandoned " + title + ".")
                && abandoned.contains("slot 4: PAPER x1 'You have no active quests'"), abandoned);
    }

    @Test
    void aDroppedCompassEndsTracking() {
        // Tracking by command, by the quest's journal number.
        server.run("Alex: /lrpg quest track 1");
        // Drops whatever is in the compass's slot.
        String dropped = StandIn.text(server.run("Alex: drop " + compassSlot()));
        assertTrue(dropped.contains("You dropped the compass: it fades away and tracking ends."), dropped);
        // No dropped COMPASS item is left in the world, and untrack confirms that tracking ended
        // too.
        assertTrue(QuestWorld.entities(server, " ITEM COMPASS").isEmpty());
        assertTrue(StandIn.text(server.run("Alex: /lrpg quest untrack")).contains("You are not tracking any quest."));
    }

    @Test
    void aFullInventoryGetsNoCompass() {
        // Thirty-six stacks of 64 dirt, one per give, are there to leave no free slot for the
        // compass.
        for (int slot = 0; slot < 36; slot++) server.run("Alex: give dirt 64");
        String track = StandIn.text(server.run("Alex: /lrpg quest track 1"));
        assertTrue(track.contains("You have no inventory space for the tracking compass."), track);
        assertEquals(-1, compassSlot());
    }

    @Test
    void aHandedInQuestIsNoLongerTracked() {
        // The offer whose objective reads "Deliver <n> " is used, and from here on its own player
        // acts, not necessarily Alex.
        QuestWorld.Offer delivery = QuestWorld.offerOfKind(server, "Courier", npc, "Objective: Deliver \\d+ ");
        // Captures the count and the item words of the delivery.
        Matcher asked = Pattern.compile("Deliver (\\d+) ([a-z ]+)\\.").matcher(delivery.text());
        assertTrue(asked.find(), delivery.text());
        String named = QuestWorld.title(delivery.text());
        String player = delivery.player();
        server.run(player + ": /lrpg quest accept");
        server.run(player + ": /lrpg quest track 1");
        // enumName turns the item words into the name give takes, and exactly the asked count is
        // given.
        server.run(player + ": give " + QuestWorld.enumName(asked.group(2)) + " " + asked.group(1));

        // Speaking to the giver while holding the goods hands the quest in.
        String done = StandIn.say(server, player, "here you go");
        assertTrue(done.contains("Thank you. I will remember this."), done);
        // The end of tracking and the removal of the boss bar show up within the next 20 ticks.
        String ended = StandIn.text(server.tick(20));
        assertTrue(ended.contains("The quest " + named + " is no longer active. Tracking ended.")
                && ended.contains("[to " + player + "] [boss bar removed]"), ended);
        // No compass of any kind may remain, not only a named tracking one.
        for (ItemStack stack : server.getPlayerExact(player).getInventory().getContents()) {
            assertFalse(stack != null && stack.getType() == Material.COMPASS);
        }
    }

    // The slot of Alex's tracking compass, -1 when he has none.
    private int compassSlot() {
        ItemStack[] contents = server.getPlayerExact("Alex").getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack stack = contents[slot];
            // Both the COMPASS type and the "Tracking: " display name are required, so an ordinary
            // compass is not taken for the tracking one.
            if (stack != null && stack.getType() == Material.COMPASS && stack.getItemMeta().getDisplayName().contains("Tracking: ")) {
                return slot;
            }
        }
        // -1 when no slot holds a tracking compass.
        return -1;
    }
}
