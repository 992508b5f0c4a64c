/*
 * Stand-in of Bukkit's Waterlogged for the stand-in server: block data that can hold water.
 */
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {

    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
