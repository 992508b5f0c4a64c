/*
 * AI dialogue through the chat-completions stand-in, as a player meets it on the stand-in server
 * (with ai.provider openai-compatible): the NPC's greeting and its answer to the player's words
 * come back from the AI as that NPC's chat line and speech bubble, and a 429 with Retry-After
 * pauses the AI (local lines, no requests) until the pause ends.
 */
package com.jaldevik.livingrpg.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.ai.AiServer;
import standin.server.StandInServer;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiDialogueTest {

    @TempDir
    static Path runDir;

    private AiServer ai;
    private StandInServer server;
    private StandIn.Npc npc;

    @BeforeAll
    void start() throws IOException {
        ai = AiServer.start(0);
        server = StandIn.startWithAlex(runDir);
        // Made while the AI is still off, so the NPC keeps the name it was created with.
        npc = StandIn.npc(server, "Alex", "farmer");
        StandIn.configure(server, runDir, Map.of(
                "ai.provider", "openai-compatible",
                "ai.openai-compatible.base-url", "http://127.0.0.1:" + ai.port() + "/v1",
                "ai.openai-compatible.model", "standin"));
    }

    @AfterAll
    void stop() {
        server.stop();
        ai.stop();
    }

    /** Ticks until a printed line holds the text (the AI answers on an async task), or 5 s pass. */
    private String await(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 5_000L;
        while (System.currentTimeMillis() < end) {
            seen.append(StandIn.text(server.tick(1))).append('\n');
            if (seen.indexOf(text) >= 0) return seen.toString();
            Thread.sleep(10);
        }
        throw new AssertionError("No \"" + text + "\" in:\n" + seen);
    }

    private void say(String text) {
        server.run("Alex: say " + text);
    }

    @Test
    @Order(1)
    void thePlayersWordsComeBackAsTheNpcsAiReply() throws InterruptedException {
        server.run("Alex: click villager");
        // The conversation opens once the greeting has come back.
        assertTrue(await("You are talking to " + npc.name())
                .contains("[to Alex] " + npc.name() + ": Good day, Alex. I am " + npc.name() + " the farmer."));

        say("how are your crops");
        String reply = "Alex, you say \"how are your crops\". I am " + npc.name() + " the farmer, and crops is on my mind too.";
        await("[to Alex] " + npc.name() + ": " + reply);
        assertTrue(StandIn.entities(server, "world", "TEXT_DISPLAY").stream().anyMatch(e -> e.line().contains(reply)));
    }

    @Test
    @Order(2)
    void a429PausesTheAiForRetryAfterThenItAnswersAgain() throws InterruptedException {
        ai.failNext(1, 2);
        int requests = ai.requests();
        say("will it rain tomorrow");
        // The refused request gets a local line instead.
        String refused = await("[to Alex] " + npc.name() + ": ");
        assertFalse(refused.contains("you say"), refused);
        long pausedAt = System.currentTimeMillis();
        assertEquals(requests + 1, ai.requests());

        // During the pause the plugin does not even ask.
        say("is the river cold");
        assertFalse(await("[to Alex] " + npc.name() + ": ").contains("you say"));
        assertEquals(requests + 1, ai.requests());

        Thread.sleep(Math.max(0, pausedAt + 2_100L - System.currentTimeMillis()));
        say("where is the mill");
        await("Alex, you say \"where is the mill\"");
        assertEquals(requests + 2, ai.requests());
    }
}
