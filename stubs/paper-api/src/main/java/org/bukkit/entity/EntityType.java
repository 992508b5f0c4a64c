/*
 * Stand-in of Bukkit's EntityType for the stand-in server: the entity types the plugin names,
 * reads back from storage or configuration, or meets in the world. Each type knows its
 * minecraft:<name> key, the entity interface its entities implement, whether a plugin may spawn
 * it with World.spawnEntity, and whether it is a living entity.
 */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    // Monsters
    BLAZE(Monster.class),
    CAVE_SPIDER(Monster.class),
    CREEPER(Monster.class),
    DROWNED(Zombie.class),
    ENDERMAN(Monster.class),
    HUSK(Zombie.class),
    PIGLIN(Piglin.class),
    PIGLIN_BRUTE(Monster.class),
    PILLAGER(Monster.class),
    SILVERFISH(Monster.class),
    SKELETON(Monster.class),
    SPIDER(Monster.class),
    STRAY(Monster.class),
    WITCH(Witch.class),
    WITHER_SKELETON(WitherSkeleton.class),
    ZOMBIE(Zombie.class),
    ZOMBIE_VILLAGER(Zombie.class),
    // Hostile without being Monsters
    GHAST(Ghast.class),
    HOGLIN(Hoglin.class),
    MAGMA_CUBE(Slime.class),
    PHANTOM(Phantom.class),
    SLIME(Slime.class),
    // Animals and other creatures
    CHICKEN(Animals.class),
    COW(Animals.class),
    FOX(Animals.class),
    HORSE(AbstractHorse.class),
    PIG(Steerable.class),
    RABBIT(Animals.class),
    SHEEP(Animals.class),
    WOLF(Tameable.class),
    ALLAY(Allay.class),
    VILLAGER(Villager.class),
    // Other entities
    ARMOR_STAND(ArmorStand.class),
    ARROW(Projectile.class),
    ITEM(Item.class, false),
    ITEM_FRAME(Hanging.class),
    OAK_BOAT(Boat.class),
    TEXT_DISPLAY(TextDisplay.class),
    PLAYER(Player.class, false);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;
    private final NamespacedKey key;

    EntityType(Class<? extends Entity> entityClass) {
        this(entityClass, true);
    }

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    // minecraft:<lower-case name>, e.g. minecraft:wither_skeleton.
    @Override
    public NamespacedKey getKey() {
        return key;
    }

    // The interface every entity of this type implements.
    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    // False for players and dropped items, which World.spawnEntity cannot create.
    public boolean isSpawnable() {
        return spawnable;
    }

    public boolean isAlive() {
        return LivingEntity.class.isAssignableFrom(entityClass);
    }
}
