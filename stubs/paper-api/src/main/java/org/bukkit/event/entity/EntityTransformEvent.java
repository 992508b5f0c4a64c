/*
 * Stand-in of Bukkit's EntityTransformEvent for the stand-in server: an entity is about to turn
 * into one or more others (a villager struck by lightning becomes a witch, a piglin in the
 * overworld a zombified piglin...); cancelling keeps the original.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Entity> convertedList;
    private final TransformReason reason;
    private boolean cancelled;

    public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) {
        super(original);
        this.convertedList = List.copyOf(convertedList);
        this.reason = transformReason;
    }

    // The first of the new entities.
    public Entity getTransformedEntity() {
        return convertedList.get(0);
    }

    public List<Entity> getTransformedEntities() {
        return convertedList;
    }

    public TransformReason getTransformReason() {
        return reason;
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

    public enum TransformReason {
        CURED,
        FROZEN,
        INFECTION,
        DROWNED,
        SHEARED,
        LIGHTNING,
        SPLIT,
        PIGLIN_ZOMBIFIED,
        METAMORPHOSIS,
        UNKNOWN
    }
}
