/*
 * The village reputation jobs on the stand-in server beside a settlement: a player's own /lrpg rep
 * with the nearest village and its title, an admin's /lrpg rep <player> get|set|reset and the
 * input it refuses, the title thresholds, the hero welcome on arriving, and the slow recovery of
 * negative reputation, seen after a restart ten hours later.
 */
package com.jaldevik.livingrpg.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.justice.Village;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each test gets a fresh temporary run directory and its own server from Village.start, so
 * reputation rows written by one test never reach another.
 */
class ReputationJobsTest {

    @TempDir
    Path runDir;

    private StandInServer server;

    @BeforeEach
    void buildTheSettlement() {
        server = Village.start(runDir);
    }

    @AfterEach
    void stop() {
        // The null check lets teardown pass quietly if Village.start threw, so the start failure
        // is the one reported.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs one console line and returns its output as text, so a reply can be checked with
     * contains.
     */
    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    @Test
    void aPlayerSeesTheNearestVillageAndEveryVillageTheyAreKnownIn() {
        Village.join(server, "Lea", 50, 0);
        // Lea stands at 50, 0 and has never been given a value, so only the nearest-village line
        // shows, at 0 (Neutral), and no "- " list line appears.
        String fresh = run("Lea: /lrpg rep");
        assertTrue(fresh.contains("Your village reputation:") && fresh.contains("→ 0 (Neutral)"), fresh);
        assertFalse(fresh.contains("- "), fresh);

        // The admin gives Lea a value, so both the nearest-village line (→) and the known-villages
        // line (: ) now show 30.
        server.run("Alex: /lrpg rep Lea set 30");
        String known = run("Lea: /lrpg rep");
        assertTrue(known.contains("→ 30 (Respected)") && known.contains(": 30 (Respected)"), known);

        // At 500, 500 no village is near, yet the list still shows the village where Lea is known.
        server.run("Lea: tp 500 65 500");
        String away = run("Lea: /lrpg rep");
        assertTrue(away.contains("You are not near any village.") && away.contains(": 30 (Respected)"), away);
        Village.join(server, "Mo", 500, 500);
        assertTrue(run("Mo: /lrpg rep").contains("You do not have reputation in any village yet."));
    }

    @Test
    void titlesFollowTheThresholds() {
        Village.join(server, "Lea", 50, 0);
        // Sample values with the title each must get; they check these five points only, not where
        // each band begins.
        String[][] expected = {{"-60", "Outlaw"}, {"-20", "Distrusted"}, {"0", "Neutral"}, {"30", "Respected"}, {"70", "Hero"}};
        for (String[] value : expected) {
            server.run("Alex: /lrpg rep Lea set " + value[0]);
            String seen = run("Alex: /lrpg rep Lea");
            assertTrue(seen.contains(": " + value[0] + " (" + value[1] + ")"), seen);
        }
    }

    @Test
    void anAdminSetsGetsAndResetsAndBadInputChangesNothing() {
        Village.join(server, "Lea", 50, 0);
        // Without a village, set works on the one nearest the player it changes.
        String set = run("Alex: /lrpg rep Lea set 50");
        // The reply names the village by an eight-hex-digit id in parentheses; it is captured for
        // the get calls below.
        Matcher id = Pattern.compile("\\(([0-9a-f]{8})\\): 50\\.").matcher(set);
        assertTrue(id.find(), set);
        String village = id.group(1);

        // 101 is just outside the -100..100 range, and "abc" is not a number; neither may change
        // the stored 50.
        assertTrue(run("Alex: /lrpg rep Lea set 101").contains("Invalid number: 101 (must be between -100 and 100)."));
        assertTrue(run("Alex: /lrpg rep Lea set abc").contains("Invalid number: abc"));
        // The first four characters of the id are enough to find the village.
        assertTrue(run("Alex: /lrpg rep Lea " + village.substring(0, 4) + " get").contains("(" + village + "): 50 (Respected)"));
        assertTrue(run("Alex: /lrpg rep Lea zzzz get").contains("Village not found."));
        assertTrue(run("Alex: /lrpg rep Lea " + village + " frob").contains("Usage: /lrpg rep"));
        assertTrue(run("Alex: /lrpg rep Nobody").contains("Player not found: Nobody"));
        assertTrue(run("Lea: /lrpg rep Alex").contains("You do not have permission."));

        // Reset brings the value back to 0 (Neutral).
        assertTrue(run("Alex: /lrpg rep Lea reset").contains("reputation in") && run("Alex: /lrpg rep Lea").contains(": 0 (Neutral)"));
        // An offline player has no place, and an admin far from every village names none.
        server.run("quit Lea");
        // With Lea offline and Alex far away, no village can be picked, so set fails and the value
        // stays 0.
        server.run("Alex: tp 500 65 500");
        assertTrue(run("Alex: /lrpg rep Lea set 10").contains("Village not found."));
        assertTrue(run("Alex: /lrpg rep Lea").contains(": 0 (Neutral)"));
    }

    @Test
    void aHeroIsWelcomedOnArrivalOnceInTenMinutes() {
        // Lea starts far away, so the teleport to 50, 0 counts as arriving.
        Village.join(server, "Lea", 500, 500);
        server.run("Alex: /lrpg rep Lea set 70");
        server.tick(100);
        server.run("Lea: tp 50 65 0");
        String arrival = StandIn.text(server.tick(100));
        assertTrue(arrival.contains("[to Lea] Welcome, Lea!") && arrival.contains("greets you as a hero."), arrival);

        // Leaving and returning within 200 ticks (10 seconds at 20 ticks a second) is well inside
        // the ten minutes, so no second welcome.
        server.run("Lea: tp 500 65 500");
        server.tick(100);
        server.run("Lea: tp 50 65 0");
        assertFalse(StandIn.text(server.tick(100)).contains("Welcome, Lea!"));
    }

    @Test
    void negativeReputationRecoversOnePointAnHour() throws Exception {
        Village.join(server, "Lea", 50, 0);
        Village.join(server, "Mo", 50, 0);
        server.run("Alex: /lrpg rep Lea set -50");
        server.run("Alex: /lrpg rep Mo set 40");
        // The server is stopped so the database edit below happens between runs and is read on the
        // next start.
        server.stop();

        try (Connection connection = StandIn.database(runDir);
             PreparedStatement statement = connection.prepareStatement("UPDATE settlement_reputations SET recovered_at = ?")) {
            // 10 × 3,600,000 ms is ten hours; the count of 2 shows one row each for Lea and Mo.
            statement.setLong(1, System.currentTimeMillis() - 10 * 3_600_000L);
            assertEquals(2, statement.executeUpdate());
        }

        server = StandIn.startWithAlex(runDir);
        server.run("join Lea");
        server.run("join Mo");
        // -50 plus one point for each of ten hours gives -40, while Mo's positive 40 does not
        // move.
        assertTrue(run("Alex: /lrpg rep Lea").contains(": -40 (Distrusted)"));
        assertTrue(run("Alex: /lrpg rep Mo").contains(": 40 (Respected)"));
    }
}
