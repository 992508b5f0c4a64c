/*
 * Stand-in of Bukkit's DyeColor for the stand-in server: the sixteen dye colours (used by banner
 * patterns).
 */
package org.bukkit;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE,
    BROWN, GREEN, RED, BLACK
}
