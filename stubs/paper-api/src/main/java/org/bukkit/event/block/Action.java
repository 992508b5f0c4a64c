/*
 * Stand-in of Bukkit's Action for the stand-in server: what a player did in a PlayerInteractEvent
 * (left or right click on a block or in the air, or stepping on a pressure plate and such).
 */
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR,
    PHYSICAL
}
