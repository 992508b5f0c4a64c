/*
 * Stores and loads quest rows and per-player, per-NPC quest cooldowns through the connection
 * supplied by DatabaseManager, using SQL upserts keyed by quest id or by the npc and player pair.
 * Every read goes through safeRead, which turns a row into QuestData with read and skips, with a
 * warning, any row whose ids, enum names, material or entity cannot be parsed, so lookups return
 * only rows that parse. Most changes run as separate statements; abandonOpenByNpc alone groups its
 * three statements in one transaction that is rolled back on failure. Every SQLException is
 * rethrown as IllegalStateException.
 */
package com.jaldevik.livingrpg.persistence;

import com.jaldevik.livingrpg.quest.ObjectiveType;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

public final class QuestRepository {
    /**
     * Only connection() is used; each method fetches the connection per statement and closes only
     * its statements and result sets, never the connection itself.
     */
    private final DatabaseManager database;
    public QuestRepository(DatabaseManager database) { this.database = database; }

    public List<QuestData> findAll() {
        List<QuestData> out = new ArrayList<>();
        // Returns at most the 100 newest quests by created_at; rows that fail to parse are
        // dropped, so the list may be shorter even when 100 rows exist.
        try (PreparedStatement stmt = this.database.connection().prepareStatement("SELECT * FROM quests ORDER BY created_at DESC LIMIT 100"); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) safeRead(rs).ifPresent(out::add);
            return out;
        } catch (SQLException exception) { throw new IllegalStateException("Could not load quests", exception); }
    }

    public List<QuestData> findPage(int offset, int pageSize) {
        List<QuestData> out = new ArrayList<>();
        try (PreparedStatement stmt = this.database.connection().prepareStatement("SELECT * FROM quests ORDER BY created_at DESC LIMIT ? OFFSET ?")) {
            // Zero or negative sizes become 1 and negative offsets become 0, so the query never
            // receives a negative LIMIT or OFFSET.
            stmt.setInt(1, Math.max(1, pageSize));
            stmt.setInt(2, Math.max(0, offset));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) safeRead(rs).ifPresent(out::add);
                return out;
            }
        } catch (SQLException exception) { throw new IllegalStateException("Could not load quests", exception); }
    }

    public Optional<QuestData> findOpenByNpc(UUID npcId) {
        // Open means AVAILABLE or ACTIVE; ascending created_at makes the result the oldest open
        // quest for the NPC that parses.
        return findOne("SELECT * FROM quests WHERE npc_id = ? AND state IN ('AVAILABLE','ACTIVE') ORDER BY created_at ASC", npcId);
    }

    public Optional<QuestData> findAvailableByNpc(UUID npcId) {
        // Same oldest-first rule as findOpenByNpc, restricted to quests not yet accepted.
        return findOne("SELECT * FROM quests WHERE npc_id = ? AND state = 'AVAILABLE' ORDER BY created_at ASC", npcId);
    }

    public Optional<QuestData> findActiveForPlayerAndNpc(UUID playerId, UUID npcId) {
        try (PreparedStatement stmt = this.database.connection().prepareStatement("SELECT * FROM quests WHERE player_id = ? AND npc_id = ? AND state = 'ACTIVE' ORDER BY created_at ASC")) {
            stmt.setString(1, playerId.toString());
            stmt.setString(2, npcId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // Scans in creation order and returns the first row that parses, so a corrupt
                // older row does not hide a valid newer one.
                while (rs.next()) {
                    Optional<QuestData> optional = safeRead(rs);
                    if (optional.isPresent()) return optional;
                }
                return Optional.empty();
            }
        } catch (SQLException exception) { throw new IllegalStateException("Could not load active quest", exception); }
    }

    public List<QuestData> findActiveForPlayer(UUID playerId) {
        List<QuestData> out = new ArrayList<>();
        // Oldest first, so callers receive the player's active quests in the order they were
        // created.
        try (PreparedStatement stmt = this.database.connection().prepareStatement("SELECT * FROM quests WHERE player_id = ? AND state = 'ACTIVE' ORDER BY created_at ASC")) {
            stmt.setString(1, playerId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) safeRead(rs).ifPresent(out::add);
                return out;
            }
        } catch (SQLException exception) { throw new IllegalStateException("Could not load active player quests", exception); }
    }
    public int countCompletedForPlayerAndNpc(UUID playerId, UUID npcId) {
        try (PreparedStatement stmt = this.database.connection().prepareStatement("SELECT COUNT(*) FROM quests WHERE player_id = ? AND npc_id = ? AND state = 'COMPLETED'")) {
            stmt.setString(1, playerId.toString()); stmt.setString(2, npcId.toString());
            // COUNT(*) yields one row even when nothing matches; the 0 fallback only covers an
            // empty result set.
            try (ResultSet rs = stmt.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
        } catch (SQLException e) { throw new IllegalStateException("Could not count completed quests", e); }
    }

    public long cooldownUntil(UUID playerId, UUID npcId) {
        try (PreparedStatement stmt = this.database.connection().prepareStatement("SELECT until_at FROM quest_cooldowns WHERE player_id = ? AND npc_id = ?")) {
            stmt.setString(1, playerId.toString()); stmt.setString(2, npcId.toString());
            // 0 when no cooldown row exists for this pair.
            try (ResultSet rs = stmt.executeQuery()) { return rs.next() ? rs.getLong("until_at") : 0L; }
        } catch (SQLException e) { throw new IllegalStateException("Could not load quest cooldown", e); }
    }

    public void setCooldown(UUID playerId, UUID npcId, long untilAt) {
        // One row per npc and player pair; a later call overwrites until_at instead of adding a
        // row, so the latest value wins even if it is earlier than the stored one.
        try (PreparedStatement stmt = this.database.connection().prepareStatement("""
                INSERT INTO quest_cooldowns (npc_id, player_id, until_at)
                VALUES (?, ?, ?)
                ON CONFLICT(npc_id, player_id) DO UPDATE SET until_at=excluded.until_at
                """)) {
            stmt.setString(1, npcId.toString()); stmt.setString(2, playerId.toString()); stmt.setLong(3, untilAt); stmt.executeUpdate();
        } catch (SQLException e) { throw new IllegalStateException("Could not save quest cooldown", e); }
    }
    public void upsert(QuestData quest) {
        // A new id writes every column; on an existing id only player_id, progress, state and
        // completed_at are replaced, so changed title, objective, reward, zone or return fields on
        // a stored quest are not written by this method.
        try (PreparedStatement stmt = this.database.connection().prepareStatement("""
                INSERT INTO quests (id, npc_id, player_id, title, description, objective_type, objective_material, objective_entity, objective_amount, progress, state, reward_material, reward_amount, reward_experience, reward_relationship, custom_item_name, zone_world, zone_x, zone_y, zone_z, zone_radius, return_world, return_x, return_y, return_z, created_at, completed_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                  player_id=excluded.player_id,
                  progress=excluded.progress,
                  state=excluded.state,
                  completed_at=excluded.completed_at
                """)) {
            stmt.setString(1, quest.id().toString());
            stmt.setString(2, quest.npcId().toString());
            // A null player is stored as SQL NULL, which read maps back to a null player id.
            stmt.setString(3, quest.playerId() == null ? null : quest.playerId().toString());
            stmt.setString(4, quest.title());
            stmt.setString(5, quest.description());
            stmt.setString(6, quest.objectiveType().name());
            stmt.setString(7, quest.objectiveMaterial() == null ? null : quest.objectiveMaterial().name());
            stmt.setString(8, quest.objectiveEntity() == null ? null : quest.objectiveEntity().name());
            stmt.setInt(9, quest.objectiveAmount());
            stmt.setInt(10, quest.progress());
            stmt.setString(11, quest.state().name());
            stmt.setString(12, quest.rewardMaterial() == null ? null : quest.rewardMaterial().name());
            stmt.setInt(13, quest.rewardAmount());
            stmt.setInt(14, quest.rewardExperience());
            stmt.setInt(15, quest.rewardRelationship());
            stmt.setString(16, quest.customItemName());
            stmt.setString(17, quest.zoneWorld());
            stmt.setDouble(18, quest.zoneX());
            stmt.setDouble(19, quest.zoneY());
            stmt.setDouble(20, quest.zoneZ());
            stmt.setDouble(21, quest.zoneRadius());
            stmt.setString(22, quest.returnWorld());
            stmt.setDouble(23, quest.returnX());
            stmt.setDouble(24, quest.returnY());
            stmt.setDouble(25, quest.returnZ());
            stmt.setLong(26, quest.createdAt().toEpochMilli());
            // No completion time is stored as SQL NULL; read also treats stored values of 0 or
            // below as not completed.
            if (quest.completedAt() == null) stmt.setObject(27, null); else stmt.setLong(27, quest.completedAt().toEpochMilli());
            stmt.executeUpdate();
        } catch (SQLException exception) { throw new IllegalStateException("Could not save quest " + quest.id(), exception); }
    }
    public void deleteByNpc(UUID npcId) {
        // Removes every quest for the NPC in any state, then that NPC's cooldowns for all players.
        try (PreparedStatement stmt = this.database.connection().prepareStatement("DELETE FROM quests WHERE npc_id = ?")) {
            stmt.setString(1, npcId.toString());
            stmt.executeUpdate();
            try (PreparedStatement cooldown = this.database.connection().prepareStatement("DELETE FROM quest_cooldowns WHERE npc_id = ?")) {
                cooldown.setString(1, npcId.toString());
                cooldown.executeUpdate();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not delete quests for NPC " + npcId, exception);
        }
    }

    public int abandonOpenByNpc(UUID npcId) {
        Connection connection = this.database.connection();
        // Defaults to true so that, if getAutoCommit itself throws, the finally block still leaves
        // the connection in autocommit mode.
        boolean originalAutoCommit = true;
        try {
            originalAutoCommit = connection.getAutoCommit();
            // The three statements below commit together, or are undone together by the rollback
            // in the catch.
            connection.setAutoCommit(false);
            int changed;
            // Active quests are kept as ABANDONED rows stamped with the current time in
            // completed_at, which pruneCompleted later measures retention from.
            try (PreparedStatement active = connection.prepareStatement("UPDATE quests SET state = 'ABANDONED', completed_at = ? WHERE npc_id = ? AND state = 'ACTIVE'")) {
                active.setLong(1, System.currentTimeMillis());
                active.setString(2, npcId.toString());
                changed = active.executeUpdate();
            }
            // Quests offered but not accepted are removed outright rather than kept as history.
            try (PreparedStatement available = connection.prepareStatement("DELETE FROM quests WHERE npc_id = ? AND state = 'AVAILABLE'")) {
                available.setString(1, npcId.toString());
                available.executeUpdate();
            }
            try (PreparedStatement cooldown = connection.prepareStatement("DELETE FROM quest_cooldowns WHERE npc_id = ?")) {
                cooldown.setString(1, npcId.toString());
                cooldown.executeUpdate();
            }
            connection.commit();
            // Only the number of quests moved from ACTIVE to ABANDONED is returned; deleted
            // AVAILABLE rows and cooldowns are not counted.
            return changed;
        } catch (SQLException exception) {
            // A rollback failure is swallowed so the original SQLException is the cause that
            // reaches the caller.
            try { connection.rollback(); } catch (SQLException ignored) { }
            throw new IllegalStateException("Could not close quests for NPC " + npcId, exception);
        } finally {
            // Restored on success and failure alike; left off, later writes on this connection
            // would wait for an explicit commit.
            try { connection.setAutoCommit(originalAutoCommit); } catch (SQLException ignored) { }
        }
    }

    public int pruneCompleted(int retentionDays) {
        // Zero or negative retention disables pruning entirely, including the cooldown cleanup
        // below.
        if (retentionDays <= 0) return 0;
        // The long literal forces 64-bit multiplication: 30 days gives 2,592,000,000 ms, which
        // exceeds the int maximum of 2,147,483,647.
        long cutoff = System.currentTimeMillis() - (retentionDays * 86_400_000L);
        // Only ABANDONED quests are deleted; COALESCE falls back to created_at for rows whose
        // completed_at is NULL.
        try (PreparedStatement quests = this.database.connection().prepareStatement("DELETE FROM quests WHERE state = 'ABANDONED' AND COALESCE(completed_at, created_at) < ?")) {
            quests.setLong(1, cutoff);
            int deleted = quests.executeUpdate();
            try (PreparedStatement cooldowns = this.database.connection().prepareStatement("DELETE FROM quest_cooldowns WHERE until_at < ?")) {
                // Cooldowns are removed once expired against the current time, independent of
                // retentionDays.
                cooldowns.setLong(1, System.currentTimeMillis());
                cooldowns.executeUpdate();
            }
            return deleted;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not prune old quests", exception);
        }
    }

    /**
     * Shared by the NPC lookups; the SQL must contain exactly one placeholder, which is bound to
     * the NPC id.
     */
    private Optional<QuestData> findOne(String sql, UUID npcId) {
        try (PreparedStatement stmt = this.database.connection().prepareStatement(sql)) {
            stmt.setString(1, npcId.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                // Unparseable rows are skipped rather than ending the scan, so the first valid row
                // in query order is returned.
                while (rs.next()) {
                    Optional<QuestData> optional = safeRead(rs);
                    if (optional.isPresent()) return optional;
                }
                return Optional.empty();
            }
        } catch (SQLException e) { throw new IllegalStateException("Could not load quest", e); }
    }

    /**
     * SQLException still propagates; only parse failures from read are caught, such as
     * UUID.fromString or valueOf rejecting a value (IllegalArgumentException) or receiving null
     * (NullPointerException).
     */
    private Optional<QuestData> safeRead(ResultSet rs) throws SQLException {
        try {
            return Optional.of(read(rs));
        } catch (IllegalArgumentException | NullPointerException exception) {
            // The id is read through safeString so a failing column read cannot throw a second
            // exception from the logging path.
            String id = safeString(rs, "id");
            logger().log(Level.WARNING, "Skipping quest " + id + " with invalid data: " + exception.getMessage());
            return Optional.empty();
        }
    }

    private QuestData read(ResultSet rs) throws SQLException {
        String player = rs.getString("player_id");
        String material = rs.getString("objective_material");
        String entity = rs.getString("objective_entity");
        String reward = rs.getString("reward_material");
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after this call, before
        // any other column is read.
        long completedAt = rs.getLong("completed_at");
        boolean nullCompletion = rs.wasNull();
        // Objective material and entity must resolve or the row is rejected, whereas an unknown
        // reward material becomes null through matchMaterial and the row is kept.
        return new QuestData(
                UUID.fromString(rs.getString("id")), UUID.fromString(rs.getString("npc_id")),
                player == null || player.isBlank() ? null : UUID.fromString(player),
                rs.getString("title"), rs.getString("description"),
                ObjectiveType.valueOf(rs.getString("objective_type")),
                material == null || material.isBlank() ? null : requireMaterial(material),
                entity == null || entity.isBlank() ? null : requireEntity(entity),
                rs.getInt("objective_amount"), rs.getInt("progress"),
                QuestState.valueOf(rs.getString("state")),
                reward == null || reward.isBlank() ? null : Material.matchMaterial(reward),
                rs.getInt("reward_amount"), rs.getInt("reward_experience"), rs.getInt("reward_relationship"),
                safeString(rs, "custom_item_name"), safeString(rs, "zone_world"),
                safeDouble(rs, "zone_x"), safeDouble(rs, "zone_y"), safeDouble(rs, "zone_z"), safeDouble(rs, "zone_radius"),
                safeString(rs, "return_world"), safeDouble(rs, "return_x"), safeDouble(rs, "return_y"),
                safeDouble(rs, "return_z"), Instant.ofEpochMilli(rs.getLong("created_at")),
                nullCompletion || completedAt <= 0L ? null : Instant.ofEpochMilli(completedAt)
        );
    }

    /**
     * matchMaterial returns null for unknown names; turning that into IllegalArgumentException
     * lets safeRead skip the row.
     */
    private Material requireMaterial(String value) {
        Material material = Material.matchMaterial(value);
        if (material == null) throw new IllegalArgumentException("unknown material " + value);
        return material;
    }

    private EntityType requireEntity(String value) {
        try {
            // Trimmed and upper-cased first, so " zombie " matches the enum constant ZOMBIE.
            return EntityType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Fall back to namespaced registry keys such as "minecraft:zombie"
            NamespacedKey key = NamespacedKey.fromString(value.trim().toLowerCase(Locale.ROOT));
            EntityType entity = key == null ? null : Registry.ENTITY_TYPE.get(key);
            // Also rejects strings NamespacedKey.fromString cannot parse, because key is null
            // then.
            if (entity == null) throw new IllegalArgumentException("unknown entity " + value);
            return entity;
        }
    }


    private Logger logger() {
        try {
            // Looked up by name on each call; falls back to the server logger if the plugin is not
            // loaded, or to a plain java.util.logging logger if the Bukkit lookup throws.
            Plugin plugin = Bukkit.getPluginManager().getPlugin("LivingRPG");
            return plugin != null ? plugin.getLogger() : Bukkit.getLogger();
        } catch (RuntimeException ignored) {
            return Logger.getLogger("LivingRPG");
        }
    }

    private String safeString(ResultSet rs, String column) throws SQLException {
        // Returns null instead of failing when the column read throws, so a row still loads when
        // an optional text column cannot be read.
        try { return rs.getString(column); } catch (SQLException ignored) { return null; }
    }

    private double safeDouble(ResultSet rs, String column) throws SQLException {
        // 0 when the read throws; getDouble also returns 0 for SQL NULL, so the two cases look the
        // same to read.
        try { return rs.getDouble(column); } catch (SQLException ignored) { return 0D; }
    }
}
