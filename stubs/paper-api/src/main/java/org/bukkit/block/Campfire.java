/*
 * Stand-in of Bukkit's Campfire for the stand-in server, which implements it: the cooking slots of
 * a campfire.
 */
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface Campfire extends TileState {

    int getSize();

    // Item cooking in the slot, or null when empty.
    ItemStack getItem(int index);
}
