/*
 * Abandoning a quest by command: right after accepting, with nothing done yet, the quest goes back
 * to its giver at no cost and the giver offers it again; once the hunt has started (the zone has
 * stirred), abandoning costs relationship, clears the zone's quest mobs and makes the giver refuse
 * new work for a while. A quest that is not the player's is not found.
 */
package com.jaldevik.livingrpg.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class QuestAbandonTest {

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
    void aQuestJustAcceptedGoesBackWithoutPenalty() {
        String title = QuestWorld.title(QuestWorld.ask(server, "Alex", npc));
        server.run("Alex: /lrpg quest accept");

        String abandoned = StandIn.text(server.run("Alex: /lrpg quest abandon 1"));
        assertTrue(abandoned.contains("You handed " + title + " back to " + npc + " with no penalty"), abandoned);
        assertTrue(!abandoned.contains("will not give you another task"), abandoned);
        assertTrue(StandIn.text(server.run("Alex: /lrpg quest list")).contains("You have no active quests"));

        String again = StandIn.say(server, "Alex", "quest");
        assertEquals(title, QuestWorld.title(again));
    }

    @Test
    void aStartedHuntCostsStandingAndACooldown() {
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Quitter", npc, "Objective: (Kill|Collect) \\d+ ",
                player -> QuestWorld.standing(runDir, npc, player, 0, 1));
        String player = QuestWorld.enterZone(server, offer);
        String title = QuestWorld.title(offer.text());
        String world = offer.world();
        server.tick(40);
        // Hunted mobs carry the quest item's name, or the quest's title when it has no item.
        String mob = "'" + item(offer.text()).orElse(title) + "'";
        assertTrue(!QuestWorld.entities(server, mob).isEmpty(), StandIn.text(server.run("entities " + world)));

        String abandoned = StandIn.text(server.run(player + ": /lrpg quest abandon 1"));
        assertTrue(abandoned.contains("You abandoned " + title + ". " + npc + " did not like that (-2 relationship).")
                && abandoned.contains(npc + " will not give you another task for 10m 0s."), abandoned);
        assertEquals(0, QuestWorld.entities(server, mob).size(), StandIn.text(server.run("entities " + world)));

        server.run(player + ": tp " + npc.position() + " world");
        server.tick(20);
        String refused = StandIn.say(server, player, npc + ", do you have a quest for me?");
        assertTrue(refused.contains(npc + ": You left my last task unfinished. I will not give you another one for "), refused);
    }

    @Test
    void anUnknownQuestReferenceIsNotFound() {
        String missing = StandIn.text(server.run("Alex: /lrpg quest abandon 3"));
        assertTrue(missing.contains("Quest 3 not found. Use /lrpg quest list."), missing);
        String shortId = StandIn.text(server.run("Alex: /lrpg quest abandon ab"));
        assertTrue(shortId.contains("Quest ab not found."), shortId);
    }

    // The quest item's name of a collecting offer.
    private static Optional<String> item(String offer) {
        Matcher m = Pattern.compile("Collect \\d+ (.+) from ").matcher(offer);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }
}
