/*
 * Working player inventory for the stand-in API and server: slots 0-35 are storage (0-8 the
 * hotbar), 36-39 boots, leggings, chestplate and helmet, 40 the off hand; the main hand is the
 * held hotbar slot. Only storage slots take part in addItem, removeItem and the searches.
 */
package org.bukkit.standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class SimplePlayerInventory extends SimpleInventory implements PlayerInventory {

    private static final int STORAGE_SIZE = 36;

    private int heldItemSlot;

    public SimplePlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    protected int getStorageSize() {
        return STORAGE_SIZE;
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = getItem(indexOf(slot));
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(indexOf(slot), item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldItemSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    private int indexOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldItemSlot;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
        };
    }
}
