/*
 * Stand-in of Residence's ClaimedResidence for the stand-in server: a block box (both corners
 * inclusive, any order) in one world.
 */
package com.bekvon.bukkit.residence.protection;

import org.bukkit.Location;

public final class ClaimedResidence {

    private final Location low;
    private final Location high;

    ClaimedResidence(Location loc1, Location loc2) {
        this.low = new Location(loc1.getWorld(), Math.min(loc1.getBlockX(), loc2.getBlockX()),
                Math.min(loc1.getBlockY(), loc2.getBlockY()), Math.min(loc1.getBlockZ(), loc2.getBlockZ()));
        this.high = new Location(loc1.getWorld(), Math.max(loc1.getBlockX(), loc2.getBlockX()),
                Math.max(loc1.getBlockY(), loc2.getBlockY()), Math.max(loc1.getBlockZ(), loc2.getBlockZ()));
    }

    boolean containsLoc(Location location) {
        return location.getWorld().getName().equals(low.getWorld().getName())
                && location.getBlockX() >= low.getBlockX() && location.getBlockX() <= high.getBlockX()
                && location.getBlockY() >= low.getBlockY() && location.getBlockY() <= high.getBlockY()
                && location.getBlockZ() >= low.getBlockZ() && location.getBlockZ() <= high.getBlockZ();
    }
}
