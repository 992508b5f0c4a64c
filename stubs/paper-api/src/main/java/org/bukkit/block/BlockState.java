/*
 * Stand-in of Bukkit's BlockState for the stand-in server, which implements it: the state of a
 * block at the time it was taken (a live view when taken without a snapshot).
 */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {

    Block getBlock();

    Material getType();

    BlockData getBlockData();
}
