/*
 * Stand-in of Bukkit's ItemStack: a material, an amount and optional item meta. The meta is held
 * as a private SimpleItemMeta: getItemMeta hands out a copy (a fresh meta of the material's kind
 * when none is set, null for air) and setItemMeta stores a copy, dropping it again when it holds
 * nothing. Two stacks are similar when material and meta match; equal when the amount matches too.
 */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.standin.SimpleItemMeta;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    // Null while the stack carries no customisation.
    private SimpleItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : SimpleItemMeta.forMaterial(type);
    }

    // Null clears the meta; air cannot carry any (returns false).
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) return false;
        if (!(itemMeta instanceof SimpleItemMeta simple)) {
            throw new IllegalArgumentException("Unsupported item meta " + itemMeta.getClass().getName());
        }
        SimpleItemMeta copy = simple.clone();
        meta = copy.isEmpty() ? null : copy;
        return true;
    }

    // Same material and meta, whatever the amounts.
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
