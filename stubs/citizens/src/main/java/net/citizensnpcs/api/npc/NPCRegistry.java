/*
 * Stand-in of a Citizens NPCRegistry for the stand-in server: holds the NPCs it created, numbered
 * from 0 in creation order. The stand-in makes player-type NPCs only.
 */
package net.citizensnpcs.api.npc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.entity.EntityType;

public final class NPCRegistry implements Iterable<NPC> {

    private final String name;
    private final Map<Integer, NPC> npcs = new ConcurrentSkipListMap<>();
    private int nextId;

    public NPCRegistry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized NPC createNPC(EntityType type, String name) {
        if (type != EntityType.PLAYER) {
            throw new IllegalArgumentException("The Citizens stand-in makes player NPCs only, not " + type);
        }
        NPC npc = new NPC(this, nextId++, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    public void deregister(NPC npc) {
        npc.despawn();
        npcs.remove(npc.getId());
    }

    @Override
    public Iterator<NPC> iterator() {
        return List.copyOf(npcs.values()).iterator();
    }
}
