/*
 * Stand-in of Bukkit's Item for the stand-in server: an item stack lying in the world.
 */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();
}
