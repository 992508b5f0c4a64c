/*
 * Loads, saves and deletes NPC rows in the npcs table, mapping each row to NpcData and back.
 * findAll reads every row oldest-first and hands each one to read, which tolerates damaged data: a
 * row with a bad id is dropped, bad enum values fall back to fixed defaults, a blank name becomes
 * "NPC" and a bad active quest id becomes null, each with a console warning. upsert writes the
 * whole NpcData in one statement keyed by id, and delete removes a row by id. Statement-level
 * database failures are rethrown as IllegalStateException, naming the NPC where one is known.
 */
package com.jaldevik.livingrpg.persistence;

import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcPersonality;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.npc.NpcState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;

public final class NpcRepository {

    private final DatabaseManager database;

    public NpcRepository(DatabaseManager database) {
        this.database = database;
    }

    public List<NpcData> findAll() {
        List<NpcData> npcs = new ArrayList<>();
        // Ascending created_at gives callers the NPCs in the order they were first saved.
        try (PreparedStatement statement = database.connection().prepareStatement("SELECT * FROM npcs ORDER BY created_at ASC");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                try {
                    NpcData data = read(resultSet);
                    // read() returns null for a row whose id is unparseable.
                    if (data != null) {
                        npcs.add(data);
                    }
                } catch (SQLException | RuntimeException exception) {
                    // One broken row must not block loading all the other NPCs.
                    Bukkit.getLogger().warning("[LivingRPG] Skipping unreadable NPC row: " + exception.getMessage());
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load NPCs", exception);
        }
        return npcs;
    }

    /**
     * Inserts a new row, or for an existing id overwrites every column except created_at, so the
     * first-save timestamp survives later saves.
     */
    public void upsert(NpcData data) {
        try (PreparedStatement statement = database.connection().prepareStatement(
            """
                INSERT INTO npcs (id, name, profession, personality, world, x, y, z, yaw, pitch, state, structure_id, settlement_id, active_quest_id, created_at, respawn_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                  name=excluded.name,
                  profession=excluded.profession,
                  personality=excluded.personality,
                  world=excluded.world,
                  x=excluded.x,
                  y=excluded.y,
                  z=excluded.z,
                  yaw=excluded.yaw,
                  pitch=excluded.pitch,
                  state=excluded.state,
                  structure_id=excluded.structure_id,
                  settlement_id=excluded.settlement_id,
                  active_quest_id=excluded.active_quest_id,
                  respawn_at=excluded.respawn_at
                """)) {
            // Parameter indexes must follow the column list above: 16 placeholders, numbered 1 to
            // 16.
            statement.setString(1, data.id().toString());
            statement.setString(2, data.name());
            statement.setString(3, data.profession().name());
            statement.setString(4, data.personality().name());
            statement.setString(5, data.world());
            statement.setDouble(6, data.x());
            statement.setDouble(7, data.y());
            statement.setDouble(8, data.z());
            statement.setFloat(9, data.yaw());
            statement.setFloat(10, data.pitch());
            statement.setString(11, data.state().name());
            statement.setString(12, data.structureId());
            statement.setString(13, data.settlementId());
            // A null quest id is written as SQL NULL; read treats NULL or blank as no active
            // quest.
            statement.setString(14, data.activeQuestId() == null ? null : data.activeQuestId().toString());
            // Epoch milliseconds, turned back into an Instant by Instant.ofEpochMilli in read.
            statement.setLong(15, data.createdAt().toEpochMilli());
            // respawnAt is stored as a raw long; read falls back to 0 when the column cannot be
            // read.
            statement.setLong(16, data.respawnAt());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save NPC " + data.id(), exception);
        }
    }

    public void delete(UUID npcId) {
        // Deleting an id that has no row is not an error; executeUpdate just affects zero rows.
        try (PreparedStatement statement = database.connection().prepareStatement("DELETE FROM npcs WHERE id = ?")) {
            statement.setString(1, npcId.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not delete NPC " + npcId, exception);
        }
    }

    /**
     * Throws SQLException for unreadable columns, which findAll catches per row; returns null only
     * for an id that is missing or not a UUID.
     */
    private NpcData read(ResultSet resultSet) throws SQLException {
        String rawId = resultSet.getString("id");
        UUID id;
        try {
            // UUID.fromString throws NullPointerException for a NULL id and
            // IllegalArgumentException for malformed text; both cases skip the row.
            id = UUID.fromString(rawId);
        } catch (IllegalArgumentException | NullPointerException exception) {
            Bukkit.getLogger().warning("[LivingRPG] Skipping NPC row with invalid id '" + rawId + "'.");
            return null;
        }
        String world = resultSet.getString("world");
        String rawActiveQuest = resultSet.getString("active_quest_id");
        UUID activeQuestId = null;
        // Null or blank means no active quest and logs nothing; only non-blank text that fails to
        // parse logs a warning.
        if (rawActiveQuest != null && !rawActiveQuest.isBlank()) {
            try {
                activeQuestId = UUID.fromString(rawActiveQuest);
            } catch (IllegalArgumentException exception) {
                Bukkit.getLogger().warning("[LivingRPG] NPC " + id + " has an invalid active quest id; ignoring it.");
            }
        }
        String rawName = resultSet.getString("name");
        NpcData data = new NpcData(
            id,
            rawName == null || rawName.isBlank() ? "NPC" : rawName,
            parseEnum(NpcProfession.class, resultSet.getString("profession"), NpcProfession.FARMER, id, "profession"),
            parseEnum(NpcPersonality.class, resultSet.getString("personality"), NpcPersonality.FRIENDLY, id, "personality"),
            world,
            resultSet.getDouble("x"),
            resultSet.getDouble("y"),
            resultSet.getDouble("z"),
            resultSet.getFloat("yaw"),
            resultSet.getFloat("pitch"),
            parseEnum(NpcState.class, resultSet.getString("state"), NpcState.ACTIVE, id, "state"),
            resultSet.getString("structure_id"),
            resultSet.getString("settlement_id"),
            activeQuestId,
            Instant.ofEpochMilli(resultSet.getLong("created_at"))
        );
        try {
            // respawnAt is set after construction because it is not a constructor argument; if
            // reading the column fails, for example because it is missing, the value is 0.
            data.respawnAt(resultSet.getLong("respawn_at"));
        } catch (SQLException ignored) {
            data.respawnAt(0L);
        }
        return data;
    }

    /**
     * Parses an enum column defensively: a missing or unknown value must degrade to a default
     * instead of failing the whole load.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback, UUID npcId, String field) {
        // Null and blank log the same warning as an unknown name, with the raw value shown as it
        // was read.
        if (raw == null || raw.isBlank()) {
            Bukkit.getLogger().warning("[LivingRPG] NPC " + npcId + " has unknown " + field + " '" + raw + "'; using " + fallback.name() + ".");
            return fallback;
        }
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " farmer " resolves to FARMER
            // regardless of the server's default locale.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            Bukkit.getLogger().warning("[LivingRPG] NPC " + npcId + " has unknown " + field + " '" + raw + "'; using " + fallback.name() + ".");
            return fallback;
        }
    }
}
