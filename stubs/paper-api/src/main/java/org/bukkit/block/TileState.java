/*
 * Stand-in of Bukkit's TileState for the stand-in server: the state of a block that has a block
 * entity (chests, signs, banners, campfires...).
 */
package org.bukkit.block;

public interface TileState extends BlockState {
}
