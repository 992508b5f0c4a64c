/*
 * Stand-in of a Citizens NPC's MetadataStore for the stand-in server: values by NPC.Metadata key.
 */
package net.citizensnpcs.api.npc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetadataStore {

    private final Map<NPC.Metadata, Object> values = new ConcurrentHashMap<>();

    public void set(NPC.Metadata key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(NPC.Metadata key) {
        return (T) values.get(key);
    }
}
