/*
 * Stand-in of Bukkit's AbstractHorse for the stand-in server: a horse-like animal whose
 * inventory holds its saddle.
 */
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;

public interface AbstractHorse extends Tameable, InventoryHolder {

    @Override
    AbstractHorseInventory getInventory();
}
