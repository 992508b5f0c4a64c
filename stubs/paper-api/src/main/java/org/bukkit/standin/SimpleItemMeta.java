/*
 * Working item meta for the stand-in API and server. The base class is the meta of ordinary items
 * (name, lore, enchantments, custom model data, unbreakable flag, damage, persistent data); the
 * nested EnchantmentStorage and BlockStateHolder classes are the metas of enchanted books and of
 * items that place a block entity. forMaterial picks the kind for a material, as
 * ItemStack.getItemMeta does; copies are deep, and equal metas make item stacks similar.
 */
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public class SimpleItemMeta implements Damageable {

    // Name endings of items that place a block entity able to keep contents or settings.
    private static final List<String> BLOCK_STATE_SUFFIXES = List.of("CHEST", "BARREL", "SHULKER_BOX",
            "FURNACE", "SMOKER", "HOPPER", "DISPENSER", "DROPPER", "BREWING_STAND", "SPAWNER", "BEEHIVE",
            "BEE_NEST", "LECTERN", "JUKEBOX", "CAMPFIRE", "_SIGN", "CRAFTER", "CHISELED_BOOKSHELF",
            "DECORATED_POT", "BEACON", "COMMAND_BLOCK");

    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants;
    private Integer customModelData;
    private boolean unbreakable;
    private int damage;
    private SimplePersistentDataContainer data;

    public SimpleItemMeta() {
        enchants = new LinkedHashMap<>();
        data = new SimplePersistentDataContainer();
    }

    protected SimpleItemMeta(SimpleItemMeta other) {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        enchants = new LinkedHashMap<>(other.enchants);
        customModelData = other.customModelData;
        unbreakable = other.unbreakable;
        damage = other.damage;
        data = other.data.copy();
    }

    // A fresh meta of the kind the material uses; null for air, which has no meta.
    public static SimpleItemMeta forMaterial(Material material) {
        // The kind is chosen by name ending, and only three kinds exist. Potions, books, skulls,
        // leather armor and other materials that get their own meta type in Bukkit receive the
        // plain base kind here.
        if (material == null || material.isAir()) return null;
        if (material == Material.ENCHANTED_BOOK) return new EnchantmentStorage();
        String name = material.name();
        for (String suffix : BLOCK_STATE_SUFFIXES) {
            if (name.endsWith(suffix)) return new BlockStateHolder();
        }
        return new SimpleItemMeta();
    }

    // True when the meta carries nothing, so a stack holding it counts as plain.
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && customModelData == null
                && !unbreakable && damage == 0 && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, enchantment, level, ignoreLevelRestriction);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public SimplePersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public SimpleItemMeta clone() {
        return new SimpleItemMeta(this);
    }

    // Shared by addEnchant and addStoredEnchant; true when the level under the key changed.
    static boolean putEnchant(Map<Enchantment, Integer> target, Enchantment enchantment, int level,
                              boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        Integer old = target.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || other.getClass() != getClass()) return false;
        SimpleItemMeta that = (SimpleItemMeta) other;
        return Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && enchants.equals(that.enchants)
                && Objects.equals(customModelData, that.customModelData)
                && unbreakable == that.unbreakable && damage == that.damage
                && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, enchants, customModelData, unbreakable,
                damage, data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore
                + ", enchants=" + enchants + ", customModelData=" + customModelData
                + ", unbreakable=" + unbreakable + ", damage=" + damage + ", data=" + data + "}";
    }

    // Meta of an enchanted book: enchantments stored for later use, besides the usual fields.
    public static class EnchantmentStorage extends SimpleItemMeta implements EnchantmentStorageMeta {
        private final Map<Enchantment, Integer> stored;

        public EnchantmentStorage() {
            stored = new LinkedHashMap<>();
        }

        private EnchantmentStorage(EnchantmentStorage other) {
            super(other);
            stored = new LinkedHashMap<>(other.stored);
        }

        @Override
        public boolean addStoredEnchant(Enchantment enchantment, int level,
                                        boolean ignoreLevelRestriction) {
            return putEnchant(stored, enchantment, level, ignoreLevelRestriction);
        }

        @Override
        public boolean hasStoredEnchants() {
            return !stored.isEmpty();
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return new LinkedHashMap<>(stored);
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty() && stored.isEmpty();
        }

        @Override
        public EnchantmentStorage clone() {
            return new EnchantmentStorage(this);
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && stored.equals(((EnchantmentStorage) other).stored);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + stored.hashCode();
        }

        @Override
        public String toString() {
            return super.toString() + "{stored=" + stored + "}";
        }
    }

    // Meta of an item that places a block entity (chest, furnace, spawner...).
    public static class BlockStateHolder extends SimpleItemMeta implements BlockStateMeta {

        /**
         * It holds no block state at all, only the base fields, whereas Bukkit's BlockStateMeta
         * carries a block state that can be read and replaced.
         */
        public BlockStateHolder() {
        }

        private BlockStateHolder(BlockStateHolder other) {
            super(other);
        }

        @Override
        public BlockStateHolder clone() {
            return new BlockStateHolder(this);
        }
    }
}
