/*
 * Keeps the in-memory registry of persisted NPC records and the live entities that embody them,
 * loading every record in the constructor and writing each change back through the repository's
 * upsert or delete. An entity is either handled by citizensNpcBridge or spawned as a plain
 * villager or piglin tagged with npcKey, and two maps link records to plain entities.
 * startMovementTask must be called to register the chunk and world listener and to start repeating
 * tasks for wandering, night routines, settlement defense and respawns; despawnAllRuntimeEntities
 * stops them again. A home-chunk index lets a chunk load spawn only the NPCs living there.
 * Settlement geometry is derived from members' homes and cached.
 */
package com.jaldevik.livingrpg.npc;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.dialogue.GroqDialogueService;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.persistence.DatabaseMaintenance;
import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;
import com.jaldevik.livingrpg.persistence.NpcRepository;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.structure.StructureBuilder;
import com.jaldevik.livingrpg.util.Perf;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class NpcManager {
    private final LivingRPGPlugin plugin;
    private final NpcRepository repository;
    private final GeneratedBlockRepository blockRepository;
    private final QuestManager questManager;
    private final GroqDialogueService groqDialogueService;
    private final NamespacedKey npcKey;
    private final NamespacedKey justiceGuardKey;
    private final NamespacedKey npcDefenseSummonKey;
    private final StructureBuilder structureBuilder;
    private final CitizensNpcBridge citizensNpcBridge;
    /**
     * Authoritative record map keyed by NPC id. It holds dead and DESPAWNED NPCs too; only remove
     * and removeAllWithGeneratedStructures take entries out, so every scan below must filter by
     * state itself.
     */
    private final Map<UUID, NpcData> npcs = new ConcurrentHashMap<>();
    /**
     * Pause deadlines in epoch milliseconds. pauseMovement merges with Math::max so a shorter
     * pause never cuts a longer one short, and isMovementPaused drops an entry lazily once its
     * deadline has passed.
     */
    private final Map<UUID, Long> movementPausedUntil = new ConcurrentHashMap<>();
    /**
     * Ids of plain mobs whose AI pauseMovement switched off with setAware(false). Membership is
     * what releaseFrozen checks before giving the AI back, so an id must leave this set whenever
     * its entity stops being tracked.
     */
    private final Set<UUID> frozenNpcs = new HashSet<>();
    /**
     * Active follow orders: the player to follow and an epoch-millisecond end time. tickMovement
     * consults this before anything else, and following clears any pause.
     */
    private final Map<UUID, FollowTarget> followTargets = new ConcurrentHashMap<>();
    // Plain Bukkit NPC entities are tracked by their exact entity id, in both directions.
    private final Map<UUID, UUID> entityByNpc = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> npcByEntity = new ConcurrentHashMap<>();
    // NPCs indexed by their home chunk, so hydration after a chunk load is O(1) instead of
    // scanning every NPC in the world on every ChunkLoadEvent.
    private final Map<String, Map<Long, Set<UUID>>> npcsByHomeChunk = new ConcurrentHashMap<>();
    /**
     * Cache of derived settlement geometry keyed by settlement id. It is cleared wholesale
     * whenever membership or world availability changes (creation, removal, world load), so the
     * next settlementArea call rebuilds it from current homes.
     */
    private final Map<String, SettlementArea> settlementAreas = new ConcurrentHashMap<>();
    /**
     * Next patrol point per guard, always stored modulo the route length that patrolStep used at
     * that moment.
     */
    private final Map<UUID, Integer> patrolIndex = new ConcurrentHashMap<>();
    private final RuntimeListener runtimeListener = new RuntimeListener();
    /**
     * startMovementTask can run more than once; this flag prevents registering the same listener
     * twice and tells despawnAllRuntimeEntities whether there is anything to unregister.
     */
    private boolean listenerRegistered;
    private LanguageService languageService;
    private BukkitTask movementTask;
    private BukkitTask settlementProtectionTask;
    private BukkitTask routineTask;
    private BukkitTask respawnTask;

    /**
     * Only records are loaded here, synchronously, and each home is indexed; no entity is spawned.
     * Entities appear later through respawnPersistedNpcs, chunk load events or the movement tick.
     */
    public NpcManager(LivingRPGPlugin plugin, NpcRepository repository, GeneratedBlockRepository blockRepository, QuestManager questManager, GroqDialogueService groqDialogueService, NamespacedKey npcKey) {
        this.plugin = plugin;
        this.repository = repository;
        this.blockRepository = blockRepository;
        this.questManager = questManager;
        this.groqDialogueService = groqDialogueService;
        this.npcKey = npcKey;
        this.justiceGuardKey = new NamespacedKey(plugin, "justice_guard");
        this.npcDefenseSummonKey = new NamespacedKey(plugin, "npc_defense_summon");
        this.structureBuilder = new StructureBuilder(blockRepository);
        this.citizensNpcBridge = new CitizensNpcBridge(plugin, npcKey);
        for (NpcData npc : repository.findAll()) {
            npcs.put(npc.id(), npc);
            indexHome(npc);
        }
    }

    public void setLanguageService(LanguageService languageService) {
        this.languageService = languageService;
    }

    public int count() {
        return npcs.size();
    }

    /**
     * Oldest first by createdAt. Stream.toList gives an unmodifiable snapshot, so callers cannot
     * change the registry through it.
     */
    public Collection<NpcData> all() { return npcs.values().stream().sorted(Comparator.comparing(NpcData::createdAt)).toList(); }

    /**
     * Counts records whose entity resolves through the Citizens bridge or the plain entity map. As
     * a side effect, runtimeEntity forgets plain mappings whose entity is no longer valid.
     */
    public int loadedNpcEntityCount() {
        int count = 0;
        for (UUID id : npcs.keySet()) {
            if (runtimeEntity(id).isPresent()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans every entity in every loaded world. An untagged entity counts as an orphan only when
     * it is a legacy named villager. A tagged entity with malformed text, an unknown id or a dead
     * record is also an orphan; every other tagged entity counts as runtime.
     */
    public DoctorReport diagnose() {
        Map<UUID, Integer> seen = new HashMap<>();
        int runtime = 0;
        int orphan = 0;
        int duplicate = 0;
        int far = 0;
        int unloaded = 0;
        int invalidHome = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                String raw = entity.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
                if (raw == null) {
                    if (isLegacyNamedNpc(entity)) orphan++;
                    continue;
                }
                UUID id = safeUuid(raw);
                if (id == null || !npcs.containsKey(id) || npcs.get(id).isDead()) {
                    orphan++;
                    continue;
                }
                runtime++;
                // merge returns the new count, so each extra entity counts once: three entities
                // for one id add 2 duplicates.
                if (seen.merge(id, 1, Integer::sum) > 1) duplicate++;
                NpcData data = npcs.get(id);
                if (data != null && data.location() != null && data.location().getWorld() == entity.getWorld()) {
                    // Allows 18 blocks beyond the wander radius before flagging an entity: a
                    // radius of 12 gives 30 blocks, compared against 900 squared.
                    double limit = plugin.configManager().npcWanderRadius() + 18D;
                    if (entity.getLocation().distanceSquared(data.location()) > limit * limit) far++;
                }
            }
        }
        // Second pass, over records: an NPC that should be visible because its home chunk is
        // loaded, but was neither seen as a tagged entity above nor found through Citizens, counts
        // as missing. Records in unloaded worlds, dead ones and DESPAWNED ones are not expected to
        // exist.
        for (NpcData data : npcs.values()) {
            if (!data.isWorldLoaded() || data.isDead() || data.state() == NpcState.DESPAWNED) continue;
            Location home = data.location();
            if (home == null || home.getWorld() == null) {
                invalidHome++;
                continue;
            }
            boolean chunkLoaded = home.getWorld().isChunkLoaded(home.getBlockX() >> 4, home.getBlockZ() >> 4);
            if (chunkLoaded && !seen.containsKey(data.id()) && citizensNpcBridge.entity(data.id()).isEmpty()) {
                unloaded++;
            }
        }
        // totalIssues adds every problem category; runtime and the registered count are
        // informational only.
        return new DoctorReport(npcs.size(), runtime, orphan, duplicate, unloaded, far, invalidHome,
                orphan + duplicate + far + invalidHome + unloaded);
    }

    /**
     * Takes a report, purges orphan and duplicate entities, rebuilds all entities from records,
     * then reports again. The last field receives the total number of registered records.
     */
    public DoctorFixResult doctorFix() {
        DoctorReport before = diagnose();
        int removed = purgeOrphanRuntimeEntities();
        respawnPersistedNpcs();
        return new DoctorFixResult(before, diagnose(), removed, npcs.size());
    }

    /**
     * Returns null instead of throwing on malformed tag text, so callers treat a bad tag like an
     * unknown id.
     */
    private UUID safeUuid(String value) {
        try { return UUID.fromString(value); } catch (IllegalArgumentException ex) { return null; }
    }

    /**
     * Cancels earlier timers first so a second call replaces tasks instead of stacking them.
     */
    public void startMovementTask() {
        if (movementTask != null) {
            movementTask.cancel();
        }
        if (settlementProtectionTask != null) {
            settlementProtectionTask.cancel();
        }
        if (routineTask != null) {
            routineTask.cancel();
            routineTask = null;
        }
        if (!listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(runtimeListener, plugin);
            listenerRegistered = true;
        }
        if (plugin.getConfig().getBoolean("npc-movement.enabled", true)) {
            // Converts seconds to ticks for both the first delay and the period: 5 seconds gives
            // 100 ticks.
            long ticks = plugin.configManager().npcWanderIntervalSeconds() * 20L;
            movementTask = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("npc_movement", this::tickMovement), ticks, ticks);
            // At least one second: a configured 0 or negative value still gives a period of 20
            // ticks.
            long routineTicks = Math.max(1L, plugin.getConfig().getInt("npc-movement.routines.update-seconds", 4)) * 20L;
            routineTask = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("npc_routines", this::tickRoutines), routineTicks, routineTicks);
        }
        // Settlement defense runs every 40 ticks, about two seconds, even when movement is
        // disabled.
        settlementProtectionTask = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("settlement_protection", this::repelHostilesFromSettlements), 40L, 40L);
        startRespawnTask();
    }

    public Optional<NpcData> find(UUID npcId) { return Optional.ofNullable(npcs.get(npcId)); }

    /**
     * The npcKey tag is checked first; only an untagged entity is looked up through the Citizens
     * bridge. Malformed tag text yields empty rather than an exception.
     */
    public Optional<NpcData> fromEntity(Entity entity) {
        String raw = entity.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
        if (raw == null) {
            return citizensNpcBridge.npcId(entity).flatMap(this::find);
        }
        try { return find(UUID.fromString(raw)); } catch (IllegalArgumentException ignored) { return Optional.empty(); }
    }

    /**
     * Tests only for the tag or a Citizens mapping, not for a live record, so entities of removed
     * or dead NPCs still count as NPC entities here.
     */
    public boolean isNpcEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        return entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)
                || citizensNpcBridge.npcId(entity).isPresent();
    }

    /**
     * Prefers the live entity position; otherwise falls back to the saved home, which may be null.
     * Dead NPCs have no entity, so they report their home.
     */
    public Location currentLocation(NpcData npc) {
        LivingEntity entity = runtimeEntity(npc.id()).orElse(null);
        return entity != null && entity.isValid() ? entity.getLocation() : npc.location();
    }

    public Optional<Location> findCurrentLocation(NpcData npc) {
        return npc == null ? Optional.empty() : Optional.ofNullable(currentLocation(npc));
    }

    /** Physical Bukkit entity, whether it is a classic generated entity or a Citizens NPC. */
    public Optional<Entity> runtimeEntity(NpcData npc) {
        return npc == null ? Optional.empty() : runtimeEntity(npc.id()).map(Entity.class::cast);
    }

    public List<NpcData> nearby(Location location, double radius, UUID excludeNpcId) {
        return nearby(location, radius, excludeNpcId, false);
    }

    /**
     * Distance is full 3D, Y included, and measured from each NPC's current location. Results are
     * sorted nearest first and returned as an immutable copy. With includeDead set, dead NPCs take
     * part at their home position.
     */
    private List<NpcData> nearby(Location location, double radius, UUID excludeNpcId, boolean includeDead) {
        if (location == null || location.getWorld() == null) {
            return List.of();
        }
        World world = location.getWorld();
        // Squared comparison avoids a square root per NPC: a radius of 56 is compared against
        // 3136.
        double radiusSquared = radius * radius;
        double originX = location.getX();
        double originY = location.getY();
        double originZ = location.getZ();
        List<Map.Entry<NpcData, Double>> matches = new java.util.ArrayList<>();
        for (NpcData npc : npcs.values()) {
            if (excludeNpcId != null && npc.id().equals(excludeNpcId)) {
                continue;
            }
            if (!includeDead && npc.isDead()) {
                continue;
            }
            Location current = currentLocation(npc);
            if (current == null || current.getWorld() != world) {
                continue;
            }
            double dx = current.getX() - originX;
            double dy = current.getY() - originY;
            double dz = current.getZ() - originZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared <= radiusSquared) {
                matches.add(Map.entry(npc, distanceSquared));
            }
        }
        matches.sort(Map.Entry.comparingByValue());
        List<NpcData> result = new java.util.ArrayList<>(matches.size());
        for (Map.Entry<NpcData, Double> match : matches) {
            result.add(match.getKey());
        }
        return List.copyOf(result);
    }

    /**
     * findSafeSpawn already searches around the requested point, offset by two blocks on X and Z;
     * createNpcAt then first tries that exact result as a prepared floor.
     */
    public NpcData createNpc(NpcProfession profession, Location location) {
        return createNpcAt(profession, findSafeSpawn(location));
    }

    public NpcData createNpcAt(NpcProfession profession, Location location) {
        // A fresh random structure id is unique to this NPC, so no other record references it.
        // Being non-blank, it also enables the prepared-spawn search in the four-argument
        // overload.
        return createNpcAt(profession, location, UUID.randomUUID().toString());
    }

    public NpcData createNpcAt(NpcProfession profession, Location location, String structureId) {
        return createNpcAt(profession, location, structureId, null);
    }

    public NpcData createNpcAt(NpcProfession profession, Location location, String structureId, String settlementId) {
        // Construction often finishes at the surface, but the house floor is intentionally a few
        // blocks lower. Exact placement on the real floor keeps new citizens out of the terrain.
        // Placement falls through three stages: the exact requested block, then a prepared floor
        // within 5 blocks when the NPC has a structure, then the broader vertical search of
        // findSafeSpawn.
        Location spawn = exactSafeAt(location);
        if (spawn == null && structureId != null && !structureId.isBlank()) {
            spawn = findPreparedSpawn(location, 5);
        }
        if (spawn == null) {
            spawn = findSafeSpawn(location);
        }
        UUID id = UUID.randomUUID();
        NpcData data = new NpcData(id, randomName(profession, spawn), profession, randomPersonality(profession), spawn, NpcState.ACTIVE, structureId, settlementId, null, Instant.now());
        // The record is persisted before it enters the map and index. Settlement caches are
        // cleared because membership changed, and the entity is spawned before a generated name is
        // requested.
        repository.upsert(data);
        npcs.put(id, data);
        indexHome(data);
        settlementAreas.clear();
        spawnEntity(data);
        requestGroqName(data);
        return data;
    }

    /**
     * Settlement id for cohesion rules. A saved settlement id is used directly; other citizens
     * derive a deterministic fallback from nearby saved NPCs.
     */
    public Optional<String> settlementId(NpcData npc) {
        if (npc == null) return Optional.empty();
        if (npc.settlementId() != null && !npc.settlementId().isBlank()) return Optional.of(npc.settlementId());
        Location origin = currentLocation(npc);
        if (origin == null || origin.getWorld() == null) return Optional.empty();
        // Radius 56 includes dead NPCs and the NPC itself. At least two NPCs with structure ids
        // must be nearby; all of them then resolve to the lexicographically smallest id, so homes
        // "a1" and "b2" both yield "a1".
        List<NpcData> nearby = nearby(origin, 56, null, true).stream()
                .filter(data -> data.structureId() != null && !data.structureId().isBlank())
                .toList();
        if (nearby.size() < 2) return Optional.empty();
        return nearby.stream()
                .map(NpcData::structureId)
                .filter(id -> id != null && !id.isBlank())
                .min(String::compareTo);
    }

    /** Living and dead members of the same settlement. NPCs without a saved settlement use its live area. */
    public List<NpcData> settlementMembers(NpcData npc) {
        Optional<String> rawId = settlementId(npc);
        if (rawId.isEmpty()) return List.of();
        String id = rawId.get();
        // Only records whose saved settlementId matches count as tagged. A derived fallback id
        // usually matches none, and then the members are the NPCs within 56 blocks, ordered by
        // distance rather than by creation time.
        List<NpcData> tagged = npcs.values().stream()
                .filter(data -> id.equals(data.settlementId()))
                .sorted(Comparator.comparing(NpcData::createdAt))
                .toList();
        if (!tagged.isEmpty()) return tagged;
        Location origin = currentLocation(npc);
        return origin == null ? List.of() : nearby(origin, 56, null, true);
    }

    /** Changes an NPC's visible and database name, then updates the runtime entity immediately. */
    public void renameNpc(UUID npcId, String newName) {
        NpcData npc = npcs.get(npcId);
        if (npc == null || newName == null || newName.isBlank()) return;
        // Duplicates are compared case-insensitively: renaming to "milo" fails when another NPC is
        // called "Milo". Every rejection is silent.
        boolean duplicate = npcs.values().stream()
                .anyMatch(other -> !other.id().equals(npcId) && other.name().equalsIgnoreCase(newName));
        if (duplicate) return;
        npc.name(newName);
        repository.upsert(npc);
        // The display format matches spawnEntity's, so the bracketed profession label stays intact
        // for isLegacyNamedNpc.
        runtimeEntity(npcId).ifPresent(entity -> entity.setCustomName(ChatColor.GREEN + npc.name() + ChatColor.GRAY + " [" + label(npc.profession()) + "]"));
    }

    private void requestGroqName(NpcData npc) {
        if (groqDialogueService == null) {
            return;
        }
        // Send an immutable snapshot of the existing names to the asynchronous call.
        List<String> existingNames = npcs.values().stream().map(NpcData::name).toList();
        // When the callback runs, it checks that the NPC still exists, since it may have been
        // removed meanwhile. renameNpc also rejects names that have since become duplicates, so a
        // collision with an NPC created after the snapshot is dropped.
        groqDialogueService.suggestNpcName(npc.profession(), npc.personality(), existingNames, name -> {
            if (name != null && !name.isBlank() && npcs.containsKey(npc.id())) {
                renameNpc(npc.id(), name);
            }
        });
    }

    public NpcData createRandomNpc(Location location) {
        NpcProfession[] values = NpcProfession.values();
        // Uniform choice among all professions.
        NpcProfession profession = values[ThreadLocalRandom.current().nextInt(values.length)];
        return createNpc(profession, location);
    }

    /**
     * Order matters: the entity goes first, then quests and memories are retired while the record
     * and its name are still available, then the database row, then every in-memory trace. An
     * unknown id is tolerated at every step.
     */
    public void remove(UUID npcId) {
        despawnRuntimeEntity(npcId);
        retireNpcData(npcId, npcs.get(npcId));
        repository.delete(npcId);
        NpcData removed = npcs.remove(npcId);
        if (removed != null) {
            unindexHome(removed);
        }
        settlementAreas.clear();
        movementPausedUntil.remove(npcId);
        frozenNpcs.remove(npcId);
        followTargets.remove(npcId);
        patrolIndex.remove(npcId);
    }

    /**
     * Removes one NPC and, only when no other NPC still needs it, its generated building.
     *
     * @return number of restored blocks
     */
    public int removeWithGeneratedStructure(UUID npcId) {
        // The record is taken out before the reference check, so the NPC itself never keeps its
        // own structure alive. A settlement id still used by a neighbor keeps that building. An
        // NPC whose world is unloaded is removed without restoring any blocks.
        NpcData removed = npcs.get(npcId);
        if (removed == null) {
            remove(npcId);
            return 0;
        }
        remove(npcId);
        int restored = 0;
        if (removed.isWorldLoaded()) {
            for (String structureId : structuresToRestore(removed)) {
                if (!isStructureReferenced(structureId)) {
                    restored += blockRepository.restore(structureId);
                }
            }
        }
        return restored;
    }

    /**
     * Removes every NPC and gradually restores their generated structures, together with
     * structures that no NPC references anymore.
     */
    public RemovalSummary removeAllWithGeneratedStructures() {
        int removed = 0;
        // Works on a snapshot because records are removed from the map inside the loop below.
        List<NpcData> snapshot = new ArrayList<>(npcs.values());
        Set<String> referencedByLivingNpcs = new HashSet<>();
        Set<String> generatedByLoadedNpcs = new LinkedHashSet<>();
        Set<String> structuresToRestore = new LinkedHashSet<>();
        // Collects the settlement ids of all NPCs; a structure id that doubles as some NPC's
        // settlement id is then not queued per NPC and is handled through the settlement list
        // instead.
        for (NpcData remaining : snapshot) {
            if (remaining.settlementId() != null && !remaining.settlementId().isBlank()) {
                referencedByLivingNpcs.add(remaining.settlementId());
            }
        }
        for (NpcData candidate : snapshot) {
            if (!candidate.isWorldLoaded()) {
                continue;
            }
            if (candidate.settlementId() != null && !candidate.settlementId().isBlank()) {
                generatedByLoadedNpcs.add(candidate.settlementId());
            }
            if (candidate.structureId() != null && !candidate.structureId().isBlank()
                    && !referencedByLivingNpcs.contains(candidate.structureId())) {
                structuresToRestore.add(candidate.structureId());
            }
        }
        for (NpcData data : snapshot) {
            despawnRuntimeEntity(data.id());
            retireNpcData(data.id(), data);
            repository.delete(data.id());
            npcs.remove(data.id());
            unindexHome(data);
            movementPausedUntil.remove(data.id());
            frozenNpcs.remove(data.id());
            followTargets.remove(data.id());
            patrolIndex.remove(data.id());
            removed++;
        }
        settlementAreas.clear();
        List<String> toRestore = new ArrayList<>(structuresToRestore);
        // Restoration order is per-NPC structures, then settlements of loaded NPCs, then recorded
        // structures that nothing references. Duplicates across these lists are not filtered here.
        toRestore.addAll(generatedByLoadedNpcs);
        toRestore.addAll(orphanStructureIds(toRestore));
        int totalBlocks = 0;
        for (String structureId : toRestore) {
            // Block totals are counted before gradual restoration starts, so the summary reports
            // pending blocks at scheduling time.
            totalBlocks += blockRepository.pendingBlocks(structureId);
        }
        if (!toRestore.isEmpty()) blockRepository.restoreGradually(toRestore);
        // Purging last removes any tagged or legacy entity left in loaded worlds now that no
        // record backs it.
        int purged = purgeOrphanRuntimeEntities();
        return new RemovalSummary(removed, totalBlocks, purged);
    }

    /**
     * At most two ids, structure first; the settlement id is skipped when it equals the structure
     * id.
     */
    private List<String> structuresToRestore(NpcData removed) {
        List<String> structures = new ArrayList<>(2);
        if (removed.structureId() != null && !removed.structureId().isBlank()) {
            structures.add(removed.structureId());
        }
        if (removed.settlementId() != null && !removed.settlementId().isBlank() && !structures.contains(removed.settlementId())) {
            structures.add(removed.settlementId());
        }
        return structures;
    }

    /**
     * Matches either field of any record still in the map, dead NPCs included, so a dead resident
     * keeps its building.
     */
    private boolean isStructureReferenced(String structureId) {
        for (NpcData other : npcs.values()) {
            if (structureId.equals(other.structureId()) || structureId.equals(other.settlementId())) return true;
        }
        return false;
    }

    /** Closes the quests of a removed NPC and deletes its memories and relationships. */
    private void retireNpcData(UUID npcId, NpcData npc) {
        // Each cleanup step has its own try block, so a quest failure does not prevent the
        // database cleanup. Both failures are only logged, letting removal continue.
        try {
            questManager.retireNpc(npcId, npc == null ? null : npc.name());
        } catch (RuntimeException error) {
            plugin.getLogger().warning("Could not close the quests of NPC " + npcId + ": " + error.getMessage());
        }
        try {
            DatabaseMaintenance.deleteNpcData(plugin.databaseManager().connection(), npcId);
        } catch (SQLException | RuntimeException error) {
            plugin.getLogger().warning("Could not delete memories and relationships of NPC " + npcId + ": " + error.getMessage());
        }
    }

    /**
     * Recorded structures that are not already planned, not referenced by any NPC and not
     * being restored. Nothing is returned while a settlement is being built.
     */
    private List<String> orphanStructureIds(Collection<String> alreadyPlanned) {
        if (plugin.npcGenerationManager() != null && plugin.npcGenerationManager().building()) {
            plugin.getLogger().info("npc clear: a settlement is being built, structures without an NPC are kept this time.");
            return List.of();
        }
        List<String> orphans = new ArrayList<>();
        // With no records left, isStructureReferenced is false for every id, so each recorded
        // structure that is not already planned and not mid-restore qualifies. A listing failure
        // keeps whatever was collected before it.
        try {
            for (String structureId : blockRepository.structureIds()) {
                if (!alreadyPlanned.contains(structureId) && !isStructureReferenced(structureId)
                        && !blockRepository.isRestoring(structureId)) {
                    orphans.add(structureId);
                }
            }
        } catch (RuntimeException error) {
            plugin.getLogger().
                    warning("Could not list structures without an NPC: " + error.getMessage());
        }
        return orphans;
    }

    /** Safe preview of how many blocks the removal of this NPC would restore. */
    public int removalBlockCount(UUID npcId) {
        // Applies the same rule as removeWithGeneratedStructure, but excludes this NPC in the
        // comparison instead of removing it, so nothing changes. An unloaded world gives 0 because
        // removal would restore nothing there.
        NpcData npc = npcs.get(npcId);
        if (npc == null || !npc.isWorldLoaded()) {
            return 0;
        }
        int count = 0;
        for (String structureId : structuresToRestore(npc)) {
            boolean stillUsed = false;
            for (NpcData other : npcs.values()) {
                if (!other.id().equals(npcId)
                        && (structureId.equals(other.structureId()) || structureId.equals(other.settlementId()))) {
                    stillUsed = true;
                    break;
                }
            }
            if (!stillUsed) {
                count += blockRepository.pendingBlocks(structureId);
            }
        }
        return count;
    }

    /** Configured delay, in minutes, before a dead NPC respawns. */
    public int respawnMinutes() {
        // Negative configuration is clamped to 0, which revives at the next respawn check.
        return Math.max(0, plugin.getConfig().getInt("npc-death.respawn-minutes", 20));
    }

    /** Rounded, non-negative time before a dead NPC can be placed back in its home. */
    public long minutesUntilRespawn(NpcData npc) {
        if (npc == null || !npc.isDead()) return 0;
        long remainingMillis = Math.max(0L, npc.respawnAt() - System.currentTimeMillis());
        // Rounds up to whole minutes: 1 ms gives 1, 60,001 ms gives (60,001 + 59,999) / 60,000 =
        // 2, and 0 gives 0.
        return (remainingMillis + 59_999L) / 60_000L;
    }

    /** Marks death and schedules the automatic reappearance. The citizen disappears immediately. */
    public boolean markDead(UUID npcId) {
        NpcData npc = npcs.get(npcId);
        if (npc == null || npc.isDead()) return false;
        Location deathLocation = currentLocation(npc);
        // Keep a copy of where the NPC died for the announcement.
        if (deathLocation != null) deathLocation = deathLocation.clone();
        npc.state(NpcState.DEAD);
        // For example, 20 minutes puts respawnAt at now + 1,200,000 ms. The state is saved before
        // the entity disappears; if saving fails, the death still applies in memory.
        npc.respawnAt(System.currentTimeMillis() + respawnMinutes() * 60_000L);
        try {
            repository.upsert(npc);
        } catch (RuntimeException error) {
            plugin.getLogger().warning("Could not save the death of NPC " + npcId + ": " + error.getMessage());
        }
        // Every per-NPC runtime entry is dropped, so a revived NPC starts with no pause, freeze,
        // follow order or patrol position.
        despawnRuntimeEntity(npcId);
        movementPausedUntil.remove(npcId);
        frozenNpcs.remove(npcId);
        followTargets.remove(npcId);
        patrolIndex.remove(npcId);
        announceDeath(npc, deathLocation);
        return true;
    }

    /** Immediately revives an NPC and makes it visible at its home. */
    public boolean revive(UUID npcId) {
        NpcData npc = npcs.get(npcId);
        if (npc == null || !npc.isDead()) return false;
        npc.state(NpcState.ACTIVE);
        npc.respawnAt(0);
        try {
            repository.upsert(npc);
        } catch (RuntimeException error) {
            plugin.getLogger().warning("Could not save the respawn of NPC " + npcId + ": " + error.getMessage());
        }
        // An entity only appears now if the home chunk is loaded; otherwise the chunk load
        // listener spawns it later. The announcement is sent either way.
        ensureRuntimeEntity(npc);
        announceRespawn(npc);
        return true;
    }

    private void startRespawnTask() {
        if (respawnTask != null) respawnTask.cancel();
        // A ten-second check keeps the delay accurate while messages are rounded to whole minutes.
        respawnTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::reviveDue, 100L, 200L);
    }

    private void reviveDue() {
        long now = System.currentTimeMillis();
        // Iterates a copy of the values, so the scan is independent of concurrent map changes.
        for (NpcData npc : new ArrayList<>(npcs.values())) {
            if (npc.isDead() && npc.respawnAt() <= now) revive(npc.id());
        }
    }

    private double announceRadius() {
        // Zero or a negative value disables the proximity messages in playersNear.
        return Math.max(0, plugin.getConfig().getDouble("npc-death.announce-radius", 48.0));
    }

    private void announceDeath(NpcData npc, Location location) {
        if (languageService == null) return;
        // At least one minute, so a zero respawn delay never produces a "0 minutes" message.
        long minutes = Math.max(1, minutesUntilRespawn(npc));
        // Mourning goes only to players near the death spot, falling back to the home. The quest
        // notice below goes to every online player whose active quest comes from this NPC,
        // regardless of distance.
        for (Player player : playersNear(location == null ? npc.location() : location)) {
            player.sendMessage(languageService.text(player, "npc_died_mourning", "npc", npc.name(), "minutes", minutes));
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            for (QuestData quest : questManager.activeQuests(player)) {
                if (!quest.npcId().equals(npc.id())) continue;
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player,
                        "npc_died_quest_paused", "npc", npc.name(), "title", questManager.questTitle(player, quest),
                        "minutes", minutes));
            }
        }
    }

    private void announceRespawn(NpcData npc) {
        if (languageService == null) return;
        // Proximity is measured from the home, where ensureRuntimeEntity places the revived NPC.
        for (Player player : playersNear(npc.location())) {
            player.sendMessage(languageService.text(player, "npc_respawned", "npc", npc.name()));
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            for (QuestData quest : questManager.activeQuests(player)) {
                if (!quest.npcId().equals(npc.id())) continue;
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player,
                        "npc_respawned_quest", "npc", npc.name(), "title", questManager.questTitle(player, quest)));
            }
        }
    }

    /**
     * Same-world players within the configured radius, compared squared: 48 blocks gives 2304.
     */
    private List<Player> playersNear(Location location) {
        double radius = announceRadius();
        if (radius <= 0 || location == null || location.getWorld() == null) return List.of();
        double radiusSquared = radius * radius;
        List<Player> players = new ArrayList<>();
        for (Player player : location.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(location) <= radiusSquared) {
                players.add(player);
            }
        }
        return players;
    }

    /** Removes runtime actors no longer backed by a data record and duplicate actors of one NPC. */
    public int purgeOrphanRuntimeEntities() {
        int removed = 0;
        Map<UUID, Entity> kept = new HashMap<>();
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                String raw = entity.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
                if (raw == null) {
                    // Legacy villagers tagged only by name are not data-backed.
                    if (isLegacyNamedNpc(entity)) {
                        entity.remove();
                        removed++;
                    }
                    continue;
                }
                try {
                    UUID id = UUID.fromString(raw);
                    NpcData data = npcs.get(id);
                    boolean citizensNpc = citizensNpcBridge.manages(id);
                    // A classic entity must never replace the actual Citizens NPC for the same data id.
                    if (data == null || data.isDead() || (citizensNpc && !isCitizensEntity(entity))) {
                        entity.remove();
                        removed++;
                        continue;
                    }
                    Entity previous = kept.get(id);
                    // A previously kept entity that is no longer valid is replaced without
                    // counting a removal.
                    if (previous == null || !previous.isValid()) {
                        kept.put(id, entity);
                        continue;
                    }
                    Entity chosen = betterRuntimeEntity(previous, entity, data);
                    Entity discarded = chosen == previous ? entity : previous;
                    discarded.remove();
                    kept.put(id, chosen);
                    removed++;
                } catch (IllegalArgumentException ex) {
                    entity.remove();
                    removed++;
                }
            }
        }
        // Plain survivors are made non-persistent and re-registered, so the id maps point at
        // exactly the entity that was kept.
        for (Map.Entry<UUID, Entity> entry : kept.entrySet()) {
            Entity entity = entry.getValue();
            if (!entity.isValid() || isCitizensEntity(entity)) {
                continue;
            }
            entity.setPersistent(false);
            registerEntity(entry.getKey(), entity);
        }
        return removed;
    }

    /** Prefers a real Citizens NPC, then an entity marked as current, then the one nearest home. */
    private Entity betterRuntimeEntity(Entity first, Entity second, NpcData data) {
        boolean firstCitizens = isCitizensEntity(first);
        boolean secondCitizens = isCitizensEntity(second);
        if (firstCitizens != secondCitizens) return firstCitizens ? first : second;
        UUID current = entityByNpc.get(data.id());
        if (current != null) {
            if (current.equals(first.getUniqueId())) return first;
            if (current.equals(second.getUniqueId())) return second;
        }
        return distanceScore(second, data) < distanceScore(first, data) ? second : first;
    }

    private boolean isCitizensEntity(Entity entity) {
        // Entities carrying the "NPC" metadata key are treated as Citizens NPCs throughout this
        // class.
        return entity.hasMetadata("NPC");
    }

    private double distanceScore(Entity entity, NpcData data) {
        Location home = data.location();
        if (home == null || home.getWorld() == null || entity.getWorld() != home.getWorld()) {
            // An entity in another world, or a missing home, scores the maximum, so that entity
            // loses any comparison.
            return Double.MAX_VALUE;
        }
        return entity.getLocation().distanceSquared(home);
    }

    public void pauseMovement(UUID npcId, long untilMillis) {
        // The deadline is always recorded. Off the main thread nothing else happens, since entity
        // access belongs to the main thread; the movement tick then stops pathing while the pause
        // lasts.
        movementPausedUntil.merge(npcId, untilMillis, Math::max);
        if (!plugin.getServer().isPrimaryThread()) return;
        LivingEntity living = runtimeEntity(npcId).orElse(null);
        if (living == null) return;
        stopPathfinding(living);
        // Only plain mobs are frozen; Citizens NPCs just stop pathfinding. A mob that was already
        // unaware is not added to frozenNpcs, so it is never switched back on here.
        if (living instanceof Mob mob && !citizensNpcBridge.manages(npcId)) {
            boolean wasFrozen = frozenNpcs.contains(npcId);
            if (mob.isAware()) {
                mob.setAware(false);
                frozenNpcs.add(npcId);
            }
            // Schedule the release for when the pause ends.
            if (!wasFrozen && frozenNpcs.contains(npcId)) {
                long remainingMillis = untilMillis - System.currentTimeMillis();
                // Ticks until the deadline, rounded up by one: 3000 ms gives 61 ticks, and a
                // deadline already passed gives the minimum of 1.
                long ticks = Math.max(1L, remainingMillis / 50L + 1L);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> releaseIfUnpaused(npcId), ticks);
            }
        }
    }

    /** Deadline task that hands the NPC back to its own AI once the pause has elapsed. */
    private void releaseIfUnpaused(UUID npcId) {
        // Releases only what pauseMovement froze; a missing id means another path already released
        // it.
        if (!frozenNpcs.contains(npcId)) return; // released elsewhere or the NPC left the world
        Long until = movementPausedUntil.get(npcId);
        long remaining = until == null ? 0 : until - System.currentTimeMillis();
        if (remaining > 0) {
            // The pause was extended in the meantime: schedule again at the new deadline.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> releaseIfUnpaused(npcId), remaining / 50L + 1L);
            return;
        }
        releaseFrozen(npcId);
    }

    /** Gives a frozen NPC its AI back. */
    private void releaseFrozen(UUID npcId) {
        // Set membership is the guard, so a second release is harmless; awareness returns only if
        // the entity is still present.
        if (!frozenNpcs.remove(npcId)) return;
        runtimeEntity(npcId).ifPresent(entity -> {
            if (entity instanceof Mob mob) mob.setAware(true);
        });
    }

    /** Turns two nearby NPCs toward each other at the beginning of a conversation. */
    public void faceEachOther(UUID firstId, UUID secondId) {
        LivingEntity first = runtimeEntity(firstId).orElse(null);
        LivingEntity second = runtimeEntity(secondId).orElse(null);
        // Both entities must be valid and in the same world; otherwise nobody turns.
        if (first == null || second == null || !first.isValid() || !second.isValid()) return;
        if (first.getWorld() != second.getWorld()) return;
        faceToward(first, second.getLocation());
        faceToward(second, first.getLocation());
    }

    private void faceToward(LivingEntity entity, Location target) {
        Location from = entity.getLocation();
        double dx = target.getX() - from.getX();
        double dz = target.getZ() - from.getZ();
        // Below 0.001 squared (about 0.03 blocks) the horizontal direction is undefined, so the
        // rotation is skipped.
        if (dx * dx + dz * dz < 0.001) return;
        // Uses Minecraft's yaw convention, where 0 faces +Z: a target one block toward +X gives
        // atan2(-1, 0) = -90 degrees, which faces +X.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        Location rotated = from.clone();
        rotated.setYaw(yaw);
        rotated.setPitch(0f);
        // Pathfinding is stopped first so it does not turn the entity away again; the teleport
        // applies the new rotation in place.
        stopPathfinding(entity);
        entity.teleport(rotated);
    }

    /** Makes the NPC follow the player while the player stays within its wander radius. */
    public void follow(UUID npcId, Player player, long untilMillis) {
        // The follow order is recorded even when no entity is present. Any pause is cleared and
        // the mob unfrozen so the pathfinder can act; tickMovement continues the following.
        followTargets.put(npcId, new FollowTarget(player.getUniqueId(), untilMillis));
        movementPausedUntil.remove(npcId);
        releaseFrozen(npcId);
        NpcData npc = npcs.get(npcId);
        LivingEntity entity = runtimeEntity(npcId).orElse(null);
        if (npc == null || entity == null || !entity.isValid() || entity.getWorld() != player.getWorld()) return;
        Location home = npc.location();
        int radius = plugin.configManager().npcWanderRadius();
        // The first step happens only when the player is within the wander radius of home,
        // compared squared: radius 12 gives 144.
        if (home != null && home.getWorld() == player.getWorld() && player.getLocation().distanceSquared(home) <= radius * radius) {
            moveTo(entity, player.getLocation());
        }
    }

    public boolean stopFollowing(UUID npcId) { return followTargets.remove(npcId) != null; }

    /**
     * Recreates all runtime actors. Every NPC-owned entity is cleaned up first, then each saved
     * NPC whose world is loaded is spawned again.
     */
    public void respawnPersistedNpcs() {
        // Every tagged and legacy entity is removed first, so each NPC ends with at most one
        // entity. ensureRuntimeEntity then skips dead and DESPAWNED records and waits on unloaded
        // chunks.
        removeAllRuntimeNpcEntities();
        // NPCs whose world is not loaded keep their saved world and wait for it to load.
        Map<String, Integer> missingByWorld = new HashMap<>();
        for (NpcData npc : new ArrayList<>(npcs.values())) {
            if (!npc.isWorldLoaded()) {
                missingByWorld.merge(npc.world(), 1, Integer::sum);
                continue;
            }
            ensureRuntimeEntity(npc);
        }
        for (Map.Entry<String, Integer> entry : missingByWorld.entrySet()) {
            plugin.getLogger().info(entry.getValue() + " NPC(s) are waiting for world '" + entry.getKey()
                    + "' to load; their saved world is kept.");
        }
    }

    public void despawnAllRuntimeEntities() {
        // Timers and the listener are removed before entities, so no chunk event or movement tick
        // respawns an NPC during shutdown. Records are untouched and respawnPersistedNpcs can
        // rebuild everything.
        if (movementTask != null) {
            movementTask.cancel();
            movementTask = null;
        }
        if (settlementProtectionTask != null) {
            settlementProtectionTask.cancel();
            settlementProtectionTask = null;
        }
        if (routineTask != null) {
            routineTask.cancel();
            routineTask = null;
        }
        if (respawnTask != null) {
            respawnTask.cancel();
            respawnTask = null;
        }
        if (listenerRegistered) {
            HandlerList.unregisterAll(runtimeListener);
            listenerRegistered = false;
        }
        removeAllRuntimeNpcEntities();
    }

    public void despawnRuntimeEntity(UUID npcId) {
        // Both kinds of entity are cleared. If the plain entity is not loaded, getEntity finds
        // nothing and only the mapping is dropped.
        citizensNpcBridge.destroy(npcId);
        UUID entityId = entityByNpc.remove(npcId);
        if (entityId == null) return;
        npcByEntity.remove(entityId);
        Entity entity = plugin.getServer().getEntity(entityId);
        if (entity != null) entity.remove();
    }

    private void removeAllRuntimeNpcEntities() {
        // Removes any tagged entity or legacy named villager in loaded worlds, whether or not a
        // record backs it, then empties both id maps.
        citizensNpcBridge.destroyAll();
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING) != null
                        || isLegacyNamedNpc(entity)) entity.remove();
            }
        }
        entityByNpc.clear();
        npcByEntity.clear();
    }

    private void ensureRuntimeEntity(NpcData npc) {
        // Checks run in order: state, home, loaded chunk, Citizens, existing plain entity, and
        // only then a new spawn.
        if (npc.state() == NpcState.DESPAWNED || npc.isDead()) {
            return;
        }
        Location location = npc.location();
        if (location == null || location.getWorld() == null) {
            return;
        }
        // Never force-load a chunk; the chunk load event spawns the NPC later.
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            return;
        }
        // Citizens spawns the NPC when it can; otherwise a plain entity is used.
        if (citizensNpcBridge.ensureSpawned(npc.id(), location)) return;
        if (runtimeEntity(npc.id()).isPresent()) return;
        spawnEntity(npc);
    }

    /**
     * Keeps the two maps one-to-one: when an NPC moves to a new entity, the old entity's reverse
     * entry is dropped.
     */
    private void registerEntity(UUID npcId, Entity entity) {
        UUID entityId = entity.getUniqueId();
        UUID previous = entityByNpc.put(npcId, entityId);
        if (previous != null && !previous.equals(entityId)) npcByEntity.remove(previous);
        npcByEntity.put(entityId, npcId);
    }

    /**
     * The two-argument remove leaves the forward entry alone if the NPC was already re-registered
     * to a newer entity.
     */
    private void forgetEntity(UUID entityId) {
        UUID npcId = npcByEntity.remove(entityId);
        if (npcId != null) {
            entityByNpc.remove(npcId, entityId);
        }
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Chunk X fills the high 32 bits and Z the low 32 bits, unsigned: chunk (1, -1) gives
        // 0x1FFFFFFFF. onChunkLoad must build keys the same way.
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }

    /** Registers an NPC under the chunk of its home so chunk hydration need not scan all NPCs. */
    private void indexHome(NpcData npc) {
        // floor before the shift keeps negative coordinates in the right chunk: x = -0.5 floors to
        // -1 and -1 >> 4 = -1, whereas an int cast would give chunk 0.
        long key = chunkKey((int) Math.floor(npc.x()) >> 4, (int) Math.floor(npc.z()) >> 4);
        npcsByHomeChunk.computeIfAbsent(npc.world(), world -> new java.util.concurrent.ConcurrentHashMap<>())
                .computeIfAbsent(key, chunk -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                .add(npc.id());
    }

    private void unindexHome(NpcData npc) {
        Map<Long, Set<UUID>> byWorld = npcsByHomeChunk.get(npc.world());
        if (byWorld == null) {
            return;
        }
        // Computes the key from the same record fields as indexHome; the id is found only if the
        // home coordinates have not changed since indexing.
        long key = chunkKey((int) Math.floor(npc.x()) >> 4, (int) Math.floor(npc.z()) >> 4);
        Set<UUID> group = byWorld.get(key);
        if (group == null) {
            return;
        }
        group.remove(npc.id());
        if (group.isEmpty()) {
            byWorld.remove(key);
        }
    }

    /**
     * Runs a tick after entities load. Citizens entities are skipped. Tagged entities without a
     * live, ACTIVE, non-Citizens record are removed, and a second entity for an already resolved
     * NPC is removed too.
     */
    private void adoptLoadedEntities(List<Entity> entities) {
        for (Entity entity : entities) {
            if (!entity.isValid() || isCitizensEntity(entity)) continue;
            String raw = entity.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
            if (raw == null) {
                // Legacy NPCs had no persistent identity. They are disposable; NPCs with a stable
                // data id are adopted below instead.
                if (isLegacyNamedNpc(entity)) entity.remove();
                continue;
            }
            UUID npcId = safeUuid(raw);
            NpcData npc = npcId == null ? null : npcs.get(npcId);
            if (npc == null || npc.state() == NpcState.DESPAWNED || npc.isDead() || citizensNpcBridge.manages(npcId)) {
                entity.remove();
                continue;
            }
            LivingEntity existing = runtimeEntity(npcId).orElse(null);
            if (existing != null && !existing.getUniqueId().equals(entity.getUniqueId())) {
                // Keep a single physical actor so quests cannot be answered by a hidden duplicate.
                entity.remove();
                continue;
            }
            // Not persistent, so it is never saved with the world.
            entity.setPersistent(false);
            // An entity whose AI is off but which no pause is tracking gets its AI back.
            if (entity instanceof Mob mob && !mob.isAware() && !frozenNpcs.contains(npcId)) mob.setAware(true);
            registerEntity(npcId, entity);
        }
    }

    /**
     * Candidates come from the home-chunk index; ids removed in the meantime are simply skipped.
     */
    private void spawnMissing(Collection<UUID> candidates) {
        for (UUID id : candidates) {
            NpcData npc = npcs.get(id);
            if (npc != null) ensureRuntimeEntity(npc);
        }
    }

    /**
     * Every record saved in this world is passed to ensureRuntimeEntity; the logged count includes
     * dead and DESPAWNED records even though those are skipped.
     */
    private void onWorldLoaded(World world) {
        int hydrated = 0;
        for (NpcData npc : npcs.values()) {
            if (!world.getName().equals(npc.world())) continue;
            hydrated++;
            ensureRuntimeEntity(npc);
        }
        if (hydrated > 0) {
            // Settlement areas of this world could not be built while it was missing, so the cache
            // is cleared for the next lookup.
            settlementAreas.clear();
            plugin.getLogger().info("World '" + world.getName() + "' loaded: " + hydrated + " pending NPC(s) are active again.");
        }
    }

    /**
     * All handlers run at MONITOR priority and only observe; world changes are deferred to
     * scheduler tasks.
     */
    private final class RuntimeListener implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onEntitiesLoad(EntitiesLoadEvent event) {
            // The list is allocated only when the batch contains a tagged entity or legacy
            // villager, so ordinary entity loads cost one scan.
            List<Entity> candidates = null;
            for (Entity entity : event.getEntities()) {
                if (entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)
                        || isLegacyNamedNpc(entity)) {
                    if (candidates == null) candidates = new java.util.ArrayList<>();
                    candidates.add(entity);
                }
            }
            if (candidates == null) return;
            List<Entity> batch = candidates;
            plugin.getServer().getScheduler().runTask(plugin, () -> adoptLoadedEntities(batch));
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onEntitiesUnload(EntitiesUnloadEvent event) {
            // With no plain entities tracked there is nothing to forget; otherwise mappings of
            // unloading entities are dropped so lookups do not hold stale ids.
            if (npcByEntity.isEmpty()) return;
            for (Entity entity : event.getEntities()) forgetEntity(entity.getUniqueId());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onChunkLoad(ChunkLoadEvent event) {
            // Only NPCs whose home lies in this chunk are considered, found in one lookup instead
            // of scanning all records.
            Map<Long, Set<UUID>> byWorld = npcsByHomeChunk.get(event.getWorld().getName());
            if (byWorld == null) return;
            Set<UUID> candidates = byWorld.get(chunkKey(event.getChunk().getX(), event.getChunk().getZ()));
            if (candidates == null || candidates.isEmpty()) return;
            // Schedule a snapshot: the live indexed set may be mutated while the two-tick spawn
            // delay elapses.
            List<UUID> batch = List.copyOf(candidates);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> spawnMissing(batch), 2L);
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onWorldLoad(WorldLoadEvent event) {
            World world = event.getWorld();
            // Hydration waits one tick after the world load event.
            plugin.getServer().getScheduler().runTask(plugin, () -> onWorldLoaded(world));
        }
    }

    /**
     * Matching is a substring search for "[Label]" in a villager's custom name. Plain villagers
     * spawned here match by that name as well as by their tag; piglins never match.
     */
    private boolean isLegacyNamedNpc(Entity entity) {
        if (!(entity instanceof Villager)) return false;
        String customName = entity.getCustomName();
        if (customName == null) return false;
        for (NpcProfession profession : NpcProfession.values()) {
            if (customName.contains("[" + label(profession) + "]")) return true;
        }
        return false;
    }

    private LivingEntity spawnEntity(NpcData npc) {
        // Never leave two actors for the same NPC.
        despawnRuntimeEntity(npc.id());
        Location spawnLocation = npc.location();
        if (spawnLocation == null || spawnLocation.getWorld() == null) return null;

        // A present result from the Citizens bridge ends the method; tagging, naming and
        // registration below apply only to plain entities.
        LivingEntity citizensEntity = citizensNpcBridge.spawn(
                npc,
                spawnLocation,
                label(npc.profession())
        ).orElse(null);
        if (citizensEntity != null) return citizensEntity;

        // Without Citizens a plain villager is spawned; in the Nether a piglin is used instead.
        LivingEntity living = (LivingEntity) spawnLocation.getWorld().spawnEntity(spawnLocation,
                npcEntityType(spawnLocation.getWorld()));
        living.setAI(true);
        living.setInvulnerable(false);
        living.setRemoveWhenFarAway(false);
        // Not saved with the chunk, and kept while loaded. After an unload, the chunk load
        // listener recreates the entity from its record through the home index.
        living.setPersistent(false);
        registerEntity(npc.id(), living);
        living.setCustomName(ChatColor.GREEN + npc.name() + ChatColor.GRAY + " [" + label(npc.profession()) + "]");
        living.setCustomNameVisible(true);
        // The tag holds the record id as text; every lookup in this class reads it back with
        // UUID.fromString.
        living.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, npc.id().toString());
        if (living instanceof Villager villager) {
            villager.setVillagerType(visualType(npc));
            villager.setProfession(switch (npc.profession()) {
                case FARMER -> Villager.Profession.FARMER;
                case BLACKSMITH -> Villager.Profession.TOOLSMITH;
                case MERCHANT -> Villager.Profession.CARTOGRAPHER;
                case FISHERMAN -> Villager.Profession.FISHERMAN;
                case ADVENTURER -> Villager.Profession.WEAPONSMITH;
                case MINER -> Villager.Profession.MASON;
                case ALCHEMIST -> Villager.Profession.CLERIC;
                case LIBRARIAN -> Villager.Profession.LIBRARIAN;
                case GUARD -> Villager.Profession.ARMORER;
                case HUNTER -> Villager.Profession.BUTCHER;
                case TRAVELER -> Villager.Profession.NONE;
            });
            // In Minecraft a villager with no experience can lose its profession without a
            // workstation; at least one point keeps the assigned one.
            villager.setVillagerExperience(Math.max(1, villager.getVillagerExperience()));
        }
        if (living instanceof Mob mob) {
            mob.setTarget(null);
        }
        return living;
    }

    /**
     * Piglins are not Villagers, so the profession and skin settings in spawnEntity do not apply
     * to them.
     */
    private EntityType npcEntityType(World world) {
        return world.getEnvironment() == World.Environment.NETHER
                ? EntityType.PIGLIN
                : EntityType.VILLAGER;
    }

    /**
     * For each NPC: a missing entity is respawned; an NPC in another world than its home is
     * skipped; following wins over everything; pauses and watching players stop movement; a
     * straying entity is teleported back; otherwise it may walk to a destination.
     */
    private void tickMovement() {
        int radius = plugin.configManager().npcWanderRadius();
        boolean routines = routinesEnabled();
        double activeRadius = routineActiveRadius();
        for (NpcData npc : npcs.values()) {
            LivingEntity entity = runtimeEntity(npc.id()).orElse(null);
            if (entity == null || !entity.isValid()) {
                ensureRuntimeEntity(npc);
                continue;
            }
            Location home = npc.location();
            if (home == null || home.getWorld() == null || entity.getWorld() != home.getWorld()) continue;
            if (entity instanceof Mob mob) mob.setTarget(null);
            if (tickFollow(npc, entity, home)) continue;
            if (isMovementPaused(npc.id())) {
                stopPathfinding(entity);
                continue;
            }
            if (hasNearbyFocusedPlayer(entity)) {
                stopPathfinding(entity);
                continue;
            }
            // Radius 12 allows 18 blocks, 324 squared, before the teleport home.
            double maxDistanceSquared = (double) (radius + 6) * (radius + 6);
            if (entity.getLocation().distanceSquared(home) > maxDistanceSquared) {
                Location safe = safeAt(home);
                if (safe != null) entity.teleport(safe);
                continue;
            }
            if (routines) {
                // Daytime routines run here, only near players; nights are handled by tickRoutines.
                if (!hasPlayerWithin(entity, activeRadius) || isNightOrStorm(entity.getWorld())
                        || ThreadLocalRandom.current().nextDouble() > 0.55) continue;
                Location target = dayRoutineTarget(npc, home, radius);
                if (target != null) moveTo(entity, target);
                continue;
            }
            boolean stormOrNight = isNightOrStorm(entity.getWorld());
            // Routines off at night or in a storm: an NPC more than 3 blocks (9 squared) from home
            // walks back; closer ones wander 20% of ticks within a third of the radius, at least 2
            // blocks (radius 12 gives 4).
            if (stormOrNight && entity.getLocation().distanceSquared(home) > 9) {
                Location safe = safeAt(home);
                if (safe != null) moveTo(entity, safe);
                continue;
            }
            // Occasionally walk to a nearby destination; the pathfinder chooses the real path.
            if (ThreadLocalRandom.current().nextDouble() > (stormOrNight ? 0.20 : 0.55)) continue;
            Location destination = stormOrNight
                    ? randomSafeNear(home, Math.max(2, radius / 3))
                    : routineTarget(npc, home, radius);
            if (destination != null) moveTo(entity, destination);
        }
    }

    /** Weather, day and night do not depend on NPC identity, so one world query serves every NPC. */
    private boolean isNightOrStorm(World world) {
        long time = world.getTime();
        // Night spans world time 12,500 through the wrap-around up to 1,000, covering dusk to
        // dawn; any storm counts as well.
        return world.hasStorm() || time >= 12_500L || time <= 1_000L;
    }

    private boolean routinesEnabled() {
        return plugin.getConfig().getBoolean("npc-movement.routines.enabled", true);
    }

    private double routinePlazaChance() {
        // Clamped to 0..1.
        return Math.max(0, Math.min(1, plugin.getConfig().getDouble("npc-movement.routines.plaza-chance", 0.25)));
    }

    private double routineActiveRadius() {
        // At least 8 blocks, so a tiny configured value still leaves routines active close to a
        // player.
        return Math.max(8, plugin.getConfig().getDouble("npc-movement.routines.active-player-radius", 64.0));
    }

    /**
     * Night and storm routine near players: guards walk their patrol route, everyone else returns
     * to their exact home spot and stays there.
     */
    private void tickRoutines() {
        if (!routinesEnabled()) return;
        double activeRadius = routineActiveRadius();
        // The night check is made once per world per run and reused for every NPC there.
        Map<World, Boolean> nightCache = new HashMap<>();
        for (NpcData npc : npcs.values()) {
            // Cheap lookup first: skip NPCs without a runtime entity.
            UUID npcId = npc.id();
            // NPCs with neither a plain mapping nor Citizens management are skipped before any
            // entity lookup.
            if (!entityByNpc.containsKey(npcId) && !citizensNpcBridge.manages(npcId)) continue;
            LivingEntity entity = runtimeEntity(npcId).orElse(null);
            if (entity == null) continue;
            World world = entity.getWorld();
            if (!nightCache.computeIfAbsent(world, this::isNightOrStorm)) continue;
            Location home = npc.location();
            if (home == null || home.getWorld() != world) continue;
            if (followTargets.containsKey(npc.id()) || isMovementPaused(npc.id())) continue;
            if (!hasPlayerWithin(entity, activeRadius)) continue;
            if (hasNearbyFocusedPlayer(entity)) {
                stopPathfinding(entity);
                continue;
            }
            if (npc.profession() == NpcProfession.GUARD) {
                patrolStep(npc, entity, home);
                continue;
            }
            // More than 1.5 blocks from home (2.25 squared) walks back; closer NPCs have
            // pathfinding stopped so they stay put.
            if (entity.getLocation().distanceSquared(home) > 2.25) {
                // Walk back to the exact home spot when possible.
                Location anchor = exactSafeAt(home);
                if (anchor == null) anchor = safeAt(home);
                if (anchor != null) moveTo(entity, anchor);
                continue;
            }
            stopPathfinding(entity);
        }
    }

    /** Day destinations: sometimes the settlement plaza, otherwise a walkable spot near home inside the settlement. */
    private Location dayRoutineTarget(NpcData npc, Location home, int radius) {
        // With a plaza chance of 0.25, about one call in four tries a dry spot within 4 blocks of
        // the centroid. Failing that, up to four routineTarget picks must be dry and inside the
        // area; null means no move this tick.
        SettlementArea area = settlementArea(npc);
        if (area != null && ThreadLocalRandom.current().nextDouble() < routinePlazaChance()) {
            Location plaza = walkableNear(area.center(), 4);
            if (plaza != null) return plaza;
        }
        for (int attempt = 0; attempt < 4; attempt++) {
            Location target = routineTarget(npc, home, radius);
            if (target != null && isWalkable(target) && insideArea(area, target)) return target;
        }
        return null;
    }

    /** Guards walk their settlement (or the local) route point by point. */
    private void patrolStep(NpcData npc, LivingEntity entity, Location home) {
        SettlementArea area = settlementArea(npc);
        // Uses the settlement route when it has at least two points, otherwise a four-point square
        // around home.
        List<Location> points = area != null && area.patrolPoints().size() >= 2
                ? area.patrolPoints() : localPatrol(home);
        int size = points.size();
        // Starting index comes from the id hash, so guards of one settlement start at different
        // points; floorMod keeps negative hashes in range.
        int index = patrolIndex.computeIfAbsent(npc.id(), id -> Math.floorMod(id.hashCode(), size));
        Location location = entity.getLocation();
        for (int attempt = 0; attempt < size; attempt++) {
            Location point = points.get(Math.floorMod(index, size));
            double dx = point.getX() - location.getX();
            double dz = point.getZ() - location.getZ();
            // Points within 3 blocks horizontally (9 squared) count as reached; unloaded points
            // are skipped without loading them.
            if (dx * dx + dz * dz <= 9.0 || point.getWorld() == null
                    || !point.getWorld().isChunkLoaded(point.getBlockX() >> 4, point.getBlockZ() >> 4)) {
                index++;
                continue;
            }
            Location safe = safeAt(point);
            if (safe == null || !isWalkable(safe) || !insideArea(area, safe)) {
                index++;
                continue;
            }
            patrolIndex.put(npc.id(), Math.floorMod(index, size));
            moveTo(entity, safe);
            return;
        }
        // After a full failed lap the index has grown by exactly size, so the stored value is
        // unchanged.
        patrolIndex.put(npc.id(), Math.floorMod(index, size));
    }

    /**
     * Four points 6 blocks away in the cardinal directions at home height; safeAt later adjusts
     * each by up to 8 blocks vertically.
     */
    private List<Location> localPatrol(Location home) {
        return List.of(home.clone().add(6, 0, 0), home.clone().add(0, 0, 6),
                home.clone().add(-6, 0, 0), home.clone().add(0, 0, -6));
    }

    private boolean hasPlayerWithin(LivingEntity entity, double radius) {
        double radiusSquared = radius * radius;
        Location from = entity.getLocation();
        for (Player player : entity.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(from) <= radiusSquared) return true;
        }
        return false;
    }

    /**
     * A null area means no restriction. The check is horizontal only, and a location in another
     * world is outside.
     */
    private boolean insideArea(SettlementArea area, Location location) {
        if (area == null) return true;
        Location center = area.center();
        if (center.getWorld() != location.getWorld()) return false;
        double dx = location.getX() - center.getX();
        double dz = location.getZ() - center.getZ();
        return dx * dx + dz * dz <= area.radius() * area.radius();
    }

    /**
     * Settlement geography: the plaza is the centroid of the members' homes, the area reaches 10
     * blocks past the farthest member (at least 16), and the patrol route passes each home at 60%
     * of its distance from the plaza, ordered by angle. Cached per settlement.
     */
    private SettlementArea settlementArea(NpcData npc) {
        String settlementId = npc.settlementId();
        if (settlementId == null || settlementId.isBlank()) return null;
        SettlementArea cached = settlementAreas.get(settlementId);
        if (cached != null && cached.center().isWorldLoaded()) return cached;
        World world = plugin.getServer().getWorld(npc.world());
        if (world == null) return null;
        // Members are taken from saved homes, not live positions, in the same world as this NPC.
        List<Location> members = new ArrayList<>();
        for (NpcData candidate : npcs.values()) {
            if (settlementId.equals(candidate.settlementId()) && npc.world().equals(candidate.world())) {
                members.add(new Location(world, candidate.x(), candidate.y(), candidate.z()));
            }
        }
        // With fewer than two members, null is returned and nothing is cached, so the computation
        // repeats on every call.
        if (members.size() < 2) return null;
        double ax = 0, ay = 0, az = 0;
        for (Location member : members) {
            ax += member.getX();
            ay += member.getY();
            az += member.getZ();
        }
        Location center = new Location(world, ax / members.size(), ay / members.size(), az / members.size());
        double farthest = 0;
        for (Location member : members) {
            farthest = Math.max(farthest, Math.hypot(member.getX() - center.getX(), member.getZ() - center.getZ()));
        }
        // Example: homes at x = 0 and x = 20 on one line give center 10 and farthest 10, so radius
        // max(16, 20) = 20 and patrol points at x = 4 and x = 16.
        double radius = Math.max(16, farthest + 10) ;
        // Order the patrol route by angle around the plaza for a natural walking loop.
        members.sort(Comparator.comparingDouble(location ->
                Math.atan2(location.getZ() - center.getZ(), location.getX() - center.getX())));
        List<Location> patrol = new ArrayList<>(members.size());
        for (Location member : members) {
            patrol.add(new Location(world, center.getX() + (member.getX() - center.getX()) * 0.6,
                    center.getY() + (member.getY() - center.getY()) * 0.6,
                    center.getZ() + (member.getZ() - center.getZ()) * 0.6));
        }
        SettlementArea area = new SettlementArea(center, radius, List.copyOf(patrol));
        settlementAreas.put(settlementId, area);
        return area;
    }

    /**
     * Up to 10 random tries in a square of side 2 * radius + 1 around the center; null when none
     * is standable and dry.
     */
    private Location walkableNear(Location center, int radius) {
        for (int attempt = 0; attempt < 10; attempt++) {
            int x = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            int z = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            Location candidate = safeAt(center.clone().add(x, 0, z));
            if (candidate != null && isWalkable(candidate)) return candidate;
        }
        return null;
    }

    /** Reject water-adjacent destinations even when they have terrain underneath their feet. */
    private boolean isWalkable(Location location) {
        World world = location.getWorld();
        if (world == null) return false;
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // An unloaded chunk is treated as not walkable rather than loaded.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
        return !isWet(world.getBlockAt(x, y, z)) && !isWet(world.getBlockAt(x, y + 1, z))
                && !isWet(world.getBlockAt(x, y - 1, z));
    }

    private boolean isWet(Block block) {
        if (block.isLiquid()) return true;
        if (block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) return true;
        // Name substrings also catch variants such as cauldrons holding water or lava, magma
        // blocks and kelp plants.
        String type = block.getType().name();
        return type.contains("WATER") || type.contains("LAVA") || type.contains("MAGMA")
                || type.contains("KELP") || type.contains("SEAGRASS") || type.equals("BUBBLE_COLUMN");
    }

    /**
     * True means this tick handled the NPC (moved, stopped or ended the follow for distance);
     * false lets normal movement run. Expired orders and absent or cross-world players are dropped
     * silently.
     */
    private boolean tickFollow(NpcData npc, LivingEntity entity, Location home) {
        FollowTarget target = followTargets.get(npc.id());
        if (target == null) return false;
        if (target.untilAtMillis() <= System.currentTimeMillis()) {
            followTargets.remove(npc.id());
            return false;
        }
        Player player = plugin.getServer().getPlayer(target.playerId());
        if (player == null || !player.isOnline() || player.getWorld() != entity.getWorld()) {
            followTargets.remove(npc.id());
            return false;
        }
        int radius = plugin.configManager().npcWanderRadius();
        // A player beyond the wander radius of home ends the follow with a message, and the NPC
        // stands still for this tick.
        if (player.getLocation().distanceSquared(home) > (double) radius * radius) {
            stopPathfinding(entity);
            followTargets.remove(npc.id());
            if (languageService != null) player.sendMessage(languageService.text(player, "npc_follow_too_far", "npc", npc.name()));
            return true;
        }
        // Within 3 blocks the NPC stops instead of crowding the player.
        if (entity.getLocation().distance(player.getLocation()) > 3.0) {
            moveTo(entity, player.getLocation());
        } else {
            stopPathfinding(entity);
        }
        return true;
    }

    private boolean isMovementPaused(UUID npcId) {
        Long until = movementPausedUntil.get(npcId);
        if (until == null) return false;
        if (until <= System.currentTimeMillis()) {
            // Expired entries are removed on read, so the map never needs a separate cleanup pass.
            movementPausedUntil.remove(npcId);
            return false;
        }
        return true;
    }

    private Optional<LivingEntity> runtimeEntity(UUID npcId) {
        // Citizens wins when it has an entity; otherwise the plain mapping must resolve to a valid
        // living entity.
        Optional<LivingEntity> citizens = citizensNpcBridge.entity(npcId);
        if (citizens.isPresent()) return citizens;
        UUID entityId = entityByNpc.get(npcId);
        if (entityId == null) return Optional.empty();
        if (plugin.getServer().getEntity(entityId) instanceof LivingEntity living && living.isValid()) {
            return Optional.of(living);
        }
        // A chunk can unload without a data-level removal. Drop only this disposable reference.
        forgetEntity(entityId);
        return Optional.empty();
    }

    private void moveTo(LivingEntity entity, Location destination) {
        // When the Citizens bridge handles the entity, vanilla pathfinding is not used.
        if (citizensNpcBridge.moveTo(entity, destination)) return;
        if (entity instanceof Mob mob) mob.getPathfinder().moveTo(destination);
    }

    private void stopPathfinding(LivingEntity entity) {
        // Mirrors moveTo: the Citizens bridge first, then the vanilla pathfinder for plain mobs.
        if (citizensNpcBridge.stop(entity)) return;
        if (entity instanceof Mob mob) mob.getPathfinder().stopPathfinding();
    }

    /**
     * Town defense: every hostile mob within 24 blocks of a settlement member is teleported just
     * outside the settlement, without being harmed or killed. Runs every two seconds.
     */
    private void repelHostilesFromSettlements() {
        // Groups live entity positions by saved settlement id. A settlement with only one loaded
        // member is treated like an NPC without a settlement.
        Map<String, List<Location>> settlementMembers = new HashMap<>();
        List<Location> isolatedDefenders = new java.util.ArrayList<>();
        for (NpcData npc : npcs.values()) {
            LivingEntity entity = runtimeEntity(npc.id()).orElse(null);
            if (entity == null) continue;
            Location location = entity.getLocation();
            String settlementId = npc.settlementId();
            if (settlementId == null || settlementId.isBlank()) {
                // NPCs without a settlement are handled individually below.
                isolatedDefenders.add(location);
            } else {
                settlementMembers.computeIfAbsent(settlementId, key -> new java.util.ArrayList<>()).add(location);
            }
        }
        if (settlementMembers.isEmpty() && isolatedDefenders.isEmpty()) return;
        double radius = 24.0;
        // Shared across all groups in one run, so a mob near two settlements is moved at most
        // once.
        java.util.Set<UUID> repelled = new java.util.HashSet<>();
        for (List<Location> locations : settlementMembers.values()) {
            // A settlement protects itself only after it has more than one member.
            if (locations.size() < 2) {
                isolatedDefenders.addAll(locations);
                continue;
            }
            repelAround(locations, radius, repelled);
        }
        // An isolated NPC is protected only when another one lives within 48 blocks.
        for (int i = 0; i < isolatedDefenders.size(); i++) {
            Location defender = isolatedDefenders.get(i);
            boolean hasPartner = false;
            for (int j = 0; j < isolatedDefenders.size(); j++) {
                if (i != j) {
                    Location other = isolatedDefenders.get(j);
                    hasPartner = other.getWorld() == defender.getWorld()
                            && other.distanceSquared(defender) <= 48.0 * 48.0;
                    if (hasPartner) break;
                }
            }
            if (hasPartner) repelAround(List.of(defender), radius, repelled);
        }
    }

    private void repelAround(List<Location> villagers, double radius, java.util.Set<UUID> repelled) {
        // All positions are taken relative to the world of the first location; members elsewhere
        // are ignored.
        World world = villagers.get(0).getWorld();
        if (world == null) return;
        double originX = 0;
        double originY = 0;
        double originZ = 0;
        int points = 0;
        for (Location villager : villagers) {
            if (villager.getWorld() != world) continue;
            originX += villager.getX();
            originY += villager.getY();
            originZ += villager.getZ();
            points++;
        }
        if (points == 0) return;
        Location origin = new Location(world, originX / points, originY / points, originZ / points);
        double settlementSpan = 0;
        for (Location villager : villagers) {
            if (villager.getWorld() != world) continue;
            double dx = villager.getX() - origin.getX();
            double dz = villager.getZ() - origin.getZ();
            settlementSpan = Math.max(settlementSpan, Math.sqrt(dx * dx + dz * dz));
        }
        // Span 20 with radius 24 searches 44 blocks horizontally and 8 + min(16, 10) = 18 blocks
        // vertically around the centroid.
        double searchRadius = settlementSpan + radius;
        double settlementContactRadiusSquared = radius * radius;
        for (Entity entity : world.getNearbyEntities(origin, searchRadius, 8 + Math.min(16, settlementSpan / 2), searchRadius)) {
            // Only hostile mobs are repelled.
            if (!(entity instanceof Enemy) || !(entity instanceof LivingEntity living) || !living.isValid() || repelled.contains(entity.getUniqueId())
                    // Our own NPCs are never ejected.
                    || entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)
                    // Justice guards and defense summons stay where they are.
                    || entity.getPersistentDataContainer().has(justiceGuardKey, PersistentDataType.STRING)
                    || entity.getPersistentDataContainer().has(npcDefenseSummonKey, PersistentDataType.STRING)) continue;
            Location entityLocation = entity.getLocation();
            boolean nearSettlement = false;
            for (Location villager : villagers) {
                if (villager.getWorld() != world || Math.abs(villager.getY() - entityLocation.getY()) > 8) continue;
                double px = villager.getX() - entityLocation.getX();
                double pz = villager.getZ() - entityLocation.getZ();
                // A mob counts as near only within 24 blocks horizontally and 8 vertically of some
                // member, not merely inside the search box.
                if (px * px + pz * pz <= settlementContactRadiusSquared) {
                    nearSettlement = true;
                    break;
                }
            }
            if (!nearSettlement) continue;
            // Marked as handled before the teleport, so a mob without a landing spot is not
            // retried by another group this run.
            repelled.add(entity.getUniqueId());
            // The landing distance clears the settlement: span 20 gives 20 + 24 + 8 = 52 blocks
            // from the centroid.
            Location safe = outsideSettlement(origin, entityLocation, settlementSpan + radius + 8);
            if (safe != null) entity.teleport(safe);
        }
    }

    private Location outsideSettlement(Location origin, Location source, double distance) {
        World world = origin.getWorld();
        if (world == null) return null;
        // Pushes directly away from the centroid; a mob standing on the centroid goes toward +X.
        Vector direction = source.toVector().subtract(origin.toVector());
        if (direction.lengthSquared() < 0.01) direction = new Vector(1, 0, 0);
        direction.setY(0).normalize().multiply(distance);
        // Example: origin block (0, 0) and mob offset (3, 4) at distance 52 gives (31.2, 41.6), so
        // block (31, 42).
        int x = origin.getBlockX() + (int) Math.round(direction.getX());
        int z = origin.getBlockZ() + (int) Math.round(direction.getZ());
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // The landing spot is the top of the column, and it is refused on lava, magma or water
        // ground; null leaves the mob where it is.
        int y = world.getHighestBlockYAt(x, z) + 1;
        Location destination = new Location(world, x + 0.5, y, z + 0.5, source.getYaw(), source.getPitch());
        Block floor = world.getBlockAt(destination);
        Block head = world.getBlockAt(destination.clone().add(0, 1, 0));
        Block ground = world.getBlockAt(destination.clone().add(0, -1, 0));
        if (!floor.isPassable() || !head.isPassable() || !ground.getType().isSolid()) return null;
        String groundType = ground.getType().name();
        return groundType.contains("LAVA") || groundType.contains("MAGMA") || groundType.contains("WATER") ? null : destination;
    }

    private Location randomSafeNear(Location center, int radius) {
        if (center.getWorld() == null) return null;
        // Samples a square but keeps only points within the radius in 3D, so a corner at (4, 4)
        // with radius 4 (32 > 16) is rejected, and so is a spot shifted far vertically by safeAt.
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            int z = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
            Location candidate = safeAt(center.clone().add(x, 0, z));
            if (candidate != null && candidate.distanceSquared(center) <= radius * radius) return candidate;
        }
        return null;
    }

    private Location routineTarget(NpcData npc, Location home, int radius) {
        if (home.getWorld() == null) return null;
        // Each profession has four typical offsets from home, for example a blacksmith stays close
        // and a traveler roams farther.
        int[][] offsets = switch (npc.profession()) {
            case FARMER -> new int[][]{{6, 0}, {-6, 2}, {4, 5}, {-4, -5}};
            case BLACKSMITH -> new int[][]{{3, 2}, {-3, 2}, {5, -1}, {-5, -1}};
            case MERCHANT -> new int[][]{{7, 0}, {-7, 0}, {0, 7}, {0, -7}};
            case FISHERMAN -> new int[][]{{10, 0}, {-10, 0}, {0, 10}, {0, -10}};
            case ADVENTURER, GUARD -> new int[][]{{8, 8}, {-8, 8}, {8, -8}, {-8, -8}};
            case MINER -> new int[][]{{5, 5}, {-5, 5}, {6, -4}, {-6, -4}};
            case ALCHEMIST, LIBRARIAN -> new int[][]{{2, 4}, {-2, 4}, {4, -2}, {-4, -2}};
            case HUNTER -> new int[][]{{10, 6}, {-10, 6}, {6, -10}, {-6, -10}};
            case TRAVELER -> new int[][]{{12, 0}, {-12, 0}, {0, 12}, {0, -12}};
        };
        int[] choice = offsets[ThreadLocalRandom.current().nextInt(offsets.length)];
        // Adds -2..2 of jitter and clamps to the wander radius: a traveler offset of 12 with
        // radius 8 becomes 8.
        int x = Math.max(-radius, Math.min(radius, choice[0] + ThreadLocalRandom.current().nextInt(-2, 3)));
        int z = Math.max(-radius, Math.min(radius, choice[1] + ThreadLocalRandom.current().nextInt(-2, 3)));
        Location target = safeAt(home.clone().add(x, 0, z));
        // Falls back to a random spot when the chosen point has no standable block or lies beyond
        // the radius in 3D.
        return target != null && target.distanceSquared(home) <= radius * radius ? target : randomSafeNear(home, radius);
    }

    /** Pauses bounded movement when an authorized player is close or clearly looking at the NPC. */
    private boolean hasNearbyFocusedPlayer(LivingEntity entity) {
        // Only players with the livingrpg.player permission pause an NPC. Distances are measured
        // eye to eye.
        double nearRadius = plugin.configManager().npcPauseNearPlayerRadius();
        double nearRadiusSquared = nearRadius * nearRadius;
        double lookRadius = plugin.configManager().npcLookPauseDistance();
        double lookRadiusSquared = lookRadius * lookRadius;
        Location eye = entity.getEyeLocation();
        for (Player player : entity.getWorld().getPlayers()) {
            if (!player.hasPermission("livingrpg.player")) continue;
            double distanceSquared = player.getEyeLocation().distanceSquared(eye);
            if (distanceSquared <= nearRadiusSquared) return true;
            if (distanceSquared <= lookRadiusSquared && isLookingAt(player, eye)) return true;
        }
        return false;
    }

    private boolean isLookingAt(Player player, Location target) {
        Vector direction = player.getEyeLocation().getDirection().normalize();
        Vector toTarget = target.toVector().subtract(player.getEyeLocation().toVector());
        if (toTarget.lengthSquared() <= 0.01) return true;
        // A dot product above 0.985 means the gaze is within about 10 degrees of the NPC's eyes;
        // coinciding eyes count as looking.
        return direction.dot(toTarget.normalize()) > 0.985;
    }

    private Location findSafeSpawn(Location start) {
        // The search is centered two blocks off the requested point on X and Z; when nothing is
        // found, that offset point is returned unchecked.
        Location base = start.clone().add(2, 0, 2);
        World world = base.getWorld();
        if (world == null) return start;
        int baseX = base.getBlockX();
        int baseZ = base.getBlockZ();
        // Construction anchors can temporarily be outside legal Y limits. Clamp before scanning so
        // a safe spawn is still found inside the loaded world.
        int baseY = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, base.getBlockY()));
        // Rings grow to radius 8, a 17 by 17 area; each candidate also gets safeAt's vertical
        // search, and the first hit wins.
        for (int radius = 0; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    Location candidate = new Location(world, baseX + x + 0.5, baseY, baseZ + z + 0.5, start.getYaw(), start.getPitch());
                    Location safe = safeAt(candidate);
                    if (safe != null) {
                        return safe;
                    }
                }
            }
        }
        return base;
    }

    /**
     * Only exact floors at one clamped Y within the given radius are accepted, with no vertical
     * search; null lets the caller fall back.
     */
    private Location findPreparedSpawn(Location start, int radius) {
        World world = start.getWorld();
        if (world == null) {
            return null;
        }
        int y = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, start.getBlockY()));
        int baseX = start.getBlockX();
        int baseZ = start.getBlockZ();
        for (int distance = 0; distance <= radius; distance++) {
            for (int x = -distance; x <= distance; x++) {
                for (int z = -distance; z <= distance; z++) {
                    Location candidate = new Location(world, baseX + x + 0.5, y, baseZ + z + 0.5,
                            start.getYaw(), start.getPitch());
                    Location spawn = exactSafeAt(candidate);
                    if (spawn != null) {
                        return spawn;
                    }
                }
            }
        }
        return null;
    }

    private Location safeAt(Location location) {
        World world = location.getWorld();
        if (world == null) return null;
        int x = location.getBlockX();
        int z = location.getBlockZ();
        // Never load a chunk just to find a spot.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // Scans downward from 8 above to 8 below, clamped to the world's build limits; at Y 64
        // that is 72 down to 56, so the highest spot wins.
        int upper = Math.min(world.getMaxHeight() - 2, Math.max(world.getMinHeight() + 1, location.getBlockY() + 8));
        int lower = Math.max(world.getMinHeight() + 1, location.getBlockY() - 8);
        for (int y = upper; y >= lower; y--) {
            Block feet = world.getBlockAt(x, y, z);
            Block head = world.getBlockAt(x, y + 1, z);
            Block ground = world.getBlockAt(x, y - 1, z);
            // isSolid is false for water, so a column over water is never chosen.
            if (feet.isPassable() && head.isPassable() && ground.getType().isSolid() && !ground.getType().name().contains("LAVA") && !ground.getType().name().contains("MAGMA")) {
                return new Location(world, x + 0.5, y, z + 0.5, location.getYaw(), location.getPitch());
            }
        }
        return null;
    }

    /** Accepts only the builder's exact prepared floor, rejecting terrain overlap and invalid Y. */
    private Location exactSafeAt(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return null;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Y must lie strictly inside the build range, leaving room for the ground below and the
        // head above.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) {
            return null;
        }
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block ground = world.getBlockAt(x, y - 1, z);
        if (!feet.isPassable() || !head.isPassable() || !ground.getType().isSolid()) {
            return null;
        }
        String groundType = ground.getType().name();
        if (groundType.contains("LAVA") || groundType.contains("MAGMA")) {
            return null;
        }
        return new Location(world, x + 0.5, y, z + 0.5, location.getYaw(), location.getPitch());
    }

    private String randomName(NpcProfession profession) {
        return randomName(profession, null);
    }

    /**
     * In the Nether the name comes from a shared pool regardless of profession; elsewhere from the
     * profession's four names. The cast floors, giving an index from 0 to size - 1.
     */
    private String randomName(NpcProfession profession, Location spawn) {
        if (spawn != null && spawn.getWorld() != null
                && spawn.getWorld().getEnvironment() == World.Environment.NETHER) {
            List<String> names = List.of("Grak", "Zulgar", "Brakka", "Mogrin", "Kazgul", "Vorga",
                    "Tharn", "Zikk", "Mavra", "Rogzul", "Karnak", "Velgrin");
            return names.get((int) (Math.random() * names.size()));
        }
        List<String> names = switch (profession) {
            case FARMER -> List.of("Gareth", "Milo", "Tomas", "Bran");
            case BLACKSMITH -> List.of("Doran", "Borin", "Kael", "Rurik");
            case MERCHANT -> List.of("Selia", "Marin", "Tarek", "Luna");
            case FISHERMAN -> List.of("Nerio", "Finn", "Coral", "Bastian");
            case ADVENTURER -> List.of("Elias", "Rhea", "Alden", "Lyra");
            case MINER -> List.of("Gorin", "Mina", "Rocco", "Dalia");
            case ALCHEMIST -> List.of("Vera", "Iris", "Noam", "Elara");
            case LIBRARIAN -> List.of("Olwen", "Soren", "Nadia", "Bram");
            case GUARD -> List.of("Hector", "Maia", "Ulric", "Kara");
            case HUNTER -> List.of("Arlen", "Nora", "Silas", "Freya");
            case TRAVELER -> List.of("Aster", "Niko", "Senda", "Varek");
        };
        return names.get((int) (Math.random() * names.size()));
    }

    private NpcPersonality randomPersonality(NpcProfession profession) {
        NpcPersonality[] values = NpcPersonality.values();
        // Chosen uniformly from all personalities.
        return values[(int) (Math.random() * values.length)];
    }

    /**
     * Fixes the villager skin per profession; used only for plain villagers.
     */
    private Villager.Type visualType(NpcData npc) {
        return switch (npc.profession()) {
            case FARMER, HUNTER -> Villager.Type.PLAINS;
            case BLACKSMITH, MINER -> Villager.Type.TAIGA;
            case MERCHANT, ADVENTURER, TRAVELER -> Villager.Type.SAVANNA;
            case FISHERMAN -> Villager.Type.SNOW;
            case ALCHEMIST, LIBRARIAN -> Villager.Type.DESERT;
            case GUARD -> Villager.Type.JUNGLE;
        };
    }

    /**
     * These labels appear in display names and are what isLegacyNamedNpc searches for, so changing
     * one stops older names from matching.
     */
    public String label(NpcProfession profession) {
        return switch (profession) {
            case FARMER -> "Farmer";
            case BLACKSMITH -> "Blacksmith";
            case MERCHANT -> "Merchant";
            case FISHERMAN -> "Fisherman";
            case ADVENTURER -> "Adventurer";
            case MINER -> "Miner";
            case ALCHEMIST -> "Alchemist";
            case LIBRARIAN -> "Librarian";
            case GUARD -> "Guard";
            case HUNTER -> "Hunter";
            case TRAVELER -> "Traveler";
        };
    }

    /**
     * blocks counts pending blocks when restoration was scheduled; orphans counts entities removed
     * by the final purge.
     */
    public record RemovalSummary(int npcs, int blocks, int orphans) {
    }

    /**
     * loadedNpcEntities counts tagged entities backed by a live record; healthy means no issue in
     * any category.
     */
    public record DoctorReport(int registeredNpcs, int loadedNpcEntities, int orphanEntities,
                               int duplicateEntities, int missingLoadedEntities,
                               int farFromHomeEntities, int invalidHomes, int totalIssues) {
        public boolean healthy() {
            return totalIssues <= 0;
        }
    }

    /**
     * respawnedNpcs receives the total number of registered records at the time of the fix.
     */
    public record DoctorFixResult(DoctorReport before, DoctorReport after, int removedEntities,
                                  int respawnedNpcs) {
    }

    /**
     * untilAtMillis is an epoch-millisecond deadline checked by tickFollow.
     */
    private record FollowTarget(UUID playerId, long untilAtMillis) {}

    /** Derived geography of one settlement. Never persisted: membership is already in the database. */
    private record SettlementArea(Location center, double radius, List<Location> patrolPoints) {}
}
