/*
 * Stand-in of Bukkit's PlayerInventory: 36 storage slots (0-8 the hotbar), then boots, leggings,
 * chestplate, helmet (36-39) and the off hand (40), plus which hotbar slot is held.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    // Never null: an empty slot reads as an air stack.
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    // 0 to 8.
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
