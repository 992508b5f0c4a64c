/*
 * Generated houses and settlements with the WorldGuard stand-in loaded: a player's /lrpg npc spawn
 * next to a region is refused and a settlement is built clear of it, both leaving the region's
 * blocks untouched; with structures.respect-protection-plugins false a house is built over one.
 */
package com.jaldevik.livingrpg.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class WorldGuardProtectionTest {

    // One block wide, so it lies between the sample columns 15 and 17 of a house's check box
    // (x -17..17 around the player at 0 0): only WorldGuard's box query can see it.
    private static final String WALL = "16 -64 -40 16 200 40";
    // Covers the spot of a house at 0 -200.
    private static final String YARD = "-10 60 -210 10 80 -190";

    @TempDir
    Path runDir;

    @Test
    void housesAndSettlementsStayOutOfRegionsUnlessTheConfigIgnoresThem() {
        StandInServer server = StandIn.startWithAlex(runDir, "protection/worldguard/target/WorldGuard.jar");
        try {
            server.run("rg define wall world " + WALL);
            server.run("rg define yard world " + YARD);
            String wall = StandIn.text(server.run("blocks " + WALL));
            String yard = StandIn.text(server.run("blocks " + YARD));

            String spawn = StandIn.text(server.run("Alex: /lrpg npc spawn farmer"));
            assertTrue(spawn.contains("Could not create a safe structure here."), spawn);
            StandIn.settlement(server, "Alex");
            assertEquals(wall, StandIn.text(server.run("blocks " + WALL)));

            StandIn.config(server, runDir, "respect-protection-plugins: true", "respect-protection-plugins: false");
            server.run("Alex: tp 0 ~ -200");
            String built = StandIn.text(server.run("Alex: /lrpg npc spawn farmer")) + StandIn.text(server.tick(1200));
            assertTrue(built.contains("NPC created"), built);
            assertTrue(!yard.equals(StandIn.text(server.run("blocks " + YARD))), "the house was not built over the yard");
        } finally {
            server.stop();
        }
    }
}
