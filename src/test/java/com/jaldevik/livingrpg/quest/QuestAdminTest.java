/*
 * Admin quest jobs: another player's quests listed and abandoned, and every stored quest listed,
 * which players without the admin permission may not do; test bosses and waves spawned from the
 * admin menu's quest tests screen and removed by its clear button.
 */
package com.jaldevik.livingrpg.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class QuestAdminTest {

    @TempDir
    Path runDir;

    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void anAdminListsAndAbandonsAnotherPlayersQuest() {
        StandIn.Npc npc = StandIn.npc(server, "Alex", "farmer");
        StandIn.join(server, "Bob", false);
        // Bob takes the farmer's quest, so he has exactly one active quest for the admin commands
        // to find.
        String title = QuestWorld.title(QuestWorld.ask(server, "Bob", npc));
        server.run("Bob: /lrpg quest accept");

        String list = StandIn.text(server.run("Alex: /lrpg quest admin list Bob"));
        assertTrue(list.contains("Active quests of Bob (1):") && list.contains("#1 " + title + " - "), list);
        String all = StandIn.text(server.run("Alex: /lrpg quest admin all"));
        // The store-wide list shows the quest's status next to its title.
        assertTrue(all.contains("All stored quests (1):") && all.contains(title) && all.contains("ACTIVE"), all);
        String denied = StandIn.text(server.run("Bob: /lrpg quest admin list Alex"));
        // The refusal goes only to Bob, and no list of Alex's quests leaks into the output.
        assertTrue(denied.contains("[to Bob] [LivingRPG] You do not have permission.") && !denied.contains("Active quests of"), denied);

        String abandoned = StandIn.text(server.run("Alex: /lrpg quest admin abandon Bob 1"));
        // Both sides are told: the admin gets a confirmation, and Bob gets the same no-penalty
        // hand-back message a player sees when giving back a quest just accepted.
        assertTrue(abandoned.contains("[to Alex] [LivingRPG] Quest " + title + " abandoned for Bob.")
                && abandoned.contains("[to Bob] [LivingRPG] You handed " + title + " back to " + npc), abandoned);
        assertTrue(StandIn.text(server.run("Alex: /lrpg quest admin list Bob")).contains("Bob has no active quests"));
        // Asking about a player who is not online gives a message instead of a list.
        assertTrue(StandIn.text(server.run("Alex: /lrpg quest admin list Carol")).contains("Carol is not online"));
    }

    @Test
    void testBossesAndWavesComeFromTheAdminMenuAndAreCleared() {
        server.run("gamemode Alex creative");
        server.run("Alex: /lrpg admin");
        // Slot 24 of the admin menu leads to the quest tests screen, which shows up in the output
        // only after a tick.
        server.run("Alex: slot 24");
        String tests = StandIn.text(server.tick(1));
        // The screen has 54 slots, and its clear button is the lava bucket in slot 49.
        assertTrue(tests.contains("[inventory open] Quest tests (54 slots)") && tests.contains("slot 49: LAVA_BUCKET"), tests);

        // Slot 10 spawns a test boss and slot 28 a test wave, both of zombies.
        server.run("Alex: slot 10");
        String boss = StandIn.text(server.tick(1));
        assertTrue(boss.contains("Test boss created: Zombie."), boss);
        server.run("Alex: slot 28");
        String wave = StandIn.text(server.tick(1));
        assertTrue(wave.contains("Test wave created: Zombie."), wave);
        // Zombies and husks are counted together. Boss and wave make 23 mobs in all, the same
        // number the clear button reports below.
        assertEquals(23, StandIn.entities(server, "world", "ZOMBIE", "HUSK").size());

        server.run("Alex: slot 49");
        String cleared = StandIn.text(server.tick(1));
        assertTrue(cleared.contains("Test mobs removed: 23"), cleared);
        assertEquals(0, StandIn.entities(server, "world", "ZOMBIE", "HUSK").size());
    }
}
