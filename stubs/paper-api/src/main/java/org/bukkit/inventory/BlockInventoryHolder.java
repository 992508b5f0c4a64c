/*
 * Stand-in of Bukkit's BlockInventoryHolder for the stand-in server: a block entity holding an
 * inventory (chests, barrels, furnaces, hoppers...).
 */
package org.bukkit.inventory;

public interface BlockInventoryHolder extends InventoryHolder {
}
