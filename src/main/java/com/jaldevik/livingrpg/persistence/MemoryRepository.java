/*
 * Stores and reads NPC memory rows in the memories table, one row per event an NPC recorded about
 * a player. insert stamps each row with the current time in epoch milliseconds. The two findRecent
 * overloads return the newest rows first. prune trims every NPC-player pair down to a fixed number
 * of newest rows. Both readers pass each row through readSafely, which drops any row it cannot
 * turn into a MemoryEntry instead of failing the query, and reports the cause through a warning
 * log shared by all instances that stops after a fixed number of distinct keys. Database failures
 * outside row parsing surface as IllegalStateException.
 */
package com.jaldevik.livingrpg.persistence;

import com.jaldevik.livingrpg.memory.MemoryEntry;
import com.jaldevik.livingrpg.memory.MemoryEventType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public final class MemoryRepository {

    /**
     * Supplies the connection for every statement; apart from the static warning set, the
     * repository keeps no other state.
     */
    private final DatabaseManager database;

    public MemoryRepository(DatabaseManager database) {
        this.database = database;
    }

    public void insert(UUID npcId, UUID playerId, MemoryEventType eventType, String description) {
        try (PreparedStatement statement = database.connection().prepareStatement(
            "INSERT INTO memories (npc_id, player_id, event_type, description, created_at) VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, npcId.toString());
            statement.setString(2, playerId.toString());
            // Stored as the enum constant name, which parseType later matches after trimming and
            // upper-casing.
            statement.setString(3, eventType.name());
            statement.setString(4, description);
            // Wall-clock milliseconds; the ordering in findRecent and prune relies on this value,
            // so rows inserted in the same millisecond tie, and prune then breaks the tie by id.
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not insert memory", exception);
        }
    }

    public List<MemoryEntry> findRecent(UUID npcId, int limit) {
        List<MemoryEntry> memories = new ArrayList<>();
        try (PreparedStatement statement = database.connection().prepareStatement(
            "SELECT * FROM memories WHERE npc_id = ? ORDER BY created_at DESC LIMIT ?")) {
            statement.setString(1, npcId.toString());
            // A limit of zero or below still asks for one row: limit 0 binds LIMIT 1, so the limit
            // alone never yields an empty list.
            statement.setInt(2, Math.max(1, limit));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Unparseable rows come back as null and are skipped, so the result can hold
                    // fewer than limit entries even when more rows exist.
                    MemoryEntry entry = readSafely(resultSet);
                    if (entry != null) {
                        memories.add(entry);
                    }
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load memories", exception);
        }
        return memories;
    }

    public List<MemoryEntry> findRecent(UUID npcId, UUID playerId, int limit) {
        List<MemoryEntry> memories = new ArrayList<>();
        try (PreparedStatement statement = database.connection().prepareStatement(
            "SELECT * FROM memories WHERE npc_id = ? AND player_id = ? ORDER BY created_at DESC LIMIT ?")) {
            statement.setString(1, npcId.toString());
            statement.setString(2, playerId.toString());
            statement.setInt(3, Math.max(1, limit));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    MemoryEntry entry = readSafely(resultSet);
                    if (entry != null) {
                        memories.add(entry);
                    }
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load player memories", exception);
        }
        return memories;
    }

    /**
     * Returns null rather than throwing when the event type is unknown, when an id is malformed
     * (IllegalArgumentException from UUID.fromString), when an id is NULL (NullPointerException)
     * or when a column cannot be read (SQLException).
     */
    private MemoryEntry readSafely(ResultSet resultSet) {
        try {
            String rawType = resultSet.getString("event_type");
            MemoryEventType type = parseType(rawType);
            if (type == null) {
                // The key includes the raw value, so each distinct unknown type is warned about
                // once, and other unknown types still get their own warning.
                warnOnce("type:" + rawType, "Skipping NPC memories with unknown event_type '" + rawType
                    + "' (written by another LivingRPG version?).");
                return null;
            }
            return new MemoryEntry(
                resultSet.getLong("id"),
                UUID.fromString(resultSet.getString("npc_id")),
                UUID.fromString(resultSet.getString("player_id")),
                type,
                resultSet.getString("description"),
                Instant.ofEpochMilli(resultSet.getLong("created_at"))
            );
        } catch (SQLException | IllegalArgumentException | NullPointerException exception) {
            // Keyed by exception class only, so repeated bad rows of the same kind log a single
            // message carrying the first row's detail.
            warnOnce("row:" + exception.getClass().getSimpleName(),
                "Skipping an unreadable NPC memory row: " + exception.getMessage());
            return null;
        }
    }

    private static MemoryEventType parseType(String rawType) {
        if (rawType == null || rawType.isBlank()) {
            return null;
        }
        try {
            // A stored value with surrounding spaces or in lower case still matches its constant;
            // Locale.ROOT keeps the case mapping the same whatever the server's default locale is.
            return MemoryEventType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Logs each warning key only once, and at most a fixed number of keys, so the console stays readable. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /**
     * After the 32nd distinct key is recorded, every later warning is dropped, even one with a new
     * key.
     */
    private static final int MAX_WARNINGS = 32;

    private static void warnOnce(String key, String message) {
        // The size check comes first, so a full set is never added to; add both records the key
        // and reports whether it was new, so a repeated key returns here.
        if (WARNED.size() >= MAX_WARNINGS || !WARNED.add(key)) {
            return;
        }
        try {
            Bukkit.getLogger().warning("[LivingRPG] " + message);
        } catch (RuntimeException ignored) {
            // Logging must never break memory loading.
        }
    }

    /**
     * Forgets old memories so the table cannot grow without bound: at most {@code keepPerPair}
     * most-recent entries are kept for every NPC↔player relationship. Returns the number of
     * deleted rows.
     */
    public int prune(int keepPerPair) {
        // keepPerPair of 0 or below is treated as 1, so prune never empties a pair entirely.
        int keep = Math.max(1, keepPerPair);
        try {
            // Fast path: bail out quickly when no (npc, player) pair exceeds the cap.
            try (PreparedStatement check = database.connection().prepareStatement(
                "SELECT 1 FROM memories GROUP BY npc_id, player_id HAVING COUNT(*) > ? LIMIT 1")) {
                check.setInt(1, keep);
                try (ResultSet resultSet = check.executeQuery()) {
                    if (!resultSet.next()) {
                        return 0;
                    }
                }
            }
            // Window-function variant: keeps the newest rows deterministically
            // (ties on created_at broken by id instead of row position).
            try (PreparedStatement statement = database.connection().prepareStatement(
                """
                    DELETE FROM memories WHERE id IN (
                        SELECT id FROM (
                            SELECT id, ROW_NUMBER() OVER (PARTITION BY npc_id, player_id ORDER BY created_at DESC, id DESC) AS rn
                            FROM memories
                        ) WHERE rn > ?
                    )
                    """)) {
                // Example: a pair with 5 rows and keep 3 is numbered 1 to 5, newest first; rows 4
                // and 5 have rn above 3 and are deleted.
                statement.setInt(1, keep);
                return statement.executeUpdate();
            }
        } catch (SQLException window) {
            // Fallback when the queries above fail: correlated subquery keeping the same rows.
            try (PreparedStatement statement = database.connection().prepareStatement(
                """
                    DELETE FROM memories WHERE id NOT IN (
                        SELECT m2.id FROM memories m2
                        WHERE m2.npc_id = memories.npc_id AND m2.player_id = memories.player_id
                        ORDER BY m2.created_at DESC, m2.id DESC LIMIT ?
                    )
                    """)) {
                // The LIMIT inside the correlated subquery keeps the keep newest ids of the outer
                // row's own pair; every row not among them is deleted, which leaves the same rows
                // as the window query.
                statement.setInt(1, keep);
                return statement.executeUpdate();
            } catch (SQLException exception) {
                // prune throws only when the fallback fails as well; only the fallback's exception
                // is wrapped.
                throw new IllegalStateException("Could not prune memories", exception);
            }
        }
    }
}
