/*
 * Keeps one integer score per NPC and player pair in the relationships table, held within
 * MIN_VALUE to MAX_VALUE. Reads clamp stored values and writes clamp before storing, so callers
 * never see a value outside that range; add is a read through get followed by a write through set.
 */
package com.jaldevik.livingrpg.persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public final class RelationshipRepository {
    /**
     * Score bounds; clamp applies them on every read and write.
     */
    public static final int MIN_VALUE = -100;
    public static final int MAX_VALUE = 100;

    private final DatabaseManager database;

    public RelationshipRepository(DatabaseManager database) { this.database = database; }

    public int get(UUID npcId, UUID playerId) {
        try (PreparedStatement stmt = this.database.connection().prepareStatement(
                "SELECT value FROM relationships WHERE npc_id = ? AND player_id = ?")) {
            stmt.setString(1, npcId.toString());
            stmt.setString(2, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // No row means a neutral 0; stored values are clamped again so an out-of-range row
                // still comes back within bounds.
                return rs.next() ? clamp(rs.getInt("value")) : 0;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load relationship", exception);
        }
    }

    public int add(UUID npcId, UUID playerId, int delta) {
        // The long cast keeps the sum from wrapping: 90 plus 25 gives 115, clamped to 100, and a
        // delta of Integer.MAX_VALUE also clamps to 100 instead of turning negative.
        return set(npcId, playerId, clamp((long) get(npcId, playerId) + delta));
    }

    public int set(UUID npcId, UUID playerId, int value) {
        int clamped = clamp(value);
        try (PreparedStatement stmt = this.database.connection().prepareStatement("""
                INSERT INTO relationships (npc_id, player_id, value)
                VALUES (?, ?, ?)
                ON CONFLICT(npc_id, player_id) DO UPDATE SET value=excluded.value
                """)) {
            stmt.setString(1, npcId.toString());
            stmt.setString(2, playerId.toString());
            stmt.setInt(3, clamped);
            stmt.executeUpdate();
            // Returns the clamped value actually stored, which may differ from the argument.
            return clamped;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save relationship", exception);
        }
    }

    public static int clamp(long value) {
        // Takes long so add can pass an unbounded sum; the result always fits in int.
        return (int) Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }
}
