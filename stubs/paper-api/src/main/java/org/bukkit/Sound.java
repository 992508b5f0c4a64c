/*
 * Stand-in of Bukkit's Sound for the stand-in server: only the sound the plugin plays.
 */
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
