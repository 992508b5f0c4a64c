/*
 * Keeps three small tables beside the quests table: per player-NPC counts of completed quests in a
 * chain, per-quest running totals of mobs spawned and items dropped, and the one quest each player
 * is tracking. Constructing the repository creates these tables if they are missing and, only on
 * their first creation, seeds chain progress from quests already COMPLETED, so the database
 * connection must be usable before construction. The remaining methods read and write these
 * tables, and also count and prune the quests table itself by state and completed_at. Every
 * database failure is rethrown as IllegalStateException with a short reason.
 */
package com.jaldevik.livingrpg.persistence;

import com.jaldevik.livingrpg.quest.QuestState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Persistence for quest chain progress, quest budget accounting and tracked quests.
 */
public final class QuestLedgerRepository {

    private final DatabaseManager database;

    public QuestLedgerRepository(DatabaseManager database) {
        this.database = database;
        // Runs inside the constructor, so a failure to create the tables aborts construction with
        // IllegalStateException.
        ensureSchema();
    }

    private Connection connection() {
        return database.connection();
    }

    private void ensureSchema() {
        try {
            // Checked before the tables are created, so the migration below runs only on first setup.
            boolean existedBefore = database.tableExists("quest_chain_progress");
            try (Statement statement = connection().createStatement()) {
                statement.executeUpdate(
                    """
                        CREATE TABLE IF NOT EXISTS quest_chain_progress (
                            player_id TEXT NOT NULL,
                            npc_id TEXT NOT NULL,
                            completed INTEGER NOT NULL,
                            PRIMARY KEY (player_id, npc_id)
                        )
                        """);
                statement.executeUpdate(
                    """
                        CREATE TABLE IF NOT EXISTS quest_budgets (
                            quest_id TEXT PRIMARY KEY,
                            mobs_spawned INTEGER NOT NULL DEFAULT 0,
                            items_dropped INTEGER NOT NULL DEFAULT 0
                        )
                        """);
                statement.executeUpdate(
                    """
                        CREATE TABLE IF NOT EXISTS quest_tracking (
                            player_id TEXT PRIMARY KEY,
                            quest_id TEXT NOT NULL
                        )
                        """);
                // One-time migration: carry over the already completed quests as chain progress.
                // Detected by table absence, so an installation with zero completed quests still
                // migrates exactly once.
                if (!existedBefore) {
                    // Example: a player with three COMPLETED rows from one NPC gets a single row
                    // with completed 3; rows with a null player_id are left out, and OR IGNORE
                    // keeps any pair already present.
                    statement.executeUpdate(
                        """
                            INSERT OR IGNORE INTO quest_chain_progress (player_id, npc_id, completed)
                            SELECT player_id, npc_id, COUNT(*) FROM quests
                            WHERE state = 'COMPLETED' AND player_id IS NOT NULL
                            GROUP BY player_id, npc_id
                            """);
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not prepare quest ledger tables", exception);
        }
    }

    /**
     * Returns 0 when the pair has no row, the same as a pair with zero completions.
     */
    public int chainCompleted(UUID playerId, UUID npcId) {
        try (PreparedStatement statement = connection().prepareStatement(
            "SELECT completed FROM quest_chain_progress WHERE player_id = ? AND npc_id = ?")) {
            statement.setString(1, playerId.toString());
            statement.setString(2, npcId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not read quest chain progress", exception);
        }
    }

    public void incrementChain(UUID playerId, UUID npcId) {
        // The first completion inserts 1 and later ones add 1 within the same statement, so the
        // database raises the count without the caller reading and rewriting it.
        try (PreparedStatement statement = connection().prepareStatement(
            """
                INSERT INTO quest_chain_progress (player_id, npc_id, completed) VALUES (?, ?, 1)
                ON CONFLICT(player_id, npc_id) DO UPDATE SET completed = completed + 1
                """)) {
            statement.setString(1, playerId.toString());
            statement.setString(2, npcId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save quest chain progress", exception);
        }
    }

    /** @return [mobsSpawned, itemsDropped] accumulated for the quest so far. */
    public int[] budget(UUID questId) {
        // Each call returns a new two-element array; a quest with no budget row reads as [0, 0].
        try (PreparedStatement statement = connection().prepareStatement(
            "SELECT mobs_spawned, items_dropped FROM quest_budgets WHERE quest_id = ?")) {
            statement.setString(1, questId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? new int[]{resultSet.getInt(1), resultSet.getInt(2)} : new int[]{0, 0};
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not read quest budget", exception);
        }
    }

    /**
     * Stores absolute totals, not increments, so a caller adding to a budget reads it with budget
     * first and passes the sums.
     */
    public void saveBudget(UUID questId, int mobsSpawned, int itemsDropped) {
        try (PreparedStatement statement = connection().prepareStatement(
            """
                INSERT INTO quest_budgets (quest_id, mobs_spawned, items_dropped) VALUES (?, ?, ?)
                ON CONFLICT(quest_id) DO UPDATE SET mobs_spawned = excluded.mobs_spawned, items_dropped = excluded.items_dropped
                """)) {
            statement.setString(1, questId.toString());
            statement.setInt(2, mobsSpawned);
            statement.setInt(3, itemsDropped);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save quest budget", exception);
        }
    }

    /**
     * Returns empty both when no row exists and when the stored text is not a valid UUID; the bad
     * row stays in the table.
     */
    public Optional<UUID> trackedQuest(UUID playerId) {
        try (PreparedStatement statement = connection().prepareStatement(
            "SELECT quest_id FROM quest_tracking WHERE player_id = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    try {
                        return Optional.of(UUID.fromString(resultSet.getString(1)));
                    } catch (IllegalArgumentException | NullPointerException ignored) {
                        return Optional.empty();
                    }
                }
                return Optional.empty();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not read tracked quest", exception);
        }
    }

    public void setTrackedQuest(UUID playerId, UUID questId) {
        try {
            // A null questId stops tracking by deleting the row; otherwise the player's single row
            // is inserted or replaced, since player_id is the key.
            if (questId == null) {
                try (PreparedStatement statement = connection().prepareStatement(
                    "DELETE FROM quest_tracking WHERE player_id = ?")) {
                    statement.setString(1, playerId.toString());
                    statement.executeUpdate();
                }
                return;
            }
            try (PreparedStatement statement = connection().prepareStatement(
                """
                    INSERT INTO quest_tracking (player_id, quest_id) VALUES (?, ?)
                    ON CONFLICT(player_id) DO UPDATE SET quest_id = excluded.quest_id
                    """)) {
                statement.setString(1, playerId.toString());
                statement.setString(2, questId.toString());
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save tracked quest", exception);
        }
    }

    /**
     * Only states that occur in the table appear as keys; a state with no quests is absent rather
     * than mapped to 0.
     */
    public Map<QuestState, Long> countByState() {
        Map<QuestState, Long> counts = new EnumMap<>(QuestState.class);
        try (PreparedStatement statement = connection().prepareStatement(
            "SELECT state, COUNT(*) FROM quests GROUP BY state");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                try {
                    // The stored state must match a constant name exactly, because no trimming or
                    // case folding is done here.
                    counts.put(QuestState.valueOf(resultSet.getString(1)), resultSet.getLong(2));
                } catch (IllegalArgumentException | NullPointerException ignored) {
                    // Unknown or missing state; skipped rather than failing the count.
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not count quests", exception);
        }
        return counts;
    }

    /** Number of quests the player abandoned since {@code since}. */
    public int abandonsSince(UUID playerId, long since) {
        // Counts ABANDONED rows whose completed_at is at or after since, so the abandonment time
        // is read from completed_at; rows with a NULL completed_at never match.
        try (PreparedStatement statement = connection().prepareStatement(
            "SELECT COUNT(*) FROM quests WHERE player_id = ? AND state = 'ABANDONED' AND completed_at >= ?")) {
            statement.setString(1, playerId.toString());
            statement.setLong(2, since);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not count abandoned quests", exception);
        }
    }

    /**
     * Deletes the quest's row if it is still active, and frees its budget row.
     * Chain progress is not touched.
     */
    public void deleteQuest(UUID questId) {
        // Both statements are prepared before either runs; the quest row is removed only while it
        // is ACTIVE, but the budget row is deleted whatever the quest's state.
        try (PreparedStatement statement = connection().prepareStatement(
            "DELETE FROM quests WHERE id = ? AND state = 'ACTIVE'");
             PreparedStatement budget = connection().prepareStatement(
            "DELETE FROM quest_budgets WHERE quest_id = ?")) {
            statement.setString(1, questId.toString());
            statement.executeUpdate();
            budget.setString(1, questId.toString());
            budget.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not delete quest " + questId, exception);
        }
    }

    /**
     * Storage hygiene: deletes completed quest rows older than the retention window (if it is
     * positive) and drops budget rows of quests that can no longer be active. Chain progress rows
     * are never touched. Returns the number of deleted quest rows.
     */
    public int pruneCompleted(int completedRetentionDays) {
        // removed stays 0 when retention is off, and budget rows deleted in the second step are
        // never counted.
        int removed = 0;
        try {
            if (completedRetentionDays > 0) {
                // The L suffix makes the product a long: 30 days is 30 × 86_400_000 =
                // 2_592_000_000 ms, beyond the int range, so the cutoff becomes now minus
                // 2_592_000_000.
                long cutoff = System.currentTimeMillis() - completedRetentionDays * 86_400_000L;
                try (PreparedStatement statement = connection().prepareStatement(
                    "DELETE FROM quests WHERE state = 'COMPLETED' AND completed_at IS NOT NULL AND completed_at < ?")) {
                    statement.setLong(1, cutoff);
                    removed = statement.executeUpdate();
                }
            }
            try (Statement statement = connection().createStatement()) {
                // A budget row survives only while its quest exists with a state outside the four
                // listed, so budgets of finished quests and budgets whose id has no quests row are
                // both removed; this step runs even when retention is 0 or below.
                statement.executeUpdate(
                    "DELETE FROM quest_budgets WHERE quest_id NOT IN (SELECT id FROM quests WHERE state NOT IN ('COMPLETED','ABANDONED','FAILED','EXPIRED'))");
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not prune completed quests", exception);
        }
        return removed;
    }
}
