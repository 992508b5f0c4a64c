/*
 * Stand-in of Paper's EntitiesUnloadEvent for the stand-in server: the entities of a chunk are about to be unloaded from the world.
 */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntitiesUnloadEvent extends ChunkEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Entity> entities;

    public EntitiesUnloadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk);
        this.entities = List.copyOf(entities);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
