/*
 * Holds one NPC's persistent record: a fixed id and creation time, a mutable name, state,
 * settlement and active quest, and its position kept as a world name plus coordinates and rotation
 * rather than a Location. Keeping the world by name lets the record exist while that world is
 * unloaded; location() rebuilds a Location only when the world is loaded. Both Location
 * constructors flatten into the explicit-coordinate one, where all construction ends. respawnAt is
 * set by no constructor and starts at 0.
 */
package com.jaldevik.livingrpg.npc;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public final class NpcData {
    private final UUID id;
    private String name;
    private NpcProfession profession;
    private NpcPersonality personality;
    private String world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private NpcState state;
    private String structureId;
    private String settlementId;
    private UUID activeQuestId;
    private final Instant createdAt;
    private long respawnAt;

    public NpcData(UUID id, String name, NpcProfession profession, NpcPersonality personality, Location location,
                   NpcState state, String structureId, UUID activeQuestId, Instant createdAt) {
        // Leaves settlementId null.
        this(id, name, profession, personality, location, state, structureId, null, activeQuestId, createdAt);
    }

    public NpcData(UUID id, String name, NpcProfession profession, NpcPersonality personality, Location location,
                   NpcState state, String structureId, String settlementId, UUID activeQuestId,
                   Instant createdAt) {
        // location must be non-null; a location without a world is stored under the name world.
        this(
                id,
                name,
                profession,
                personality,
                location.getWorld() == null ? "world" : location.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                state,
                structureId,
                settlementId,
                activeQuestId,
                createdAt
        );
    }

    public NpcData(UUID id, String name, NpcProfession profession, NpcPersonality personality,
                   String world, double x, double y, double z, float yaw, float pitch, NpcState state,
                   String structureId, String settlementId, UUID activeQuestId, Instant createdAt) {
        this.id = id;
        this.name = name;
        this.profession = profession;
        this.personality = personality;
        // Null or blank world names fall back to world, so Bukkit lookups always get a non-blank
        // name.
        this.world = world == null || world.isBlank() ? "world" : world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.state = state;
        this.structureId = structureId;
        this.settlementId = settlementId;
        this.activeQuestId = activeQuestId;
        this.createdAt = createdAt;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public NpcProfession profession() { return profession; }
    public NpcPersonality personality() { return personality; }
    public String world() { return world; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public NpcState state() { return state; }
    public String structureId() { return structureId; }
    public String settlementId() { return settlementId; }
    public UUID activeQuestId() { return activeQuestId; }
    public Instant createdAt() { return createdAt; }

    public void name(String name) { this.name = name; }
    public void state(NpcState state) { this.state = state; }
    public void settlementId(String settlementId) { this.settlementId = settlementId; }
    public void activeQuestId(UUID activeQuestId) { this.activeQuestId = activeQuestId; }
    public long respawnAt() { return respawnAt; }
    /**
     * Clamps negatives to zero, e.g. -500 stores 0.
     */
    public void respawnAt(long respawnAt) { this.respawnAt = Math.max(0L, respawnAt); }

    public boolean isDead() {
        return state == NpcState.DEAD;
    }

    /**
     * Returns null while the world is not loaded, so callers must check before using it.
     */
    public Location location() {
        World bukkitWorld = Bukkit.getWorld(world);
        if (bukkitWorld == null) {
            return null;
        }
        return new Location(bukkitWorld, x, y, z, yaw, pitch);
    }

    public boolean isWorldLoaded() {
        return Bukkit.getWorld(world) != null;
    }
}
