/*
 * Routes NPC memory writes and per-player reads to an AsyncMemoryStore once startMaintenance has
 * created one, and to the repository otherwise. startMaintenance also prunes once synchronously
 * and schedules an hourly prune, which goes through the store's worker when there is one. shutdown
 * clears the store so later calls fall back to synchronous repository access. The volatile fields
 * are copied into locals, so a concurrent shutdown cannot null them partway through a call.
 */
package com.jaldevik.livingrpg.memory;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.persistence.MemoryRepository;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Public facade exposing durable interaction memory to the systems that need it. */
public final class MemoryManager {
    /**
     * 20 ticks per second times 3600 seconds gives 72 000 ticks between maintenance runs.
     */
    private static final long HOUR_TICKS = 20L * 60L * 60L;

    private final MemoryRepository repository;
    private volatile LivingRPGPlugin plugin;
    private BukkitTask maintenanceTask;
    private volatile AsyncMemoryStore store;

    public MemoryManager(MemoryRepository repository) {
        this.repository = repository;
        // Outside a running plugin there is no instance to attach maintenance to.
        try {
            startMaintenance(JavaPlugin.getPlugin(LivingRPGPlugin.class));
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException ignored) {
        }
    }

    public void remember(UUID npcId, UUID playerId, MemoryEventType eventType, String description) {
        AsyncMemoryStore current = store;
        if (current != null) {
            current.remember(npcId, playerId, eventType, description);
            return;
        }
        // Without the async store, write synchronously.
        repository.insert(npcId, playerId, eventType, description);
    }

    /**
     * Always synchronous, and it ignores the cache, which is keyed by NPC and player together.
     */
    public List<MemoryEntry> recent(UUID npcId, int limit) {
        return repository.findRecent(npcId, limit);
    }

    /** Uses the cached memories when available, otherwise reads the repository directly. */
    public List<MemoryEntry> recent(UUID npcId, UUID playerId, int limit) {
        AsyncMemoryStore current = store;
        if (current != null) {
            List<MemoryEntry> cached = current.cachedRecent(npcId, playerId, limit);
            // An empty list is a valid cached answer; only null falls through to the repository.
            if (cached != null) return cached;
        }
        return repository.findRecent(npcId, playerId, limit);
    }

    /** On a cache miss, loads off-thread and hands the result back on the main thread. */
    public void recentAsync(UUID npcId, UUID playerId, int limit,
                            Consumer<List<MemoryEntry>> callback) {
        AsyncMemoryStore current = store;
        LivingRPGPlugin currentPlugin = plugin;
        // Without the store or the plugin, the callback runs at once on the calling thread with a
        // synchronous read, as it does for a cache hit below.
        if (current == null || currentPlugin == null) {
            callback.accept(recent(npcId, playerId, limit));
            return;
        }

        List<MemoryEntry> cached = current.cachedRecent(npcId, playerId, limit);
        if (cached != null) {
            callback.accept(cached);
            return;
        }

        current.loadRecent(npcId, playerId, limit, entries -> {
            // This runs on the memory worker; once the plugin is disabled the callback is dropped
            // and never called.
            if (!currentPlugin.isEnabled()) return;
            try {
                // The result moves to the main thread here; if the scheduler refuses the task, the
                // callback is silently dropped.
                currentPlugin.getServer().getScheduler().runTask(currentPlugin,
                        () -> callback.accept(entries));
            } catch (IllegalPluginAccessException ignored) {
            }
        });
    }

    public void shutdown() {
        AsyncMemoryStore current = store;
        // The store is cleared before it stops, so remember and recent fall back to the repository
        // instead of queueing on a stopped worker.
        store = null;
        if (current != null) current.shutdown();
    }

    /** Number of newest memories retained per NPC and player pair; always at least five. */
    public int keepPerPair() {
        LivingRPGPlugin currentPlugin = plugin;
        if (currentPlugin == null) return 40;
        // The config value is clamped to 5: a setting of 3 keeps 5, and a missing key keeps 40.
        return Math.max(5, currentPlugin.getConfig().getInt("relationships.memory-keep-per-pair", 40));
    }

    /** Deletes all but the most recent memories for each NPC and player pair. */
    public int prune() {
        // Runs on the caller's thread through the repository, not on the store's worker.
        return repository.prune(keepPerPair());
    }

    /**
     * Cancels any previous maintenance task, prunes once and starts hourly pruning. The task is
     * owned by the plugin and is cancelled when the plugin is disabled.
     */
    public synchronized void startMaintenance(LivingRPGPlugin owner) {
        if (owner == null) return;
        plugin = owner;
        if (maintenanceTask != null) maintenanceTask.cancel();
        // The store is created only once; later calls reuse the existing store and worker.
        if (store == null) {
            store = new AsyncMemoryStore(new File(owner.getDataFolder(), "livingrpg.db"),
                    owner.getLogger());
        }

        try {
            // The startup prune runs synchronously through the repository, before the hourly task
            // exists.
            int pruned = prune();
            if (pruned > 0) {
                owner.getLogger().info("Pruned " + pruned + " old NPC memories (keeping "
                        + keepPerPair() + " per NPC and player).");
            }
        } catch (IllegalStateException ex) {
            // A failed startup prune is retried by the maintenance task.
            owner.getLogger().warning("Could not prune NPC memories: " + ex.getMessage());
        }

        try {
            // The first run comes one hour after start, then every hour.
            maintenanceTask = owner.getServer().getScheduler().runTaskTimer(owner, () -> {
                if (!owner.isEnabled()) return;
                AsyncMemoryStore worker = store;
                if (worker != null) {
                    // The flag is read before the prune is queued, so the callback, which runs on
                    // the memory worker, uses only this captured value.
                    boolean debugEnabled = owner.getConfig().getBoolean("debug.enabled", false);
                    worker.prune(keepPerPair(), removed -> {
                        if (removed > 0 && debugEnabled) {
                            owner.getLogger().info("Pruned " + removed + " old NPC memories.");
                        }
                    });
                    return;
                }
                // With no store, for example after shutdown, the prune runs synchronously on the
                // scheduler thread.
                try {
                    int removed = prune();
                    if (removed > 0 && owner.getConfig().getBoolean("debug.enabled", false)) {
                        owner.getLogger().info("Pruned " + removed + " old NPC memories.");
                    }
                } catch (IllegalStateException ex) {
                    // Only reported while the plugin is enabled and debugging.
                    if (owner.isEnabled() && owner.getConfig().getBoolean("debug.enabled", false)) {
                        owner.getLogger().warning("Could not prune NPC memories: " + ex.getMessage());
                    }
                }
            }, HOUR_TICKS, HOUR_TICKS);
        } catch (IllegalPluginAccessException ex) {
            // The scheduler refuses tasks from a plugin that is not enabled.
            maintenanceTask = null;
        }
    }
}
