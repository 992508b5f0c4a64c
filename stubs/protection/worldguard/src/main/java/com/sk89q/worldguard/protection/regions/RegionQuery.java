/*
 * Stand-in of WorldGuard's region query for the stand-in server: the regions holding a location's
 * block, asked of that world's region manager.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public final class RegionQuery {

    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        return container.get(location.world()).getApplicableRegions(location.toBlockPoint());
    }
}
