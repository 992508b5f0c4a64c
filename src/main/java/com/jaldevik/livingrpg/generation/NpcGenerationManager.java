/*
 * Spawns generated NPCs and, for every profession except the traveler, the house or settlement
 * they live in, by handing block plans to a shared build queue that places them a quota at a time.
 * A repeating timer picks a random online player, samples loaded chunks around them, and queues a
 * settlement or a single house. Player requests go through generateNear or generateSettlementNear,
 * which run a tick-spread settlement search and fall back to a house. NPCs are created only in the
 * build-completion callbacks, so distance checks also consult the queue's pending centers. The
 * fields manualBusy, manualSearch, checkedChunks and lastFailureReason are shared between the
 * timer, the search runnable and those callbacks.
 */
package com.jaldevik.livingrpg.generation;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;
import com.jaldevik.livingrpg.settlement.SettlementNameService;
import com.jaldevik.livingrpg.structure.BuildQueue;
import com.jaldevik.livingrpg.structure.SettlementBuilder;
import com.jaldevik.livingrpg.structure.StructureBuilder;
import com.jaldevik.livingrpg.util.Perf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The timers it schedules run on the server main thread, and the mutable fields below are plain
 * fields with no synchronization.
 */
public final class NpcGenerationManager {
    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final GeneratedBlockRepository blockRepository;
    private final StructureBuilder structureBuilder;
    private final SettlementBuilder settlementBuilder;
    private final BuildQueue buildQueue;
    /**
     * Each run of the settlement search stops starting new attempts after 15 ms. The budget is
     * checked only after an attempt ends, so one slow planning step can run past it.
     */
    private static final long MANUAL_SEARCH_BUDGET_NANOS = 15_000_000L;
    /**
     * Maps a "world:chunkX:chunkZ" key to the epoch millisecond until which natural generation
     * skips that chunk; expired entries are dropped at the start of every tick.
     */
    private final Map<String, Long> checkedChunks = new HashMap<>();
    private BukkitTask task;
    /**
     * The running settlement-search runnable, or null. It is cleared as soon as a plan goes to the
     * build queue, while manualBusy stays true until that build completes or is cancelled.
     */
    private BukkitTask manualSearch;
    private boolean manualBusy;
    /**
     * Set to a default at the start of generateNear and generateAt and overwritten by whichever
     * failure path is taken later.
     */
    private String lastFailureReason = "ok";

    public NpcGenerationManager(LivingRPGPlugin plugin, NpcManager npcManager, GeneratedBlockRepository blockRepository) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.blockRepository = blockRepository;
        // The structure builder, settlement builder and build queue all share the same block
        // repository passed in here.
        this.structureBuilder = new StructureBuilder(plugin, blockRepository);
        this.settlementBuilder = new SettlementBuilder(plugin, blockRepository);
        this.buildQueue = new BuildQueue(plugin, blockRepository);
    }

    public void start() {
        // Cancelling first means a repeated start never leaves two timers, and a start with
        // generation disabled leaves none.
        stop();
        if (!plugin.configManager().npcGenerationEnabled()) return;
        // Seconds become server ticks at 20 per second, so 30 seconds gives 600 ticks; the first
        // run waits one full interval as well.
        long ticks = plugin.configManager().npcSpawnIntervalSeconds() * 20L;
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("generation", this::tick), ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Called on disable: stops the generation timer and the manual search,
     * and aborts every build still queued or in progress.
     */
    public void shutdown() {
        stop();
        // Cancel the manual-search runnable, then abort every build in progress.
        if (manualSearch != null) {
            manualSearch.cancel();
            manualSearch = null;
        }
        // The queue's own abort handles the builds; manualBusy is cleared here as well, so a later
        // start is not refused as busy.
        buildQueue.abortAll();
        manualBusy = false;
    }

    /** Number of builds still queued or in progress. */
    public int pendingBuilds() { return buildQueue.pendingJobs(); }

    /** A player-requested search/build is in progress. */
    public boolean manualBusy() { return manualBusy; }

    /** Why the last spawn request produced no NPC ("ok" when it did). */
    public String lastFailureReason() { return lastFailureReason; }

    /** Whether the build queue is busy. */
    public boolean building() { return buildQueue.busy(); }

    private static boolean isEnd(World world) { return world != null && world.getEnvironment() == World.Environment.THE_END; }

    /** The block reason for a world: invalid location, absolutely blocked or not allowed. */
    private String worldBlockReason(World world) {
        // A null world reports the same reason as a world excluded by configuration.
        if (world == null) return "world_not_allowed";
        if (isEnd(world)) return "end_blocked";
        if (!plugin.configManager().generationAllowedIn(world)) return "world_not_allowed";
        return null;
    }

    /** Per server-tick block quota for each construction, clamped to 200..100000. */
    private int blocksPerTick() {
        // A configured 50 becomes 200 and 250000 becomes 100000; a missing key gives 1500.
        return Math.max(200, Math.min(100000, plugin.getConfig().getInt("npc-generation.blocks-per-tick", 1500)));
    }

    private boolean biomeStyles() { return plugin.getConfig().getBoolean("npc-generation.biome-styles", true); }

    public boolean running() { return task != null; }

    public boolean setEnabled(boolean enabled) {
        // Only writes the config key and returns the result of updateConfig; it does not start or
        // stop the timer.
        return plugin.updateConfig(Map.of("npc-generation.enabled", enabled));
    }

    public void generateNear(Player player, Consumer<Optional<NpcData>> callback) {
        // The default reason is set before the limit check, so an early return at either limit
        // reports "max_npcs".
        lastFailureReason = "max_npcs";
        if (isTotalLimitReached() || isLoadedLimitReached()) {
            callback.accept(Optional.empty());
            return;
        }
        String worldReason = worldBlockReason(player.getWorld());
        if (worldReason != null) {
            lastFailureReason = worldReason;
            callback.accept(Optional.empty());
            return;
        }
        // A player request must not override a manual search in progress.
        if (manualBusy) {
            lastFailureReason = "busy";
            callback.accept(Optional.empty());
            return;
        }
        Location base = player.getLocation().clone();
        // With a settlement chance of 0.25, about one request in four tries a settlement first.
        // That search sets manualBusy, and a failure falls back to a single house unless the
        // original world has since been unloaded.
        if (plugin.configManager().settlementsEnabled() && ThreadLocalRandom.current().nextDouble() < plugin.configManager().settlementChance()) {
            generateSettlementAround(base, false, result -> {
                if (result.success()) {
                    lastFailureReason = "ok";
                    // Only the first NPC of a successful settlement goes back to the caller.
                    callback.accept(Optional.of(result.npcs().get(0)));
                } else if (!base.isWorldLoaded()) {
                    callback.accept(Optional.empty());
                } else {
                    generateHouseNear(base, callback);
                }
            });
            return;
        }
        generateHouseNear(base, callback);
    }

    /** Up to 12 location attempts, each with a freshly drawn profession. */
    private void generateHouseNear(Location base, Consumer<Optional<NpcData>> callback) {
        // A false return from generateAt means nothing was queued or spawned, so another location
        // and profession are tried; true means the callback has run or will run when the build
        // finishes.
        for (int i = 0; i < 12; i++) {
            NpcProfession profession = randomGeneratedProfession(base.getWorld());
            Location location = randomSafeNear(base, plugin.configManager().npcSpawnRadius());
            // Locations too close to existing NPCs or pending builds use up one of the 12 attempts
            // without calling generateAt.
            if (location == null || !isFarEnough(location)) continue;
            if (generateAt(location, profession, callback)) return;
        }
        lastFailureReason = "no_safe_location";
        callback.accept(Optional.empty());
    }

    /** NPC at an exact location: house structure when enabled, otherwise direct. */
    public boolean generateAt(Location location, NpcProfession profession, Consumer<Optional<NpcData>> callback) {
        lastFailureReason = "ok";
        boolean structures = plugin.configManager().structuresEnabled();
        // Strict pipeline: no house = no generation.
        boolean strict = plugin.configManager().requireStructuresForGeneratedNpcs();
        // TRAVELER is the only NPC allowed to spawn without structure generation.
        if (profession != NpcProfession.TRAVELER) {
            // In the End a non-traveler is refused whenever structures or the strict pipeline are
            // on; with both off it falls through to the direct spawn below.
            if (isEnd(location.getWorld())) {
                if (structures || strict) { lastFailureReason = "end_blocked"; return false; }
            } else if (structures) {
                // The random id links the queued blocks to the NPC created for them, so the NPC is
                // recorded with the structure it lives in.
                String structureId = UUID.randomUUID().toString();
                StructureBuilder.HousePlan hp = structureBuilder.planHouse(profession, location, structureId, biomeStyles());
                if (hp == null) { lastFailureReason = "no_safe_location"; return false; }
                Location npcSpot = hp.npcSpot();
                // The callback is deferred until the queue finishes the plan, and the NPC is
                // placed at the plan's NPC spot rather than at the sampled location. A cancelled
                // build reports "cancelled" with an empty result.
                buildQueue.submit(hp.plan(), List.of(structureId), hp.base(), blocksPerTick(),
                        () -> callback.accept(Optional.of(npcManager.createNpcAt(profession, npcSpot, structureId))),
                        () -> { lastFailureReason = "cancelled"; callback.accept(Optional.empty()); });
                // True here only means the build was accepted, not that the NPC exists yet.
                return true;
            } else if (strict) {
                lastFailureReason = "structures_disabled";
                return false;
            }
        }
        // Reached for travelers, for the End with structures and the strict pipeline both off, and
        // for other worlds with structures disabled and strict off.
        callback.accept(Optional.of(npcManager.createNpcAt(profession, location)));
        return true;
    }

    /** Queues a house with its NPC for natural generation, or spawns the NPC directly without structures. */
    private boolean queueHouseAt(Location location, NpcProfession profession) {
        // There is no End check on this path because tryGenerateInExploredChunk already rejects
        // End worlds through worldBlockReason.
        if (profession == NpcProfession.TRAVELER || !plugin.configManager().structuresEnabled()) {
            // Strict pipeline: a non-traveler needs a house.
            if (profession != NpcProfession.TRAVELER && plugin.configManager().requireStructuresForGeneratedNpcs()) return false;
            npcManager.createNpcAt(profession, location);
            return true;
        }
        String structureId = UUID.randomUUID().toString();
        StructureBuilder.HousePlan hp = structureBuilder.planHouse(profession, location, structureId, biomeStyles(), true);
        if (hp == null) return false;
        Location npcSpot = hp.npcSpot();
        // Natural generation passes no cancel handler, since no caller is waiting on the result.
        buildQueue.submit(hp.plan(), List.of(structureId), hp.base(), blocksPerTick(),
                () -> npcManager.createNpcAt(profession, npcSpot, structureId));
        return true;
    }

    public void generateSettlementNear(Player player, boolean expanded, Consumer<SettlementGenerationResult> callback) {
        // Refusing while busy keeps a player's settlement request from cancelling a search that is
        // already running.
        if (manualBusy) {
            callback.accept(SettlementGenerationResult.failed("busy", 0));
            return;
        }
        generateSettlementAround(player.getLocation().clone(), expanded, callback);
    }

    private void generateSettlementAround(Location base, boolean expanded, Consumer<SettlementGenerationResult> callback) {
        // Blocked worlds never start a search: just a quick refusal.
        String worldReason = worldBlockReason(base.getWorld());
        if (worldReason != null) {
            callback.accept(SettlementGenerationResult.failed(worldReason, 0));
            return;
        }
        int totalLimit = plugin.configManager().maxTotalNpcs();
        // A total limit of 0 is treated as unlimited, so the settlement maximum alone caps the
        // size. With a limit of 50 and 47 NPCs, remaining is 3.
        int remaining = totalLimit == 0 ? plugin.configManager().settlementMaxNpcs() : totalLimit - npcManager.count();
        if (remaining < 2) {
            callback.accept(SettlementGenerationResult.failed("max_npcs", 0));
            return;
        }
        // A settlement must have structures.
        if (!plugin.configManager().structuresEnabled()) {
            callback.accept(SettlementGenerationResult.failed("structures_disabled", 0));
            return;
        }
        int max = Math.min(plugin.configManager().settlementMaxNpcs(), remaining);
        int min = Math.min(plugin.configManager().settlementMinNpcs(), max);
        // Example: settlement max 8, remaining 3, settlement min 4 gives max 3, min 3 and desired
        // 3. Because min never exceeds max, nextInt(min, max + 1) always has a valid range.
        int desired = min < 2 ? -1 : ThreadLocalRandom.current().nextInt(min, max + 1);
        if (desired < 0) {
            callback.accept(SettlementGenerationResult.failed("max_npcs", 0));
            return;
        }

        // The search radius is never below 192 blocks, and the rings are 24 blocks apart. Radius
        // 192 gives (192 + 23) / 24 = 8 rings and 1 + 8 × 16 = 129 expanded attempts; radius 300
        // gives 13 rings, but attempts are capped at 193, which is the origin plus 12 rings. A
        // non-expanded search makes 10 random tries.
        int configuredRadius = Math.max(plugin.configManager().npcSpawnRadius(), 192);
        int searchRings = (configuredRadius + 23) / 24;
        int maxAttempts = expanded ? Math.min(193, 1 + searchRings * 16) : 10;

        // A search cancelled here stops running and never reaches finish, so its own callback is
        // not called.
        manualBusy = true;
        if (manualSearch != null) manualSearch.cancel();
        manualSearch = new BukkitRunnable() {
            // Both counters live in the runnable, so a run that hits the time budget resumes at
            // the next attempt on the following tick. checked counts only candidates that pass the
            // distance and buildability checks.
            private int attempt;
            private int checked;

            @Override
            public void run() {
                long started = System.nanoTime();
                try {
                    // The request started in a world: if it has since gone unloaded,
                    // the search must stop.
                    if (!base.isWorldLoaded()) {
                        finish(SettlementGenerationResult.failed("cancelled", checked));
                        return;
                    }
                    while (attempt < maxAttempts) {
                        // The attempt is consumed before it is evaluated, so a candidate that
                        // throws or fails is never retried.
                        int currentAttempt = attempt++;
                        Location candidate = expanded
                                ? settlementSearchCandidate(base, currentAttempt)
                                : randomSafeNear(base, plugin.configManager().npcSpawnRadius());
                        if (candidate != null && isFarEnough(candidate) && settlementBuilder.canBuildAt(candidate)) {
                            checked++;
                            List<NpcProfession> professions = randomSettlementProfessions(desired, candidate.getWorld());
                            SettlementBuilder.SettlementPlan plan = settlementBuilder.plan(candidate, professions, false);
                            // The planner may place fewer NPCs than requested; the plan is
                            // accepted as long as it still reaches the minimum.
                            if (plan != null && plan.planned().size() >= min) {
                                build(plan);
                                return;
                            }
                        }
                        // Time budget per tick: continue on the next run.
                        if (System.nanoTime() - started > MANUAL_SEARCH_BUDGET_NANOS) return;
                    }
                } catch (RuntimeException error) {
                    plugin.getLogger().log(Level.WARNING, "LivingRPG could not plan a settlement", error);
                    // Any runtime failure while planning ends the whole search rather than
                    // skipping to the next candidate.
                    finish(SettlementGenerationResult.failed("no_safe_location", checked));
                    return;
                }
                // Reached only after every attempt has been used without an acceptable plan.
                finish(SettlementGenerationResult.failed("no_safe_location", checked));
            }

            private void build(SettlementBuilder.SettlementPlan plan) {
                // Stopping the timer ends the search. manualSearch becomes null so the natural
                // tick is no longer held back by it, but the queue's busy flag still holds that
                // tick back while the build runs.
                cancel();
                manualSearch = null;
                // Freezes the count at the moment of decision; otherwise the lambdas would read
                // the field later.
                int checkedAtDecision = checked;
                buildQueue.submit(plan.plan(), plan.structureIds(), plan.center(), blocksPerTick(), () -> {
                    manualBusy = false;
                    List<NpcData> created = createSettlementNpcs(plan);
                    // Even a completed build reports failure when no NPC could be created from the
                    // plan.
                    callback.accept(created.isEmpty()
                            ? SettlementGenerationResult.failed("no_safe_location", checkedAtDecision)
                            : SettlementGenerationResult.success(created, plan.center(), checkedAtDecision));
                }, () -> {
                    manualBusy = false;
                    callback.accept(SettlementGenerationResult.failed("cancelled", checkedAtDecision));
                });
            }

            private void finish(SettlementGenerationResult result) {
                cancel();
                manualSearch = null;
                manualBusy = false;
                callback.accept(result);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // Creates the planned NPCs once the buildings are complete.
    private List<NpcData> createSettlementNpcs(SettlementBuilder.SettlementPlan plan) {
        List<NpcData> created = new ArrayList<>();
        for (SettlementBuilder.PlannedNpc planned : plan.planned()) {
            // Each planned slot becomes an NPC tied to its own structure id and to the shared
            // settlement id.
            created.add(npcManager.createNpcAt(planned.profession(), planned.location(), planned.structureId(), plan.settlementId()));
        }
        // Name the settlement only when at least one NPC was created.
        SettlementNameService names = plugin.settlementNames();
        if (names != null && !created.isEmpty()) names.ensureName(plan.settlementId(), plan.center());
        return created;
    }

    private void tick() {
        // Pruning happens on every tick, even when generation is skipped below, so the cooldown
        // map does not grow without bound.
        pruneCheckedChunks();
        // Natural generation waits while any construction or manual search is active, so at most
        // one of its own builds is queued at a time.
        if (buildQueue.busy() || manualSearch != null) return;
        if (isTotalLimitReached() || isLoadedLimitReached()) return;

        List<Player> players = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        if (players.isEmpty()) return;

        // One random player is chosen for the whole batch. The loop stops at the first queued
        // generation and rechecks the limits before each chunk.
        Player player = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        int batch = plugin.configManager().generationChunksPerTick();
        for (int i = 0; i < batch; i++) {
            if (isTotalLimitReached() || isLoadedLimitReached()) return;
            if (tryGenerateInExploredChunk(player)) return;
        }
    }

    private boolean isTotalLimitReached() {
        int limit = plugin.configManager().maxTotalNpcs();
        // A limit of 0 or less means unlimited.
        return limit > 0 && npcManager.count() >= limit;
    }

    private boolean isLoadedLimitReached() {
        int limit = plugin.configManager().maxLoadedNpcs();
        return limit > 0 && npcManager.loadedNpcEntityCount() >= limit;
    }

    private boolean tryGenerateInExploredChunk(Player player) {
        Location center = player.getLocation();
        World world = center.getWorld();
        if (worldBlockReason(world) != null) return false;

        int scanRadius = plugin.configManager().generationChunkScanRadius();
        // The arithmetic shift floors toward negative infinity, so block x = -1 lies in chunk -1
        // and x = 17 in chunk 1.
        int centerChunkX = center.getBlockX() >> 4;
        int centerChunkZ = center.getBlockZ() >> 4;
        // A scan radius of 2 picks chunk offsets from -2 to 2, a 5 × 5 area around the player's
        // chunk.
        int chunkX = centerChunkX + ThreadLocalRandom.current().nextInt(-scanRadius, scanRadius + 1);
        int chunkZ = centerChunkZ + ThreadLocalRandom.current().nextInt(-scanRadius, scanRadius + 1);

        // Never load a chunk to roll there: natural spawn only explores loaded chunks.
        if (!world.isChunkLoaded(chunkX, chunkZ)) return false;

        String chunkKey = chunkKey(world, chunkX, chunkZ);
        long now = System.currentTimeMillis();
        Long coolUntil = checkedChunks.get(chunkKey);
        if (coolUntil != null && coolUntil > now) return false;
        // The cooldown is recorded before the location and settlement checks, so a chunk that
        // yields nothing is also skipped until it expires; 10 minutes means 600000 ms.
        checkedChunks.put(chunkKey, now + plugin.configManager().generationChunkCooldownMinutes() * 60_000L);

        // The player's location only supplies the yaw and pitch of the result.
        Location location = randomSafeInChunk(world, chunkX, chunkZ, center);
        if (location == null || !isFarEnough(location)) return false;

        // Roll for a settlement first; when it is not possible it degrades into a single house.
        if (plugin.configManager().settlementsEnabled()
                && ThreadLocalRandom.current().nextDouble() < plugin.configManager().settlementChance()
                && queueSettlementAt(location)) {
            return true;
        }
        // A new random profession is drawn for the fallback house.
        return queueHouseAt(location, randomGeneratedProfession(world));
    }

    private String chunkKey(World world, int chunkX, int chunkZ) {
        return world.getName() + ":" + chunkX + ":" + chunkZ;
    }

    private void pruneCheckedChunks() {
        long now = System.currentTimeMillis();
        // An entry whose time has exactly arrived counts as expired, matching the strict
        // comparison in the lookup above.
        checkedChunks.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private NpcProfession randomGeneratedProfession(World world) {
        if (world != null && world.getEnvironment() == World.Environment.NETHER) {
            // Limited profession pool in the Nether, without travelers.
            List<NpcProfession> nether = List.of(NpcProfession.MERCHANT, NpcProfession.BLACKSMITH, NpcProfession.GUARD,
                    NpcProfession.MINER, NpcProfession.ALCHEMIST, NpcProfession.HUNTER, NpcProfession.ADVENTURER);
            // Each of the seven Nether professions has the same chance.
            return nether.get(ThreadLocalRandom.current().nextInt(nether.size()));
        }
        // Outside the Nether a traveler chance of 0.1 makes about one draw in ten a traveler.
        if (plugin.configManager().travelersEnabled() && ThreadLocalRandom.current().nextDouble() < plugin.configManager().travelerChance()) {
            return NpcProfession.TRAVELER;
        }
        NpcProfession[] values = NpcProfession.values();
        NpcProfession profession;
        // Redraws until the result is not TRAVELER, which gives every other enum value an equal
        // chance.
        do {
            profession = values[ThreadLocalRandom.current().nextInt(values.length)];
        } while (profession == NpcProfession.TRAVELER);
        return profession;
    }

    private List<NpcProfession> randomSettlementProfessions(int desired, World world) {
        // Professions are drawn without replacement, so none repeats until the pool is used up.
        List<NpcProfession> pool = new ArrayList<>(world != null && world.getEnvironment() == World.Environment.NETHER
                // The Nether pool leaves out the farmer, librarian and fisherman.
                ? List.of(NpcProfession.MERCHANT, NpcProfession.BLACKSMITH, NpcProfession.GUARD,
                NpcProfession.MINER, NpcProfession.ALCHEMIST, NpcProfession.HUNTER, NpcProfession.ADVENTURER)
                : List.of(NpcProfession.MERCHANT, NpcProfession.FARMER, NpcProfession.BLACKSMITH,
                NpcProfession.LIBRARIAN, NpcProfession.GUARD, NpcProfession.FISHERMAN,
                NpcProfession.ALCHEMIST, NpcProfession.MINER, NpcProfession.HUNTER, NpcProfession.ADVENTURER));
        List<NpcProfession> result = new ArrayList<>();
        for (int i = 0; i < desired; i++) {
            if (pool.isEmpty()) {
                // A refilled pool holds every profession except TRAVELER, even in the Nether. A
                // Nether settlement of 9 first gets all seven Nether professions, then 2 drawn
                // from the full list.
                pool.addAll(List.of(NpcProfession.values()));
                pool.remove(NpcProfession.TRAVELER);
            }
            result.add(pool.remove(ThreadLocalRandom.current().nextInt(pool.size())));
        }
        return result;
    }

    /** Natural spawn roll: only if it can bring at least two NPCs and is safely buildable. */
    private boolean queueSettlementAt(Location location) {
        int totalLimit = plugin.configManager().maxTotalNpcs();
        int remaining = totalLimit == 0 ? plugin.configManager().settlementMaxNpcs() : totalLimit - npcManager.count();
        // Buildability is checked before any planning work is done.
        if (remaining < 2 || !plugin.configManager().structuresEnabled() || !settlementBuilder.canBuildAt(location)) return false;
        int max = Math.min(plugin.configManager().settlementMaxNpcs(), remaining);
        int min = Math.min(plugin.configManager().settlementMinNpcs(), max);
        // Unlike the manual path, an unreachable minimum just returns false, so the caller falls
        // back to a single house.
        if (min < 2) return false;
        int desired = ThreadLocalRandom.current().nextInt(min, max + 1);
        List<NpcProfession> professions = randomSettlementProfessions(desired, location.getWorld());
        SettlementBuilder.SettlementPlan plan = settlementBuilder.plan(location, professions, true);
        if (plan == null || plan.planned().size() < min) return false;
        // The NPCs are created only when the settlement's build finishes, and nothing is reported
        // if it is aborted.
        buildQueue.submit(plan.plan(), plan.structureIds(), plan.center(), blocksPerTick(), () -> createSettlementNpcs(plan));
        return true;
    }

    private boolean isFarEnough(Location location) {
        int distance = plugin.configManager().minimumDistanceBetweenNpcs();
        // Squared distances avoid square roots; a distance of 32 gives 1024.
        double minimumDistanceSquared = distance * distance;
        for (NpcData npc : npcManager.all()) {
            Location npcLocation = npc.location();
            // Worlds are compared by reference, and NPCs without a location or in another world
            // are ignored.
            if (npcLocation == null || npcLocation.getWorld() != location.getWorld()) continue;
            if (npcLocation.distanceSquared(location) < minimumDistanceSquared) return false;
        }
        // Builds in progress are not yet in the NPC manager: keep distance from their centers too.
        for (Location pending : buildQueue.pendingCenters()) {
            if (pending.getWorld() != location.getWorld()) continue;
            // Pending builds keep at least 96 blocks of clearance: with a minimum of 32, the
            // threshold used is 96² = 9216.
            if (pending.distanceSquared(location) < Math.max(minimumDistanceSquared, 96.0 * 96.0)) return false;
        }
        return true;
    }

    /**
     * Samples a square of side 2·radius + 1 and then rejects points outside the radius, up to 40
     * tries. A negative radius makes nextInt throw.
     */
    private Location randomSafeNear(Location center, int radius) {
        World world = center.getWorld();
        if (world == null) return null;
        for (int i = 0; i < 40; i++) {
            int x = center.getBlockX() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            int z = center.getBlockZ() + ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            // In the Nether, safeSurfaceAt would delegate to safeNetherAt anyway; here it is
            // called directly with the same arguments.
            Location location = world.getEnvironment() == World.Environment.NETHER
                    ? safeNetherAt(world, x, z, center)
                    : safeSurfaceAt(center, x, z);
            // distanceSquared is three-dimensional, so height counts too: with radius 10, a point
            // 8 blocks away horizontally and 7 blocks higher gives 64 + 49 = 113 > 100 and is
            // rejected.
            if (location == null || location.distanceSquared(center) > radius * radius) continue;
            if (isSafe(location)) return location;
        }
        return null;
    }

    /** A random safe surface point inside the given chunk. */
    private Location randomSafeInChunk(World world, int chunkX, int chunkZ, Location rotation) {
        // Chunk 3 covers block coordinates 48 to 63 on that axis.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        for (int i = 0; i < 12; i++) {
            int x = minX + ThreadLocalRandom.current().nextInt(0, 16);
            int z = minZ + ThreadLocalRandom.current().nextInt(0, 16);
            // Unlike randomSafeNear, no radius or Nether check is made here; safeSurfaceAt does
            // the Nether handling itself.
            Location location = safeSurfaceAt(rotation, x, z);
            if (location != null) return location;
        }
        return null;
    }

    /**
     * Candidate for the wide survey.
     * Attempt 0 is the origin itself; later attempts walk expanding rings of
     * 16 points around it, capped at the search radius.
     */
    private Location settlementSearchCandidate(Location origin, int attempt) {
        World world = origin.getWorld();
        if (world == null) return null;
        int spawnRadius = plugin.configManager().npcSpawnRadius();
        // Attempt 0 tests the origin's own column.
        if (attempt == 0) return safeSurfaceAt(origin, origin.getBlockX(), origin.getBlockZ());
        // Attempt 17 gives ring 2, slot 0, radius 48 and the point (x + 48, z). Attempt 20 gives
        // ring 2, slot 3, angle 67.5°, so the offsets round to 18 and 44.
        int ring = ((attempt - 1) / 16) + 1;
        int slot = (attempt - 1) % 16;
        // The ring radius never exceeds max(spawnRadius, 192), so rings past that cap would test
        // the same circle again.
        int ringRadius = Math.min(Math.max(24, ring * 24), Math.max(spawnRadius, 192));
        double angle = (Math.PI * 2d * slot) / 16d;
        int x = origin.getBlockX() + (int) Math.round(Math.cos(angle) * ringRadius);
        int z = origin.getBlockZ() + (int) Math.round(Math.sin(angle) * ringRadius);
        // The test point keeps the origin's Y, so this compares horizontal distance from the
        // origin's exact position against the same cap.
        if (origin.distanceSquared(new Location(world, x, origin.getY(), z)) > Math.max(spawnRadius, 192) * Math.max(spawnRadius, 192)) {
            return null;
        }
        return safeSurfaceAt(origin, x, z);
    }

    private Location safeSurfaceAt(Location rotation, int x, int z) {
        World world = rotation.getWorld();
        if (world == null) return null;
        // Points in unloaded chunks are rejected instead of loading them.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        if (world.getEnvironment() == World.Environment.NETHER) {
            return safeNetherAt(world, x, z, rotation);
        }
        // The NPC stands one block above the highest block in the column, so a top block at y 63
        // gives y 64.
        int y = world.getHighestBlockYAt(x, z) + 1;
        Location location = new Location(world, x + 0.5, y, z + 0.5, rotation.getYaw(), rotation.getPitch());
        return isSafe(location) ? location : null;
    }

    /** In the Nether we scan downward from at most y 96 for the first safe spot. */
    private Location safeNetherAt(World world, int x, int z, Location rotation) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // With a height range of 0 to 256 this scans from y 96 down to y 32; scanning downward
        // returns the highest safe spot in that range.
        int topY = Math.min(96, world.getMaxHeight() - 3);
        int bottomY = Math.max(32, world.getMinHeight() + 2);
        for (int y = topY; y >= bottomY; y--) {
            Location candidate = new Location(world, x + 0.5, y, z + 0.5, rotation.getYaw(), rotation.getPitch());
            if (isSafe(candidate)) return candidate;
        }
        return null;
    }

    private boolean isSafe(Location location) {
        World world = location.getWorld();
        if (world == null) return false;
        Block feet = world.getBlockAt(location);
        Block head = world.getBlockAt(location.clone().add(0, 1, 0));
        Block ground = world.getBlockAt(location.clone().add(0, -1, 0));
        Material groundType = ground.getType();
        // Ground types are filtered by substring of their name, so OAK_LOG and STRIPPED_OAK_LOG
        // fail on "LOG", PACKED_ICE and BLUE_ICE on "ICE", and MAGMA_BLOCK on "MAGMA".
        return feet.isPassable()
                && head.isPassable()
                && groundType.isSolid()
                && !groundType.name().contains("LEAVES")
                && !groundType.name().contains("LOG")
                && !groundType.name().contains("WOOD")
                && !groundType.name().contains("LAVA")
                && !groundType.name().contains("MAGMA")
                && !groundType.name().contains("CACTUS")
                && !groundType.name().contains("WATER")
                && !groundType.name().contains("ICE")
                && !groundType.name().contains("SNOW");
    }

    /**
     * Carries either the created NPCs and the settlement center, or a failure reason;
     * checkedLocations is passed through from the search count.
     */
    public record SettlementGenerationResult(List<NpcData> npcs, Location center, int checkedLocations, String reason) {
        public static SettlementGenerationResult success(List<NpcData> npcs, Location center, int checked) {
            // The list is copied and the center cloned, so later changes to the caller's list or
            // location do not reach the result.
            return new SettlementGenerationResult(List.copyOf(npcs), center.clone(), checked, "ok");
        }

        public static SettlementGenerationResult failed(String reason, int checked) {
            // An empty list and a null center make success() false for every failed result.
            return new SettlementGenerationResult(List.of(), null, checked, reason);
        }

        /**
         * Success is judged from the data rather than from reason, so it needs both at least one
         * NPC and a center.
         */
        public boolean success() {
            return !npcs.isEmpty() && center != null;
        }
    }
}
