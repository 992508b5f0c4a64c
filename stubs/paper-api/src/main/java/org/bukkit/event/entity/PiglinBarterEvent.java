/*
 * Stand-in of Bukkit's PiglinBarterEvent for the stand-in server: a piglin takes a bartering item
 * and is about to drop the outcome items; cancelling stops the trade.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Piglin;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PiglinBarterEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack input;
    private final List<ItemStack> outcome;
    private boolean cancelled;

    // The outcome list is used as given, so listeners can change it in place.
    public PiglinBarterEvent(Piglin what, ItemStack input, List<ItemStack> outcome) {
        super(what);
        this.input = input;
        this.outcome = outcome;
    }

    @Override
    public Piglin getEntity() {
        return (Piglin) entity;
    }

    public ItemStack getInput() {
        return input;
    }

    public List<ItemStack> getOutcome() {
        return outcome;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
