/*
 * NPCs as Citizens NPCs with the Citizens stand-in loaded: /lrpg test farmer makes a player-type
 * Citizens NPC with the farmer's configured skin; it is clicked and talked to, walks after the
 * player it follows a step at a time, and lrpg npc remove destroys it.
 */
package com.jaldevik.livingrpg.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class CitizensTest {

    /**
     * Group 1 is the NPC's name, 2 its entity id, 3 and 4 its x and z (the y between them is
     * skipped) and 5 its skin; the text after "at" must be the literal world name "world".
     */
    private static final Pattern NPC_LINE = Pattern.compile("temporary #\\d+ (\\w+) entity (\\w+) at world (\\S+) \\S+ (\\S+) skin (\\S+)");

    @TempDir
    Path runDir;

    @Test
    void aTestFarmerIsACitizensNpcThatTalksWalksAndIsRemoved() {
        StandInServer server = StandIn.startWithAlex(runDir, "citizens/target/Citizens.jar");
        try {
            // Replaces the farmer's empty skin list with one skin, so the NPC made next must carry
            // Farmer_Joe, which the check on group 5 below depends on.
            StandIn.config(server, runDir, "      farmer: []", "      farmer: [Farmer_Joe]");

            // Group 1 is the NPC's name and group 2 the bracketed id that /lrpg npc remove takes
            // later.
            Matcher created = Pattern.compile("Test NPC created: (\\w+) \\(Farmer\\) \\[(\\w+)\\]")
                    .matcher(StandIn.text(server.run("Alex: /lrpg test farmer")));
            assertTrue(created.find());
            Matcher npc = NPC_LINE.matcher(StandIn.text(server.run("npc list")));
            // The listed NPC must be the one just created (same name) and wear the configured
            // skin; the matcher's text is shown if it fails.
            assertTrue(npc.find() && npc.group(1).equals(created.group(1)) && npc.group(5).equals("Farmer_Joe"), npc.toString());
            String entity = npc.group(2);
            String entities = StandIn.text(server.run("entities"));
            // The entity behind the NPC is a player-type entity whose shown name is the NPC's name
            // followed by " [Farmer]".
            assertTrue(entities.contains(entity + " PLAYER '" + created.group(1) + " [Farmer]'"), entities);

            String talk = StandIn.text(server.run("Alex: click " + entity));
            assertTrue(talk.contains("You are talking to " + created.group(1)), talk);
            // The NPC's answer can arrive on later ticks, so the output of 100 ticks is added to
            // the reply.
            String reply = StandIn.text(server.run("Alex: say hello, how is the harvest?")) + StandIn.text(server.tick(100));
            assertTrue(reply.contains(created.group(1) + ": "), reply);

            // The follow option is a clickable {command} in the conversation text.
            Matcher follow = Pattern.compile("\\{(/lrpg dialog \\S+ follow)\\}").matcher(talk);
            assertTrue(follow.find(), talk);
            server.run("Alex: " + follow.group(1));
            server.run("Alex: tp 10.5 65 0.5");
            double[] start = position(server);
            double[] at = start;
            // Polls every 5 ticks, at most 60 times (300 ticks), until the NPC is within 3 blocks
            // of the player's x 10.5 z 0.5.
            for (int i = 0; i < 60 && Math.hypot(at[0] - 10.5, at[1] - 0.5) > 3; i++) {
                server.tick(5);
                double[] next = position(server);
                // Five ticks at 0.2 blocks a tick allow 1.0 block per poll; the extra 0.01 covers
                // rounding.
                assertTrue(Math.hypot(next[0] - at[0], next[1] - at[1]) <= 1.01, "a walking step is at most 0.2 a tick");
                at = next;
            }
            // Besides ending near the player, the NPC must have gained more than 4 blocks in x, so
            // it walked rather than already being close.
            assertTrue(Math.hypot(at[0] - 10.5, at[1] - 0.5) <= 3 && at[0] - start[0] > 4, "the NPC did not walk after the player");

            // This first call's output is not checked; the removal is made by the call with
            // confirm.
            server.run("Alex: /lrpg npc remove " + created.group(2));
            String removed = StandIn.text(server.run("Alex: /lrpg npc remove " + created.group(2) + " confirm"));
            assertTrue(removed.contains("NPC removed: " + created.group(1)), removed);
            assertTrue(StandIn.text(server.run("npc list")).contains("0 NPC(s)"));
            // The entity id read from npc list must be gone from the world, not only the NPC from
            // the list.
            assertTrue(!StandIn.text(server.run("entities")).contains(entity), "the NPC's entity is still in the world");
        } finally {
            server.stop();
        }
    }

    // X and Z of the Citizens NPC.
    private static double[] position(StandInServer server) {
        Matcher npc = NPC_LINE.matcher(StandIn.text(server.run("npc list")));
        assertTrue(npc.find());
        // Parses groups 3 and 4; a list line with another shape fails the find above instead.
        return new double[] {Double.parseDouble(npc.group(3)), Double.parseDouble(npc.group(4))};
    }
}
