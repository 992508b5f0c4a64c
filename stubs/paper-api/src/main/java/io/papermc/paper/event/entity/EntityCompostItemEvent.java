/*
 * Stand-in of Paper's EntityCompostItemEvent for the stand-in server: an entity (such as a farmer
 * villager) puts an item into a composter; cancelling keeps the item out. Delivered through
 * CompostItemEvent's HandlerList.
 */
package io.papermc.paper.event.entity;

import io.papermc.paper.event.block.CompostItemEvent;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class EntityCompostItemEvent extends CompostItemEvent implements Cancellable {

    private final Entity entity;
    private boolean cancelled;

    public EntityCompostItemEvent(Entity entity, Block composter, ItemStack item, boolean willRaiseLevel) {
        super(composter, item, willRaiseLevel);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
