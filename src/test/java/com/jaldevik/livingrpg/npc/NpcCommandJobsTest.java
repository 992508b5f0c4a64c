/*
 * The admin's NPC commands as an op player runs them in the stand-in server, checked in the world:
 * spawn builds the house over ticks and then places the NPC in it (also through the admin menu),
 * with its refusals; list, info and the two-step remove that undoes the house; revive and clear;
 * test NPCs, orphan purge and doctor fix; structure info.
 */
package com.jaldevik.livingrpg.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class NpcCommandJobsTest {

    @TempDir
    Path runDir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
        // The counts and empty checks below expect to find only the NPCs that each test spawns
        // itself.
        server.run("Alex: /lrpg npc auto off");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String alex(String line) {
        return StandIn.text(server.run("Alex: " + line));
    }

    /**
     * Counts the non-air blocks from y 65 to 80 in a square of half-width half around the origin,
     * for example 33 by 33 columns when half is 16; the result is 0 when blocks reports no total.
     */
    private int built(int half) {
        return JobWorld.blocks(server, "world", -half, 65, -half, half, 80, half).getOrDefault("total", 0);
    }

    @Test
    void spawnBuildsTheHouseOverTicksAndThenPlacesTheNpcInIt() {
        // At 200 blocks a tick the house cannot be done in the first tick, but it is done within
        // the next ten.
        StandIn.configure(server, runDir, Map.of("npc-generation.blocks-per-tick", 200));

        // This box starts at y 55, so it also takes in the ground under the house; it serves as
        // the before picture.
        Map<String, Integer> flat = JobWorld.blocks(server, "world", -16, 55, -16, 16, 80, 16);
        String reply = alex("/lrpg npc spawn blacksmith");
        // Spawn only queues the work: the world is unchanged until a tick runs.
        assertFalse(reply.contains("NPC created"), reply);
        assertEquals(flat, JobWorld.blocks(server, "world", -16, 55, -16, 16, 80, 16));
        // After one tick part of the house stands but there is no NPC yet, because the NPC is
        // placed only once the house is complete.
        server.tick(1);
        Map<String, Integer> partly = JobWorld.blocks(server, "world", -16, 55, -16, 16, 80, 16);
        assertFalse(partly.equals(flat));
        assertTrue(JobWorld.npcs(server, "world").isEmpty());

        String done = StandIn.text(server.tick(10));
        // The reply names the NPC, gives its profession and an 8-digit hex short id.
        assertTrue(done.matches("(?s).*NPC created: \\w+ \\(Blacksmith\\) \\[[0-9a-f]{8}].*"), done);
        Map<String, Integer> house = JobWorld.blocks(server, "world", -16, 55, -16, 16, 80, 16);
        assertFalse(house.equals(partly));
        assertTrue(house.keySet().stream().anyMatch(m -> m.contains("FURNACE") || m.equals("ANVIL") || m.equals("SMITHING_TABLE")),
                house.toString());
        assertTrue(house.keySet().stream().anyMatch(m -> m.endsWith("_DOOR")), house.toString());

        List<Seen> npcs = JobWorld.npcs(server, "world");
        assertEquals(1, npcs.size());
        Seen smith = npcs.get(0);
        assertTrue(smith.name().contains("[Blacksmith]"), smith.toString());
        // The feet position rounded down to a block, so the two air checks below test the feet
        // block and the head block.
        int x = (int) Math.floor(smith.x());
        int y = (int) Math.floor(smith.y());
        int z = (int) Math.floor(smith.z());
        // It stands at its door, in the open.
        assertTrue(JobWorld.blocks(server, "world", x - 4, y, z - 4, x + 4, y + 1, z + 4).keySet().stream()
                .anyMatch(m -> m.endsWith("_DOOR")));
        assertEquals("AIR", JobWorld.material(server, "world", x, y, z));
        assertEquals("AIR", JobWorld.material(server, "world", x, y + 1, z));

        // The two-storey guardhouse closes its front wall above the door: the upper floor's band,
        // its window and the eave course.
        StandIn.configure(server, runDir, Map.of("npc-generation.force-variant", 1));
        // Far from the blacksmith's house, so the door search box further down finds only the
        // guardhouse's door.
        alex("tp 100 65 0");
        StandIn.tickUntil(server, alex("/lrpg npc spawn guard"), "NPC created", 20, 1);
        int[] door = JobWorld.find("world", 90, 60, -10, 110, 70, 10, m -> m.endsWith("_DOOR"));
        // The column above the door, from 4 to 7 blocks up, is 4 blocks tall, so a total of 4
        // means every block in it is filled.
        assertEquals(4, JobWorld.blocks(server, "world", door[0], door[1] + 4, door[2], door[0], door[1] + 7, door[2])
                .get("total"));
    }

    @Test
    void theAdminMenusCreateScreenSpawnsTheChosenProfessionAndItsListTeleports() {
        assertTrue(alex("/lrpg admin").contains("slot 10: PLAYER_HEAD"));
        alex("slot 10");
        // The create screen opens on the next tick, not within the click.
        String create = StandIn.text(server.tick(1));
        assertTrue(create.contains("slot 16: LECTERN x1 'Librarian'"), create);
        alex("slot 16");
        assertTrue(StandIn.text(server.tick(2)).contains("NPC created:"));
        Seen librarian = JobWorld.npcs(server, "world").get(0);
        assertTrue(librarian.name().contains("[Librarian]"));
        // The NPC spawned from the menu also gets its house near the origin.
        assertTrue(built(16) > 0);

        // Moving 100 blocks away first shows that the list entry's teleport really moves Alex.
        alex("tp 100 65 100");
        alex("/lrpg admin");
        alex("slot 14");
        String list = StandIn.text(server.tick(1));
        assertTrue(list.contains("slot 0: LECTERN") || list.contains("'" + librarian.name() + "'"), list);
        alex("slot 0");
        assertTrue(StandIn.text(server.tick(1)).contains("Teleported to"));
        // Alex is the only player, so the first PLAYER entity is him.
        Seen alex = StandIn.entities(server, "world", "PLAYER").get(0);
        // Distance on x and z only: Alex ends up within 2 blocks of the librarian.
        assertTrue(alex.distance(librarian.x(), librarian.z()) < 2, alex + " vs " + librarian);
    }

    @Test
    void spawnRefusesAnUnknownProfessionAHouseAlreadyThereTheEndAndStructuresOff() {
        String unknown = alex("/lrpg npc spawn wizard");
        assertTrue(unknown.contains("Unknown profession: wizard") && unknown.contains("farmer, blacksmith"), unknown);
        // Even after ticks, an unknown profession leaves no queued blocks and no NPC.
        server.tick(5);
        assertEquals(0, built(16));
        assertTrue(JobWorld.npcs(server, "world").isEmpty());

        assertTrue(alex("/lrpg npc spawn farmer").contains("NPC created"));
        Map<String, Integer> house = JobWorld.blocks(server, "world", -16, 60, -16, 16, 80, 16);
        // The house there counts as a player's building: no second one goes over it.
        assertTrue(alex("/lrpg npc spawn miner").contains("Could not create a safe structure here."));
        server.tick(5);
        assertEquals(house, JobWorld.blocks(server, "world", -16, 60, -16, 16, 80, 16));
        assertEquals(1, JobWorld.npcs(server, "world").size());

        alex("tp 0 65 0 world_the_end");
        assertTrue(alex("/lrpg npc spawn farmer").contains("never generated in the End"));
        assertTrue(JobWorld.npcs(server, "world_the_end").isEmpty());

        // Structures off while generated NPCs require them: no NPC, and the reason is told.
        alex("tp 60 65 60 world");
        StandIn.configure(server, runDir, Map.of("structures.enabled", false));
        assertTrue(alex("/lrpg npc spawn farmer").contains("structures are disabled but required"));
        server.tick(5);
        assertEquals(1, JobWorld.npcs(server, "world").size());
    }

    @Test
    void listInfoAndATwoStepRemoveThatUndoesTheHouse() {
        String farmer = StandIn.shortId(alex("/lrpg npc spawn farmer"));
        alex("tp 60 65 0");
        // Sixty blocks east of the farmer, so the two houses do not overlap; the box from 48 to 72
        // below holds only the guard's house.
        String guard = StandIn.shortId(alex("/lrpg npc spawn guard"));
        alex("tp 30 65 40");

        String list = alex("/lrpg npc list");
        assertTrue(list.contains("LivingRPG NPCs (2)") && list.contains(farmer + " Farmer ACTIVE world")
                && list.contains(guard + " Guard ACTIVE world"), list);
        // A 4-character prefix is enough to find the NPC; 3 characters are refused before any
        // lookup.
        String info = alex("/lrpg npc info " + farmer.substring(0, 4));
        assertTrue(info.contains("Profession: Farmer") && info.contains("World: world"), info);
        assertTrue(alex("/lrpg npc info " + farmer.substring(0, 3)).contains("at least 4 characters"));
        assertTrue(alex("/lrpg npc info ffff0000").contains("NPC not found"));
        assertTrue(alex("/lrpg npc remove 123").contains("at least 4 characters"));

        // Without confirm it only previews: the NPC and its house stay.
        String preview = alex("/lrpg npc remove " + farmer);
        assertTrue(preview.matches("(?s).*You are about to remove \\w+ \\(" + farmer + "\\).* \\d+ generated blocks.*"
                + "/lrpg npc remove " + farmer + " confirm.*"), preview);
        assertEquals(2, JobWorld.npcs(server, "world").size());
        assertTrue(built(12) > 0);
        // A confirm for another NPC than the one previewed is no confirm.
        String other = alex("/lrpg npc remove " + guard + " confirm");
        // The refusal also shows a new preview, this one for the guard, and both NPCs remain.
        assertTrue(other.contains("nothing to confirm") && other.contains("You are about to remove"), other);
        assertEquals(2, JobWorld.npcs(server, "world").size());
        // The guard's preview replaced the farmer's.
        assertTrue(alex("/lrpg npc remove " + farmer + " confirm").contains("nothing to confirm"));
        assertEquals(2, JobWorld.npcs(server, "world").size());

        // The failed confirm just above made the farmer the pending preview once again, so this
        // identical line now removes it.
        String removed = alex("/lrpg npc remove " + farmer + " confirm");
        assertTrue(removed.matches("(?s).*NPC removed: \\w+ \\| blocks cleaned: [1-9]\\d*.*"), removed);
        List<Seen> left = JobWorld.npcs(server, "world");
        assertEquals(1, left.size());
        assertTrue(left.get(0).name().contains("[Guard]"));
        // The farmer's house is gone, the ground is back, the guard's house stands.
        assertEquals(0, built(12));
        // Only the ground layer at y 64 is left, 25 by 25 = 625 blocks, all of it grass.
        assertEquals(Map.of("GRASS_BLOCK", 25 * 25, "total", 25 * 25),
                JobWorld.blocks(server, "world", -12, 64, -12, 12, 64, 12));
        assertTrue(JobWorld.blocks(server, "world", 48, 65, -12, 72, 80, 12).getOrDefault("total", 0) > 0);
        assertFalse(alex("/lrpg npc list").contains(farmer));
    }

    @Test
    void aFallenNpcIsRevivedAndClearWipesEverythingOverTicks() {
        String id = StandIn.shortId(alex("/lrpg npc spawn hunter"));
        alex("tp 40 65 0");
        // Kills the hunter's entity; its record stays, marked DEAD.
        alex("kill villager");
        assertTrue(JobWorld.npcs(server, "world").isEmpty());
        assertTrue(alex("/lrpg npc list").contains(id + " Hunter DEAD"));
        assertTrue(alex("/lrpg npc info " + id).contains("Fallen: returns in about 20 min"));

        assertTrue(alex("/lrpg npc revive " + id).contains("is back home"));
        assertEquals(1, JobWorld.npcs(server, "world").size());
        // A second revive is refused because the NPC is already back.
        assertTrue(alex("/lrpg npc revive " + id).contains("is not fallen"));

        alex("tp 40 65 40");
        alex("/lrpg npc spawn farmer");
        alex("tp 100 65 100");
        // Without confirm, clear only warns, and both NPCs remain.
        String warning = alex("/lrpg npc clear");
        assertTrue(warning.contains("Usage: /lrpg npc clear confirm") && warning.contains("removes all LivingRPG NPCs"), warning);
        assertEquals(2, JobWorld.npcs(server, "world").size());

        String cleared = alex("/lrpg npc clear confirm");
        // Two NPCs removed: the revived hunter and the farmer spawned at 40 40.
        assertTrue(cleared.matches("(?s).*Clear complete: 2 NPCs removed, [1-9]\\d* blocks cleaned.*"), cleared);
        assertTrue(JobWorld.npcs(server, "world").isEmpty());
        assertTrue(alex("/lrpg npc list").contains("There are no LivingRPG NPCs."));
        // The houses come down over the next ticks, not at once.
        assertTrue(JobWorld.blocks(server, "world", -16, 65, -16, 60, 80, 60).getOrDefault("total", 0) > 0);
        server.tick(20);
        assertEquals(0, JobWorld.blocks(server, "world", -16, 65, -16, 60, 80, 60).getOrDefault("total", 0));
    }

    @Test
    void testNpcsOrphanPurgeDoctorFixAndStructureInfo() {
        String created = alex("/lrpg test all");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches.
        assertEquals(11, created.split("Test NPC created", -1).length - 1, created);
        List<Seen> npcs = JobWorld.npcs(server, "world");
        assertEquals(11, npcs.size());
        // Test NPCs stand in a row 3 blocks apart along x.
        assertEquals(3.0, npcs.get(1).x() - npcs.get(0).x());
        // Test NPCs build no houses, so the 81 by 81 box stays empty.
        assertEquals(0, built(40));
        assertTrue(alex("/lrpg test wizard").contains("Unknown profession: wizard"));
        String first = alex("/lrpg npc list");
        // Ten NPCs to a page: 11 NPCs make two pages, and the first page lists 10.
        assertTrue(first.contains("LivingRPG NPCs (11) - page 1/2") && first.contains("Next page: /lrpg npc list 2"), first);
        assertEquals(10, first.split(" ACTIVE world", -1).length - 1);
        // Page 9 does not exist, so the last page, 2 of 2, is shown.
        String last = alex("/lrpg npc list 9");
        assertTrue(last.contains("page 2/2") && last.contains("Traveler ACTIVE") && !last.contains("Next page"), last);

        // A villager named like an NPC but with no record behind it is an orphan.
        Bukkit.getWorld("world").spawnEntity(new org.bukkit.Location(Bukkit.getWorld("world"), 50.5, 65, 50.5),
                EntityType.VILLAGER).setCustomName("Ghost [Farmer]");
        // Twelve now, because the villager without a record is also counted as NPC-shaped.
        assertEquals(12, JobWorld.npcs(server, "world").size());
        assertTrue(alex("/lrpg npc purgeorphan").contains("Orphan NPC entities removed: 1"));
        assertTrue(JobWorld.npcs(server, "world").stream().noneMatch(e -> e.name().startsWith("Ghost")));

        String fix = alex("/lrpg doctor fix");
        assertTrue(fix.contains("0 entities removed, 11 NPCs re-synced") && fix.contains("After: issues=0, registered=11, loaded=11"),
                fix);
        List<Seen> after = JobWorld.npcs(server, "world");
        assertEquals(11, after.size());
        // After the re-sync, none of the entity ids from before is still present, so each of the
        // 11 NPCs has a new entity.
        assertTrue(after.stream().noneMatch(e -> npcs.stream().anyMatch(before -> before.id().equals(e.id()))));

        String structure = alex("/lrpg structure");
        assertTrue(structure.contains("Procedural structures are active."), structure);
    }
}
