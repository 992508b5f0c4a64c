/*
 * Stand-in of Bukkit's Chunk for the stand-in server, which implements it: a 16x16 column with
 * its world, chunk coordinates and the entities currently inside it.
 */
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {

    int getX();

    int getZ();

    // The world the chunk belongs to (chunk events report it).
    World getWorld();

    Entity[] getEntities();
}
