/*
 * Stand-in of Bukkit's RegionAccessor for the stand-in server, which implements it through World:
 * block types, biomes, heights and entity spawning by coordinates.
 */
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface RegionAccessor {

    Material getType(int x, int y, int z);

    Biome getBiome(int x, int y, int z);

    // Y of the highest non-air block in the column.
    int getHighestBlockYAt(int x, int z);

    Entity spawnEntity(Location location, EntityType type);

    // The consumer runs on the new entity before it is added to the world.
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
