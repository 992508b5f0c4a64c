/*
 * Stand-in of WorldGuard's per-world region manager for the stand-in server: regions by id (ids
 * compared without case) and the regions that hold a point or overlap a region.
 */
package com.sk89q.worldguard.protection.managers;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(Locale.ROOT), region);
    }

    public ProtectedRegion removeRegion(String id) {
        return regions.remove(id.toLowerCase(Locale.ROOT));
    }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 point) {
        return select(region -> region.contains(point));
    }

    public ApplicableRegionSet getApplicableRegions(ProtectedRegion area) {
        return select(region -> region.intersects(area));
    }

    private ApplicableRegionSet select(Predicate<ProtectedRegion> test) {
        Set<ProtectedRegion> found = new HashSet<>();
        for (ProtectedRegion region : regions.values()) {
            if (test.test(region)) found.add(region);
        }
        return new ApplicableRegionSet(found);
    }
}
