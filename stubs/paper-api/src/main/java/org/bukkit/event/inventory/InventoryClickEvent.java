/*
 * Stand-in of Bukkit's InventoryClickEvent for the stand-in server: a player clicks a slot of an
 * open view. Raw slots number the top inventory first and then the player's inventory below it;
 * getSlot is the index inside the clicked inventory, where the player's 27 storage slots come
 * before the 9 hotbar slots in raw order but have indexes 9-35 and 0-8. A raw slot below 0 is a
 * click outside the window.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        int topSize = getView().getTopInventory().getSize();
        if (rawSlot < topSize) return rawSlot;
        int index = rawSlot - topSize;
        return index < 27 ? index + 9 : index - 27;
    }

    // The inventory the clicked slot belongs to, or null for a click outside the window.
    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    // The item in the clicked slot, or null.
    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    public void setCurrentItem(ItemStack item) {
        Inventory clicked = getClickedInventory();
        if (clicked != null) clicked.setItem(getSlot(), item);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
