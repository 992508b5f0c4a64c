/*
 * Finds and removes rows in auxiliary tables whose NPC, structure or settlement id no longer
 * appears in the npcs table. The filters are built from the LIVE_NPCS and REFERENCED_STRUCTURES
 * subqueries plus optional keep-lists. countOrphans runs them as COUNT queries, and prune runs the
 * same filters as DELETEs inside one transaction. Every table is checked with tableExists before
 * it is queried, so a missing table counts as zero rather than failing. deleteNpcData and
 * tableCounts are standalone helpers on the caller's connection.
 */
package com.jaldevik.livingrpg.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Storage hygiene: counts and prunes rows that belong to NPCs or settlements no longer present in the
 * {@code npcs} table. Nothing is pruned when the {@code npcs} table does not exist, and active quests are
 * never deleted.
 */
public final class DatabaseMaintenance {
    /**
     * A plain SQL identifier. Table names that fail this check are skipped instead of being
     * spliced into a query.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Used with NOT IN. By SQL rules, a row whose own npc_id is NULL never satisfies NOT IN, so
     * such rows are neither counted nor deleted.
     */
    private static final String LIVE_NPCS = "(SELECT id FROM npcs)";
    /**
     * Structure and settlement ids share one set, so an id is kept if any NPC references it in
     * either column. The IS NOT NULL guards matter because a single NULL in a NOT IN list makes
     * every comparison unknown and nothing would match.
     */
    private static final String REFERENCED_STRUCTURES = "(SELECT structure_id FROM npcs WHERE structure_id IS NOT NULL "
            + "UNION SELECT settlement_id FROM npcs WHERE settlement_id IS NOT NULL)";

    /** Counts of records, or removed records, for every prune category. Zero everywhere = nothing to do. */
    public record OrphanReport(long memories, long relationships, long questCooldowns, long closedQuests,
                               long activeQuests, long reputations, long missionBlocks, long structures,
                               long structureBlocks) {
        /**
         * Returned when the npcs table is missing, since without it every row would look orphaned.
         */
        public static final OrphanReport EMPTY = new OrphanReport(0, 0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * Leaves out activeQuests, which are never deleted, and structures, which counts distinct
         * ids whose rows are already included in structureBlocks.
         */
        public long prunableRows() {
            return memories + relationships + questCooldowns + closedQuests + reputations
                    + missionBlocks + structureBlocks;
        }

        public boolean isEmpty() {
            // Also checks active quests and structures, so a report holding only orphaned active
            // quests is not empty even though prunableRows is 0.
            return prunableRows() == 0 && activeQuests == 0 && structures == 0;
        }
    }

    public record TableCount(String table, long rows) {
    }

    private DatabaseMaintenance() {
    }

    /** Deletes the NPC's rows from memories, relationships and justice_mission_blocks. */
    public static int deleteNpcData(Connection connection, UUID npcId) throws SQLException {
        int removed = 0;
        // Missing tables are skipped, and the result is the total of deleted rows across all three
        // tables. No transaction is opened here, so the caller's auto-commit mode applies.
        for (String table : List.of("memories", "relationships", "justice_mission_blocks")) {
            if (!tableExists(connection, table)) {
                continue;
            }
            // The table names are fixed literals; only the id is bound, as the UUID's string form.
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE npc_id = ?")) {
                statement.setString(1, npcId.toString());
                removed += statement.executeUpdate();
            }
        }
        return removed;
    }

    /** Row count per table. */
    public static List<TableCount> tableCounts(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table, and the NOT LIKE clause drops SQLite's internal ones,
        // such as sqlite_sequence.
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' "
                     + "AND name NOT LIKE 'sqlite_%' ORDER BY name")) {
            while (rows.next()) {
                tables.add(rows.getString(1));
            }
        }
        List<TableCount> counts = new ArrayList<>();
        for (String table : tables) {
            // Table names come only from sqlite_master; the guard keeps the dynamic query injection-proof.
            if (table != null && IDENTIFIER.matcher(table).matches()) {
                // Runs one COUNT per table, in the name order returned by the query above.
                counts.add(new TableCount(table, count(connection, "SELECT COUNT(*) FROM " + table)));
            }
        }
        return counts;
    }

    /** Reports how much data a prune would remove without changing anything. */
    public static OrphanReport countOrphans(Connection connection) throws SQLException {
        if (!tableExists(connection, "npcs")) {
            return OrphanReport.EMPTY;
        }
        long memories = countIfTable(connection, "memories",
                "SELECT COUNT(*) FROM memories WHERE npc_id NOT IN " + LIVE_NPCS);
        long relationships = countIfTable(connection, "relationships",
                "SELECT COUNT(*) FROM relationships WHERE npc_id NOT IN " + LIVE_NPCS);
        long cooldowns = countIfTable(connection, "quest_cooldowns",
                "SELECT COUNT(*) FROM quest_cooldowns WHERE npc_id NOT IN " + LIVE_NPCS);
        // A quest whose state is NULL matches neither this query nor the ACTIVE one, so it is
        // never counted or pruned.
        long closedQuests = countIfTable(connection, "quests",
                "SELECT COUNT(*) FROM quests WHERE state <> 'ACTIVE' AND npc_id NOT IN " + LIVE_NPCS);
        // Active orphaned quests are counted only for reporting; prune never removes them.
        long activeQuests = countIfTable(connection, "quests",
                "SELECT COUNT(*) FROM quests WHERE state = 'ACTIVE' AND npc_id NOT IN " + LIVE_NPCS);
        long reputations = countIfTable(connection, "settlement_reputations",
                "SELECT COUNT(*) FROM settlement_reputations WHERE " + orphanReputationFilter(connection));
        long missionBlocks = countIfTable(connection, "justice_mission_blocks",
                "SELECT COUNT(*) FROM justice_mission_blocks WHERE npc_id NOT IN " + LIVE_NPCS);
        long structures = 0;
        long structureBlocks = 0;
        // structures is the number of distinct orphaned ids, and structureBlocks is the row total.
        // For example, two orphaned structures with 40 and 60 blocks give 2 and 100.
        if (tableExists(connection, "generated_blocks")) {
            String orphan = orphanStructureFilter(connection);
            structures = count(connection, "SELECT COUNT(DISTINCT structure_id) FROM generated_blocks WHERE " + orphan);
            structureBlocks = count(connection, "SELECT COUNT(*) FROM generated_blocks WHERE " + orphan);
        }
        return new OrphanReport(memories, relationships, cooldowns, closedQuests, activeQuests,
                reputations, missionBlocks, structures, structureBlocks);
    }

    /** Deletes all orphaned rows in a single transaction and returns what was removed. */
    public static OrphanReport prune(Connection connection, boolean structureBlocks) throws SQLException {
        if (!tableExists(connection, "npcs")) {
            return OrphanReport.EMPTY;
        }
        // The prior mode is restored in the finally block, so the caller gets the connection back
        // in its own mode after either a commit or a rollback.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            long memories = updateIfTable(connection, "memories",
                    "DELETE FROM memories WHERE npc_id NOT IN " + LIVE_NPCS);
            long relationships = updateIfTable(connection, "relationships",
                    "DELETE FROM relationships WHERE npc_id NOT IN " + LIVE_NPCS);
            long cooldowns = updateIfTable(connection, "quest_cooldowns",
                    "DELETE FROM quest_cooldowns WHERE npc_id NOT IN " + LIVE_NPCS);
            // Only non-ACTIVE quests are deleted, matching the split made in countOrphans.
            long closedQuests = updateIfTable(connection, "quests",
                    "DELETE FROM quests WHERE state <> 'ACTIVE' AND npc_id NOT IN " + LIVE_NPCS);
            long reputations = updateIfTable(connection, "settlement_reputations",
                    "DELETE FROM settlement_reputations WHERE " + orphanReputationFilter(connection));
            long missionBlocks = updateIfTable(connection, "justice_mission_blocks",
                    "DELETE FROM justice_mission_blocks WHERE npc_id NOT IN " + LIVE_NPCS);
            long structures = 0;
            long structureBlockRows = 0;
            // When the flag is false, generated_blocks is left alone and both structure figures
            // stay 0, even if orphans exist.
            if (structureBlocks && tableExists(connection, "generated_blocks")) {
                String orphan = orphanStructureFilter(connection);
                // The distinct structures are counted before the DELETE, because afterwards the
                // rows are gone.
                structures = count(connection, "SELECT COUNT(DISTINCT structure_id) FROM generated_blocks WHERE " + orphan);
                structureBlockRows = update(connection, "DELETE FROM generated_blocks WHERE " + orphan);
            }
            connection.commit();
            // Active quests are never deleted.
            return new OrphanReport(memories, relationships, cooldowns, closedQuests, 0,
                    reputations, missionBlocks, structures, structureBlockRows);
        } catch (SQLException | RuntimeException failure) {
            // Undoes every delete made so far, so a failure part-way leaves all tables as they
            // were before the call.
            connection.rollback();
            throw failure;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private static String orphanStructureFilter(Connection connection) throws SQLException {
        String filter = "structure_id NOT IN " + REFERENCED_STRUCTURES;
        // The keep-list is appended only when its table exists, because a subquery on a missing
        // table would make the whole statement fail.
        if (tableExists(connection, "generated_block_pending_restores")) {
            // Structures with pending restores are kept.
            filter += " AND structure_id NOT IN (SELECT structure_id FROM generated_block_pending_restores "
                    + "WHERE structure_id IS NOT NULL)";
        }
        return filter;
    }

    private static String orphanReputationFilter(Connection connection) throws SQLException {
        String filter = "settlement_id NOT IN " + REFERENCED_STRUCTURES;
        // Same pattern: a settlement with any justice case keeps its reputation rows even when no
        // NPC references it.
        if (tableExists(connection, "justice_cases")) {
            // Settlements with justice cases are kept.
            filter += " AND settlement_id NOT IN (SELECT settlement_id FROM justice_cases "
                    + "WHERE settlement_id IS NOT NULL)";
        }
        return filter;
    }

    private static long countIfTable(Connection connection, String table, String query) throws SQLException {
        // A missing table yields 0 without running the query.
        return tableExists(connection, table) ? count(connection, query) : 0;
    }

    private static long updateIfTable(Connection connection, String table, String statement) throws SQLException {
        return tableExists(connection, table) ? update(connection, statement) : 0;
    }

    private static long count(Connection connection, String query) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(query)) {
            // An empty result set counts as 0.
            return rows.next() ? rows.getLong(1) : 0;
        }
    }

    private static long update(Connection connection, String statement) throws SQLException {
        try (Statement running = connection.createStatement()) {
            return running.executeUpdate(statement);
        }
    }

    public static boolean tableExists(Connection connection, String table) throws SQLException {
        // A parameterised lookup, so any name can be checked without being spliced into SQL; it
        // returns true when at least one table has exactly that name.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?")) {
            statement.setString(1, table);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }
}
