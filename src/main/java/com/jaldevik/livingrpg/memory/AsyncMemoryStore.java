/*
 * Keeps a bounded, newest-first cache of memories for each NPC and player pair, and runs every
 * SQLite insert, select and prune in submission order on one daemon worker. remember updates the
 * cache, or the pending list of a load in progress, and queues an insert. loadRecent fills the
 * cache from the database and merges entries recorded in the meantime, while cachedRecent reads
 * only the cache. The shared lock guards cache and loading; the connection and its failure flag
 * are used only by worker tasks.
 */
package com.jaldevik.livingrpg.memory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Moves NPC memory persistence off the Minecraft server thread without risking
 * SQLite contention from multiple worker threads.
 *
 * <p>One dedicated thread owns the writer JDBC connection. Interaction-time
 * reads prefer an in-memory recent-memory cache; an explicit asynchronous load
 * serves cache misses. Completion callbacks should be scheduled by
 * the caller onto the Bukkit main thread before touching entities or players.
 */
public final class AsyncMemoryStore {
    /**
     * Each pair's deque is trimmed to the 12 newest entries, and loadRecent reads this many rows
     * whatever limit the caller asked for.
     */
    private static final int CACHED_PER_PAIR = 12;
    private static final int MAX_CACHED_PAIRS = 512;

    private final File databaseFile;
    private final Logger logger;
    private final ExecutorService writer;
    private final Object lock = new Object();
    /**
     * The map is access-ordered, so each get in remember and cachedRecent counts as use; once a
     * 513th pair is put, the least recently used pair is evicted.
     */
    private final Map<String, Deque<MemoryEntry>> cache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Deque<MemoryEntry>> eldest) {
            return size() > MAX_CACHED_PAIRS;
        }
    };
    /**
     * Pairs whose load is queued but not finished, mapped to the memories recorded meanwhile, in
     * arrival order.
     */
    private final Map<String, List<MemoryEntry>> loading = new HashMap<>();

    private Connection connection;
    /**
     * Set on the first failed open and never cleared, so later tasks skip the database instead of
     * retrying.
     */
    private boolean connectionFailed;

    public AsyncMemoryStore(File databaseFile, Logger logger) {
        this.databaseFile = databaseFile;
        this.logger = logger;
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "LivingRPG-memories");
            // The daemon flag keeps the thread from holding the JVM open; shutdown still waits for
            // queued work.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Updates the cached memories if present, then queues the persistent insert. */
    public void remember(UUID npcId, UUID playerId, MemoryEventType type, String description) {
        if (npcId == null || playerId == null || type == null) return;
        String text = description == null ? "" : description;
        long now = System.currentTimeMillis();
        // The id is 0 because the database id exists only after the queued insert runs.
        MemoryEntry entry = new MemoryEntry(0L, npcId, playerId, type, text,
                Instant.ofEpochMilli(now));
        String key = key(npcId, playerId);

        synchronized (lock) {
            Deque<MemoryEntry> entries = cache.get(key);
            // A cached pair gets the entry at its front at once, so cachedRecent sees it before it
            // is written.
            if (entries != null) {
                entries.addFirst(entry);
                while (entries.size() > CACHED_PER_PAIR) entries.removeLast();
            } else {
                List<MemoryEntry> pending = loading.get(key);
                // A pair that is neither cached nor loading is left alone; a later load reads the
                // row back from the database once the queued insert has run.
                if (pending != null) pending.add(entry);
            }
        }
        submit(() -> insert(npcId, playerId, type, text, now));
    }

    /** Returns a defensive cached snapshot, or null when it has not been warmed yet. */
    public List<MemoryEntry> cachedRecent(UUID npcId, UUID playerId, int limit) {
        synchronized (lock) {
            Deque<MemoryEntry> entries = cache.get(key(npcId, playerId));
            // Null means the pair was never loaded, unlike an empty list, which is a loaded pair
            // with no memories.
            if (entries == null) return null;
            List<MemoryEntry> result = new ArrayList<>(Math.min(limit, entries.size()));
            for (MemoryEntry entry : entries) {
                if (result.size() >= limit) break;
                result.add(entry);
            }
            return result;
        }
    }

    /** Loads from SQLite on the worker thread, then invokes the callback there. */
    public void loadRecent(UUID npcId, UUID playerId, int limit,
                           Consumer<List<MemoryEntry>> callback) {
        String key = key(npcId, playerId);
        synchronized (lock) {
            // putIfAbsent keeps the list of a load already in progress, so overlapping loads share
            // one pending list.
            loading.putIfAbsent(key, new ArrayList<>());
        }
        boolean submitted = submit(() -> {
            List<MemoryEntry> persisted = select(npcId, playerId, CACHED_PER_PAIR);
            List<MemoryEntry> snapshot;
            synchronized (lock) {
                List<MemoryEntry> pending = loading.remove(key);
                Deque<MemoryEntry> entries = cache.get(key);
                // If an earlier load already cached the pair, its deque is used as is and this
                // load's rows are discarded.
                if (entries == null) {
                    entries = new ArrayDeque<>(persisted == null ? List.of() : persisted);
                    // pending is oldest-first and each addFirst pushes ahead of the previous one,
                    // so persisted [p3, p2, p1] plus pending [a, b] gives [b, a, p3, p2, p1],
                    // newest first.
                    if (pending != null) {
                        // Add memories recorded while the load was pending.
                        for (MemoryEntry entry : pending) entries.addFirst(entry);
                    }
                    while (entries.size() > CACHED_PER_PAIR) entries.removeLast();
                    // A failed select leaves the pair uncached so a later load can retry.
                    if (persisted != null) cache.put(key, entries);
                }
                snapshot = new ArrayList<>();
                for (MemoryEntry entry : entries) {
                    if (snapshot.size() >= limit) break;
                    snapshot.add(entry);
                }
            }
            // The callback runs on the worker thread, after the lock is released.
            callback.accept(snapshot);
        });
        // The executor refused the task after shutdown: the pending marker is cleared and the
        // callback gets an empty list on the calling thread.
        if (!submitted) {
            synchronized (lock) {
                loading.remove(key);
            }
            callback.accept(List.of());
        }
    }

    /** Queues a prune pass; the completion count is returned on the worker thread. */
    public void prune(int keepPerPair, Consumer<Integer> callback) {
        // At least one row per pair is kept, so 0 or a negative count becomes 1.
        int keep = Math.max(1, keepPerPair);
        submit(() -> {
            int removed = pruneNow(keep);
            // The callback runs on the worker; a null callback just discards the count.
            if (callback != null) callback.accept(removed);
        });
    }

    public void shutdown() {
        writer.shutdown();
        try {
            // Queued writes get five seconds to finish before the remaining tasks are abandoned.
            if (!writer.awaitTermination(5L, TimeUnit.SECONDS)) {
                logger.warning("Some NPC memories were still being written when the plugin stopped.");
                writer.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            writer.shutdownNow();
        }

        Connection closing = connection;
        connection = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Wraps each task so that a RuntimeException is logged instead of reaching the executor, and
     * returns false when the executor refuses the task.
     */
    private boolean submit(Runnable task) {
        try {
            writer.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    logger.warning("NPC memory task failed: " + ex.getMessage());
                }
            });
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    /** Lazily opens the worker's JDBC connection. */
    private Connection connection() {
        if (connection != null) return connection;
        if (connectionFailed) return null;
        try {
            Connection opened = DriverManager.getConnection("jdbc:sqlite:"
                    + databaseFile.getAbsolutePath());
            try (Statement statement = opened.createStatement()) {
                // SQLite waits up to 5000 ms for a lock held by another connection instead of
                // failing at once; NORMAL syncs to disk less often than the default FULL.
                statement.execute("PRAGMA busy_timeout = 5000");
                statement.execute("PRAGMA synchronous = NORMAL");
            }
            connection = opened;
            return connection;
        } catch (SQLException ex) {
            connectionFailed = true;
            logger.warning("Could not open the NPC memory writer connection; "
                    + "new memories will not be saved: " + ex.getMessage());
            return null;
        }
    }

    private void insert(UUID npcId, UUID playerId, MemoryEventType type,
                        String description, long createdAt) {
        Connection connection = connection();
        if (connection == null) return;
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO memories (npc_id, player_id, event_type, description, created_at) "
                        + "VALUES (?, ?, ?, ?, ?)")) {
            statement.setString(1, npcId.toString());
            statement.setString(2, playerId.toString());
            statement.setString(3, type.name());
            statement.setString(4, description);
            statement.setLong(5, createdAt);
            statement.executeUpdate();
        } catch (SQLException ex) {
            logger.warning("Could not save NPC memory: " + ex.getMessage());
        }
    }

    private List<MemoryEntry> select(UUID npcId, UUID playerId, int limit) {
        List<MemoryEntry> memories = new ArrayList<>();
        Connection connection = connection();
        if (connection == null) return memories;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, event_type, description, created_at FROM memories "
                        + "WHERE npc_id = ? AND player_id = ? ORDER BY created_at DESC, id DESC LIMIT ?")) {
            statement.setString(1, npcId.toString());
            statement.setString(2, playerId.toString());
            // A limit below 1 still returns at most one row.
            statement.setInt(3, Math.max(1, limit));
            try (ResultSet results = statement.executeQuery()) {
                while (results.next()) {
                    MemoryEventType type = eventType(results.getString("event_type"));
                    // Rows with an unknown or null event type are skipped, so fewer than limit
                    // entries can come back.
                    if (type == null) continue;
                    memories.add(new MemoryEntry(results.getLong("id"), npcId, playerId, type,
                            results.getString("description"),
                            Instant.ofEpochMilli(results.getLong("created_at"))));
                }
            }
        } catch (SQLException ex) {
            logger.warning("Could not load NPC memories: " + ex.getMessage());
            return null;
        }
        return memories;
    }

    private int pruneNow(int keep) {
        Connection connection = connection();
        if (connection == null) return 0;
        try {
            // This quick check comes first: when no pair has more than keep rows, the delete is
            // skipped and 0 is returned.
            try (PreparedStatement check = connection.prepareStatement(
                    "SELECT 1 FROM memories GROUP BY npc_id, player_id HAVING COUNT(*) > ? LIMIT 1")) {
                check.setInt(1, keep);
                try (ResultSet results = check.executeQuery()) {
                    if (!results.next()) return 0;
                }
            }
            // ROW_NUMBER numbers each pair's rows from the newest, and equal timestamps go to the
            // higher id first, as in select. Rows numbered past keep are deleted, so with keep 40
            // a pair with 45 rows loses its 5 oldest.
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM memories WHERE id IN (\n"
                            + "    SELECT id FROM (\n"
                            + "        SELECT id, ROW_NUMBER() OVER (PARTITION BY npc_id, player_id "
                            + "ORDER BY created_at DESC, id DESC) AS rn\n"
                            + "        FROM memories\n"
                            + "    ) WHERE rn > ?\n"
                            + ")\n")) {
                delete.setInt(1, keep);
                return delete.executeUpdate();
            }
        } catch (SQLException ex) {
            logger.warning("Could not prune NPC memories: " + ex.getMessage());
            return 0;
        }
    }

    private static MemoryEventType eventType(String name) {
        if (name == null) return null;
        try {
            return MemoryEventType.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String key(UUID npcId, UUID playerId) {
        // The two ids are joined with a separator into one map key per NPC and player pair.
        return npcId + "|" + playerId;
    }
}
