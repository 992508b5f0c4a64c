/*
 * Speech bubbles on the stand-in server: what an NPC says to a player floats as a text display
 * above its head, one per NPC and listener, follows the NPC as it walks and goes after
 * dialogue.bubbles.seconds; with bubbles off the line is only in chat.
 */
package com.jaldevik.livingrpg.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each test starts a fresh server with Alex, a second player Bea and one farmer NPC, and stops it
 * afterwards, so the display count starts at zero. Bubbles are read back as TEXT_DISPLAY entities
 * in "world" and compared with the position of the first VILLAGER, while the chat side is read
 * from the server's printed lines through run.
 */
class SpeechBubbleTest {

    @TempDir
    Path runDir;

    private StandInServer server;
    private StandIn.Npc farmer;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
        // Bea is there for the second-listener check and for speaking once bubbles are off.
        StandIn.join(server, "Bea", false);
        farmer = StandIn.npc(server, "Alex", "farmer");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    /**
     * The farmer is the only villager these tests create, so the first VILLAGER in "world" is it.
     */
    private Seen farmerAt() {
        return StandIn.entities(server, "world", "VILLAGER").get(0);
    }

    @Test
    void aBubbleFloatsAboveTheSpeakerFollowsItAndIsReplacedByTheNextLine() {
        // The token from the greeting output is what the /lrpg dialog commands below use to
        // address this conversation.
        String token = StandIn.token(run("Alex: click villager"));
        List<Seen> bubbles = StandIn.entities(server, "world", "TEXT_DISPLAY");
        assertEquals(1, bubbles.size(), bubbles.toString());
        String line = bubbles.get(0).line();
        assertTrue(line.contains("text 'Hello, traveler. The farm could use a reliable pair of hands.'"), line);
        Seen npc = farmerAt();
        Seen bubble = bubbles.get(0);
        assertEquals(npc.x(), bubble.x(), 0.01);
        // The bubble sits 2.35 blocks above the NPC's position, checked to within 0.06, while x
        // and z must match to within 0.01.
        assertEquals(npc.y() + 2.35, bubble.y(), 0.06);
        assertEquals(npc.z(), bubble.z(), 0.01);

        run("Alex: /lrpg dialog " + token + " food");
        bubbles = StandIn.entities(server, "world", "TEXT_DISPLAY");
        // Still one display after the reply: the new line replaces the greeting's bubble rather
        // than adding a second one.
        assertEquals(1, bubbles.size(), bubbles.toString());
        line = bubbles.get(0).line();
        assertTrue(line.contains("text 'Here, but you owe me a favor. Do not waste the food.'"), line);

        run("Alex: /lrpg dialog " + token + " follow");
        // Alex moves to z 10.5 so the following farmer has to walk; the check below expects it
        // past z 6.
        run("Alex: tp 0.5 65 10.5");
        // Two runs of the NPC movement (every 240 ticks) at least: the farmer reaches Alex.
        server.tick(500);
        npc = farmerAt();
        assertTrue(npc.z() > 6, "the farmer walked to " + npc.z());
        bubble = StandIn.entities(server, "world", "TEXT_DISPLAY").get(0);
        // After the walk the bubble's x and z still match the NPC's within 0.06, so the bubble
        // moves with its speaker.
        assertEquals(npc.x(), bubble.x(), 0.06);
        assertEquals(npc.z(), bubble.z(), 0.06);

        // Another listener gets a bubble of their own.
        run("Bea: tp 0.5 65 10.5");
        run("Bea: click villager");
        // Bea, at the same spot, gets a display of her own, so one NPC talking to two listeners
        // shows two.
        assertEquals(2, StandIn.entities(server, "world", "TEXT_DISPLAY").size());
    }

    @Test
    void aBubbleGoesAfterItsSecondsAndWithBubblesOffOnlyChatIsLeft() throws InterruptedException {
        // With one second, the bubble has to survive a couple of ticks yet be gone once more than
        // a second of real time has passed.
        StandIn.configure(server, runDir, Map.of("dialogue.bubbles.seconds", 1));
        String greeting = run("Alex: click villager");
        assertTrue(greeting.contains("[to Alex] " + farmer.name() + ": Hello, traveler."), greeting);
        assertEquals(1, StandIn.entities(server, "world", "TEXT_DISPLAY").size());
        server.tick(2);
        assertEquals(1, StandIn.entities(server, "world", "TEXT_DISPLAY").size());
        // The sleep lets the one second pass in real time; the ticks after it give the server the
        // chance to remove the display.
        Thread.sleep(1_100L);
        server.tick(2);
        assertEquals(0, StandIn.entities(server, "world", "TEXT_DISPLAY").size());

        StandIn.configure(server, runDir, Map.of("dialogue.bubbles.enabled", false));
        server.tick(20);
        // The "@" plus the farmer's name addresses it straight from chat, with no click.
        String reply = StandIn.say(server, "Bea", "@" + farmer.name() + " hello");
        assertTrue(reply.contains("[to Bea] " + farmer.name() + ": "), reply);
        // The reply still reaches Bea in chat, but no display is created.
        assertEquals(0, StandIn.entities(server, "world", "TEXT_DISPLAY").size());
    }
}
