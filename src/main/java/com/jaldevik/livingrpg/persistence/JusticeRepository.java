/*
 * Stores the justice system's per-player data in three tables on the connection that
 * DatabaseManager owns: one case per player, one guard-kill count per player, and mission blocks
 * per player and NPC pair with an expiry time. The constructor creates the tables right away, so
 * it must run after DatabaseManager.init has opened the connection. Each load method reads a whole
 * table into memory for the caller, and each write method upserts or deletes a single row. Every
 * public method is synchronized on the repository, and SQL errors are logged and swallowed,
 * leaving an empty or partial result instead of an exception.
 */
package com.jaldevik.livingrpg.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/** Persists the justice state (cases, guard kill counts, mission blocks) to SQLite. */
public final class JusticeRepository {

    /** A single justice case row. */
    public record CaseRow(UUID playerId, String settlementId, String world, String state, int crimePoints,
                          boolean murder, String lastVictim, int reputationLost, String victims,
                          String witnesses, String selectedMaterial, int selectedAmount, long createdAt) {
    }

    /**
     * Only the connection is taken from this manager, and it is fetched again on every call.
     */
    private final DatabaseManager database;
    private final Logger logger;

    public JusticeRepository(DatabaseManager database, Logger logger) {
        this.database = database;
        this.logger = logger;
        // Table creation happens outside DatabaseManager's versioned steps, so these tables are
        // not counted in `user_version` and are checked again on every construction.
        migrate();
    }

    /**
     * Using IF NOT EXISTS makes repeated runs harmless. A failure throws IllegalStateException
     * from the constructor, so no repository is created over missing tables.
     */
    private void migrate() {
        try (Statement statement = database.connection().createStatement()) {
            // player_id is the primary key, so each player has at most one case; saveCase relies
            // on this for its ON CONFLICT target.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS justice_cases (
                        player_id TEXT PRIMARY KEY,
                        settlement_id TEXT,
                        world TEXT,
                        state TEXT NOT NULL,
                        crime_points INTEGER NOT NULL DEFAULT 0,
                        murder INTEGER NOT NULL DEFAULT 0,
                        last_victim TEXT,
                        reputation_lost INTEGER NOT NULL DEFAULT 0,
                        victims TEXT,
                        witnesses TEXT,
                        selected_material TEXT,
                        selected_amount INTEGER NOT NULL DEFAULT 0,
                        created_at INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL
                    )
                    """);
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS justice_guard_kills (
                        player_id TEXT PRIMARY KEY,
                        count INTEGER NOT NULL
                    )
                    """);
            // The composite key allows one block per player and NPC pair, and putMissionBlock
            // upserts on exactly that pair.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS justice_mission_blocks (
                        player_id TEXT NOT NULL,
                        npc_id TEXT NOT NULL,
                        until_at INTEGER NOT NULL,
                        PRIMARY KEY (player_id, npc_id)
                    )
                    """);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not create LivingRPG justice tables", exception);
        }
    }

    /**
     * Reads every case. Rows whose player_id is not a valid UUID are skipped, and a mid-read SQL
     * error returns the rows collected so far.
     */
    public synchronized List<CaseRow> loadCases() {
        List<CaseRow> cases = new ArrayList<>();
        try (Statement statement = database.connection().createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM justice_cases")) {
            while (resultSet.next()) {
                UUID playerId = parse(resultSet.getString("player_id"));
                if (playerId == null) {
                    continue;
                }
                // murder is stored as an integer, so any nonzero value reads back as true;
                // updated_at is stored but never read into the record.
                cases.add(new CaseRow(playerId,
                        resultSet.getString("settlement_id"), resultSet.getString("world"),
                        resultSet.getString("state"), resultSet.getInt("crime_points"),
                        resultSet.getInt("murder") != 0, resultSet.getString("last_victim"),
                        resultSet.getInt("reputation_lost"), resultSet.getString("victims"),
                        resultSet.getString("witnesses"), resultSet.getString("selected_material"),
                        resultSet.getInt("selected_amount"), resultSet.getLong("created_at")));
            }
        } catch (SQLException exception) {
            logger.warning("Could not load justice cases: " + exception.getMessage());
        }
        return cases;
    }

    /**
     * Inserts a new case or overwrites the existing one for the same player. created_at is left
     * out of the update list, so the first save's creation time is kept, while updated_at is
     * refreshed on every save.
     */
    public synchronized void saveCase(CaseRow row) {
        try (PreparedStatement statement = database.connection().prepareStatement("""
                INSERT INTO justice_cases (player_id, settlement_id, world, state, crime_points, murder, last_victim,
                    reputation_lost, victims, witnesses, selected_material, selected_amount, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(player_id) DO UPDATE SET settlement_id=excluded.settlement_id, world=excluded.world,
                    state=excluded.state, crime_points=excluded.crime_points, murder=excluded.murder,
                    last_victim=excluded.last_victim, reputation_lost=excluded.reputation_lost, victims=excluded.victims,
                    witnesses=excluded.witnesses, selected_material=excluded.selected_material,
                    selected_amount=excluded.selected_amount, updated_at=excluded.updated_at
                """)) {
            statement.setString(1, row.playerId().toString());
            statement.setString(2, row.settlementId());
            statement.setString(3, row.world());
            statement.setString(4, row.state());
            statement.setInt(5, row.crimePoints());
            // The boolean is stored as 1 or 0, matching the `!= 0` check in loadCases.
            statement.setInt(6, row.murder() ? 1 : 0);
            statement.setString(7, row.lastVictim());
            statement.setInt(8, row.reputationLost());
            statement.setString(9, row.victims());
            statement.setString(10, row.witnesses());
            statement.setString(11, row.selectedMaterial());
            statement.setInt(12, row.selectedAmount());
            statement.setLong(13, row.createdAt());
            // updated_at always comes from the wall clock at save time, never from the row.
            statement.setLong(14, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.warning("Could not save justice case: " + exception.getMessage());
        }
    }

    public synchronized void deleteCase(UUID playerId) {
        // Deleting a player with no case affects zero rows and raises no error.
        try (PreparedStatement statement = database.connection()
                .prepareStatement("DELETE FROM justice_cases WHERE player_id = ?")) {
            statement.setString(1, playerId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.warning("Could not delete justice case: " + exception.getMessage());
        }
    }

    public synchronized Map<UUID, Integer> loadGuardKills() {
        Map<UUID, Integer> kills = new HashMap<>();
        try (Statement statement = database.connection().createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT player_id, count FROM justice_guard_kills WHERE count > 0")) {
            while (resultSet.next()) {
                UUID playerId = parse(resultSet.getString(1));
                if (playerId != null) {
                    kills.put(playerId, resultSet.getInt(2));
                }
            }
        } catch (SQLException exception) {
            logger.warning("Could not load justice guard kills: " + exception.getMessage());
        }
        return kills;
    }

    /** Writes the kill count, deleting the row when it is zero or below. */
    public synchronized void setGuardKills(UUID playerId, int count) {
        // A count of zero or below deletes the row instead of storing it. For example,
        // setGuardKills(p, 0) removes p's row, so loadGuardKills no longer lists p.
        String sql = count <= 0
                ? "DELETE FROM justice_guard_kills WHERE player_id = ?"
                : "INSERT INTO justice_guard_kills (player_id, count) VALUES (?, ?) ON CONFLICT(player_id) DO UPDATE SET count=excluded.count";
        try (PreparedStatement statement = database.connection().prepareStatement(sql)) {
            statement.setString(1, playerId.toString());
            // The DELETE form has only one placeholder, so the count is bound only for the upsert.
            if (count > 0) {
                statement.setInt(2, count);
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.warning("Could not save justice guard kills: " + exception.getMessage());
        }
    }

    /** Loads active mission blocks as {@code "playerId:npcId"} keys -> until millis, pruning expired rows. */
    public synchronized Map<String, Long> loadMissionBlocks(long nowMillis) {
        Map<String, Long> blocks = new HashMap<>();
        try (PreparedStatement statement = database.connection()
                .prepareStatement("DELETE FROM justice_mission_blocks WHERE until_at <= ?")) {
            statement.setLong(1, nowMillis);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.warning("Could not prune justice mission blocks: " + exception.getMessage());
        }
        try (Statement statement = database.connection().createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT player_id, npc_id, until_at FROM justice_mission_blocks")) {
            while (resultSet.next()) {
                // Keys are built from the stored text without parsing it as a UUID; a duplicate
                // key cannot occur because (player_id, npc_id) is the primary key.
                blocks.put(resultSet.getString(1) + ":" + resultSet.getString(2), resultSet.getLong(3));
            }
        } catch (SQLException exception) {
            logger.warning("Could not load justice mission blocks: " + exception.getMessage());
        }
        return blocks;
    }

    public synchronized void putMissionBlock(UUID playerId, UUID npcId, long untilAt) {
        // Inserts a block or replaces the expiry of an existing one for the same pair, so the last
        // call always wins even when it shortens the block.
        try (PreparedStatement statement = database.connection().prepareStatement("""
                INSERT INTO justice_mission_blocks (player_id, npc_id, until_at) VALUES (?, ?, ?)
                ON CONFLICT(player_id, npc_id) DO UPDATE SET until_at=excluded.until_at
                """)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, npcId.toString());
            statement.setLong(3, untilAt);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.warning("Could not save justice mission block: " + exception.getMessage());
        }
    }

    /**
     * Returns null for a null value or a malformed UUID string instead of throwing, which lets the
     * load methods skip such rows.
     */
    private static UUID parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
