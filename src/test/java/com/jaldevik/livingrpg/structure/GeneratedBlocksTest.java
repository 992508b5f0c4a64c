/*
 * The rules that keep generated buildings and players' things apart, through the jobs in the
 * stand-in server: a house is not built where a chest or a player's armor stand is near (while the
 * plugin's own NPCs do not stand in the way), removing a house leaves a container a player filled,
 * and with structures.protect-generated-blocks on, breaking a generated block gives a plain player
 * nothing while an admin keeps the drop.
 */
package com.jaldevik.livingrpg.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.npc.JobWorld;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class GeneratedBlocksTest {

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

    private Map<String, Integer> around(int x, int z) {
        return JobWorld.blocks(server, "world", x - 12, 60, z - 12, x + 12, 80, z + 12);
    }

    private int drops() {
        return StandIn.entities(server, "world", "ITEM").size();
    }

    @Test
    void noHouseIsBuiltNearAChestOrAPlayersArmorStandButNpcsDoNotStandInTheWay() {
        // A player's chest 10 blocks off.
        server.run("setblock 10 65 0 chest");
        Map<String, Integer> before = around(0, 0);
        assertTrue(alex("/lrpg npc spawn farmer").contains("Could not create a safe structure here."));
        assertEquals(before, around(0, 0));
        assertTrue(JobWorld.npcs(server, "world").isEmpty());

        alex("tp 100 65 0");
        server.run("spawn armor_stand 108 65 4");
        before = around(100, 0);
        assertTrue(alex("/lrpg npc spawn farmer").contains("Could not create a safe structure here."));
        assertEquals(before, around(100, 0));

        // Test NPCs are the plugin's own: a house goes up next to them.
        alex("tp 200 65 0");
        alex("/lrpg test merchant");
        alex("tp 200 65 6");
        assertTrue(alex("/lrpg npc spawn farmer").contains("NPC created"));
        assertEquals(2, JobWorld.npcs(server, "world").size());
    }

    @Test
    void removingAHouseLeavesAContainerAPlayerFilled() {
        StandIn.configure(server, runDir, Map.of("npc-generation.force-variant", 0));
        String id = StandIn.shortId(alex("/lrpg npc spawn blacksmith"));
        int[] barrel = JobWorld.find("world", -12, 60, -12, 12, 80, 12, m -> m.equals("BARREL"));
        assertNotNull(barrel);
        ((BlockInventoryHolder) Bukkit.getWorld("world").getBlockAt(barrel[0], barrel[1], barrel[2]).getState(false))
                .getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        alex("tp 60 65 60");

        alex("/lrpg npc remove " + id);
        assertTrue(alex("/lrpg npc remove " + id + " confirm").contains("NPC removed"));
        Map<String, Integer> left = JobWorld.blocks(server, "world", -12, 65, -12, 12, 80, 12);
        assertEquals(Map.of("BARREL", 1, "total", 1), left);
        assertEquals("BARREL", JobWorld.material(server, "world", barrel[0], barrel[1], barrel[2]));
    }

    @Test
    void protectedGeneratedBlocksGiveAPlainPlayerNothing() {
        alex("/lrpg npc spawn farmer");
        StandIn.join(server, "Bob", false);
        int[] first = JobWorld.find("world", -12, 65, -12, 12, 80, 12, m -> m.endsWith("_PLANKS") || m.equals("COBBLESTONE"));
        assertNotNull(first);

        // Off by default: the block drops as usual.
        server.run("Bob: break " + first[0] + " " + first[1] + " " + first[2]);
        assertEquals(1, drops());

        StandIn.configure(server, runDir, Map.of("structures.protect-generated-blocks", true));
        int[] second = JobWorld.find("world", -12, 65, -12, 12, 80, 12, m -> m.endsWith("_PLANKS") || m.equals("COBBLESTONE"));
        String broken = StandIn.text(server.run("Bob: break " + second[0] + " " + second[1] + " " + second[2]));
        assertTrue(broken.contains("That block belongs to the village: breaking it gives you nothing."), broken);
        assertEquals("AIR", JobWorld.material(server, "world", second[0], second[1], second[2]));
        assertEquals(1, drops());

        int[] third = JobWorld.find("world", -12, 65, -12, 12, 80, 12, m -> m.endsWith("_PLANKS") || m.equals("COBBLESTONE"));
        server.run("Alex: break " + third[0] + " " + third[1] + " " + third[2]);
        assertEquals(2, drops());
    }
}
