/*
 * Stand-in of Bukkit's Inventory: a fixed number of item slots with an owner. Empty slots read as
 * null. Items read from an inventory are its own stacks, so changing one changes the inventory;
 * items written to it are copied. Iteration visits every slot in order, empty ones as null.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    ItemStack getItem(int index);

    // Null or air empties the slot.
    void setItem(int index, ItemStack item);

    /**
     * Adds the stacks, topping up similar stacks first and then filling empty slots, never past
     * the item's maximum stack size. Returns what did not fit, by argument index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    // Removes the stacks' amounts from similar stacks in slot order; returns what was not found.
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    // Every slot.
    ItemStack[] getContents();

    // Shorter arrays leave the remaining slots empty.
    void setContents(ItemStack[] items);

    // The slots items are normally stored in (all of them, except in a player inventory).
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    boolean contains(Material material);

    // The first slot holding the material, or -1.
    int first(Material material);

    // The first empty storage slot, or -1.
    int firstEmpty();

    boolean isEmpty();

    void clear();

    // Null for inventories nobody owns.
    InventoryHolder getHolder();
}
