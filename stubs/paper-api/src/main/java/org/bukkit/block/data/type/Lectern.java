/*
 * Stand-in of Bukkit's Lectern block data for the stand-in server: whether a book lies on it.
 */
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Lectern extends BlockData {

    boolean hasBook();
}
