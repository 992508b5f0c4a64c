/*
 * Stand-in of Citizens' CitizensAPI for the stand-in server: the static entry point to the NPC
 * registries. getTemporaryNPCRegistry is one shared registry whose NPCs are never saved;
 * createInMemoryNPCRegistry makes a new named one. Every registry is remembered so the stand-in
 * plugin can move, list and despawn all NPCs.
 */
package net.citizensnpcs.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {

    private static final List<NPCRegistry> REGISTRIES = new CopyOnWriteArrayList<>();
    private static NPCRegistry temporaryRegistry;

    private CitizensAPI() {
    }

    public static synchronized NPCRegistry getTemporaryNPCRegistry() {
        if (temporaryRegistry == null) temporaryRegistry = createInMemoryNPCRegistry("temporary");
        return temporaryRegistry;
    }

    public static NPCRegistry createInMemoryNPCRegistry(String name) {
        NPCRegistry registry = new NPCRegistry(name);
        REGISTRIES.add(registry);
        return registry;
    }

    public static Iterable<NPCRegistry> getNPCRegistries() {
        return REGISTRIES;
    }
}
