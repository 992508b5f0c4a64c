/*
 * Stand-in of Bukkit's InventoryHolder: whatever owns an inventory (players, containers, plugin
 * menus that recognise their own inventories by holder).
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
