/*
 * Stand-in of Bukkit's BlockData for the stand-in server: a block type with its state properties,
 * written as "minecraft:name[key=value,...]". The working implementation is
 * org.bukkit.standin.SimpleBlockData.
 */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    // "minecraft:name" plus "[key=value,...]" with the properties in alphabetical order.
    String getAsString();

    BlockData clone();
}
