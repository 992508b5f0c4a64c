/*
 * Stand-in of Bukkit's AbstractHorseInventory for the stand-in server: a horse's inventory, whose
 * saddle slot tells whether a player has saddled it.
 */
package org.bukkit.inventory;

public interface AbstractHorseInventory extends Inventory {

    // Null when unsaddled.
    ItemStack getSaddle();
}
