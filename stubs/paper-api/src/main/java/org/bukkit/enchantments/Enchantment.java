/*
 * Stand-in of Bukkit's Enchantment for the stand-in server: the enchantments the plugin names,
 * as constants keyed "minecraft:<name>", with their vanilla maximum level.
 */
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Gives twelve enchantment constants, each a private Simple holding a minecraft key and the
 * maximum level that getMaxLevel returns. Unlike Bukkit, which looks its constants up in the
 * server's enchantment registry, these are built here directly.
 */
public abstract class Enchantment implements Keyed {

    public static final Enchantment EFFICIENCY = new Simple("efficiency", 5);
    public static final Enchantment FIRE_ASPECT = new Simple("fire_aspect", 2);
    public static final Enchantment FORTUNE = new Simple("fortune", 3);
    public static final Enchantment IMPALING = new Simple("impaling", 5);
    public static final Enchantment LOYALTY = new Simple("loyalty", 3);
    public static final Enchantment LUCK_OF_THE_SEA = new Simple("luck_of_the_sea", 3);
    public static final Enchantment LURE = new Simple("lure", 3);
    public static final Enchantment POWER = new Simple("power", 5);
    public static final Enchantment PROTECTION = new Simple("protection", 4);
    public static final Enchantment QUICK_CHARGE = new Simple("quick_charge", 3);
    public static final Enchantment SHARPNESS = new Simple("sharpness", 5);
    public static final Enchantment UNBREAKING = new Simple("unbreaking", 3);

    public abstract int getMaxLevel();

    private static final class Simple extends Enchantment {

        private final NamespacedKey key;
        private final int maxLevel;

        Simple(String key, int maxLevel) {
            this.key = NamespacedKey.minecraft(key);
            this.maxLevel = maxLevel;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public String toString() {
            return "Enchantment[" + key + "]";
        }
    }
}
