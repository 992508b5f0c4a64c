/*
 * Working entity equipment for the stand-in server: what a mob wears and holds, per slot, with a
 * drop chance per slot (vanilla's 8.5% until set). Stacks written in are copied; empty slots read
 * as air.
 */
package org.bukkit.standin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class SimpleEntityEquipment implements EntityEquipment {

    private static final float DEFAULT_DROP_CHANCE = 0.085F;

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = items.get(slot);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (SimpleInventory.isEmpty(item)) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    @Override
    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, DEFAULT_DROP_CHANCE);
    }

    @Override
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }
}
