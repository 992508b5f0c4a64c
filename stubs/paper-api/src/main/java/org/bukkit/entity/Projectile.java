/*
 * Stand-in of Bukkit's Projectile for the stand-in server: an arrow, trident, snowball... and
 * who shot it.
 */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {

    // Null when nothing shot it (e.g. a dispenser-less spawn).
    ProjectileSource getShooter();
}
