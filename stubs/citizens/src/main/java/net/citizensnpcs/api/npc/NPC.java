/*
 * Stand-in of a Citizens NPC for the stand-in server. spawn makes its player-type entity in the
 * world (carrying metadata "NPC", named after the NPC, invulnerable while protected); despawn
 * removes it and destroy also drops the NPC from its registry. It holds its metadata, its traits
 * (made on first getOrAddTrait) and its navigator.
 */
package net.citizensnpcs.api.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.ai.Navigator;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

import standin.server.StandInServer;

public class NPC {

    // The metadata keys LivingRPG sets.
    public enum Metadata {
        SHOULD_SAVE, REMOVE_FROM_TABLIST, TARGETABLE, USE_MINECRAFT_AI, NAMEPLATE_VISIBLE
    }

    private final NPCRegistry registry;
    private final int id;
    private final String name;
    private final MetadataStore data = new MetadataStore();
    private final Map<Class<?>, Object> traits = new ConcurrentHashMap<>();
    private final Navigator navigator = new Navigator(this);
    private boolean protectedNpc = true;
    private Entity entity;

    NPC(NPCRegistry registry, int id, String name) {
        this.registry = registry;
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MetadataStore data() {
        return data;
    }

    public boolean isProtected() {
        return protectedNpc;
    }

    public void setProtected(boolean protectedNpc) {
        this.protectedNpc = protectedNpc;
        if (entity != null) entity.setInvulnerable(protectedNpc);
    }

    public <T> T getOrAddTrait(Class<T> type) {
        return type.cast(traits.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Cannot create trait " + key.getName(), exception);
            }
        }));
    }

    // The trait of this type if it was added, else null.
    public <T> T getTraitNullable(Class<T> type) {
        return type.cast(traits.get(type));
    }

    public boolean spawn(Location location) {
        if (isSpawned() || location == null || location.getWorld() == null) return false;
        entity = ((StandInServer) Bukkit.getServer()).spawnNpcPlayer(location);
        entity.setCustomName(name);
        entity.setInvulnerable(protectedNpc);
        return true;
    }

    public boolean isSpawned() {
        return entity != null && entity.isValid();
    }

    public Entity getEntity() {
        return entity;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public boolean despawn() {
        navigator.cancelNavigation();
        if (entity == null) return false;
        entity.remove();
        entity = null;
        return true;
    }

    public void destroy() {
        registry.deregister(this);
    }
}
