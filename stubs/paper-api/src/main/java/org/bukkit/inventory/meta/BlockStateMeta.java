/*
 * Stand-in of Bukkit's BlockStateMeta: the meta kind of items that place a block entity and can
 * carry its contents (chests, barrels, shulker boxes, furnaces, spawners...).
 */
package org.bukkit.inventory.meta;

public interface BlockStateMeta extends ItemMeta {
}
