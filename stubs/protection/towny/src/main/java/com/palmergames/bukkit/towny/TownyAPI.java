/*
 * Stand-in of the Towny API for the stand-in server: town blocks (16x16 columns) by owning town,
 * and whether a location is wilderness (in no town).
 */
package com.palmergames.bukkit.towny;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public final class TownyAPI {

    private static final TownyAPI INSTANCE = new TownyAPI();
    // Town names keyed by world name and town block coordinates.
    private final Map<String, String> townBlocks = new ConcurrentHashMap<>();

    public static TownyAPI getInstance() {
        return INSTANCE;
    }

    public boolean isWilderness(Location location) {
        return !townBlocks.containsKey(key(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4));
    }

    // Gives the town blocks from (minX, minZ) to (maxX, maxZ) to the town and returns how many.
    int claim(String town, String world, int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) townBlocks.put(key(world, x, z), town);
        }
        return (maxX - minX + 1) * (maxZ - minZ + 1);
    }

    private static String key(String world, int x, int z) {
        return world + ':' + x + ':' + z;
    }
}
