/*
 * Stand-in of Bukkit's ItemMeta: the customisable part of an item stack (legacy-coloured display
 * name and lore, enchantments, custom model data, unbreakability, persistent data).
 * ItemStack.getItemMeta hands out a copy; changes count once written back with setItemMeta.
 */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    // Null when none is set.
    String getDisplayName();

    // Null removes the name.
    void setDisplayName(String name);

    boolean hasLore();

    // A copy; null when there is no lore.
    List<String> getLore();

    // Null or empty removes the lore.
    void setLore(List<String> lore);

    /**
     * Adds or replaces an enchantment. Unless ignoreLevelRestriction is set, the level must lie
     * between 1 and the enchantment's maximum. Returns whether the meta changed.
     */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean hasEnchants();

    // A copy, in the order the enchantments were added.
    Map<Enchantment, Integer> getEnchants();

    boolean hasCustomModelData();

    // Null removes it.
    void setCustomModelData(Integer data);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    ItemMeta clone();
}
