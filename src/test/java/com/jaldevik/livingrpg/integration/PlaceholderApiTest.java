/*
 * The livingrpg PlaceholderAPI expansion with the PlaceholderAPI stand-in loaded: for a player with
 * an accepted quest and a settlement reputation, papi parse resolves every %livingrpg_...%
 * placeholder, leaves unknown ones as written, and stop unregisters the expansion.
 */
package com.jaldevik.livingrpg.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.quest.QuestWorld;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class PlaceholderApiTest {

    @TempDir
    Path runDir;

    @Test
    void everyPlaceholderResolvesAndStopUnregistersTheExpansion() {
        StandInServer server = StandIn.startWithAlex(runDir, "placeholderapi/target/PlaceholderAPI.jar");
        try {
            StandIn.settlement(server, "Alex");
            // Set while the settlement's own NPCs are the nearest, before a test farmer joins them.
            server.run("Alex: /lrpg rep Alex set 60");
            server.run("Alex: /lrpg test farmer");
            String title = acceptQuest(server);

            String parsed = StandIn.text(server.run("papi parse Alex %livingrpg_quests_active%|%livingrpg_quest_1_title%"
                    + "|%livingrpg_quest_1_progress%|%livingrpg_quest_tracked%|%livingrpg_language%"
                    + "|%livingrpg_rep_nearest%|%livingrpg_rep_title%|%livingrpg_quest_2_title%|%livingrpg_bogus%"));
            String[] values = parsed.split("\\|", -1);
            assertEquals(9, values.length, parsed);
            assertEquals("1", values[0]);
            assertEquals(title, values[1]);
            assertTrue(values[2].contains("0/"), values[2]);
            assertEquals(title, values[3]);
            assertEquals("en", values[4]);
            assertEquals("60", values[5]);
            assertEquals("Respected", values[6]);
            assertEquals("", values[7]);
            assertEquals("%livingrpg_bogus%", values[8]);

            // Offline, the player's values are blank.
            server.run("quit Alex");
            assertEquals("|", StandIn.text(server.run("papi parse Alex %livingrpg_quests_active%|%livingrpg_language%")));

            // LivingRPG is disabled before PlaceholderAPI, so the unregistering is its own.
            String stop = StandIn.text(server.run("stop"));
            assertTrue(stop.indexOf("Unregistered expansion: livingrpg") > stop.indexOf("Disabling LivingRPG")
                    && stop.indexOf("Unregistered expansion: livingrpg") < stop.indexOf("Disabling PlaceholderAPI"), stop);
        } finally {
            server.stop();
        }
    }

    // Asks the villager at Alex's feet for a quest and accepts it; returns the quest's title.
    private static String acceptQuest(StandInServer server) {
        String talk = StandIn.text(server.run("Alex: click villager"));
        Matcher ask = Pattern.compile("\\{(/lrpg dialog \\S+ quest)\\}").matcher(talk);
        assertTrue(ask.find(), talk);
        String offer = StandIn.text(server.run("Alex: " + ask.group(1)));
        Matcher accept = Pattern.compile("\\{(/lrpg quest accept \\S+)\\}").matcher(offer);
        assertTrue(accept.find(), offer);
        server.run("Alex: " + accept.group(1));
        return QuestWorld.title(offer).trim();
    }
}
