/*
 * Stand-in of Bukkit's BarColor for the stand-in server: the boss bar colours.
 */
package org.bukkit.boss;

public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
