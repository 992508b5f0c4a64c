/*
 * Stand-in of Bukkit's sign Side for the stand-in server: the two sides of a sign.
 */
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
