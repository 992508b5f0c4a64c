/*
 * Stand-in of Bukkit's Levelled for the stand-in server: block data with a "level" property
 * (fluids, filled cauldrons, composters).
 */
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    int getLevel();

    // IllegalArgumentException outside getMinimumLevel()..getMaximumLevel().
    void setLevel(int level);

    int getMinimumLevel();

    int getMaximumLevel();
}
