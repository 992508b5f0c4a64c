/*
 * Stand-in of WorldGuard's ProtectedCuboidRegion for the stand-in server: a region spanning the
 * box between two corners given in any order.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {

    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id, pt1, pt2);
    }
}
