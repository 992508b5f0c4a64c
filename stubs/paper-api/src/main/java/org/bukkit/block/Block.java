/*
 * Stand-in of Bukkit's Block for the stand-in server, which implements it: one block position in
 * a world with its type, block data, state and physical properties.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    // applyPhysics false changes the block without updating neighbours.
    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    // useSnapshot false gives the live state instead of a copy.
    BlockState getState(boolean useSnapshot);

    Biome getBiome();

    // True when entities can move through the block (air, plants, liquids...).
    boolean isPassable();

    boolean isLiquid();

    // The block's collision box in world coordinates; empty-sized for passable blocks.
    BoundingBox getBoundingBox();
}
