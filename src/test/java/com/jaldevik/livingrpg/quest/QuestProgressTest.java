/*
 * Quest progress in the world: arriving at a hunting zone stirs it up with tagged mobs; kills count
 * only inside the zone and the last one says where to return; quest drops fall from the zone's mobs
 * and are collected by picking them up; reaching an exploration target completes it only within its
 * radius; a quest boss enters its phases on the hits that bring it to 70% and 35% of its health and
 * drops a trophy and a relic when defeated.
 */
package com.jaldevik.livingrpg.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class QuestProgressTest {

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
    void killsCountInsideTheZoneOnly() {
        // The second favour of an NPC's chain is always a hunt: kills or quest drops.
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Hunter", npc, "Objective: Kill \\d+ ",
                player -> QuestWorld.standing(runDir, npc, player, 0, 1));
        Matcher kill = Pattern.compile("Kill (\\d+) ([a-z ]+) near").matcher(offer.text());
        assertTrue(kill.find(), offer.text());
        int amount = Integer.parseInt(kill.group(1));
        String type = QuestWorld.enumName(kill.group(2));
        String player = enterZone(offer);

        String outside = killNew(player, type, offer, 200);
        assertFalse(outside.contains("Progress:"), outside);
        for (int i = 1; i <= amount; i++) {
            String killed = killNew(player, type, offer, 0);
            assertTrue(killed.contains("Progress: " + i + "/" + amount + " " + kill.group(2) + "."), killed);
            assertEquals(i == amount, killed.contains("Objective complete. Return near X "), killed);
        }
    }

    @Test
    void questDropsOfTheZoneAreCollectedByPickingThemUp() {
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Gatherer", npc, "Objective: Collect \\d+ ",
                player -> QuestWorld.standing(runDir, npc, player, 0, 1));
        Matcher collect = Pattern.compile("Collect (\\d+) (.+) from ([a-z ]+) near").matcher(offer.text());
        assertTrue(collect.find(), offer.text());
        int amount = Integer.parseInt(collect.group(1));
        String item = collect.group(2);
        String type = QuestWorld.enumName(collect.group(3));
        String player = enterZone(offer);

        List<Seen> drops = List.of();
        for (int kills = 0; kills < 40 && drops.size() < amount; kills++) {
            killNew(player, type, offer, 0);
            drops = QuestWorld.entities(server, " ITEM ", "'" + item + "'", "LivingRPG quest item");
        }
        assertTrue(drops.size() >= amount, drops.toString());
        for (int i = 1; i <= amount; i++) {
            server.run(player + ": pickup " + drops.get(i - 1).id());
            String picked = StandIn.text(server.tick(1));
            assertTrue(picked.contains("Collected: " + item + " " + i + "/" + amount + "."), picked);
            assertEquals(i == amount, picked.contains("Objective complete."), picked);
        }
        String list = StandIn.text(server.run(player + ": /lrpg quest list"));
        assertTrue(list.contains("Collect " + amount + "/" + amount + " " + item), list);
    }

    @Test
    void anExplorationIsDoneOnlyWithinItsRadius() {
        server.run("Alex: tp 30 65 30");
        StandIn.Npc hunter = StandIn.npc(server, "Alex", "hunter");
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Scout", hunter, "Objective: Explore ");
        String player = offer.player();
        server.run(player + ": /lrpg quest accept");
        int[] zone = offer.zone();

        server.run(player + ": tp " + (zone[0] + 20) + " 65 " + zone[1]);
        String near = StandIn.text(server.tick(60));
        assertFalse(near.contains("You reached the place"), near);
        server.run(player + ": tp " + (zone[0] + 3) + " 65 " + (zone[1] - 3));
        String there = StandIn.text(server.tick(2));
        assertTrue(there.contains("You reached the place for ") && there.contains("Objective complete. Return near X "), there);
    }

    @Test
    void aQuestBossEntersItsPhasesAtSeventyAndThirtyFivePercentAndDropsItsTrophy() {
        // A trusted player's third favour in the chain is a boss hunt.
        QuestWorld.Offer offer = QuestWorld.offerOfKind(server, "Champion", npc, "Objective: Defeat boss ",
                player -> QuestWorld.standing(runDir, npc, player, 40, 2));
        Matcher boss = Pattern.compile("Defeat boss (.+?) \\(").matcher(offer.text());
        assertTrue(boss.find(), offer.text());
        String name = boss.group(1);
        String player = enterZone(offer);

        List<Seen> found = QuestWorld.entities(server, "'" + name + "'");
        assertEquals(1, found.size(), found.toString());
        Matcher hp = Pattern.compile("hp ([\\d.]+)/([\\d.]+)").matcher(found.get(0).line());
        assertTrue(hp.find(), found.get(0).line());
        double max = Double.parseDouble(hp.group(2));
        String id = found.get(0).id();

        server.run(player + ": hit " + id + " " + max * 0.25);
        assertFalse(StandIn.text(server.tick(1)).contains("enters phase"));
        server.run(player + ": hit " + id + " " + max * 0.06);
        String second = StandIn.text(server.tick(1));
        assertTrue(second.contains(name + " enters phase 2."), second);
        server.run(player + ": hit " + id + " " + max * 0.35);
        String third = StandIn.text(server.tick(1));
        assertTrue(third.contains(name + " enters phase 3."), third);

        String killed = StandIn.text(server.run(player + ": kill " + id));
        assertTrue(killed.contains("You defeated " + name + ".") && killed.contains("Objective complete."), killed);
        assertEquals(1, QuestWorld.entities(server, " ITEM ", "'" + name + "'", "LivingRPG boss trophy").size());
        assertEquals(1, QuestWorld.entities(server, " ITEM ", "'Relic of " + name + "'").size());
    }

    // The offer's player goes to the zone, which stirs up on arrival.
    private String enterZone(QuestWorld.Offer offer) {
        String player = QuestWorld.enterZone(server, offer);
        String arrival = StandIn.text(server.tick(40));
        assertTrue(arrival.contains("You notice more quest activity nearby."), arrival);
        return player;
    }

    // A new mob of the type, blocks east of the zone's centre, killed by the player.
    private String killNew(String player, String type, QuestWorld.Offer offer, int east) {
        int[] zone = offer.zone();
        String id = StandIn.spawn(server, type + " " + (zone[0] + east) + " 65 " + zone[1] + " " + offer.world());
        return StandIn.text(server.run(player + ": kill " + id));
    }
}
