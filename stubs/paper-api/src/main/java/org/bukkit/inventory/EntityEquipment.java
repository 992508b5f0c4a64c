/*
 * Stand-in of Bukkit's EntityEquipment: the items a living entity wears and holds, with the chance
 * (0 to 1) that each drops when the entity dies.
 */
package org.bukkit.inventory;

public interface EntityEquipment {

    // Never null: an empty slot reads as an air stack.
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    float getDropChance(EquipmentSlot slot);

    void setDropChance(EquipmentSlot slot, float chance);

    default void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    default void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    default void setChestplate(ItemStack item) {
        setItem(EquipmentSlot.CHEST, item);
    }

    default void setLeggings(ItemStack item) {
        setItem(EquipmentSlot.LEGS, item);
    }

    default void setBoots(ItemStack item) {
        setItem(EquipmentSlot.FEET, item);
    }

    default void setItemInMainHandDropChance(float chance) {
        setDropChance(EquipmentSlot.HAND, chance);
    }

    default void setHelmetDropChance(float chance) {
        setDropChance(EquipmentSlot.HEAD, chance);
    }

    default void setChestplateDropChance(float chance) {
        setDropChance(EquipmentSlot.CHEST, chance);
    }

    default void setLeggingsDropChance(float chance) {
        setDropChance(EquipmentSlot.LEGS, chance);
    }

    default void setBootsDropChance(float chance) {
        setDropChance(EquipmentSlot.FEET, chance);
    }
}
