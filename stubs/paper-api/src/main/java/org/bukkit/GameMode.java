/*
 * Stand-in of Bukkit's GameMode for the stand-in server: the four player game modes.
 */
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
