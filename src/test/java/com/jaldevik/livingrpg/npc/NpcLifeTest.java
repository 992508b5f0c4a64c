/*
 * NPC life as time passes in the stand-in server: wandering by day that stops while a player stands
 * close, the night routine where guards patrol and the others stay home, hostile mobs pushed out
 * from among NPCs, the return of a fallen NPC after its delay, and the fallback guard keeping a
 * plain villager NPC from turning into a witch.
 */
package com.jaldevik.livingrpg.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class NpcLifeTest {

    @TempDir
    Path runDir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
        server.run("Alex: /lrpg npc auto off");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String alex(String line) {
        return StandIn.text(server.run("Alex: " + line));
    }

    private Seen npc(String label) {
        return JobWorld.npcs(server, "world").stream().filter(e -> e.name().contains("[" + label + "]"))
                .findFirst().orElseThrow(() -> new AssertionError("no " + label));
    }

    @Test
    void anNpcWandersByDayButNotWhileAPlayerStandsClose() {
        // Test NPCs have no house around them to walk into.
        alex("/lrpg test farmer");
        Seen home = npc("Farmer");
        // Close by (within 5 blocks) it keeps still.
        alex("tp " + home.x() + " 65 " + (home.z() - 3));
        for (int i = 0; i < 10; i++) {
            server.tick(240);
            Seen now = npc("Farmer");
            assertEquals(0.0, now.distance(home.x(), home.z()), 0.01, "moved while Alex stood close");
        }
        // With the player 25 blocks off, it walks about its home within the wander radius.
        alex("tp " + (home.x() + 25) + " 65 " + (home.z() - 3));
        boolean moved = false;
        for (int i = 0; i < 10; i++) {
            server.tick(240);
            Seen now = npc("Farmer");
            moved |= now.distance(home.x(), home.z()) > 0.5;
            assertTrue(now.distance(home.x(), home.z()) <= 36, now.toString());
        }
        assertTrue(moved);
    }

    @Test
    void atNightGuardsPatrolWhileTheOthersStayHome() {
        alex("/lrpg test farmer");
        alex("tp 40 65 0");
        alex("/lrpg test guard");
        alex("tp 20 65 20");
        Seen farmer = npc("Farmer");
        Seen guard = npc("Guard");
        server.run("time 14000");
        double guardWalked = 0;
        for (int i = 0; i < 4; i++) {
            server.tick(80);
            guardWalked = Math.max(guardWalked, npc("Guard").distance(guard.x(), guard.z()));
            assertTrue(npc("Farmer").distance(farmer.x(), farmer.z()) <= 1.5);
        }
        assertTrue(guardWalked > 1, "guard walked " + guardWalked);
    }

    @Test
    void hostileMobsAmongNpcsArePushedOutUnharmed() {
        alex("/lrpg npc spawn farmer");
        alex("tp 0 65 40");
        alex("/lrpg npc spawn miner");
        alex("tp 60 65 60");
        Seen farmer = npc("Farmer");
        String near = StandIn.spawn(server, "zombie " + (farmer.x() + 3) + " 65 " + farmer.z());
        server.run("spawn zombie 300 65 300");
        Seen miner = npc("Miner");
        // The defence runs every two seconds: within that the zombie lands outside, well away from both.
        boolean out = false;
        for (int i = 0; i < 41 && !out; i++) {
            server.tick(1);
            Seen zombie = StandIn.entities(server, "world").stream().filter(e -> e.id().equals(near)).findFirst().orElseThrow();
            out = zombie.distance(farmer.x(), farmer.z()) > 30 && zombie.distance(miner.x(), miner.z()) > 30;
        }
        assertTrue(out);
        assertTrue(StandIn.text(server.run("entities world")).contains("ZOMBIE world 300.0 65.0 300.0 hp 20.0/20.0"));
    }

    @Test
    void aFallenNpcComesBackHomeAfterItsDelay() {
        StandIn.configure(server, runDir, Map.of("npc-death.respawn-minutes", 0));
        String id = StandIn.shortId(alex("/lrpg npc spawn fisherman"));
        Seen home = npc("Fisherman");
        String death = alex("kill villager");
        assertTrue(death.contains("mourn") && death.contains("about 1 min"), death);
        assertTrue(JobWorld.npcs(server, "world").isEmpty());
        assertTrue(alex("/lrpg npc list").contains(id + " Fisherman DEAD"));

        String back = StandIn.text(server.tick(100));
        assertTrue(back.contains("is back home"), back);
        Seen again = npc("Fisherman");
        assertEquals(0.0, again.distance(home.x(), home.z()), 0.01);
        assertTrue(alex("/lrpg npc list").contains(id + " Fisherman ACTIVE"));
    }

    @Test
    void lightningDoesNotTurnAVillagerNpcIntoAWitch() {
        alex("/lrpg npc spawn librarian");
        String struck = StandIn.text(server.run("lightning " + npc("Librarian").id()));
        assertTrue(struck.contains("EntityTransformEvent cancelled"), struck);
        assertEquals(1, JobWorld.npcs(server, "world").size());
        assertTrue(StandIn.entities(server, "world", "WITCH").isEmpty());

        // A plain villager is not guarded.
        server.run("spawn villager 30 65 30");
        assertTrue(StandIn.text(server.run("lightning " + StandIn.entities(server, "world", "VILLAGER").stream()
                .filter(e -> e.name() == null).findFirst().orElseThrow().id()))
                .contains("became WITCH"));
        assertEquals(1, StandIn.entities(server, "world", "WITCH").size());
    }
}
