/*
 * NPCs and builds across chunk and world loads in the stand-in server: an NPC whose home chunk
 * unloads comes back when it loads again while a stray old-style NPC villager saved there is
 * dropped, and NPCs of an unloaded world come back with the world; a world unloading in the middle
 * of a settlement build cancels it and undoes what was placed; a restore left waiting for an
 * unloaded world is done when the world loads.
 */
package com.jaldevik.livingrpg.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class NpcWorldLoadTest {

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

    private Map<String, Integer> nether() {
        return JobWorld.blocks(server, "world_nether", -40, 40, -40, 40, 90, 40);
    }

    @Test
    void npcsComeBackWhenTheirChunkOrWorldLoadsAgain() {
        alex("tp 40 65 40");
        String id = StandIn.shortId(alex("/lrpg npc spawn farmer"));
        Seen farmer = JobWorld.npcs(server, "world").get(0);
        alex("tp -40 65 -40");
        int cx = (int) Math.floor(farmer.x()) >> 4;
        int cz = (int) Math.floor(farmer.z()) >> 4;
        // A villager named like an NPC from an older version sits in the same chunk; it is saved with it.
        Bukkit.getWorld("world").spawnEntity(new Location(Bukkit.getWorld("world"), (cx << 4) + 2.5, 65, (cz << 4) + 2.5),
                EntityType.VILLAGER).setCustomName("Old [Farmer]");
        assertTrue(StandIn.text(server.run("chunk unload " + cx + " " + cz)).contains("unloaded"));
        assertTrue(JobWorld.npcs(server, "world").isEmpty());
        assertTrue(alex("/lrpg npc list").contains(id + " Farmer ACTIVE"));
        server.run("chunk load " + cx + " " + cz);
        server.tick(2);
        // The NPC is made again at home; the old villager is dropped.
        List<Seen> back = JobWorld.npcs(server, "world");
        assertEquals(1, back.size());
        assertNotEquals(farmer.id(), back.get(0).id());
        assertEquals(0.0, back.get(0).distance(farmer.x(), farmer.z()), 0.01);
        assertTrue(alex("/lrpg doctor").contains("Everything looks fine in loaded chunks."));

        alex("tp 0 65 0 world_nether");
        alex("/lrpg npc spawn merchant");
        Seen piglin = JobWorld.npcs(server, "world_nether").get(0);
        assertEquals("PIGLIN", piglin.type());
        assertFalse(StandIn.text(server.run("world unload world_nether")).contains("unloaded"));
        alex("tp 0 65 0 world");
        assertTrue(StandIn.text(server.run("world unload world_nether")).contains("unloaded"));
        assertTrue(alex("/lrpg npc list").contains("Merchant ACTIVE world_nether"));
        server.run("world load world_nether");
        server.tick(1);
        List<Seen> returned = JobWorld.npcs(server, "world_nether");
        assertEquals(1, returned.size());
        assertTrue(returned.get(0).name().contains("[Merchant]"));
        assertEquals(0.0, returned.get(0).distance(piglin.x(), piglin.z()), 0.01);
    }

    @Test
    void aWorldUnloadingMidBuildCancelsTheSettlementAndUndoesIt() {
        StandIn.configure(server, runDir, Map.of("npc-generation.blocks-per-tick", 200));
        alex("tp 0 65 0 world_nether");
        Map<String, Integer> before = nether();
        alex("/lrpg npc settlement");
        String building = StandIn.text(server.tick(3));
        assertFalse(building.contains("Settlement created"), building);
        assertNotEquals(before, nether());

        alex("tp 0 65 0 world");
        String unload = StandIn.text(server.run("world unload world_nether"));
        assertTrue(unload.contains("The build was cancelled") && unload.contains("unloaded"), unload);
        server.tick(40);
        server.run("world load world_nether");
        server.tick(5);
        assertEquals(before, nether());
        assertTrue(JobWorld.npcs(server, "world_nether").isEmpty());
        assertTrue(alex("/lrpg npc list").contains("There are no LivingRPG NPCs."));
    }

    @Test
    void aRestoreWaitingForAnUnloadedWorldIsDoneWhenItLoads() {
        alex("tp 0 65 0 world_nether");
        Map<String, Integer> before = nether();
        alex("/lrpg npc spawn miner");
        Map<String, Integer> house = nether();
        assertNotEquals(before, house);
        alex("tp 0 65 0 world");
        server.run("world unload world_nether");

        assertTrue(alex("/lrpg npc clear confirm").contains("Clear complete: 1 NPCs removed"));
        server.tick(20);
        String waiting = alex("/lrpg doctor");
        assertTrue(waiting.matches("(?s).*Generated blocks: [1-9]\\d*.*"), waiting);
        server.run("world load world_nether");
        server.tick(20);
        assertEquals(before, nether());
        assertTrue(alex("/lrpg doctor").contains("Generated blocks: 0"));
    }
}
