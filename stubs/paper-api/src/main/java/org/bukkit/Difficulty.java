/*
 * Stand-in of Bukkit's Difficulty for the stand-in server: the four world difficulties.
 */
package org.bukkit;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
