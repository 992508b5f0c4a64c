/*
 * The memory prune through the plugin in the stand-in server: once at start and then every hour,
 * each NPC and player pair keeps only its newest relationships.memory-keep-per-pair memories.
 */
package com.jaldevik.livingrpg.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * Each pair below uses random UUIDs, so its rows cannot mix with any other npc and player pair in
 * the database.
 */
class MemoryPruneTest {

    /**
     * 20 ticks a second for 3600 seconds gives 72000 ticks, the period of the hourly prune.
     */
    private static final int HOUR_TICKS = 20 * 60 * 60;

    @TempDir
    Path runDir;

    @Test
    void eachPairKeepsItsNewestMemoriesAtStartAndEveryHour() throws Exception {
        String npc = UUID.randomUUID().toString();
        String alex = UUID.randomUUID().toString();
        String bea = UUID.randomUUID().toString();
        StandInServer server = StandIn.start(runDir);
        try {
            // Puts a keep count of 5 in place of 40, so 12 rows for one pair are over the limit
            // and 3 rows for another are under it.
            StandIn.config(server, runDir, "memory-keep-per-pair: 40", "memory-keep-per-pair: 5");
            // These rows go in after start, so the prune at start has already run and has not seen
            // them; created_at 1 to 12 serve only as ordering keys.
            insert(npc, alex, 1, 12);
            insert(npc, bea, 1, 3);
            // Ten ticks short of the hour, no prune has run yet, so all 12 rows are still there.
            server.tick(HOUR_TICKS - 10);
            assertEquals(12, memories(npc, alex).size());
            server.tick(10);
            // The last ten ticks reach the hour mark, but the rows may not be gone when tick
            // returns; this polls every 10 ms for up to about 2 s.
            for (int i = 0; i < 200 && memories(npc, alex).size() > 5; i++) {
                Thread.sleep(10);
            }
            // The newest five are kept: created_at 12 down to 8, while 1 to 7 are deleted.
            assertEquals(List.of(12L, 11L, 10L, 9L, 8L), memories(npc, alex));
            assertEquals(List.of(3L, 2L, 1L), memories(npc, bea));
        } finally {
            server.stop();
        }

        // While the server is down, Bea gains rows 4 to 7, so she has 7 rows when it starts again.
        insert(npc, bea, 4, 7);
        server = StandIn.start(runDir);
        try {
            // The prune at start cuts Bea's 7 rows back to 5 and drops 1 and 2; the keep count of
            // 5 still holds after the restart because it lives in the same run directory.
            assertEquals(List.of(7L, 6L, 5L, 4L, 3L), memories(npc, bea));
        } finally {
            server.stop();
        }
    }

    /**
     * Adds one memory row for each created_at from "from" to "to", both ends included, each with
     * the same event type and description.
     */
    private void insert(String npc, String player, int from, int to) throws Exception {
        try (Connection connection = StandIn.database(runDir); Statement statement = connection.createStatement()) {
            for (int at = from; at <= to; at++) {
                statement.executeUpdate("INSERT INTO memories (npc_id, player_id, event_type, description, created_at) "
                        + "VALUES ('" + npc + "', '" + player + "', 'PLAYER_TALKED_TO_NPC', 'm', " + at + ")");
            }
        }
    }

    /**
     * Returns created_at newest first, which is why the expected lists above run in descending
     * order.
     */
    private List<Long> memories(String npc, String player) throws Exception {
        try (Connection connection = StandIn.database(runDir); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT created_at FROM memories WHERE npc_id = '" + npc
                     + "' AND player_id = '" + player + "' ORDER BY created_at DESC")) {
            List<Long> values = new ArrayList<>();
            while (rows.next()) {
                values.add(rows.getLong(1));
            }
            return values;
        }
    }
}
