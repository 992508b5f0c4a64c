/*
 * Stand-in of Bukkit's InventoryEvent for the stand-in server: the base of events about an open
 * inventory view (the top inventory shown to a player above the player's own).
 */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {

    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() {
        return transaction;
    }

    // The top inventory of the view.
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
