/*
 * Quest rewards with the AuraSkills stand-in loaded: a paid delivery quest adds the configured XP
 * to the skill mapped for the farmer in auraskills.*, a reduced reward (low village reputation)
 * adds less, and the admin menu's AuraSkills slot reports the hook.
 */
package com.jaldevik.livingrpg.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.quest.QuestWorld;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class AuraSkillsTest {

    @TempDir
    Path runDir;

    @Test
    void paidAndReducedQuestRewardsAddSkillXpAndTheAdminMenuShowsTheHook() {
        StandInServer server = StandIn.startWithAlex(runDir, "auraskills/target/AuraSkills.jar");
        try {
            StandIn.config(server, runDir, "generation-cooldown-seconds: 10", "generation-cooldown-seconds: 0");
            StandIn.config(server, runDir, "      farmer: \"\"", "      farmer: \"auraskills:farming\"");
            // A village, so that its reputation can be lowered for the reduced reward.
            StandIn.settlement(server, "Alex");

            String paid = deliverQuest(server, 0);
            assertTrue(paid.contains("Reward:") && !paid.contains("less than promised"), paid);
            assertEquals(25.0, farmingXp(server));

            // Reputation -40 leaves a reduced reward or none, by a coin flip.
            for (int i = 0; i < 20; i++) {
                String reduced = deliverQuest(server, -40);
                if (reduced.contains("less than promised")) {
                    assertEquals(25.0 + 25.0 * 0.45, farmingXp(server));
                    String menu = StandIn.text(server.run("Alex: /lrpg admin"));
                    assertTrue(menu.contains("slot 6: EXPERIENCE_BOTTLE x1 'AuraSkills: detected'"), menu);
                    // The menu handles a click on the next tick.
                    server.run("Alex: slot 6");
                    String report = StandIn.text(server.tick(1));
                    assertTrue(report.contains("API: active") && report.contains("farmer→auraskills:farming"), report);
                    return;
                }
                assertEquals(25.0, farmingXp(server), reduced);
            }
            fail("no reduced reward in 20 quests");
        } finally {
            server.stop();
        }
    }

    /**
     * Makes test farmers (each removed again after its turn) until one offers a delivery; accepts
     * it, gets the goods, sets the village reputation and hands them in through the conversation.
     */
    private static String deliverQuest(StandInServer server, int reputation) {
        for (int i = 0; i < 40; i++) {
            StandIn.Npc farmer = StandIn.npc(server, "Alex", "farmer");
            try {
                // /lrpg talk rather than a click: clicks within 350 ms of each other count as one.
                server.run("Alex: look " + farmer.entity());
                String talk = StandIn.text(server.run("Alex: /lrpg talk"));
                Matcher ask = Pattern.compile("\\{(/lrpg dialog \\S+ quest)\\}").matcher(talk);
                assertTrue(ask.find(), talk);
                String offer = StandIn.text(server.run("Alex: " + ask.group(1)));
                Matcher id = Pattern.compile("\\{/lrpg quest accept (\\S+)\\}").matcher(offer);
                assertTrue(id.find(), offer);
                Matcher goods = Pattern.compile("Objective: Deliver (\\d+) ([a-z ]+)\\.").matcher(offer);
                if (!goods.find()) {
                    server.run("Alex: /lrpg quest decline " + id.group(1));
                    continue;
                }
                server.run("Alex: /lrpg quest accept " + id.group(1));
                server.run("Alex: give " + QuestWorld.enumName(goods.group(2)) + " " + goods.group(1));
                server.run("Alex: /lrpg rep Alex set " + reputation);
                // Asked again while the quest is active, the farmer takes the goods.
                return StandIn.text(server.run("Alex: " + ask.group(1)));
            } finally {
                server.run("Alex: /lrpg cancel");
                server.run("Alex: /lrpg npc remove " + farmer.id());
                server.run("Alex: /lrpg npc remove " + farmer.id() + " confirm");
            }
        }
        throw new AssertionError("no farmer offered a delivery");
    }

    private static double farmingXp(StandInServer server) {
        String skills = StandIn.text(server.run("skills Alex"));
        Matcher farming = Pattern.compile("auraskills/farming (\\S+)").matcher(skills);
        assertTrue(farming.find(), skills);
        return Double.parseDouble(farming.group(1));
    }
}
