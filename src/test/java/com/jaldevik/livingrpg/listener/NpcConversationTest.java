/*
 * Talking to an NPC with the local dialogue (AI off), as players do it on the stand-in server:
 * opening a conversation by right-click, by clicking while looking at the NPC and with /lrpg talk;
 * chatting in a conversation, addressing the NPC by name or @name, and "!" for public chat; ending
 * it with bye, /lrpg cancel, the menu button, by walking away and by timeout. Also the error paths:
 * chat with no conversation stays public, /lrpg cancel without one, /lrpg talk with no NPC near or
 * too far.
 */
package com.jaldevik.livingrpg.listener;

import static com.jaldevik.livingrpg.StandIn.say;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import standin.server.StandInServer;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NpcConversationTest {

    @TempDir
    static Path runDir;

    private StandInServer server;
    private StandIn.Npc npc;
    private StandIn.Npc other;
    private long cidStartedAt;

    @BeforeAll
    void start() {
        server = StandIn.start(runDir);
        // The shortest timeout the plugin takes (10 s), so the timeout test waits as little as it can.
        StandIn.configure(server, runDir, Map.of("dialogue.conversation-timeout-seconds", 10));
        // The conversation watchdog takes the new settings on its next run.
        server.tick(20);
        for (String player : new String[] {"Alex", "Bea", "Cid", "Dan", "Eve", "Fay"}) {
            StandIn.join(server, player, player.equals("Alex"));
        }
        npc = StandIn.npc(server, "Alex", "farmer");
        // A second NPC 20 blocks west: within earshot of a name, outside the conversation radius.
        run("Alex: tp -22 65 -1.5");
        other = StandIn.npc(server, "Alex", "hunter");
        run("Alex: tp 0.5 65 0.5");
        // Cid's conversation is left alone until it times out (last test).
        cidStartedAt = System.currentTimeMillis();
        assertTrue(run("Cid: /lrpg talk").contains("You are talking to " + npc.name()));
        server.tick(20);
    }

    @AfterAll
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    @Test
    @Order(1)
    void rightClickLookClickAndTalkEachOpenAConversation() {
        String click = run("Alex: click villager");
        assertTrue(click.contains("[to Alex] " + npc.name() + ": "), click);
        assertTrue(click.contains("You are talking to " + npc.name() + ". Type bye to finish"), click);
        assertTrue(click.contains("[Rumors]{/lrpg dialog "), click);
        // The villager's own trade screen does not open.
        assertTrue(click.contains("* PlayerInteractEntityEvent cancelled"), click);
        // A second click on the same NPC within 5 s opens nothing new.
        assertFalse(run("Alex: click villager").contains("You are talking to"));

        run("Bea: tp 5.5 65 0.5");
        run("Bea: look villager");
        // The ground block at her feet is nearer than the NPC: the block click is hers to keep.
        String block = run("Bea: punch 5 64 0");
        assertFalse(block.contains("You are talking to") || block.contains("cancelled"), block);
        assertTrue(run("Bea: punch").contains("You are talking to " + npc.name()));

        run("Dan: tp 0.5 65 -40");
        assertTrue(run("Dan: /lrpg talk").contains("There is no NPC nearby"));
        // 9.2 blocks: found by /lrpg talk (10 blocks) but outside the conversation radius (8).
        run("Dan: tp 0.5 65 -6.5");
        String far = run("Dan: /lrpg talk");
        assertTrue(far.contains("Get closer to " + npc.name() + " to talk."), far);
        assertFalse(far.contains("You are talking to"), far);
    }

    @Test
    @Order(2)
    void chatGoesToTheNpcInAConversationOrWhenAddressedAndBangGoesPublic() {
        // No conversation: chat stays public, "!" included.
        String plain = say(server, "Eve", "hello there");
        assertTrue(plain.contains("<Eve> hello there") && !plain.contains("You ->"), plain);
        assertTrue(say(server, "Eve", "!hi").contains("<Eve> !hi"));

        String addressed = say(server, "Eve", "@" + npc.name() + " good day");
        assertFalse(addressed.contains("<Eve>"), addressed);
        assertTrue(addressed.contains("You -> " + npc.name() + ": @" + npc.name() + " good day"), addressed);
        assertTrue(addressed.contains("[to Eve] " + npc.name() + ": "), addressed);
        assertTrue(addressed.contains("You are talking to " + npc.name()), addressed);

        assertTrue(say(server, "Eve", "!hi all").contains("<Eve> hi all"));
        // Naming another NPC in the middle of a conversation talks to that one, once.
        String aside = say(server, "Eve", other.name() + ", hello");
        assertTrue(aside.contains("You -> " + other.name() + ": ") && aside.contains("[to Eve] " + other.name() + ": "), aside);
        String talk = say(server, "Eve", "what is new");
        assertTrue(talk.contains("You -> " + npc.name() + ": what is new") && !talk.contains("<Eve>"), talk);
        // Longer than three words, a "bye" is just talk.
        assertTrue(say(server, "Eve", "ok bye then see you").contains("You -> " + npc.name() + ": ok bye then see you"));

        assertTrue(say(server, "Eve", "adios").contains("You say goodbye to " + npc.name()));
        assertTrue(say(server, "Eve", "hello again").contains("<Eve> hello again"));
        assertTrue(say(server, "Eve", npc.name() + ", hello").contains("You -> " + npc.name() + ": " + npc.name() + ", hello"));
    }

    @Test
    @Order(3)
    void endsByCommandMenuButtonAndWalkingAway() {
        assertTrue(run("Fay: /lrpg cancel").contains("You do not have an active NPC conversation."));

        String token = StandIn.token(say(server, "Fay", "@" + npc.name() + " hi"));
        assertTrue(run("Fay: /lrpg dialog " + token + " bye").contains("You say goodbye to " + npc.name()));
        assertTrue(run("Fay: /lrpg cancel").contains("You do not have an active NPC conversation."));

        say(server, "Fay", "@" + npc.name() + " hi");
        assertTrue(run("Fay: /lrpg cancel").contains("Conversation cancelled."));
        assertTrue(say(server, "Fay", "so quiet").contains("<Fay> so quiet"));

        say(server, "Fay", "@" + npc.name() + " hi");
        run("Fay: tp 0.5 65 -25");
        assertTrue(StandIn.text(server.tick(20)).contains("You walked away from " + npc.name()));

        run("Fay: tp 0.5 65 0.5");
        server.tick(20);
        say(server, "Fay", "@" + npc.name() + " hi");
        // 12.7 blocks away, before the watchdog notices: the line ends the talk and goes public.
        run("Fay: tp 0.5 65 -10");
        String away = say(server, "Fay", "still there?");
        assertTrue(away.contains("You walked away from " + npc.name()) && away.contains("<Fay> still there?"), away);
    }

    @Test
    @Order(4)
    void aConversationNobodyAnswersTimesOut() throws InterruptedException {
        long left = cidStartedAt + 10_100L - System.currentTimeMillis();
        if (left > 0) Thread.sleep(left);
        String ended = StandIn.text(server.tick(20));
        assertTrue(ended.contains("[to Cid]") && ended.contains(npc.name() + " is no longer waiting for your reply"), ended);
        assertTrue(say(server, "Cid", "anyone?").contains("<Cid> anyone?"));
    }
}
