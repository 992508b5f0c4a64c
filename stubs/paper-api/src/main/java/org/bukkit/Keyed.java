/*
 * Stand-in of Bukkit's Keyed for the stand-in server: anything identified by a NamespacedKey
 * (materials, biomes, entity types, enchantments).
 */
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
