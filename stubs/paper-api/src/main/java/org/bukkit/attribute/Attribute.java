/*
 * Stand-in of Bukkit's Attribute for the stand-in server, in its Paper 1.21.1 enum form with the
 * GENERIC_* names the plugin uses.
 */
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH,
    GENERIC_ATTACK_DAMAGE,
    GENERIC_MOVEMENT_SPEED,
    GENERIC_SCALE
}
