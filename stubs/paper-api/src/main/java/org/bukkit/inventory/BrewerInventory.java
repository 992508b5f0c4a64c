/*
 * Stand-in of Bukkit's BrewerInventory for the stand-in server: a brewing stand's inventory and
 * its ingredient slot.
 */
package org.bukkit.inventory;

public interface BrewerInventory extends Inventory {

    // Null when the ingredient slot is empty.
    ItemStack getIngredient();
}
