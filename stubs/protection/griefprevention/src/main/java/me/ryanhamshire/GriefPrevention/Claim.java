/*
 * Stand-in of GriefPrevention's Claim for the stand-in server: a world's block columns between two
 * corners (inclusive, any order).
 */
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

public class Claim {

    private final String world;
    private final int minX, minZ, maxX, maxZ;

    Claim(String world, int x1, int z1, int x2, int z2) {
        this.world = world;
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
    }

    boolean contains(Location location) {
        return location.getWorld().getName().equals(world)
                && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }

    @Override
    public String toString() {
        return world + " x " + minX + ".." + maxX + ", z " + minZ + ".." + maxZ;
    }
}
