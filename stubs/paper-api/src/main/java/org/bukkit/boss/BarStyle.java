/*
 * Stand-in of Bukkit's BarStyle for the stand-in server: a solid boss bar or one split into 6,
 * 10, 12 or 20 segments.
 */
package org.bukkit.boss;

public enum BarStyle {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
