/*
 * Stand-in of Bukkit's EnchantmentStorageMeta: the meta of an enchanted book, whose stored
 * enchantments are applied elsewhere (anvil) rather than on the book itself.
 */
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {

    // Same rules and result as addEnchant.
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean hasStoredEnchants();

    // A copy, in insertion order.
    Map<Enchantment, Integer> getStoredEnchants();
}
