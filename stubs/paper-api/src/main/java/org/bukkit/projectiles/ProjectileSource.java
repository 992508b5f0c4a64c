/*
 * Stand-in of Bukkit's ProjectileSource for the stand-in server: whatever can shoot a projectile
 * (living entities; in Bukkit also dispensers).
 */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
