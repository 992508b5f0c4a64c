/*
 * Asking an NPC for work: the offer by chat or by the menu's quest button with objective, reward
 * and accept/decline buttons; accepting puts the quest in the player's list, declining leaves
 * nothing to accept, an offer is answered only near its NPC, an expired offer cannot be accepted,
 * and a second NPC asked within the generation cooldown has to think first.
 */
package com.jaldevik.livingrpg.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each test starts its own server in a fresh runDir with a farmer NPC, so offers, cooldowns and
 * accepted quests never carry over between tests.
 */
class QuestOfferTest {

    /**
     * Group 1 is the six-character offer code: "[Accept]{/lrpg quest accept a1b2c3}" gives
     * "a1b2c3".
     */
    private static final Pattern ACCEPT = Pattern.compile("\\[Accept]\\{/lrpg quest accept (\\w{6})}");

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
    void anOfferAskedForByChatIsAcceptedIntoTheQuestList() {
        String offer = QuestWorld.ask(server, "Alex", npc);
        assertTrue(offer.contains("Objective: ") && offer.contains("Reward: ")
                && offer.contains("[Decline]{/lrpg quest decline "), offer);
        String code = group(ACCEPT, offer);
        String title = QuestWorld.title(offer);

        String accepted = StandIn.text(server.run("Alex: /lrpg quest accept " + code));
        assertTrue(accepted.contains("You accepted " + title + ". It is in your journal"), accepted);
        String list = StandIn.text(server.run("Alex: /lrpg quest list"));
        assertTrue(list.contains("Active quests (1):") && list.contains("#1 " + title + " - "), list);

        // Reusing a code that was already accepted gets the no-pending-offer reply, so an offer
        // can be accepted only once.
        String again = StandIn.text(server.run("Alex: /lrpg quest accept " + code));
        assertTrue(again.contains("You have no pending quest offer"), again);
    }

    @Test
    void aDeclinedOfferFromTheMenuComesBackUnchangedAndLeavesNothingToAccept() {
        String greeting = StandIn.text(server.run("Alex: click " + npc.entity()));
        // The greeting's quest button carries an eight-character dialog token; running that
        // command asks for a quest the way the button would.
        Matcher token = Pattern.compile("\\[Ask for a quest]\\{(/lrpg dialog \\w{8} quest)}").matcher(greeting);
        assertTrue(token.find(), greeting);
        String offer = StandIn.text(server.run("Alex: " + token.group(1)));
        String code = group(ACCEPT, offer);

        String declined = StandIn.text(server.run("Alex: /lrpg quest decline"));
        assertTrue(declined.contains(npc + ": Understood."), declined);
        String accept = StandIn.text(server.run("Alex: /lrpg quest accept"));
        assertTrue(accept.contains("You have no pending quest offer"), accept);

        String again = StandIn.say(server, "Alex", "quest");
        // Asking again after declining returns the same title and the same code, and the quest
        // list stays empty.
        assertEquals(QuestWorld.title(offer), QuestWorld.title(again));
        assertEquals(code, group(ACCEPT, again));
        assertTrue(StandIn.text(server.run("Alex: /lrpg quest list")).contains("You have no active quests"));
    }

    @Test
    void anOfferIsAnsweredOnlyNearItsNpc() {
        String code = group(ACCEPT, QuestWorld.ask(server, "Alex", npc));
        // The same code is refused from 60 65 60 and then accepted at 1 65 1, so a refused answer
        // does not use up the offer.
        server.run("Alex: tp 60 65 60");
        String far = StandIn.text(server.run("Alex: /lrpg quest accept " + code));
        assertTrue(far.contains("Get closer to " + npc + " to answer the offer."), far);

        server.run("Alex: tp 1 65 1");
        String near = StandIn.text(server.run("Alex: /lrpg quest accept " + code));
        assertTrue(near.contains("You accepted "), near);
    }

    @Test
    void anExpiredOfferCannotBeAccepted() throws Exception {
        String code = group(ACCEPT, QuestWorld.ask(server, "Alex", npc));
        // Backdates the offer's lock end instead of waiting out the real-time minute.
        expireOffers();

        String accept = StandIn.text(server.run("Alex: /lrpg quest accept " + code));
        assertTrue(accept.contains("That offer has expired. Ask for a quest again."), accept);
        assertTrue(StandIn.text(server.run("Alex: /lrpg quest list")).contains("You have no active quests"));
    }

    @Test
    void aSecondNpcAskedRightAwayNeedsAMomentToThink() {
        QuestWorld.ask(server, "Alex", npc);
        server.run("Alex: tp 20 65 20");
        // Twenty ticks pass and a miner NPC appears by the player at 20 65 20. The second ask
        // falls within the generation cooldown, so the reply is the thinking line and has no
        // Accept button.
        server.tick(20);
        StandIn.Npc other = StandIn.npc(server, "Alex", "miner");
        // Clicks of one player count only 350 ms of real time apart; /lrpg talk starts the talk.
        String talk = StandIn.text(server.run("Alex: /lrpg talk"));
        assertTrue(talk.contains("You are talking to " + other), talk);
        String second = StandIn.say(server, "Alex", "quest");
        assertTrue(second.contains(other + ": Give me a moment to think of a task..."), second);
        assertTrue(!second.contains("[Accept]"), second);
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        // On a failed match, the whole text becomes the failure message.
        assertTrue(m.find(), text);
        return m.group(1);
    }

    /**
     * An offer stays open for at least a minute of real time (quests.offer-lock-minutes); instead
     * of waiting, the pending offers of the plugin's NPC listener are made to end a moment ago.
     */
    private static void expireOffers() throws Exception {
        // Every registered listener of every handler list is checked. The first one whose class is
        // named NpcInteractionListener has its offers map rewritten in place and ends the search;
        // if none is found, the test fails.
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener registered : list.getRegisteredListeners()) {
                Object listener = registered.getListener();
                if (!listener.getClass().getSimpleName().equals("NpcInteractionListener")) continue;
                Object prompts = field(listener, "questOffers");
                @SuppressWarnings("unchecked")
                Map<String, Object> offers = (Map<String, Object>) field(prompts, "offers");
                for (Map.Entry<String, Object> entry : offers.entrySet()) {
                    // setValue only replaces values, which the map's entry set allows during
                    // iteration without any change to its structure.
                    entry.setValue(endedCopy(entry.getValue()));
                }
                return;
            }
        }
        throw new AssertionError("The plugin's NPC listener is not registered");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // The same offer record with lockedUntil set to a moment ago.
    private static Object endedCopy(Object offer) throws ReflectiveOperationException {
        // Component types, in declaration order, match the parameters of the record's canonical
        // constructor. Every value is copied through its accessor except lockedUntil, which
        // becomes the current time minus 1 ms; the record is then rebuilt.
        RecordComponent[] components = offer.getClass().getRecordComponents();
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            // The accessor of a record that is not public cannot be invoked reflectively without
            // setAccessible.
            components[i].getAccessor().setAccessible(true);
            values[i] = components[i].getName().equals("lockedUntil") ? System.currentTimeMillis() - 1
                    : components[i].getAccessor().invoke(offer);
        }
        Constructor<?> constructor = offer.getClass().getDeclaredConstructor(types);
        constructor.setAccessible(true);
        return constructor.newInstance(values);
    }
}
