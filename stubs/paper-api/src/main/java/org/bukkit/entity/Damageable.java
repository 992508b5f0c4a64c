/*
 * Stand-in of Bukkit's entity Damageable for the stand-in server: an entity with health.
 */
package org.bukkit.entity;

public interface Damageable extends Entity {

    double getHealth();

    // Between 0 and the maximum health; 0 kills the entity.
    void setHealth(double health);
}
