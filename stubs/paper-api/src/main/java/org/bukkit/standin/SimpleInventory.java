/*
 * Working inventory for the stand-in API and server: a fixed array of slots with an owner and a
 * title (shown by the view that opens it). Stacks written in are copied; stacks read out are the
 * inventory's own, so changing one changes the slot, as in Bukkit. A slot holding air or an
 * amount of 0 or less reads as empty. addItem tops up similar stacks before filling empty slots,
 * up to each item's maximum stack size; addItem, removeItem, contains, first and firstEmpty work
 * on the storage slots, which are all slots unless a subclass says otherwise.
 */
package org.bukkit.standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class SimpleInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public SimpleInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive: " + size);
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    // Number of leading slots that hold ordinary storage.
    protected int getStorageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return isEmpty(item) ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = isEmpty(item) ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null element throws NullPointerException here, whereas Bukkit's Inventory.addItem
            // documents an IllegalArgumentException when any element is null.
            ItemStack item = Objects.requireNonNull(items[i], "item");
            if (isEmpty(item)) continue;
            int max = Math.max(1, item.getMaxStackSize());
            int remaining = item.getAmount();
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack != null && stack.isSimilar(item) && stack.getAmount() < max) {
                    int added = Math.min(remaining, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + added);
                    remaining -= added;
                }
            }
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    int placed = Math.min(remaining, max);
                    slots[slot] = withAmount(item, placed);
                    remaining -= placed;
                }
            }
            if (remaining > 0) leftover.put(i, withAmount(item, remaining));
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // As in addItem, a null element throws NullPointerException rather than the
            // IllegalArgumentException that Bukkit documents for removeItem.
            ItemStack item = Objects.requireNonNull(items[i], "item");
            int remaining = item.getAmount();
            for (int slot = 0; slot < getStorageSize() && remaining > 0; slot++) {
                ItemStack stack = getItem(slot);
                if (stack == null || !stack.isSimilar(item)) continue;
                int taken = Math.min(remaining, stack.getAmount());
                stack.setAmount(stack.getAmount() - taken);
                if (stack.getAmount() <= 0) slots[slot] = null;
                remaining -= taken;
            }
            if (remaining > 0) leftover.put(i, withAmount(item, remaining));
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), getStorageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > getStorageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + getStorageSize() + " or less");
        }
        for (int i = 0; i < getStorageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    @Override
    public int first(Material material) {
        for (int slot = 0; slot < getStorageSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack != null && stack.getType() == material) return slot;
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < getStorageSize(); slot++) {
            if (getItem(slot) == null) return slot;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) return false;
        }
        return true;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        // This iterates a snapshot of the slots taken at this call. Bukkit's inventory iterator is
        // a list iterator that reads the live slots as it advances and can set them.
        return Arrays.asList(getContents()).iterator();
    }

    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }
}
