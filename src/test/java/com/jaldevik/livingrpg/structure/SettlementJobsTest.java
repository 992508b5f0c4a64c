/*
 * Generation jobs as an op player runs them in the stand-in server, checked in the world: a
 * settlement with its houses, paths and NPCs that greets a player walking in with its name, whose
 * members' removals take down each house and the shared plaza with the last, and its refusals when
 * no site fits or the settings forbid it; a random NPC with its house; automatic generation
 * switched off and on, and the natural generation near a player.
 */
package com.jaldevik.livingrpg.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import com.jaldevik.livingrpg.npc.JobWorld;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Every test starts a server with Alex; most switch automatic generation off first, so only the
 * NPCs a command asks for are counted.
 */
class SettlementJobsTest {

    @TempDir
    Path runDir;
    StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String alex(String line) {
        return StandIn.text(server.run("Alex: " + line));
    }

    // A building of the NPC's stands around it on the flat ground.
    private boolean hasHouse(Seen npc) {
        // floor gives the block the NPC stands in: x -3.5 gives -4, where an int cast would give
        // -3.
        int x = (int) Math.floor(npc.x());
        int z = (int) Math.floor(npc.z());
        // Counts blocks in a 17 × 17 box from y 65 to 75, above the ground; more than 20 means a
        // building, not a few stray blocks.
        return JobWorld.blocks(server, npc.world(), x - 8, 65, z - 8, x + 8, 75, z + 8).getOrDefault("total", 0) > 20;
    }

    @Test
    void aSettlementRisesWithHousesPathsAndNpcsAndGreetsAPlayerWhoWalksIn() {
        alex("/lrpg npc auto off");
        // The command only starts a search; the result is printed in later ticks.
        assertTrue(alex("/lrpg npc settlement").contains("Looking for a spot"));
        // It is built where it was asked for, while the player is away.
        alex("tp 300 65 0");
        String done = StandIn.text(server.tick(60));
        // Groups 2, 3 and 4 are x, y and z of the centre; y is not used.
        Matcher created = Pattern.compile("Settlement created with (\\d+) NPCs at world (-?\\d+) (-?\\d+) (-?\\d+)").matcher(done);
        assertTrue(created.find(), done);
        int count = Integer.parseInt(created.group(1));
        int cx = Integer.parseInt(created.group(2));
        int cz = Integer.parseInt(created.group(4));
        assertTrue(count >= 2 && count <= 8, done);

        List<Seen> npcs = JobWorld.npcs(server, "world");
        assertEquals(count, npcs.size());
        assertTrue(npcs.stream().allMatch(this::hasHouse), npcs.toString());
        // A 91 × 91 square around the centre; more than 20 gravel blocks stand for the paths.
        Map<String, Integer> area = JobWorld.blocks(server, "world", cx - 45, 60, cz - 45, cx + 45, 80, cz + 45);
        assertTrue(area.getOrDefault("GRAVEL", 0) > 20, "paths: " + area);
        // Split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of "
        // ACTIVE world" lines: three lines give four pieces.
        assertEquals(count, alex("/lrpg npc list").split(" ACTIVE world", -1).length - 1);

        assertFalse(done.contains("[title]"), done);
        // Where a player is gets noticed every five seconds.
        alex("tp " + cx + " 65 " + cz);
        // 160 ticks is 8 seconds at 20 ticks a second, enough to cover one five-second check.
        String greeting = StandIn.text(server.tick(160));
        // (?s) lets .* cross line breaks; the name may hold word characters, apostrophes, spaces
        // and hyphens.
        assertTrue(greeting.matches("(?s).*\\[title] [\\w' -]+ / Reputation: Neutral.*"), greeting);
        // Staying inside does not repeat it, nor does coming back soon after leaving.
        assertFalse(StandIn.text(server.tick(160)).contains("[title]"));
        alex("tp 300 65 0");
        server.tick(160);
        alex("tp " + cx + " 65 " + cz);
        assertFalse(StandIn.text(server.tick(160)).contains("[title]"));
    }

    @Test
    void removingTheMembersOneByOneTakesDownEachHouseAndTheSharedPartsWithTheLast() {
        alex("/lrpg npc auto off");
        alex("/lrpg npc settlement");
        alex("tp 300 65 0");
        // This pattern also requires the centre to be at y 65.
        Matcher created = Pattern.compile("Settlement created with \\d+ NPCs at world (-?\\d+) 65 (-?\\d+)")
                .matcher(StandIn.text(server.tick(60)));
        assertTrue(created.find());
        int cx = Integer.parseInt(created.group(1));
        int cz = Integer.parseInt(created.group(2));
        // Snapshot of the 9 × 9 plaza around the centre, compared after every removal except the
        // last.
        Map<String, Integer> plaza = JobWorld.blocks(server, "world", cx - 4, 64, cz - 4, cx + 4, 70, cz + 4);
        List<String> ids = Pattern.compile("- \\w+ ([0-9a-f]{8}) ").matcher(alex("/lrpg npc list")).results()
                .map(match -> match.group(1)).toList();
        // Blocks from y 65 up, so the ground layer at 64 is not counted.
        int standing = JobWorld.blocks(server, "world", cx - 45, 65, cz - 45, cx + 45, 80, cz + 45).get("total");
        // The first member's house is built under the settlement's own id, so it stays with the plaza.
        for (int i = 0; i < ids.size(); i++) {
            alex("/lrpg npc remove " + ids.get(i));
            String removed = alex("/lrpg npc remove " + ids.get(i) + " confirm");
            assertTrue(removed.contains("NPC removed"), removed);
            int left = JobWorld.blocks(server, "world", cx - 45, 65, cz - 45, cx + 45, 80, cz + 45).getOrDefault("total", 0);
            // The first removal changes nothing, since its house goes with the plaza; each later
            // one must lower the count.
            assertTrue(i == 0 ? left == standing : left < standing, i + ": " + left + " of " + standing);
            standing = left;
            if (i < ids.size() - 1) {
                assertTrue(left > 0);
                assertEquals(plaza, JobWorld.blocks(server, "world", cx - 4, 64, cz - 4, cx + 4, 70, cz + 4));
            }
        }
        assertEquals(0, standing);
        // After the last removal nothing stands above the ground, and the 91 × 91 layer at y 64 is
        // all grass: 8,281 blocks.
        assertEquals(Map.of("GRASS_BLOCK", 91 * 91, "total", 91 * 91),
                JobWorld.blocks(server, "world", cx - 45, 64, cz - 45, cx + 45, 64, cz + 45));
    }

    @Test
    void aSettlementIsRefusedWhenBusyWhenNoSiteFitsAndWhenTheSettingsForbidIt() {
        alex("/lrpg npc auto off");
        alex("/lrpg npc settlement");
        // While the first search runs, a second settlement and a generate are both refused.
        assertTrue(alex("/lrpg npc settlement").contains("A manual generation is already running"));
        assertTrue(alex("/lrpg npc generate").contains("A manual generation is already running"));
        // The first settlement is given time to finish, and its NPC count becomes the baseline.
        server.tick(60);
        int npcs = JobWorld.npcs(server, "world").size();

        // A minimum distance of 5,000 blocks leaves no site that fits; the 401 × 401 snapshot at y
        // 65 to 66 must stay unchanged.
        StandIn.configure(server, runDir, Map.of("npc-generation.minimum-distance-between-npcs", 5000));
        Map<String, Integer> before = JobWorld.blocks(server, "world", -200, 65, -200, 200, 66, 200);
        alex("/lrpg npc settlement");
        // 200 ticks give the search time to give up.
        String noSpace = StandIn.text(server.tick(200));
        assertTrue(noSpace.contains("No safe area was found nearby."), noSpace);
        assertEquals(npcs, JobWorld.npcs(server, "world").size());
        assertEquals(before, JobWorld.blocks(server, "world", -200, 65, -200, 200, 66, 200));

        // The limit leaves room for only one more NPC, and the command is refused at once.
        StandIn.configure(server, runDir, Map.of("npc-generation.minimum-distance-between-npcs", 150,
                "npc-generation.max-total-npcs", npcs + 1));
        assertTrue(alex("/lrpg npc settlement").contains("the NPC limit has been reached"));

        // With structures disabled, that refusal is the one expected, and after 60 ticks the count
        // is unchanged.
        StandIn.configure(server, runDir, Map.of("npc-generation.max-total-npcs", 0, "structures.enabled", false));
        assertTrue(alex("/lrpg npc settlement").contains("structures are disabled"));
        server.tick(60);
        assertEquals(npcs, JobWorld.npcs(server, "world").size());
    }

    @Test
    void generateMakesOneRandomNpcWithItsHouseNearby() {
        alex("/lrpg npc auto off");
        // With travelers off and a settlement chance of 0, generate can only make a single NPC.
        StandIn.configure(server, runDir, Map.of("npc-generation.traveler.enabled", false,
                "npc-generation.settlements.chance", 0.0));
        String reply = alex("/lrpg npc generate") + StandIn.text(server.tick(10));
        Matcher generated = Pattern.compile("Random NPC generated: (\\w+) \\((\\w+)\\) \\[[0-9a-f]{8}]").matcher(reply);
        assertTrue(generated.find(), reply);
        List<Seen> npcs = JobWorld.npcs(server, "world");
        assertEquals(1, npcs.size());
        Seen npc = npcs.get(0);
        // The entity's name is the generated name followed by its profession in brackets.
        assertTrue(npc.name().equals(generated.group(1) + " [" + generated.group(2) + "]"), npc.toString());
        assertTrue(npc.distance(0.5, 0.5) <= 500);
        assertTrue(hasHouse(npc));
    }

    @Test
    void automaticGenerationIsSwitchedOffAndOnAndThenBuildsNearAPlayer() throws Exception {
        assertTrue(alex("/lrpg npc auto off").contains("Automatic generation disabled."));
        // Switching off is written to config.yml as npc-generation: enabled: false.
        assertTrue(Files.readString(runDir.resolve("plugins/LivingRPG/config.yml")).matches("(?s).*npc-generation:\\s+enabled: false.*"));
        server.tick(1900);
        assertTrue(JobWorld.npcs(server, "world").isEmpty());
        assertTrue(alex("/lrpg npc auto maybe").contains("Usage: /lrpg npc auto <on|off>"));

        assertTrue(alex("/lrpg npc auto on").contains("Automatic generation enabled."));
        // None after 1,799 ticks, at least one by 1,999: the first automatic run comes in that
        // window after switching on.
        server.tick(1799);
        assertTrue(JobWorld.npcs(server, "world").isEmpty());
        server.tick(200);
        List<Seen> npcs = JobWorld.npcs(server, "world");
        // 7 chunks × 16 blocks × √2 ≈ 158.4 blocks diagonally, plus 40 of slack, gives about 198.4
        // blocks from 0.5, 0.5.
        assertFalse(npcs.isEmpty());
        // In a loaded chunk within the scan radius (6 chunks) of the player.
        assertTrue(npcs.stream().allMatch(npc -> npc.distance(0.5, 0.5) <= 7 * 16 * Math.sqrt(2) + 40), npcs.toString());
    }
}
