/*
 * Records the original state of every block that structure generation changes, keyed by structure
 * id, and later puts those blocks back. Callers wrap changes in a batch (explicit per thread, or
 * an implicit one flushed on the next tick); each batch writes one row per structure and position,
 * holding the original and final block data plus a rising sequence number. Restoring reads rows
 * newest-first and undoes them, synchronously or spread over ticks. Rows in unloaded worlds are
 * kept, and a persistent pending marker lets a world load or a delayed startup task retry them. A
 * ChangeListener hears about placed and removed rows after each successful write or restore.
 */
package com.jaldevik.livingrpg.persistence;

import com.jaldevik.livingrpg.structure.BlockSafety;
import com.jaldevik.livingrpg.util.Perf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class GeneratedBlockRepository {
    /**
     * Callback that mirrors the stored rows: placed after each committed write, removed for each
     * row a restore finishes, invalidated when a structure's rows are dropped without restoring.
     */
    public interface ChangeListener {
        void placed(String world, int x, int y, int z, String placedMaterial);
        void removed(String world, int x, int y, int z);
        void invalidated();
    }

    /**
     * Counts per outcome for one restore run; failed counts rows whose original data could not be
     * rebuilt.
     */
    public record RestoreResult(
            int restored,
            int skippedChanged,
            int skippedValuable,
            int keptUnloaded,
            int failed
    ) {
        public static final RestoreResult EMPTY = new RestoreResult(0, 0, 0, 0, 0);

        /**
         * Blocks left alone on purpose, e.g. 3 changed plus 2 valuable gives 5; kept and failed
         * rows are not included.
         */
        public int skipped() {
            return skippedChanged + skippedValuable;
        }

        /**
         * Adds two results field by field into a new record; a null argument returns this
         * unchanged.
         */
        public RestoreResult plus(RestoreResult other) {
            if (other == null) return this;
            return new RestoreResult(
                    restored + other.restored,
                    skippedChanged + other.skippedChanged,
                    skippedValuable + other.skippedValuable,
                    keptUnloaded + other.keptUnloaded,
                    failed + other.failed
            );
        }
    }

    /**
     * Checked after each restored row and before each forced chunk load, so a gradual restore
     * slice ends once it passes this budget.
     */
    private static final long TICK_TIME_BUDGET_NANOS = 20_000_000L; // ~20 ms
    /**
     * Used when there is no owning plugin or the config key is absent; restoreGradually still
     * raises any value below 50 to 50.
     */
    public static final int DEFAULT_BLOCKS_PER_TICK = 1500;
    /** Default cap on chunk loads per tick during gradual restore. */
    public static final int DEFAULT_CHUNK_LOADS_PER_TICK = 8;

    /**
     * One block touched by one structure: where it is, what it was before the first touch, and
     * what it became.
     */
    private static final class Snapshot {
        private final String structureId;
        private final Block block;
        private final String world;
        private final int x;
        private final int y;
        private final int z;
        private final String originalMaterial;
        private final BlockData original;
        /**
         * Filled in later, either by the next structure that touches the same position in the
         * batch or from the live block at write time.
         */
        private BlockData placed;
        /**
         * Set when the final state is never going to be known, so the row is written with null
         * placed columns and restore skips the changed-block check.
         */
        private boolean placedUnknown;

        private Snapshot(String structureId, Block block, String originalMaterial, BlockData original) {
            this.structureId = structureId;
            this.block = block;
            this.world = block.getWorld().getName();
            this.x = block.getX();
            this.y = block.getY();
            this.z = block.getZ();
            this.originalMaterial = originalMaterial;
            this.original = original;
        }

        /**
         * Reads the block's current type and data as the original; a failing getBlockData leaves
         * original null.
         */
        private static Snapshot capture(String structureId, Block block) {
            return new Snapshot(structureId, block, block.getType().name(), blockData(block));
        }
    }

    private final DatabaseManager database;
    /**
     * Explicit batch for the calling thread, created by beginBatch and removed by the outermost
     * endBatch.
     */
    private final ThreadLocal<BatchState> batchState = new ThreadLocal<>();
    /**
     * Batch collecting remember calls made outside an explicit batch until its scheduled next-tick
     * write runs.
     */
    private BatchState implicitBatch;
    /**
     * Highest sequence number written so far, loaded from the table on startup and incremented
     * once per inserted row.
     */
    private long lastSeq;
    /**
     * Gradual restores in progress, keyed by the sorted ids joined with "|", so a repeat request
     * for the same set gets the same future.
     */
    private final Map<String, CompletableFuture<RestoreResult>> activeRestores = new HashMap<>();
    /**
     * Volatile so each notify reads one reference once and calls it outside any lock.
     */
    private volatile ChangeListener changeListener;

    public GeneratedBlockRepository(DatabaseManager database) {
        this.database = database;
        migrate();
        hookPendingRestores();
    }

    /**
     * Brings the generated_blocks table up to the columns and index this class uses, creates the
     * pending-restore table and seeds lastSeq; any SQL failure makes construction throw.
     */
    private void migrate() {
        Connection connection = database.connection();
        try (Statement statement = connection.createStatement()) {
            addColumnIfMissing(statement, "original_data", "TEXT");
            addColumnIfMissing(statement, "placed_data", "TEXT");
            addColumnIfMissing(statement, "placed_material", "TEXT");
            addColumnIfMissing(statement, "seq", "INTEGER");
            // Older rows take their rowid as sequence, keeping their insertion order.
            statement.executeUpdate("UPDATE generated_blocks SET seq = rowid WHERE seq IS NULL");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_generated_blocks_structure_seq "
                    + "ON generated_blocks (structure_id, seq)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS generated_block_pending_restores ("
                    + "structure_id TEXT PRIMARY KEY)");
            // MAX(seq) over an empty table is NULL, so COALESCE makes the first new row get seq 1.
            try (ResultSet result = statement.executeQuery(
                    "SELECT COALESCE(MAX(seq), 0) FROM generated_blocks")) {
                lastSeq = result.next() ? result.getLong(1) : 0L;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not migrate generated_blocks table", exception);
        }
    }

    /**
     * Tries the ALTER and treats a "duplicate column name" error as already migrated; every other
     * error, including one with a null message, is rethrown.
     */
    private void addColumnIfMissing(Statement statement, String column, String definition) throws SQLException {
        try {
            statement.executeUpdate("ALTER TABLE generated_blocks ADD COLUMN " + column + " " + definition);
        } catch (SQLException exception) {
            String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase();
            if (!message.contains("duplicate column name")) throw exception;
        }
    }

    /**
     * Retries pending restores whenever a world loads and once 40 ticks after construction; does
     * nothing when the class is not owned by an enabled plugin.
     */
    private void hookPendingRestores() {
        JavaPlugin plugin = owningPlugin();
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.MONITOR)
                public void onWorldLoad(WorldLoadEvent event) {
                    retryPendingRestoresQuietly(plugin);
                }
            }, plugin);
            // The delayed run picks up markers left from an earlier run once the server has
            // started ticking.
            Bukkit.getScheduler().runTaskLater(plugin, () -> retryPendingRestoresQuietly(plugin), 40L);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not schedule pending structure restores: " + exception.getMessage());
        }
    }

    /**
     * Keeps a failed retry from propagating into the world-load event or the scheduler; it is
     * logged as a warning instead.
     */
    private void retryPendingRestoresQuietly(JavaPlugin plugin) {
        try {
            retryPendingRestores();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not finish pending structure restores: " + exception.getMessage());
        }
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Streams every row whose placed material is known into the given listener, e.g. to rebuild
     * its state after invalidated; rows written with an unknown placed state are not reported.
     */
    public void forEachPlaced(ChangeListener listener) {
        try (Statement statement = database.connection().createStatement();
                ResultSet result = statement.executeQuery(
                        "SELECT world, x, y, z, placed_material FROM generated_blocks "
                                + "WHERE placed_material IS NOT NULL")) {
            while (result.next()) {
                listener.placed(result.getString(1), result.getInt(2), result.getInt(3),
                        result.getInt(4), result.getString(5));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not read generated blocks", exception);
        }
    }

    /**
     * Runs after the commit; a listener exception stops notifying the remaining snapshots but is
     * swallowed so the committed write is not reported as failed.
     */
    private void notifyPlaced(Collection<Snapshot> snapshots) {
        ChangeListener listener = this.changeListener;
        if (listener == null) return;
        try {
            for (Snapshot snapshot : snapshots) {
                // Unknown placed states are reported with a null material rather than skipped.
                boolean unknown = snapshot.placedUnknown || snapshot.placed == null;
                listener.placed(snapshot.world, snapshot.x, snapshot.y, snapshot.z,
                        unknown ? null : snapshot.placed.getMaterial().name());
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same swallowing rule as notifyPlaced, for a single restored or skipped row.
     */
    private void notifyRemoved(Row row) {
        ChangeListener listener = this.changeListener;
        if (listener == null) return;
        try {
            listener.removed(row.world, row.x, row.y, row.z);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Null or blank ids, null blocks and blocks without a world are ignored. Without an explicit
     * or implicit batch the block's original is written at once with an unknown placed state,
     * since the change has not happened yet.
     */
    public void remember(String structureId, Block block) {
        if (structureId == null || structureId.isBlank() || block == null || block.getWorld() == null) return;
        BatchState batch = batchState.get();
        // Outside beginBatch, the first call in a tick schedules an implicit batch and later calls
        // in that tick join it.
        if (batch == null) batch = implicitBatch();
        if (batch == null) {
            Snapshot snapshot = Snapshot.capture(structureId, block);
            snapshot.placedUnknown = true;
            rememberAll(List.of(snapshot));
            return;
        }
        // Only the first touch per structure and position is recorded; later touches only update
        // what the earlier snapshot became.
        batch.add(structureId, block);
    }

    /**
     * Start capturing original block states instead of writing every first block touch. Each block's
     * next state is tracked in memory; the batch writes one original->final row per block on
     * {@link #endBatch}.
     */
    public void beginBatch() {
        // Nested calls only raise depth; one map of snapshots is shared until the matching
        // outermost endBatch.
        BatchState batch = batchState.get();
        if (batch == null) {
            batch = new BatchState();
            batchState.set(batch);
        }
        batch.depth++;
    }

    /**
     * A call without a matching beginBatch on this thread is a no-op.
     */
    public void endBatch() {
        BatchState batch = batchState.get();
        if (batch == null) return;
        batch.depth--;
        // Inner endBatch calls return here, so only the outermost one writes.
        if (batch.depth > 0) return;
        try {
            rememberAll(batch.snapshots.values());
        } finally {
            // Removed even when the write throws, so the thread does not stay stuck inside a
            // failed batch.
            batchState.remove();
        }
    }

    /**
     * Collects changes made outside an explicit batch and writes them on the next plugin tick,
     * once their final state is known.
     */
    private BatchState implicitBatch() {
        // Returns null when there is no enabled owning plugin or the task cannot be scheduled,
        // which makes remember write immediately instead.
        if (implicitBatch != null) return implicitBatch;
        JavaPlugin plugin = owningPlugin();
        if (plugin == null || !plugin.isEnabled()) return null;
        BatchState batch = new BatchState();
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Clears the field only if no newer implicit batch replaced it, so calls after
                // this task started open a fresh batch.
                if (implicitBatch == batch) implicitBatch = null;
                rememberAll(batch.snapshots.values());
            });
        } catch (RuntimeException ignored) {
            return null;
        }
        implicitBatch = batch;
        return batch;
    }

    /**
     * Fills in each snapshot's final state from the live block, drops snapshots that ended where
     * they started, and upserts the rest in one transaction with a new sequence number each.
     */
    private void rememberAll(Collection<Snapshot> snapshots) {
        if (snapshots.isEmpty()) return;
        List<Snapshot> changedSnapshots = new ArrayList<>(snapshots.size());
        for (Snapshot snapshot : snapshots) {
            // Snapshots already given a placed state by a later touch keep it; unknown ones stay
            // null.
            if (!snapshot.placedUnknown && snapshot.placed == null) {
                snapshot.placed = blockData(snapshot.block);
            }
            // A block set to stone and back to its original dirt within one batch writes nothing;
            // a null placed state is always written.
            if (snapshot.placed == null || !snapshot.placed.equals(snapshot.original)) {
                changedSnapshots.add(snapshot);
            }
        }
        if (changedSnapshots.isEmpty()) return;
        Connection connection = database.connection();
        boolean previousAutoCommit = true;
        // On an existing row for the same structure and position only the placed columns change,
        // so the first recorded original and its seq are kept.
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO generated_blocks (structure_id, world, x, y, z, original_material, original_data, placed_data, placed_material, seq)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (structure_id, world, x, y, z) DO UPDATE SET
                    placed_data = excluded.placed_data,
                    placed_material = excluded.placed_material
                """)) {
            // Read inside the try so the finally restores whatever mode the connection had, even
            // though this method turns auto-commit off.
            previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            for (Snapshot snapshot : changedSnapshots) {
                boolean unknown = snapshot.placedUnknown
                        || snapshot.placed == null
                        ;
                insert.setString(1, snapshot.structureId);
                insert.setString(2, snapshot.world);
                insert.setInt(3, snapshot.x);
                insert.setInt(4, snapshot.y);
                insert.setInt(5, snapshot.z);
                insert.setString(6, snapshot.originalMaterial);
                insert.setString(7, snapshot.original == null ? null : snapshot.original.getAsString());
                insert.setString(8, unknown ? null : snapshot.placed.getAsString());
                insert.setString(9, unknown ? null : snapshot.placed.getMaterial().name());
                // Every inserted or updated row consumes a number, but on conflict the new seq is
                // not stored, so gaps can appear.
                insert.setLong(10, ++lastSeq);
                insert.addBatch();
            }
            insert.executeBatch();
            connection.commit();
            // Listeners hear only about rows that were committed.
            notifyPlaced(changedSnapshots);
        } catch (SQLException exception) {
            try {
                connection.rollback();
            } catch (SQLException rollbackException) {
                // Preserve the primary failure.
            }
            // The rollback error is dropped so the caller sees the original SQL failure.
            throw new IllegalStateException("Could not remember generated block", exception);
        } finally {
            try {
                connection.setAutoCommit(previousAutoCommit);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Restores every block for a structure synchronously.
     */
    public int restore(String structureId) {
        // Returns only the restored count; skipped, kept and failed rows are not reflected.
        if (structureId == null || structureId.isBlank()) return 0;
        return restoreNow(List.of(structureId)).restored();
    }

    /**
     * Walks all rows of the given structures newest-first in pages of 5000, restores each, deletes
     * every row that is not kept, then updates the pending markers. Runs on the calling thread and
     * touches blocks directly.
     */
    public RestoreResult restoreNow(Collection<String> structureIds) {
        List<String> ids = cleanIds(structureIds);
        if (ids.isEmpty()) return RestoreResult.EMPTY;
        RestoreCounter counter = new RestoreCounter();
        // Rows are read with seq below the cursor, so starting at Long.MAX_VALUE includes all of
        // them; with seqs 1 to 12000 the pages are 12000..7001, 7000..2001, 2000..1, then empty.
        long cursor = Long.MAX_VALUE;
        while (true) {
            List<Row> rows = fetch(ids, cursor, 5000);
            if (rows.isEmpty()) break;
            List<Long> completedRows = new ArrayList<>(rows.size());
            for (Row row : rows) {
                // The cursor passes kept rows too, so rows left in the table are not fetched again
                // and the loop still ends.
                cursor = row.seq;
                Outcome outcome = restoreRow(row);
                counter.add(outcome);
                // Kept rows stay in the table for a later retry; changed, valuable and failed rows
                // are removed since retrying would not change their outcome.
                if (outcome != Outcome.KEPT) {
                    completedRows.add(row.rowId);
                    notifyRemoved(row);
                }
            }
            deleteRows(completedRows);
        }
        RestoreResult result = counter.result();
        // A structure stays pending only when some of its rows were kept because their world was
        // not loaded.
        markPending(ids, result.keptUnloaded() > 0);
        return result;
    }

    /**
     * Incrementally restores a structure over several ticks, processing at most the configured
     * number of blocks per tick and ending a tick's slice early once its time budget is used up.
     *
     * @return a future that completes with the final restore counts once the work is finished
     *         (or immediately with zero counts if there is nothing to restore).
     */
    public CompletableFuture<RestoreResult> restoreGradually(String structureId) {
        // A null id becomes an empty list, which completes at once with EMPTY.
        return restoreGradually(structureId == null ? List.of() : List.of(structureId));
    }

    /**
     * Reads the per-tick block limit from the plugin config, falling back to
     * DEFAULT_BLOCKS_PER_TICK.
     */
    public CompletableFuture<RestoreResult> restoreGradually(Collection<String> structureIds) {
        JavaPlugin plugin = owningPlugin();
        int perTick = plugin == null
                ? DEFAULT_BLOCKS_PER_TICK
                : plugin.getConfig().getInt("structures.restore-blocks-per-tick", DEFAULT_BLOCKS_PER_TICK);
        return restoreGradually(structureIds, perTick);
    }

    /**
     * Restores a slice of rows each tick on the scheduler, starting one tick from now. The
     * returned future completes with the totals once a fetch comes back empty, or exceptionally
     * when a tick throws.
     */
    public CompletableFuture<RestoreResult> restoreGradually(Collection<String> structureIds, int blocksPerTick) {
        List<String> ids = cleanIds(structureIds);
        if (ids.isEmpty()) return CompletableFuture.completedFuture(RestoreResult.EMPTY);
        // Ids ["b", "a"] and ["a", "b"] both give the token "a|b".
        String token = String.join("|", ids.stream().sorted().toList());
        CompletableFuture<RestoreResult> existing = activeRestores.get(token);
        // A restore already running for this exact set is shared; overlapping but different sets
        // start separate runs.
        if (existing != null) return existing;
        JavaPlugin plugin = owningPlugin();
        // Without an enabled plugin nothing can be scheduled, so the work runs synchronously and
        // the future is already complete.
        if (plugin == null || !plugin.isEnabled()) {
            return CompletableFuture.completedFuture(restoreNow(ids));
        }
        // A configured 10 becomes 50; at least one chunk load per tick is always allowed.
        int perTick = Math.max(50, blocksPerTick);
        int loadsPerTick = Math.max(1,
                plugin.getConfig().getInt("structures.restore-max-chunk-loads-per-tick",
                        DEFAULT_CHUNK_LOADS_PER_TICK));
        CompletableFuture<RestoreResult> future = new CompletableFuture<>();
        activeRestores.put(token, future);
        // Marked before any work, so a run that never reaches finish still leaves a marker that
        // retryPendingRestores picks up later.
        markPending(ids, true);

        new BukkitRunnable() {
            private final RestoreCounter counter = new RestoreCounter();
            // Advances newest-first across ticks in the same way as restoreNow.
            private long cursor = Long.MAX_VALUE;

            @Override
            public void run() {
                long startedAt = System.nanoTime();
                try {
                    long tickStartedAt = System.nanoTime();
                    int chunkLoadsThisTick = 0;
                    // Each tick fetches at most perTick rows below the cursor; rows left unread by
                    // an early break are fetched again next tick.
                    List<Row> rows = fetch(ids, cursor, perTick);
                    // An empty fetch means every row below the cursor has been handled.
                    if (rows.isEmpty()) {
                        finish(null);
                        return;
                    }
                    List<Long> completedRows = new ArrayList<>(rows.size());
                    for (Row row : rows) {
                        World world = Bukkit.getWorld(row.world);
                        // A block in a not-yet-loaded chunk forces a fresh load; cap how many
                        // loads run per tick and defer the rest so the tick budget holds.
                        if (world != null && !world.isChunkLoaded(row.x >> 4, row.z >> 4)) {
                            // The break comes before the cursor moves, so the deferred row is the
                            // first one fetched next tick. Chunk coordinates shift by 4, e.g. x =
                            // 37 gives chunk 2 and x = -1 gives chunk -1.
                            if (chunkLoadsThisTick >= loadsPerTick
                                    || System.nanoTime() - tickStartedAt > TICK_TIME_BUDGET_NANOS) {
                                break;
                            }
                            chunkLoadsThisTick++;
                        }
                        // Advanced only for rows actually processed.
                        cursor = row.seq;
                        Outcome outcome = restoreRow(row);
                        counter.add(outcome);
                        if (outcome != Outcome.KEPT) {
                            completedRows.add(row.rowId);
                            notifyRemoved(row);
                        }
                        // Rows after the budget runs out are left for the next tick.
                        if (System.nanoTime() - tickStartedAt > TICK_TIME_BUDGET_NANOS) {
                            break;
                        }
                    }
                    // Deleted once per tick, after the loop; a throw before this line leaves that
                    // tick's rows in the table.
                    deleteRows(completedRows);
                } catch (RuntimeException exception) {
                    // A failure ends the whole run; its pending marker stays set from the start.
                    finish(exception);
                } finally {
                    // Records time for every tick, including the one that finishes.
                    Perf.record("restore", System.nanoTime() - startedAt);
                }
            }

            // Stops the timer and frees the token before completing, so a caller reacting to the
            // future can start a new run for the same set.
            private void finish(RuntimeException failure) {
                cancel();
                activeRestores.remove(token);
                if (failure != null) {
                    future.completeExceptionally(failure);
                } else {
                    RestoreResult result = counter.result();
                    // As in restoreNow, the marker stays only if rows were kept for an unloaded
                    // world.
                    markPending(ids, result.keptUnloaded() > 0);
                    future.complete(result);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
        return future;
    }

    /**
     * Restarts gradual restores for every structure with a pending marker that still has rows and
     * is not already being restored.
     */
    public CompletableFuture<RestoreResult> retryPendingRestores() {
        List<String> ids = new ArrayList<>();
        try (Statement statement = database.connection().createStatement()) {
            // Drop pending markers that no longer have any generated blocks.
            statement.executeUpdate("""
                    DELETE FROM generated_block_pending_restores
                    WHERE structure_id NOT IN (SELECT DISTINCT structure_id FROM generated_blocks)
                    """);
            try (ResultSet result = statement.executeQuery(
                    "SELECT structure_id FROM generated_block_pending_restores")) {
                while (result.next()) {
                    String id = result.getString(1);
                    // Structures already in an active run are skipped so they are not restored
                    // twice.
                    if (!isRestoring(id)) ids.add(id);
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not read pending structure restores", exception);
        }
        // With no pending ids the future is already completed with EMPTY.
        if (ids.isEmpty()) return CompletableFuture.completedFuture(RestoreResult.EMPTY);
        return restoreGradually(ids);
    }

    /**
     * Counts every remaining row for the structure, including rows kept for an unloaded world.
     */
    public int pendingBlocks(String structureId) {
        if (structureId == null || structureId.isBlank()) return 0;
        try (PreparedStatement statement = database.connection().prepareStatement(
                "SELECT COUNT(*) FROM generated_blocks WHERE structure_id = ?")) {
            statement.setString(1, structureId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not count generated blocks", exception);
        }
    }

    /**
     * Distinct ids that still have rows, in whatever order the database returns them.
     */
    public List<String> structureIds() {
        List<String> ids = new ArrayList<>();
        try (Statement statement = database.connection().createStatement();
                ResultSet result = statement.executeQuery(
                        "SELECT DISTINCT structure_id FROM generated_blocks WHERE structure_id IS NOT NULL")) {
            while (result.next()) ids.add(result.getString(1));
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not list generated structures", exception);
        }
        return ids;
    }

    /**
     * Matches the id against every token of an active gradual restore, so membership in any
     * running set counts.
     */
    public boolean isRestoring(String structureId) {
        if (structureId == null) return false;
        for (String token : activeRestores.keySet()) {
            for (String id : token.split("\\|")) {
                if (id.equals(structureId)) return true;
            }
        }
        return false;
    }

    /**
     * Drops the structure's rows without touching the blocks, so its changes stay in the world.
     */
    public void delete(String structureId) {
        if (structureId == null || structureId.isBlank()) return;
        try (PreparedStatement statement = database.connection().prepareStatement(
                "DELETE FROM generated_blocks WHERE structure_id = ?")) {
            statement.setString(1, structureId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not delete generated blocks", exception);
        }
        // Deleting the metadata without restoration makes those blocks permanent.
        ChangeListener listener = this.changeListener;
        if (listener != null) listener.invalidated();
        // Its pending marker is removed too, so no retry is attempted for it.
        markPending(List.of(structureId), false);
    }

    /**
     * Inserts a marker per id, ignoring ones already present, or deletes them; each id is a
     * separate statement without a shared transaction.
     */
    private void markPending(List<String> structureIds, boolean pending) {
        String sql = pending
                ? "INSERT OR IGNORE INTO generated_block_pending_restores (structure_id) VALUES (?)"
                : "DELETE FROM generated_block_pending_restores WHERE structure_id = ?";
        try (PreparedStatement statement = database.connection().prepareStatement(sql)) {
            for (String id : structureIds) {
                statement.setString(1, id);
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not update pending structure restores", exception);
        }
    }

    /**
     * Builds one "?" per id for the IN list, then binds ids, the seq bound and the limit in that
     * order; rows come back in descending seq.
     */
    private List<Row> fetch(List<String> structureIds, long olderThanSeq, int limit) {
        StringBuilder placeholders = new StringBuilder();
        for (int index = 0; index < structureIds.size(); index++) {
            if (index > 0) placeholders.append(", ");
            placeholders.append("?");
        }
        String sql = "SELECT rowid AS rid, world, x, y, z, original_material, original_data, placed_material, seq "
                + "FROM generated_blocks WHERE structure_id IN (" + placeholders + ") "
                + "AND seq < ? ORDER BY seq DESC LIMIT ?";
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement statement = database.connection().prepareStatement(sql)) {
            int parameter = 1;
            for (String id : structureIds) statement.setString(parameter++, id);
            statement.setLong(parameter++, olderThanSeq);
            statement.setInt(parameter, limit);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(new Row(
                            result.getLong("rid"), result.getLong("seq"), result.getString("world"),
                            result.getInt("x"), result.getInt("y"), result.getInt("z"),
                            result.getString("original_material"), result.getString("original_data"),
                            result.getString("placed_material")));
                }
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not read generated blocks", exception);
        }
        return rows;
    }

    /**
     * Deletes the given rows by rowid in one transaction, restoring the previous auto-commit mode
     * afterwards; an empty list does nothing.
     */
    private void deleteRows(List<Long> rowIds) {
        if (rowIds.isEmpty()) return;
        Connection connection = database.connection();
        boolean previousAutoCommit = true;
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM generated_blocks WHERE rowid = ?")) {
            previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            for (Long rowId : rowIds) {
                statement.setLong(1, rowId);
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException exception) {
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }
            throw new IllegalStateException("Could not delete restored generated blocks", exception);
        } finally {
            try {
                connection.setAutoCommit(previousAutoCommit);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Returns KEPT when the world is not loaded and SKIPPED_CHANGED when something else now
     * occupies the block. It returns SKIPPED_VALUABLE when BlockSafety.holdsPlayerValue reports
     * true and FAILED when the original cannot be rebuilt; otherwise it puts the original back.
     */
    private Outcome restoreRow(Row row) {
        World world = Bukkit.getWorld(row.world);
        if (world == null) return Outcome.KEPT;
        Block block = world.getBlockAt(row.x, row.y, row.z);
        // A null or unmatched placed material skips the changed check, so rows written with an
        // unknown placed state are always restored unless valuable.
        Material placed = row.placedMaterial == null ? null : Material.matchMaterial(row.placedMaterial);
        if (placed != null && !stillPlaced(block, placed)) {
            return Outcome.SKIPPED_CHANGED;
        }
        // Checked after the changed test, so a changed block counts as changed even if it would
        // also be valuable.
        if (BlockSafety.holdsPlayerValue(block)) return Outcome.SKIPPED_VALUABLE;
        BlockData original = originalData(row);
        if (original == null) return Outcome.FAILED;
        // Only writes when the data differs; false applies the change without physics updates.
        if (!block.getBlockData().equals(original)) block.setBlockData(original, false);
        return Outcome.RESTORED;
    }

    /**
     * Prefers the full stored data string; if it is blank or fails to parse, builds default data
     * from the original material, or from the material part of the data string when no material
     * was stored.
     */
    private static BlockData originalData(Row row) {
        if (row.originalData != null && !row.originalData.isBlank()) {
            try {
                return Bukkit.createBlockData(row.originalData);
            } catch (IllegalArgumentException ignored) {
                // Fall back to the material-only representation below.
            }
        }
        // For example a blank material with data "oak_stairs[facing=north]" uses the name derived
        // from "oak_stairs".
        String material = row.originalMaterial == null || row.originalMaterial.isBlank()
                ? row.originalData == null ? row.originalMaterial : materialName(row.originalData)
                : row.originalMaterial;
        Material original = material == null ? null : Material.matchMaterial(material);
        // Unknown names and non-block materials give null, which restoreRow counts as FAILED.
        if (original == null || !original.isBlock()) return null;
        try {
            return original.createBlockData();
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Decides whether the block still holds what the structure placed, allowing changes the world
     * makes by itself. For copper, OXIDIZED_CUT_COPPER matches a placed CUT_COPPER after removing
     * the weathering prefixes.
     */
    private static boolean stillPlaced(Block block, Material placed) {
        Material current = block.getType();
        if (current == placed) return true;
        if (placed.isAir()) {
            // Placed air still counts as unchanged when only snow, fire or flowing liquid moved in.
            if (current.isAir() || current == Material.SNOW || current == Material.FIRE
                    || current == Material.SOUL_FIRE) return true;
            // Flowing water or lava has a nonzero level; a source block has level 0 and counts as
            // changed.
            return (current == Material.WATER || current == Material.LAVA)
                    && block.getBlockData() instanceof Levelled levelled
                    && levelled.getLevel() != 0;
        }
        // Dirt, grass, farmland, paths and mycelium are treated as the same placed surface.
        if (isDirtLike(current) && isDirtLike(placed)) return true;
        // Weathered copper still counts as the placed copper block.
        return unweathered(current.name()).equals(unweathered(placed.name()));
    }

    /**
     * Any two of these match each other in stillPlaced, e.g. placed GRASS_BLOCK that became
     * FARMLAND.
     */
    private static boolean isDirtLike(Material material) {
        return material == Material.DIRT || material == Material.GRASS_BLOCK
                || material == Material.FARMLAND || material == Material.DIRT_PATH
                || material == Material.MYCELIUM;
    }

    /**
     * Removes the weathering-stage prefixes anywhere in the name, e.g. "WEATHERED_CUT_COPPER"
     * becomes "CUT_COPPER".
     */
    private static String unweathered(String materialName) {
        return materialName
                .replace("EXPOSED_", "")
                .replace("WEATHERED_", "")
                .replace("OXIDIZED_", "");
    }

    /**
     * Any runtime failure reading the data becomes null, which rememberAll treats as an unknown
     * state.
     */
    private static BlockData blockData(Block block) {
        try {
            return block.getBlockData();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Takes the part before any "[" state list; if it matches a Material its enum name is
     * returned, otherwise the raw text, e.g. "stone[x]" gives "STONE".
     */
    private static String materialName(String value) {
        if (value == null) return null;
        int cut = value.indexOf('[');
        String candidate = cut < 0 ? value : value.substring(0, cut);
        Material material = Material.matchMaterial(candidate);
        return material == null ? candidate : material.name();
    }

    /**
     * Drops null and blank ids and duplicates, keeping the first occurrence order.
     */
    private static List<String> cleanIds(Collection<String> structureIds) {
        if (structureIds == null) return List.of();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String id : structureIds) if (id != null && !id.isBlank()) ids.add(id);
        return new ArrayList<>(ids);
    }

    /**
     * Null when the class was not loaded by a plugin or Bukkit is unavailable; callers then fall
     * back to defaults or immediate work.
     */
    private static JavaPlugin owningPlugin() {
        try {
            return JavaPlugin.getProvidingPlugin(GeneratedBlockRepository.class);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Result of one row; only KEPT leaves the row in the table.
     */
    private enum Outcome {
        RESTORED,
        SKIPPED_CHANGED,
        SKIPPED_VALUABLE,
        KEPT,
        FAILED
    }

    /**
     * Mutable tally turned into a RestoreResult; changed and valuable map to skippedChanged and
     * skippedValuable.
     */
    private static final class RestoreCounter {
        private int restored;
        private int changed;
        private int valuable;
        private int kept;
        private int failed;

        private void add(Outcome outcome) {
            switch (outcome) {
                case RESTORED -> restored++;
                case SKIPPED_CHANGED -> changed++;
                case SKIPPED_VALUABLE -> valuable++;
                case KEPT -> kept++;
                case FAILED -> failed++;
            }
        }

        private RestoreResult result() {
            return new RestoreResult(restored, changed, valuable, kept, failed);
        }
    }

    /**
     * One stored row; rowId is the SQLite rowid used for deletion and seq orders the undo.
     */
    private record Row(
            long rowId,
            long seq,
            String world,
            int x,
            int y,
            int z,
            String originalMaterial,
            String originalData,
            String placedMaterial
    ) {}

    /**
     * Snapshots in first-touch order keyed by structure and position, plus the latest snapshot at
     * each position so an earlier structure's final state can be chained to the next one's
     * original.
     */
    private static final class BatchState {
        private int depth;
        private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
        private final Map<String, Snapshot> lastByPosition = new HashMap<>();

        /**
         * Keys are "world|x|y|z" for the position and the structure id prefixed to it for the
         * snapshot.
         */
        private void add(String structureId, Block block) {
            String position = block.getWorld().getName() + "|" + block.getX()
                    + "|" + block.getY() + "|" + block.getZ();
            String key = structureId + "|" + position;
            // A repeat touch by the same structure keeps the first original and captures nothing
            // new.
            if (snapshots.containsKey(key)) return;
            Snapshot snapshot = Snapshot.capture(structureId, block);
            Snapshot previous = lastByPosition.get(position);
            // If structure A changed a block and then B touches it, A's final state is B's
            // original, the state at B's first touch, rather than the block's state when the batch
            // ends.
            if (previous != null && previous.placed == null) previous.placed = snapshot.original;
            snapshots.put(key, snapshot);
            lastByPosition.put(position, snapshot);
        }
    }
}
