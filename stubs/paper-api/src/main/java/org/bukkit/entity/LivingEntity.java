/*
 * Stand-in of Bukkit's LivingEntity for the stand-in server, which implements it: an entity with
 * health, attributes, equipment, eyes and the AI switches the plugin uses.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {

    Location getEyeLocation();

    void setRemoveWhenFarAway(boolean remove);

    // Null for entities without equipment slots.
    EntityEquipment getEquipment();

    // The player who killed this entity, or null.
    Player getKiller();

    void setCanPickupItems(boolean pickup);

    boolean isLeashed();

    void setAI(boolean ai);
}
