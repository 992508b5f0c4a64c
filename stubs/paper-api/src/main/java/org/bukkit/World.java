/*
 * Stand-in of Bukkit's World for the stand-in server, which implements it: blocks, chunks,
 * entities, weather/time, ray tracing and particles of one loaded world.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends RegionAccessor, WorldInfo {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    boolean isChunkLoaded(int x, int z);

    boolean isChunkGenerated(int x, int z);

    // Loads (and generates) the chunk if needed.
    Chunk getChunkAt(int x, int z);

    // A plugin ticket keeps the chunk loaded until removed; false when the ticket already existed.
    boolean addPluginChunkTicket(int x, int z, Plugin plugin);

    boolean removePluginChunkTicket(int x, int z, Plugin plugin);

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    List<Player> getPlayers();

    // Entities whose bounding boxes overlap the box of half-sizes x, y, z around the location.
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Collection<Entity> getNearbyEntities(BoundingBox boundingBox);

    Item dropItemNaturally(Location location, ItemStack item);

    WorldBorder getWorldBorder();

    Difficulty getDifficulty();

    // Time of day in ticks, 0 to 23999.
    long getTime();

    boolean hasStorm();

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    // Nearest block or entity hit; entities are widened by raySize and must pass the filter.
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance,
                            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks,
                            double raySize, Predicate<? super Entity> filter);

    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END,
        CUSTOM
    }
}
