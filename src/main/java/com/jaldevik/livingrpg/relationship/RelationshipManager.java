/*
 * Keeps an NPC-to-player relationship score, reading it through a bounded in-memory cache in front
 * of the repository and writing changes back through the repository. Every change through add also
 * records a memory entry for the NPC about that player. The cache is the only shared state, so a
 * value written to the repository some other way is not seen until invalidateCache clears it. A
 * config switch can turn scoring off, in which case add still records the memory but leaves the
 * score as it is.
 */
package com.jaldevik.livingrpg.relationship;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.persistence.RelationshipRepository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class RelationshipManager {
    public static final int MIN_VALUE = -100;
    public static final int MAX_VALUE = 100;
    private final RelationshipRepository repository;
    private final MemoryManager memoryManager;
    private final LivingRPGPlugin plugin;
    /**
     * Access-ordered LinkedHashMap, so removeEldestEntry drops the least recently read or written
     * pair once more than 4096 are held. Keys come from key(), one per NPC and player pair.
     */
    private final Map<String, Integer> cache = Collections.synchronizedMap(new LinkedHashMap<String, Integer>(256, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) { return size() > 4096; }
    });

    public RelationshipManager(RelationshipRepository repository, MemoryManager memoryManager) {
        this.repository = repository;
        this.memoryManager = memoryManager;
        LivingRPGPlugin resolved;
        // If the plugin instance cannot be looked up, plugin stays null and enabled() then always
        // reports true.
        try { resolved = JavaPlugin.getPlugin(LivingRPGPlugin.class); } catch (IllegalArgumentException | IllegalStateException | ClassCastException ignored) { resolved = null; }
        this.plugin = resolved;
    }

    public boolean enabled() { return plugin == null || plugin.getConfig().getBoolean("relationships.enabled", true); }

    /**
     * A cache miss loads the score from the repository and stores it, so later reads of the same
     * pair skip the repository until it is evicted or cleared.
     */
    public int get(UUID npcId, UUID playerId) {
        String key = key(npcId, playerId);
        Integer cached = cache.get(key);
        if (cached != null) return cached;
        int value = repository.get(npcId, playerId);
        cache.put(key, value);
        return value;
    }

    public int add(UUID npcId, UUID playerId, int amount, String reason) {
        // Uses PLAYER_HELPED_NPC as the memory event type.
        return add(npcId, playerId, amount, reason, MemoryEventType.PLAYER_HELPED_NPC);
    }

    public int add(UUID npcId, UUID playerId, int amount, String reason, MemoryEventType eventType) {
        // While disabled, the memory gets the raw reason text and the returned score is the
        // current one, unchanged.
        if (!enabled()) {
            memoryManager.remember(npcId, playerId, eventType, reason);
            return get(npcId, playerId);
        }
        // The old value is read first so the memory can state the real change: for example, old 10
        // and a repository result of 15 give "changed by 5", even if the requested amount
        // differed.
        int oldValue = get(npcId, playerId);
        int value = repository.add(npcId, playerId, amount);
        // The repository result replaces the cached entry so the next get matches what was stored.
        cache.put(key(npcId, playerId), value);
        memoryManager.remember(npcId, playerId, eventType, "Relationship changed by " + (value - oldValue) + ": " + reason);
        return value;
    }

    public void invalidateCache() { cache.clear(); }
    private String key(UUID npcId, UUID playerId) { return npcId + ":" + playerId; }
}
