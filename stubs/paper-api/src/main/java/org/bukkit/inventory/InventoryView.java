/*
 * Stand-in of Bukkit's InventoryView for the stand-in server, which implements it: what a player
 * has open, a top inventory (e.g. a menu) above the player's own bottom inventory. Raw slots count
 * the top inventory first, then the bottom one's storage slots.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    // The inventory a raw slot falls in, or null outside both.
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        Inventory top = getTopInventory();
        if (rawSlot < top.getSize()) return top;
        Inventory bottom = getBottomInventory();
        return rawSlot < top.getSize() + bottom.getStorageContents().length ? bottom : null;
    }
}
