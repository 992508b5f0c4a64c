/*
 * Stand-in of WorldGuard's ProtectedRegion for the stand-in server: an id and a block box (both
 * corners inclusive) with point and overlap tests.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public abstract class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;

    protected ProtectedRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        // Unlike WorldGuard, which rejects invalid ids and lowercases them, this stub stores the
        // id unchecked and as given.
        this.id = id;
        this.min = BlockVector3.at(Math.min(pt1.x(), pt2.x()), Math.min(pt1.y(), pt2.y()), Math.min(pt1.z(), pt2.z()));
        this.max = BlockVector3.at(Math.max(pt1.x(), pt2.x()), Math.max(pt1.y(), pt2.y()), Math.max(pt1.z(), pt2.z()));
    }

    public String getId() {
        return id;
    }

    public boolean contains(BlockVector3 point) {
        return intersects(point, point);
    }

    public boolean intersects(ProtectedRegion other) {
        return intersects(other.min, other.max);
    }

    private boolean intersects(BlockVector3 low, BlockVector3 high) {
        return low.x() <= max.x() && high.x() >= min.x()
                && low.y() <= max.y() && high.y() >= min.y()
                && low.z() <= max.z() && high.z() >= min.z();
    }
}
