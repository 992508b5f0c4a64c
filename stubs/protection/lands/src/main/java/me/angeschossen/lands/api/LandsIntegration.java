/*
 * Stand-in of the Lands API entry point for the stand-in server: claimed chunks (shared by every
 * integration) and the area holding a location.
 */
package me.angeschossen.lands.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.angeschossen.lands.api.land.Area;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class LandsIntegration {

    // Keyed by world name and chunk coordinates.
    private static final Map<String, Area> CLAIMED = new ConcurrentHashMap<>();

    private LandsIntegration() {
    }

    public static LandsIntegration of(Plugin plugin) {
        return new LandsIntegration();
    }

    public Area getArea(Location location) {
        return CLAIMED.get(key(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4));
    }

    // Claims the chunks from (minChunkX, minChunkZ) to (maxChunkX, maxChunkZ) and returns how many.
    public int claim(String land, String world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        Area area = new Area(land);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) CLAIMED.put(key(world, x, z), area);
        }
        return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
    }

    private static String key(String world, int chunkX, int chunkZ) {
        return world + ':' + chunkX + ':' + chunkZ;
    }
}
