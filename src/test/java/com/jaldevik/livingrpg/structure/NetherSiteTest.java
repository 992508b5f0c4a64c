/*
 * A house in the Nether: under the Nether's bedrock roof the site is read from the cave floor, not
 * from the roof, so the NPC and its post are built where the admin stands.
 */
package com.jaldevik.livingrpg.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jaldevik.livingrpg.StandIn;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class NetherSiteTest {

    @TempDir
    Path runDir;

    private StandInServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void aHouseUnderTheNetherRoofStandsOnTheCaveFloor() {
        server = StandIn.startWithAlex(runDir);
        server.run("Alex: /lrpg npc auto off");
        World nether = Bukkit.getWorld("world_nether");
        for (int x = -48; x <= 48; x++) {
            for (int z = -48; z <= 48; z++) nether.getBlockAt(x, 127, z).setType(Material.BEDROCK, false);
        }
        server.run("Alex: tp 0.5 65 0.5 world_nether");

        String reply = StandIn.text(server.run("Alex: /lrpg npc spawn blacksmith")) + StandIn.text(server.tick(40));

        assertTrue(reply.contains("NPC created"), reply);
        assertEquals(Material.POLISHED_BLACKSTONE, nether.getBlockAt(0, 64, 0).getType());
    }
}
