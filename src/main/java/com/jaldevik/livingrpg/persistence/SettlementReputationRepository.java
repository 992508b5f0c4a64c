/*
 * Stores one reputation value per settlement and player, clamped to -100..100, in the
 * settlement_reputations table. Reads go through an access-ordered cache of at most 4096 entries,
 * and every write or recovery puts its new value into that cache. The constructor runs migrate
 * before anything else, so the table and its recovered_at column exist before any query. recover
 * moves negative values toward zero using recovered_at as its clock; add restarts that clock only
 * on losses. Every public method is synchronized on the instance, so they never interleave with
 * each other.
 */
package com.jaldevik.livingrpg.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SettlementReputationRepository {
    /**
     * 3,600,000 ms, used by recover to turn elapsed milliseconds into points and points back into
     * milliseconds.
     */
    private static final long HOUR_MILLIS = 60L * 60L * 1000L;

    private final DatabaseManager database;
    /**
     * Cap on cached keys; once it is passed, the least recently used key is dropped.
     */
    private static final int MAX_CACHE_ENTRIES = 4096;

    /**
     * With access order set to true, both get and put move a key to the end, so the eldest entry
     * is the least recently used one. Keys come from key(), and absent rows are cached as 0 too.
     */
    private final Map<String, Integer> cache = Collections.synchronizedMap(new LinkedHashMap<String, Integer>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            // Runs after each put, so the map never holds more than MAX_CACHE_ENTRIES entries.
            return size() > MAX_CACHE_ENTRIES;
        }
    });

    public SettlementReputationRepository(DatabaseManager database) {
        this.database = database;
        migrate();
    }

    public DatabaseManager database() {
        return database;
    }

    private void migrate() {
        // The table is created first and then its columns are checked, so tables made before
        // recovered_at existed get that column added. Rows that existed before get 0, which
        // recover treats as having no timestamp.
        try (Statement statement = database.connection().createStatement()) {
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS settlement_reputations (
                    settlement_id TEXT NOT NULL,
                    player_id TEXT NOT NULL,
                    value INTEGER NOT NULL,
                    PRIMARY KEY (settlement_id, player_id)
                )
                """);
            boolean hasRecoveredAt = false;
            try (ResultSet rs = statement.executeQuery("PRAGMA table_info(settlement_reputations)")) {
                while (rs.next()) {
                    // Column names are compared case-insensitively.
                    if ("recovered_at".equalsIgnoreCase(rs.getString("name"))) hasRecoveredAt = true;
                }
            }
            if (!hasRecoveredAt) {
                statement.executeUpdate("ALTER TABLE settlement_reputations ADD COLUMN recovered_at INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not migrate settlement_reputations", exception);
        }
    }

    public synchronized int get(String settlementId, UUID playerId) {
        // Invalid ids return 0 without touching the cache or the database.
        if (settlementId == null || settlementId.isBlank() || playerId == null) return 0;
        String k = key(settlementId, playerId);
        Integer cached = cache.get(k);
        if (cached != null) return cached;
        try (PreparedStatement ps = database.connection().prepareStatement(
                "SELECT value FROM settlement_reputations WHERE settlement_id = ? AND player_id = ?")) {
            ps.setString(1, settlementId);
            ps.setString(2, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row reads as 0, and that 0 is cached so the next lookup skips the
                // query.
                int value = rs.next() ? rs.getInt("value") : 0;
                cache.put(k, value);
                return value;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load settlement reputation", exception);
        }
    }

    public synchronized int add(String settlementId, UUID playerId, int amount) {
        // No-op changes and invalid ids write nothing; invalid ids yield 0 through get.
        if (settlementId == null || settlementId.isBlank() || playerId == null || amount == 0) {
            return get(settlementId, playerId);
        }
        // Clamping happens after the sum, e.g. current 95 plus 10 gives 105, which is stored as
        // 100.
        int next = clamp(get(settlementId, playerId) + amount);
        // Only a loss restamps recovered_at on an existing row, so a gain does not restart
        // recovery of a still-negative value. A new row gets the current time either way.
        upsert(settlementId, playerId, next, amount < 0);
        return next;
    }

    public synchronized int set(String settlementId, UUID playerId, int value) {
        if (settlementId == null || settlementId.isBlank() || playerId == null) return 0;
        int clamped = clamp(value);
        // An explicit set always restarts the recovery clock.
        upsert(settlementId, playerId, clamped, true);
        return clamped;
    }

    /**
     * Reads straight from the database, bypassing and not filling the cache. The LinkedHashMap
     * keeps the highest-value-first order of the query. A null player yields an empty map.
     */
    public synchronized Map<String, Integer> all(UUID playerId) {
        Map<String, Integer> values = new LinkedHashMap<>();
        if (playerId == null) return values;
        try (PreparedStatement ps = database.connection().prepareStatement(
                "SELECT settlement_id, value FROM settlement_reputations WHERE player_id = ? ORDER BY value DESC")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) values.put(rs.getString("settlement_id"), rs.getInt("value"));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list settlement reputations", exception);
        }
        return values;
    }

    /** All settlement ids that have at least one reputation row. */
    public synchronized List<String> knownSettlementIds() {
        // Rows are never deleted here, so settlements whose value recovered to 0 are still listed.
        List<String> ids = new ArrayList<>();
        try (Statement statement = database.connection().createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT DISTINCT settlement_id FROM settlement_reputations")) {
            while (rs.next()) ids.add(rs.getString(1));
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list settlements", exception);
        }
        return ids;
    }

    /**
     * Recovers negative reputations toward 0 at {@code pointsPerHour}, measured from the
     * last recovery timestamp. Rows without a valid timestamp are only stamped with {@code now}.
     *
     * @return the number of rows that advanced at least one point
     */
    public synchronized int recover(double pointsPerHour, long now) {
        // A rate of zero or below changes nothing and stamps nothing.
        if (pointsPerHour <= 0) return 0;
        // Rows are first copied into these snapshots so the SELECT is closed before the updates
        // run.
        record RecoveryRow(String settlementId, String playerId, int value, long recoveredAt) {}
        List<RecoveryRow> rows = new ArrayList<>();
        try (Statement statement = database.connection().createStatement();
             ResultSet rs = statement.executeQuery("""
                SELECT settlement_id, player_id, value, recovered_at FROM settlement_reputations
                WHERE value < 0
                """)) {
            while (rs.next()) rows.add(new RecoveryRow(
                    rs.getString(1), rs.getString(2), rs.getInt(3), rs.getLong(4)));
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load settlement reputations for recovery", exception);
        }
        int recovered = 0;
        try (PreparedStatement update = database.connection().prepareStatement(
                "UPDATE settlement_reputations SET value = ?, recovered_at = ? WHERE settlement_id = ? AND player_id = ?")) {
            for (RecoveryRow row : rows) {
                int value = row.value();
                long last = row.recoveredAt();
                long newRecoveredAt;
                // A missing (0) or future timestamp is only set to now: the value stays the same
                // and the row is not counted.
                if (last <= 0 || last > now) {
                    newRecoveredAt = now;
                } else {
                    // Only whole points count, e.g. rate 2 with 1.6 h elapsed gives 3.2, which
                    // floors to 3.
                    int points = (int) Math.floor((now - last) / (double) HOUR_MILLIS * pointsPerHour);
                    // Under one point the row is skipped without restamping, so partial time keeps
                    // adding up until a point is earned.
                    if (points < 1) continue;
                    // Recovery stops at 0, e.g. -2 + 3 gives 0.
                    value = Math.min(0, value + points);
                    // While still negative, the stamp moves forward only by the time the points
                    // used up: 3 points at rate 2 is 5,400,000 ms, so 360,000 ms of the 1.6 h
                    // carry over. Once at 0 it becomes now.
                    newRecoveredAt = value >= 0
                            ? now
                            : last + (long) Math.ceil(points / pointsPerHour * HOUR_MILLIS);
                    // Only rows that earned at least one point are counted.
                    recovered++;
                }
                update.setInt(1, value);
                update.setLong(2, newRecoveredAt);
                update.setString(3, row.settlementId());
                update.setString(4, row.playerId());
                update.executeUpdate();
                try {
                    // A player_id that is not a valid UUID makes fromString throw; the exception
                    // is ignored, so the database row is updated but the cache is not.
                    cache.put(key(row.settlementId(), UUID.fromString(row.playerId())), value);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save settlement reputation recovery", exception);
        }
        return recovered;
    }

    /**
     * When stamp is false, a conflicting row keeps its recovered_at, while a newly inserted row
     * still gets the current time. The cache is updated only after the statement succeeds.
     */
    private void upsert(String settlementId, UUID playerId, int value, boolean stamp) {
        String sql = stamp ? """
                INSERT INTO settlement_reputations (settlement_id, player_id, value, recovered_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(settlement_id, player_id) DO UPDATE SET value=excluded.value, recovered_at=excluded.recovered_at
                """ : """
                INSERT INTO settlement_reputations (settlement_id, player_id, value, recovered_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(settlement_id, player_id) DO UPDATE SET value=excluded.value
                """;
        try (PreparedStatement ps = database.connection().prepareStatement(sql)) {
            ps.setString(1, settlementId);
            ps.setString(2, playerId.toString());
            ps.setInt(3, value);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
            cache.put(key(settlementId, playerId), value);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save settlement reputation", exception);
        }
    }

    private static int clamp(int v) {
        // Keeps every stored value within -100..100.
        return Math.max(-100, Math.min(100, v));
    }

    private static String key(String settlementId, UUID playerId) {
        // Cache key built from the settlement id and the player id joined by "|".
        return settlementId + "|" + playerId;
    }
}
