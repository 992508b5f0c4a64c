/*
 * Writes a plan's block placements into a world, either at once or spread over ticks by a single
 * repeating task that works only the head of a first-in, first-out queue of jobs. Each placement
 * is skipped when the block already matches or is protected. Otherwise the repository is handed
 * the block under its structure id before it changes, so restore can undo it later. Queued jobs
 * hold plugin chunk tickets on the plan's chunks until they finish, fail or are dropped.
 * Exceptions from completion and abort callbacks are only logged. The timer starts with the first
 * queued job and cancels itself once the queue runs dry.
 */
package com.jaldevik.livingrpg.structure;

import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;
import com.jaldevik.livingrpg.util.Perf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Places a {@link BlockPlan} across many ticks under a millisecond budget.
 *
 * <p>A failure aborts only the structure being placed.
 */
public final class BuildQueue implements Listener {

    /** Blocks placed between budget checks. */
    private static final int SLICE = 250;
    /** Default millisecond budget per tick when the setting is absent. */
    public static final int DEFAULT_MAX_MS_PER_TICK = 10;

    private final Plugin plugin;
    private final GeneratedBlockRepository blockRepository;
    /**
     * Jobs in submission order; tick only ever works the head, so one large plan holds back every
     * plan queued after it.
     */
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    /**
     * The repeating tick task, or null when no timer runs; submit starts it and tick cancels and
     * clears it on an empty queue.
     */
    private BukkitTask task;

    public BuildQueue(Plugin plugin, GeneratedBlockRepository blockRepository) {
        this.plugin = plugin;
        this.blockRepository = blockRepository;
        // Only listen for events when there is a live, enabled plugin.
        if (plugin != null && plugin.isEnabled()) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
    }

    /** Places a whole plan in one tick, bypassing the queue. */
    public static int applyNow(BlockPlan plan, GeneratedBlockRepository blockRepository) {
        // Runs entirely on the caller's thread with no chunk tickets, no undo on failure and no
        // callbacks; the result counts only blocks actually changed.
        List<BlockPlan.Placement> placements = plan.placements();
        return applyRange(plan.world(), placements, 0, placements.size(), blockRepository);
    }

    /**
     * Applies placements from index from up to but excluding to, inside one repository batch, and
     * returns how many blocks changed. The finally makes endBatch run even when apply throws, so a
     * failed slice never leaves a batch open. Example: from 250 to 500 with 10 blocks already
     * matching returns 240.
     */
    private static int applyRange(World world, List<BlockPlan.Placement> placements,
                                   int from, int to, GeneratedBlockRepository blockRepository) {
        int applied = 0;
        if (blockRepository != null) {
            blockRepository.beginBatch();
        }
        try {
            for (int i = from; i < to; i++) {
                if (apply(world, placements.get(i), blockRepository)) {
                    applied++;
                }
            }
        } finally {
            if (blockRepository != null) {
                blockRepository.endBatch();
            }
        }
        return applied;
    }

    private static boolean apply(World world, BlockPlan.Placement placement,
                                 GeneratedBlockRepository blockRepository) {
        // Returns true only when the block was changed: with no block data only the material is
        // compared, and with data the full block data must be equal.
        Block block = world.getBlockAt(placement.x(), placement.y(), placement.z());
        Material material = placement.material();
        if (placement.data() == null) {
            // Type-only placement.
            if (BlockPlan.same(block.getType(), material)) {
                return false;
            }
        } else if (block.getBlockData().equals(placement.data())) {
            return false; // Already in place.
        }
        if (BlockSafety.isProtected(block)) {
            return false; // Never overwrite protected blocks.
        }

        // The repository sees the block before it is changed; placements with a null or blank
        // structure id are still changed but never recorded, so restore cannot undo them.
        String id = placement.structureId();
        if (blockRepository != null && id != null && !id.isBlank()) {
            blockRepository.remember(id, block);
        }
        if (placement.data() != null) {
            block.setBlockData(placement.data(), placement.physics());
        } else {
            block.setType(material, placement.physics());
        }
        return true;
    }

    /** Queues {@code plan} for placement, owning the undo entries in {@code structureIds}. */
    public void submit(BlockPlan plan, List<String> structureIds, Location center,
                       int blocksPerTick, Runnable onComplete) {
        submit(plan, structureIds, center, blocksPerTick, onComplete, null);
    }

    /**
     * @param blocksPerTick most blocks placed per tick; raised to at least 200.
     * @param onComplete    runs on the main thread once placement has finished successfully.
     * @param onAbort       runs, after undoing any placed blocks, when the queue gives up on the
     *                      plan.
     */
    public void submit(BlockPlan plan, List<String> structureIds, Location center,
                       int blocksPerTick, Runnable onComplete, Runnable onAbort) {
        Job job = new Job(plan, structureIds, center, Math.max(200, blocksPerTick), onComplete, onAbort);
        // Small plans are placed at once, but only when no earlier job is waiting.
        if (jobs.isEmpty() && job.placements.size() <= Math.min(job.blocksPerTick, 1000)) {
            try {
                applyRange(plan.world(), job.placements, 0, job.placements.size(), blockRepository);
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.WARNING, "LivingRPG could not place a generated structure", error);
                restore(job);
                abort(job);
                return;
            }
            complete(job);
            return;
        }
        // Tickets are taken before queuing so the plan's chunks stay loaded between ticks; a chunk
        // whose ticket request returned false is not tracked and not released later.
        job.addTickets(plugin);
        jobs.add(job);
        // One timer serves every job, firing each tick starting one tick from now.
        if (task == null) {
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("build_queue", this::tick), 1L, 1L);
        }
    }

    public boolean busy() {
        return !jobs.isEmpty();
    }

    public int pendingJobs() {
        return jobs.size();
    }

    /** Copies of the centres of structures still queued for placement. */
    public List<Location> pendingCenters() {
        List<Location> centers = new ArrayList<>();
        for (Job job : jobs) {
            if (job.center != null) {
                // Clones keep callers from moving the centres stored in queued jobs.
                centers.add(job.center.clone());
            }
        }
        return centers;
    }

    /** Stops the loop, undoes placement already made, drops the outstanding tickets and reports each abort. */
    public void abortAll() {
        // Clearing task as well as cancelling it lets a later submit start a fresh timer.
        if (task != null) {
            task.cancel();
            task = null;
        }
        while (!jobs.isEmpty()) {
            Job job = jobs.poll();
            // Per job the order is undo, release tickets, then report, so onAbort runs after the
            // world has been restored.
            restore(job);
            job.removeTickets(plugin);
            abort(job);
        }
    }

    // Drops and undoes queued jobs whose world is unloading, releasing their chunk tickets.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        // ignoreCancelled means this runs only for unloads no other listener cancelled. Removing
        // through the iterator drops matching jobs anywhere in the queue, not just the head; the
        // timer keeps running and stops itself once the queue is empty.
        UUID worldId = event.getWorld().getUID();
        Iterator<Job> pending = jobs.iterator();
        while (pending.hasNext()) {
            Job job = pending.next();
            if (!job.worldId.equals(worldId)) {
                continue;
            }
            pending.remove();
            plugin.getLogger().warning("LivingRPG cancelled a structure under construction "
                + "because its world is unloading; placed blocks were undone.");
            restore(job);
            job.removeTickets(plugin);
            abort(job);
        }
    }

    /** The per-tick budget from the config, clamped to 1–45 ms. */
    private long maxNanosPerTick() {
        int limit = plugin.getConfig().getInt("npc-generation.build-max-ms-per-tick",
            DEFAULT_MAX_MS_PER_TICK);
        // Example: a configured 0 gives 1 ms, 100 gives 45 ms, and the default 10 gives 10,000,000
        // ns.
        return Math.max(1, Math.min(45, limit)) * 1_000_000L;
    }

    private void tick() {
        Job job = jobs.peek();
        if (job == null) {
            if (task != null) {
                task.cancel();
            }
            task = null;
            return;
        }
        // The world is looked up by UUID each tick, so a job whose world disappeared without
        // onWorldUnload seeing it is dropped here.
        World world = plugin.getServer().getWorld(job.worldId);
        if (world == null) {
            jobs.poll();
            plugin.getLogger().warning("LivingRPG dropped a pending structure because its world "
                + "was unloaded; it will be undone when the world loads again.");
            restore(job);
            job.removeTickets(plugin);
            abort(job);
            return;
        }

        // Place slices until the time budget or the job's per-tick block allowance runs out.
        // The budget is checked between slices.
        long started = System.nanoTime();
        long budget = maxNanosPerTick();
        // goal caps this tick at blocksPerTick placements past the current index. Example: 1,200
        // placements, index 1,000, blocksPerTick 500 gives goal 1,200, finished in one slice of
        // 200.
        int goal = Math.min(job.placements.size(), job.index + job.blocksPerTick);
        try {
            while (job.index < goal) {
                int end = Math.min(goal, job.index + SLICE);
                applyRange(world, job.placements, job.index, end, blockRepository);
                // index advances only after the whole slice returns; a throw leaves it at the
                // slice start, and the job is then aborted.
                job.index = end;
                // The time is checked only after a slice, so at least one slice always runs and a
                // tick can exceed the budget by up to one slice's cost.
                if (System.nanoTime() - started >= budget) {
                    break;
                }
            }
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "LivingRPG could not place a generated structure", error);
            // A failure drops only the head job; later jobs carry on from the next tick.
            jobs.poll();
            restore(job);
            job.removeTickets(plugin);
            abort(job);
            return;
        }
        if (job.index < job.placements.size()) {
            return; // Budget spent; continue next tick.
        }
        // complete runs before the tickets are released, so onComplete still finds the chunks
        // held.
        jobs.poll();
        complete(job);
        job.removeTickets(plugin);
    }

    /** Runs the completion callback, logging any failure. */
    private void complete(Job job) {
        if (job.onComplete == null) {
            return;
        }
        try {
            job.onComplete.run();
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "LivingRPG could not finish a generated structure", error);
        }
    }

    private void abort(Job job) {
        if (job.onAbort == null) {
            return;
        }
        try {
            // Like complete, but for the abort callback; a null callback is skipped.
            job.onAbort.run();
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "LivingRPG could not report a cancelled structure", error);
        }
    }

    private void restore(Job job) {
        // Undoes every block recorded under the job's structure ids in one call. A failure is
        // logged rather than thrown, so the caller still releases tickets and runs onAbort.
        if (blockRepository == null || job.structureIds.isEmpty()) {
            return;
        }
        try {
            blockRepository.restoreNow(job.structureIds);
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.WARNING, "LivingRPG could not undo a cancelled structure", error);
        }
    }

    /**
     * Queue entry holding the plan's world id, placements and chunks plus the progress cursor
     * index. structureIds is copied and center cloned at creation, so later changes by the caller
     * affect neither undo nor pendingCenters.
     */
    private static final class Job {
        private final UUID worldId;
        private final List<BlockPlan.Placement> placements;
        private final List<String> structureIds;
        private final Location center;
        private final int blocksPerTick;
        private final Runnable onComplete;
        private final Runnable onAbort;
        private final Set<Long> chunks;
        /**
         * Only chunks whose ticket was granted, which are exactly the ones removeTickets releases.
         */
        private final List<Long> ticketChunks = new ArrayList<>();
        private int index;

        private Job(BlockPlan plan, List<String> structureIds, Location center,
                    int blocksPerTick, Runnable onComplete, Runnable onAbort) {
            this.worldId = plan.world().getUID();
            this.placements = plan.placements();
            this.structureIds = structureIds == null ? List.of() : List.copyOf(structureIds);
            this.center = center == null ? null : center.clone();
            this.blocksPerTick = blocksPerTick;
            this.onComplete = onComplete;
            this.onAbort = onAbort;
            this.chunks = plan.chunks();
        }

        private void addTickets(Plugin plugin) {
            World world = plugin.getServer().getWorld(worldId);
            // With the world gone no tickets are taken and ticketChunks stays empty.
            if (world == null) {
                return;
            }
            for (long chunk : chunks) {
                if (world.addPluginChunkTicket(BlockPlan.columnX(chunk), BlockPlan.columnZ(chunk), plugin)) {
                    ticketChunks.add(chunk);
                }
            }
        }

        private void removeTickets(Plugin plugin) {
            if (ticketChunks.isEmpty()) {
                return;
            }
            World world = plugin.getServer().getWorld(worldId);
            if (world != null) {
                for (long chunk : ticketChunks) {
                    world.removePluginChunkTicket(BlockPlan.columnX(chunk), BlockPlan.columnZ(chunk), plugin);
                }
            }
            // Cleared even when the world is gone, so a second call never releases tickets again.
            ticketChunks.clear();
        }
    }
}
