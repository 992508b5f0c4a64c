/*
 * Stand-in of Bukkit's Particle for the stand-in server: only the particle the plugin spawns.
 */
package org.bukkit;

public enum Particle {
    END_ROD
}
