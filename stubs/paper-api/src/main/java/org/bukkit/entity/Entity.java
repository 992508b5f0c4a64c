/*
 * Stand-in of Bukkit's Entity for the stand-in server, which implements it: any entity in a world,
 * with its identity, position, life state, custom name, metadata, persistent data and the few
 * flags the plugin sets (persistence, glowing, invulnerability, visibility, scoreboard tags).
 */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;

public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {

    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    // A new Location object each call.
    Location getLocation();

    BoundingBox getBoundingBox();

    // Other entities within the given half-sizes of a box centred on this entity.
    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean teleport(Location location);

    // Marks the entity for removal; it is no longer valid afterwards.
    void remove();

    boolean isDead();

    // Alive and still part of a loaded world.
    boolean isValid();

    // Whether the entity is saved with its chunk.
    void setPersistent(boolean persistent);

    void setCustomNameVisible(boolean visible);

    void setFireTicks(int ticks);

    void setGlowing(boolean glowing);

    void setInvulnerable(boolean invulnerable);

    // Whether players see the entity unless a plugin shows it to them one by one.
    void setVisibleByDefault(boolean visible);

    // False when the tag was already present.
    boolean addScoreboardTag(String tag);
}
