/*
 * Stand-in of Paper's CompostItemEvent for the stand-in server: an item is put into a composter;
 * willRaiseLevel says whether it raises the fill level this time, and listeners can change that.
 * EntityCompostItemEvent is delivered through this event's HandlerList too.
 */
package io.papermc.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

public class CompostItemEvent extends BlockEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack item;
    private boolean willRaiseLevel;

    public CompostItemEvent(Block composter, ItemStack item, boolean willRaiseLevel) {
        super(composter);
        this.item = item;
        this.willRaiseLevel = willRaiseLevel;
    }

    public ItemStack getItem() {
        return item;
    }

    public boolean willRaiseLevel() {
        return willRaiseLevel;
    }

    public void setWillRaiseLevel(boolean willRaiseLevel) {
        this.willRaiseLevel = willRaiseLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
