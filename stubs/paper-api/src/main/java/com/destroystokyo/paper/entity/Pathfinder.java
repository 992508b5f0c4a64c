/*
 * Stand-in of Paper's Pathfinder for the stand-in server, which implements it per mob: walks a
 * mob to a location or stops its current path.
 */
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {

    // False when no path to the location was found.
    boolean moveTo(Location location);

    void stopPathfinding();
}
