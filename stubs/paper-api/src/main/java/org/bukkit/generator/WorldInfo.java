/*
 * Stand-in of Bukkit's WorldInfo for the stand-in server, which implements it through World: the
 * fixed facts of a world (name, id, environment, height range).
 */
package org.bukkit.generator;

import java.util.UUID;

import org.bukkit.World;

public interface WorldInfo {

    String getName();

    UUID getUID();

    World.Environment getEnvironment();

    // Lowest buildable y (inclusive).
    int getMinHeight();

    // Highest buildable y (exclusive).
    int getMaxHeight();
}
