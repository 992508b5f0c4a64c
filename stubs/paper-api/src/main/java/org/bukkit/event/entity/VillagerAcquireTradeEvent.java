/*
 * Stand-in of Bukkit's VillagerAcquireTradeEvent for the stand-in server: a villager is about to
 * gain a new trade; cancelling stops it. The trade itself is left out of this stand-in.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Villager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VillagerAcquireTradeEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    public VillagerAcquireTradeEvent(Villager what) {
        super(what);
    }

    @Override
    public Villager getEntity() {
        return (Villager) entity;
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
