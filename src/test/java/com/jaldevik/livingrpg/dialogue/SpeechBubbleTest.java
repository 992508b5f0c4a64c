/*
 * Speech bubbles on the stand-in server (T8): what an NPC says to a player floats as a text
 * display above its head, one per NPC and listener, follows the NPC as it walks and goes after
 * dialogue.bubbles.seconds; with bubbles off the line is only in chat.
 */
package com.jaldevik.livingrpg.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.listener.TalkWorld;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class SpeechBubbleTest {

    @TempDir
    Path runDir;

    private StandInServer server;
    private TalkWorld.Npc farmer;

    @BeforeEach
    void start() {
        server = StandIn.start(runDir);
        TalkWorld.join(server, "Alex", true);
        TalkWorld.join(server, "Bea", false);
        farmer = TalkWorld.npc(server, "Alex", "farmer");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    private double[] farmerAt() {
        return TalkWorld.position(TalkWorld.entities(server, "VILLAGER").get(0));
    }

    @Test
    void aBubbleFloatsAboveTheSpeakerFollowsItAndIsReplacedByTheNextLine() {
        String token = TalkWorld.token(run("Alex: click villager"));
        List<String> bubbles = TalkWorld.entities(server, "TEXT_DISPLAY");
        assertEquals(1, bubbles.size(), bubbles.toString());
        assertTrue(bubbles.get(0).contains("text 'Hello, traveler. The farm could use a reliable pair of hands.'"), bubbles.get(0));
        double[] npc = farmerAt();
        double[] bubble = TalkWorld.position(bubbles.get(0));
        assertEquals(npc[0], bubble[0], 0.01);
        assertEquals(npc[1] + 2.35, bubble[1], 0.06);
        assertEquals(npc[2], bubble[2], 0.01);

        run("Alex: /lrpg dialog " + token + " food");
        bubbles = TalkWorld.entities(server, "TEXT_DISPLAY");
        assertEquals(1, bubbles.size(), bubbles.toString());
        assertTrue(bubbles.get(0).contains("text 'Here, but you owe me a favor. Do not waste the food.'"), bubbles.get(0));

        run("Alex: /lrpg dialog " + token + " follow");
        run("Alex: tp 0.5 65 10.5");
        // Two runs of the NPC movement (every 240 ticks) at least: the farmer reaches Alex.
        server.tick(500);
        npc = farmerAt();
        assertTrue(npc[2] > 6, "the farmer walked to " + npc[2]);
        bubble = TalkWorld.position(TalkWorld.entities(server, "TEXT_DISPLAY").get(0));
        assertEquals(npc[0], bubble[0], 0.06);
        assertEquals(npc[2], bubble[2], 0.06);

        // Another listener gets a bubble of their own.
        run("Bea: tp 0.5 65 10.5");
        run("Bea: click villager");
        assertEquals(2, TalkWorld.entities(server, "TEXT_DISPLAY").size());
    }

    @Test
    void aBubbleGoesAfterItsSecondsAndWithBubblesOffOnlyChatIsLeft() throws InterruptedException {
        TalkWorld.configure(server, runDir, Map.of("dialogue.bubbles.seconds", 1));
        String greeting = run("Alex: click villager");
        assertTrue(greeting.contains("[to Alex] " + farmer.name() + ": Hello, traveler."), greeting);
        assertEquals(1, TalkWorld.entities(server, "TEXT_DISPLAY").size());
        server.tick(2);
        assertEquals(1, TalkWorld.entities(server, "TEXT_DISPLAY").size());
        Thread.sleep(1_100L);
        server.tick(2);
        assertEquals(0, TalkWorld.entities(server, "TEXT_DISPLAY").size());

        TalkWorld.configure(server, runDir, Map.of("dialogue.bubbles.enabled", false));
        server.tick(20);
        String reply = TalkWorld.say(server, "Bea", "@" + farmer.name() + " hello");
        assertTrue(reply.contains("[to Bea] " + farmer.name() + ": "), reply);
        assertEquals(0, TalkWorld.entities(server, "TEXT_DISPLAY").size());
    }
}
