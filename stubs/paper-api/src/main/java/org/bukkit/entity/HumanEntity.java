/*
 * Stand-in of Bukkit's HumanEntity for the stand-in server: a player-shaped living entity with a
 * player inventory, an open inventory view and a game mode.
 */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    // Opens the inventory on top of the player's own; returns the new view, or null if refused.
    InventoryView openInventory(Inventory inventory);

    // The view currently shown; the player's own inventory view when nothing else is open.
    InventoryView getOpenInventory();

    void closeInventory();

    GameMode getGameMode();
}
