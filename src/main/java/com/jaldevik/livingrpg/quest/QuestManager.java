/*
 * Runs player quests. Active quests for each player are cached, loaded from the repository on
 * first use, and every write goes through save so the cache matches the stored state. Progress
 * text, progress fractions and navigation targets come from the quest record together with the
 * player's inventory. When a quest is abandoned, an early untouched quest is deleted from the
 * ledger outright; any other is marked abandoned, its tagged mobs and items are cleared, and an
 * escalating cooldown plus a longer seal are applied. Per-quest runtime maps are cleared through
 * forgetRuntimeState whenever a quest leaves play.
 */
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.listener.QuestItemGuardListener;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.persistence.QuestLedgerRepository;
import com.jaldevik.livingrpg.persistence.QuestRepository;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.reward.RewardEngine;
import com.jaldevik.livingrpg.util.Perf;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {

    /** 퀘스트 봉인 상태 */
    private static final class Seal {
        final QuestData quest;
        /**
         * Wall-clock epoch milliseconds, compared against System.currentTimeMillis-based values;
         * applyAbandonCooldown only ever raises it through Math.max, never lowers it.
         */
        volatile long sealedUntil;
        /**
         * Set to true by undoAcceptance when a quest is withdrawn inside the grace window, so the
         * seal is kept but marked as on hold.
         */
        volatile boolean pending;
        volatile long shownAt;

        /**
         * Only the quest and expiry are set here; pending starts false and shownAt starts at 0.
         */
        Seal(QuestData quest, long sealedUntil) {
            this.quest = quest;
            this.sealedUntil = sealedUntil;
        }
    }

    private static final String ROLE_BOSS = "boss";
    private static final String ROLE_GUARD = "guard";
    private static final String ROLE_MOB = "mob";
    private static final double REACH_ARRIVAL_RADIUS = 8.0;
    private static final int MAX_ZONE_MOBS = 6;
    private static final int MAX_BOSS_GUARDS = 14;
    /**
     * Used as both the initial delay and the period of the zone timer, so tickQuestZones runs
     * every 50 server ticks, about 2.5 seconds at 20 ticks per second.
     */
    private static final long ZONE_CHECK_TICKS = 50L;
    private final LivingRPGPlugin plugin;
    private final QuestRepository repository;
    private final RewardEngine rewardEngine;
    private final RelationshipManager relationshipManager;
    private final SettlementReputationManager settlementReputationManager;
    private final MemoryManager memoryManager;
    private final LanguageService languageService;
    private final Supplier<NpcManager> npcManagerSupplier;
    private final NamespacedKey questItemKey;
    private final NamespacedKey questBossKey;
    private final NamespacedKey questBossPhaseKey;
    private final NamespacedKey questTestMobKey;
    private final NamespacedKey questMobKey;
    private final NamespacedKey questRoleKey;
    /**
     * This set and the two maps below are keyed by quest id and are emptied for a quest by
     * forgetRuntimeState.
     */
    private final Set<UUID> arrivalReinforcedQuests = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> bossReinforcementCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> zoneRefillCooldowns = new ConcurrentHashMap<>();

    /** 플레이어별 ACTIVE 퀘스트 캐시 — DB 왕복을 매번 하지 않도록 */
    private final Map<UUID, List<QuestData>> activeCache = new ConcurrentHashMap<>();
    /**
     * Built from the plugin's database manager in the constructor; used for counts, deletes,
     * abandon history and pruning, while repository handles per-quest reads and writes.
     */
    private final QuestLedgerRepository ledger;
    private final NamespacedKey questOwnerKey;
    private final NamespacedKey questExtraKey;
    /** 플레이어 → (npcId → 봉인) */
    private final Map<UUID, Map<UUID, Seal>> seals = new ConcurrentHashMap<>();
    private final Map<UUID, Long> generationCooldowns = new ConcurrentHashMap<>();
    /** '플레이어:npc' → 포기 쿨다운 만료 시각 */
    private final Map<String, Long> abandonCooldowns = new ConcurrentHashMap<>();
    /** 퀘스트별 수락 시각 — 취소 유예시간 계산용 */
    private final Map<UUID, Long> acceptedAt = new ConcurrentHashMap<>();
    /**
     * Per-quest two-slot counters; withinAbandonGrace treats a quest as untouched only when both
     * slot 0 and slot 1 are zero.
     */
    private final Map<UUID, int[]> budgets = new ConcurrentHashMap<>();
    private final Map<UUID, Long> trickleSpawns = new ConcurrentHashMap<>();
    private final Set<UUID> budgetNotified = ConcurrentHashMap.newKeySet();

    /**
     * Defaults to a no-op so the listener can always be called without a null check;
     * onQuestAccepted also turns a null argument back into a no-op.
     */
    private BiConsumer<Player, QuestData> acceptedListener = (player, data) -> {
    };
    private int housekeepingTicks;

    public QuestManager(LivingRPGPlugin plugin, QuestRepository repository, RewardEngine rewardEngine,
                        RelationshipManager relationshipManager, SettlementReputationManager settlementReputationManager,
                        MemoryManager memoryManager, LanguageService languageService, Supplier<NpcManager> npcManagerSupplier) {
        this.plugin = plugin;
        this.repository = repository;
        this.rewardEngine = rewardEngine;
        this.relationshipManager = relationshipManager;
        this.settlementReputationManager = settlementReputationManager;
        this.memoryManager = memoryManager;
        this.languageService = languageService;
        this.npcManagerSupplier = npcManagerSupplier;
        this.questItemKey = new NamespacedKey(plugin, "quest_item_id");
        this.questBossKey = new NamespacedKey(plugin, "quest_boss_id");
        this.questBossPhaseKey = new NamespacedKey(plugin, "quest_boss_phase");
        this.questTestMobKey = new NamespacedKey(plugin, "quest_test_mob");
        this.questMobKey = new NamespacedKey(plugin, "quest_mob_id");
        this.questRoleKey = new NamespacedKey(plugin, "quest_mob_role");
        this.questOwnerKey = new NamespacedKey(plugin, "quest_mob_owner");
        this.questExtraKey = new NamespacedKey(plugin, "quest_mob_extra");
        // The ledger must exist before the pruning call below, which uses it.
        this.ledger = new QuestLedgerRepository(plugin.databaseManager());
        try {
            // The repository prune always passes 30, while the ledger prune reads
            // quests.prune-completed-days with negatives clamped to 0; the two returned counts are
            // added only for the log line.
            int pruned = repository.pruneCompleted(30) + ledger.pruneCompleted(Math.max(0, plugin.getConfig().getInt("quests.prune-completed-days", 30)));
            if (pruned > 0) plugin.getLogger().info("Pruned " + pruned + " old completed/abandoned quests.");
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Could not prune old quests: " + ex.getMessage());
        }
        // LinkageError is caught as well as RuntimeException, so a listener that cannot link on
        // this server only produces a warning instead of aborting construction.
        try { QuestItemGuardListener.register(plugin, this); } catch (RuntimeException | LinkageError ex) { plugin.getLogger().warning("Quest item protection could not be fully registered: " + ex.getMessage()); }
        // The zone tick is wrapped by Perf.timed under the name quest_zones and starts only after
        // every field above has been assigned.
        plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("quest_zones", this::tickQuestZones), ZONE_CHECK_TICKS, ZONE_CHECK_TICKS);
    }

    public List<QuestData> all() { return repository.findAll(); }
    /**
     * Sums the per-state counts; if the ledger query fails, countByState returns an empty map and
     * this yields 0.
     */
    public long countAll() { long t = 0; for (Long v : countByState().values()) t += v; return t; }
    public Map<QuestState, Long> countByState() { try { return ledger.countByState(); } catch (RuntimeException e) { plugin.getLogger().warning("Could not count quests: " + e.getMessage()); return java.util.Map.of(); } }
    /**
     * Page and size are clamped to at least 1, and the offset is zero-based; for example, page 3
     * with size 10 reads from offset 20.
     */
    public List<QuestData> page(int page, int size) { int s = Math.max(1, size); return repository.findPage((Math.max(1, page) - 1) * s, s); }
    public QuestLedgerRepository ledger() { return ledger; }
    public void onQuestAccepted(BiConsumer<Player, QuestData> listener) { this.acceptedListener = listener == null ? (player, data) -> {} : listener; }
    /**
     * Returns an unmodifiable copy, so callers cannot add to or remove from the live cache list.
     */
    public List<QuestData> activeQuests(Player player) { if (player == null) return java.util.List.of(); return java.util.List.copyOf(cached(player.getUniqueId())); }
    /** 플레이어의 ACTIVE 퀘스트 캐시(첫 호출에만 DB 조회) */
    private java.util.List<QuestData> cached(UUID uuid) {
        // Stores a mutable ArrayList so save and undoAcceptance can edit it in place; the database
        // is hit only when no entry exists, which means the first call after join or after
        // handlePlayerQuit removed the entry.
        return activeCache.computeIfAbsent(uuid, u -> new java.util.ArrayList<>(repository.findActiveForPlayer(u)));
    }

    private java.util.Optional<QuestData> cachedForNpc(UUID playerUuid, UUID npcId) {
        // Returns the first ACTIVE quest from that NPC in cache order; quests in other states are
        // skipped even if present.
        for (QuestData q : cached(playerUuid)) if (q.npcId().equals(npcId) && q.state() == QuestState.ACTIVE) return java.util.Optional.of(q);
        return java.util.Optional.empty();
    }

    /** 저장 + 캐시 유지. ACTIVE면 리스트 반영(생성 시 등재/갱신), 그 외 상태면 캐시에서 제거 */
    private void save(QuestData data) {
        // The upsert runs before any cache change, so if it throws the cache is left as it was,
        // which saveOrRevert relies on.
        repository.upsert(data);
        // Quests with no player are persisted but never cached.
        if (data.playerId() == null) return;
        java.util.List<QuestData> list = activeCache.get(data.playerId());
        // If the player's list was never loaded, nothing is cached here; the next cached() call
        // reads the saved row from the database instead.
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(data.id())) {
                // An ACTIVE quest replaces its old cached copy; any other state drops it from the
                // list, which stops it being shown as active.
                if (data.state() == QuestState.ACTIVE) list.set(i, data);
                else list.remove(i);
                return;
            }
        }
        // Quest ids not yet in the list are added only when ACTIVE, which is how a newly created
        // quest enters the cache.
        if (data.state() == QuestState.ACTIVE) list.add(data);
    }

    /**
     * 저장 실패 시 메모리(data)를 이전 상태로 되돌리고 경고 로그를 남긴다. 성공 시 true를 반환한다.
     */
    private boolean saveOrRevert(QuestData data, QuestState state, int progress, java.time.Instant completedAt) {
        try { save(data); return true; } catch (RuntimeException ex) {
            // The caller must capture state, progress and completedAt before mutating the quest,
            // because those exact values are restored here.
            data.revertTo(state, progress, completedAt);
            plugin.getLogger().warning("Could not save quest " + data.id() + ": " + ex.getMessage());
            return false;
        }
    }

    /** 접속 시 퀘스트 캐시를 미리 채운다 */
    public void handlePlayerJoin(Player player) {
        if (player == null) return;
        // computeIfAbsent stores nothing when the load throws, so a failed preload leaves no entry
        // and a later cached() call retries the query.
        try { cached(player.getUniqueId()); } catch (RuntimeException ex) { plugin.getLogger().warning("Could not preload quests for " + player.getName() + ": " + ex.getMessage()); }
    }

    public void handlePlayerQuit(Player player) {
        if (player == null) return;
        // Removing the cache entry first means a later cached() call reloads from the database;
        // every quest that was cached then has its runtime counters dropped.
        java.util.List<QuestData> removed = activeCache.remove(player.getUniqueId());
        if (removed == null) return;
        for (QuestData quest : removed) forgetRuntimeState(quest.id());
    }

    /**
     * Only the reinforcement, refill and budget maps are cleared; acceptedAt, seals and cooldowns
     * are left alone.
     */
    private void forgetRuntimeState(UUID questId) {
        arrivalReinforcedQuests.remove(questId);
        bossReinforcementCooldowns.remove(questId);
        zoneRefillCooldowns.remove(questId);
        budgets.remove(questId); trickleSpawns.remove(questId); budgetNotified.remove(questId);
    }

    public java.util.List<String> activeQuestSummaries(Player player) {
        if (player == null) return java.util.List.of();
        String lang = languageService.language(player);
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (QuestData qd : cached(player.getUniqueId())) {
            // The return part is added only when a return world is set, with coordinates rounded
            // to whole blocks.
            String target = qd.returnWorld() == null || qd.returnWorld().isBlank() ? "" : " | " + languageService.text(player, "quest_summary_return", "x", Math.round(qd.returnX()), "z", Math.round(qd.returnZ()));
            String dimension = questDimensionName(qd, lang);
            String dimensionLabel = dimension.isBlank() ? "" : " | " + languageService.text(player, "quest_summary_dimension", "dimension", dimension);
            // Section-sign colour codes render the title yellow, the dash grey, the progress white
            // and the separators dark grey.
            lines.add("§e" + questTitle(player, qd) + " §7- §f" + questProgressText(player, qd) + "§8" + dimensionLabel + target);
        }
        return lines;
    }

    public String questTitle(Player player, QuestData data) {
        if (data == null) return "";
        if (data.title() != null && !data.title().isBlank()) return data.title();
        return languageService.text(player, "quest_title_fallback");
    }

    public String questProgressText(Player player, QuestData data) {
        if (data == null) return "";
        String lang = languageService.language(player);
        // Zone coordinates are rounded once here for every objective text that shows them.
        long x = Math.round(data.zoneX()), z = Math.round(data.zoneZ());
        String text = switch (data.objectiveType()) {
            // The counted amount is capped at the target, so holding 7 of 5 shows 5 of 5; with no
            // player the count shows as 0.
            case DELIVER_ITEM -> languageService.text(player, "quest_progress_deliver", "have", player == null ? 0 : Math.min(count(player, data.objectiveMaterial()), data.objectiveAmount()), "amount", data.objectiveAmount(), "item", materialName(data.objectiveMaterial(), lang));
            case KILL_ENTITY -> languageService.text(player, "quest_progress_kill", "progress", data.progress(), "amount", data.objectiveAmount(), "entity", entityName(data.objectiveEntity(), lang), "x", x, "z", z);
            case CUSTOM_DROP -> languageService.text(player, "quest_progress_custom_drop", "progress", player == null ? 0 : Math.min(countQuestItems(player, data), data.objectiveAmount()), "amount", data.objectiveAmount(), "item", questItemName(data, lang), "x", x, "z", z);
            case KILL_BOSS -> languageService.text(player, "quest_progress_boss", "boss", questBossName(data), "x", x, "z", z);
            case REACH_LOCATION -> languageService.text(player, "quest_progress_reach", "x", x, "z", z);
            // Unhandled objective types use the description, or else the enum name lowercased with
            // underscores turned into spaces, so a type A_B would read "a b".
            default -> data.description() == null || data.description().isBlank() ? data.objectiveType().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ') : data.description();
        };
        // The ready suffix is added only when a player is given and isObjectiveComplete is true
        // for the current inventory or progress.
        if (player != null && isObjectiveComplete(player, data)) text += " " + languageService.text(player, "quest_progress_ready");
        return text;
    }

    /** Progress ratio between 0 and 1. */
    public double questProgressFraction(Player player, QuestData data) {
        if (player == null || data == null) return 0.0;
        // Completion is checked first, so a finished objective always reports exactly 1.0.
        if (isObjectiveComplete(player, data)) return 1.0;
        // The amount is forced to at least 1, so an objective amount of 0 cannot cause a division
        // by zero.
        int amount = Math.max(1, data.objectiveAmount());
        int current = switch (data.objectiveType()) {
            case DELIVER_ITEM -> count(player, data.objectiveMaterial());
            case CUSTOM_DROP -> countQuestItems(player, data);
            default -> data.progress();
        };
        // The result is clamped into 0 to 1; for example, 3 of 4 gives 0.75, and negative progress
        // gives 0.
        return Math.max(0.0, Math.min(1.0, current / (double) amount));
    }

    private boolean isObjectiveComplete(Player player, QuestData data) {
        return switch (data.objectiveType()) {
            // Delivery needs a non-null material, and its count is read live from the inventory;
            // every other objective type compares the stored progress.
            case DELIVER_ITEM -> data.objectiveMaterial() != null && count(player, data.objectiveMaterial()) >= data.objectiveAmount();
            case CUSTOM_DROP -> countQuestItems(player, data) >= data.objectiveAmount();
            default -> data.progress() >= data.objectiveAmount();
        };
    }

    /** Current quest destination. Completed quests point back to their giver. */
    public java.util.Optional<org.bukkit.Location> questTarget(Player player, QuestData data) {
        if (data == null) return java.util.Optional.empty();
        boolean handInReady = player != null && isObjectiveComplete(player, data);
        // While the objective is unfinished, the zone is the target, provided its world is set and
        // currently loaded.
        if (!handInReady && data.zoneWorld() != null && !data.zoneWorld().isBlank()) {
            org.bukkit.World world = plugin.getServer().getWorld(data.zoneWorld());
            if (world != null) return java.util.Optional.of(new org.bukkit.Location(world, data.zoneX(), data.zoneY(), data.zoneZ()));
        }
        NpcManager npcs = npcManagerSupplier.get();
        if (npcs != null) {
            Optional<NpcData> npc = npcs.find(data.npcId());
            if (npc.isPresent()) {
                org.bukkit.Location npcLocation = npcs.currentLocation(npc.get());
                // The NPC location is cloned so callers can move the returned Location without
                // affecting the NPC's own.
                if (npcLocation != null && npcLocation.getWorld() != null) return java.util.Optional.of(npcLocation.clone());
            }
        }
        // The stored return point is used only when neither the zone nor the NPC location applies.
        if (data.returnWorld() != null && !data.returnWorld().isBlank()) {
            org.bukkit.World world = plugin.getServer().getWorld(data.returnWorld());
            if (world != null) return java.util.Optional.of(new org.bukkit.Location(world, data.returnX(), data.returnY(), data.returnZ()));
        }
        return java.util.Optional.empty();
    }

    /**
     * 퀘스트 포기. ACTIVE 상태여야 한다.
     * 수락 후 유예시간(기본 60초) 안에 진행이 없으면 퀘스트가 DB에서 지워지고 쿨다운도 안 붙는다.
     * 그 이후 포기는 자주 버릴수록 쿨다운이 지수적으로 붙는다.
     */
    public boolean abandonQuest(Player player, UUID questId) {
        if (player == null || questId == null) return false;
        QuestData target = null;
        for (QuestData q : cached(player.getUniqueId())) if (q.id().equals(questId)) { target = q; break; }
        if (target == null || target.state() != QuestState.ACTIVE) return false;
        // An undone quest is deleted rather than marked abandoned, so none of the penalty or
        // cooldown steps below run for it.
        if (withinAbandonGrace(target)) return undoAcceptance(player, target);
        acceptedAt.remove(target.id());
        // These values are captured before abandon() changes them, so saveOrRevert can restore
        // them if the write fails.
        QuestState oldState = target.state(); int oldProgress = target.progress(); java.time.Instant oldCompletedAt = target.completedAt();
        target.abandon();
        // On a failed save the quest is reverted to ACTIVE in memory, and its mobs, items and
        // runtime state stay in place.
        if (!saveOrRevert(target, oldState, oldProgress, oldCompletedAt)) {
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_save_failed"));
            return false;
        }
        // Entity and item cleanup happens only after the abandoned state has been persisted.
        removeQuestEntities(target); // 퀘스트 몹·보스 청소
        removeQuestItems(player, target, Integer.MAX_VALUE); // 퀘스트 아이템 회수
        forgetRuntimeState(target.id());
        // The config value is clamped to at least 0, and a penalty of 0 skips the relationship
        // change.
        int penalty = Math.max(0, plugin.getConfig().getInt("quests.abandon-relationship-penalty", 2));
        NpcManager npcs = npcManagerSupplier.get();
        NpcData npc = npcs == null ? null : npcs.find(target.npcId()).orElse(null);
        // With no penalty, the abandonment is still written to the NPC's memory as a failed-quest
        // event.
        if (penalty > 0 && npc != null) relationshipManager.add(npc.id(), player.getUniqueId(), -penalty, player.getName() + " abandoned quest: " + target.title(), MemoryEventType.PLAYER_FAILED_QUEST);
        else if (npc != null) memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_FAILED_QUEST, player.getName() + " abandoned quest: " + target.title());
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_abandoned", "title", questTitle(player, target), "npc", npc == null ? "NPC" : npc.name(), "penalty", penalty));
        applyAbandonCooldown(player, target, npc == null ? "NPC" : npc.name());
        return true;
    }

    /** 취소 유예 판정 — 수락 후 유예시간 안이고, 아직 진행이 없어야 한다 */
    private boolean withinAbandonGrace(QuestData target) {
        // acceptedAt is held only in memory, so a quest with no recorded acceptance time always
        // goes through the normal abandon path.
        Long acceptedTs = acceptedAt.get(target.id());
        int grace = Math.max(0, plugin.getConfig().getInt("quests.abandon-grace-seconds", 60));
        if (acceptedTs == null || grace <= 0) return false; // 수락 시각 기록이 없으면 일반 포기 처리
        if (System.currentTimeMillis() - acceptedTs > grace * 1000L) return false;
        if (target.progress() > 0) return false;
        int[] b = budget(target);
        // For example, with a 60-second grace period, a quest accepted 45 seconds ago with 0
        // progress and budget [0, 0] qualifies; any spending or kill progress disqualifies it.
        return b[0] == 0 && b[1] == 0;
    }

    /** '없던 일로' — 퀘스트를 DB에서 지워 이력 자체를 되돌린다. 보상·쿨다운·관계 페널티 전부 없음 */
    private boolean undoAcceptance(Player player, QuestData target) {
        try {
            // The ledger row is deleted first; if that fails, nothing else has changed and the
            // player is told the save failed.
            ledger.deleteQuest(target.id());
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Could not undo quest " + target.id() + ": " + ex.getMessage());
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_save_failed"));
            return false;
        }
        acceptedAt.remove(target.id());
        java.util.List<QuestData> list = activeCache.get(player.getUniqueId());
        // The cache is edited directly instead of through save, because the row no longer exists
        // to upsert.
        if (list != null) list.removeIf(q -> q.id().equals(target.id()));
        removeQuestEntities(target);
        removeQuestItems(player, target, Integer.MAX_VALUE); // 퀘스트 아이템 회수
        forgetRuntimeState(target.id());
        // 봉인에 '보류' 표시
        Seal undone = activeSeal(player.getUniqueId(), target.npcId());
        // The seal keeps its expiry; only the pending flag is set, with no cooldown or
        // relationship penalty.
        if (undone != null) undone.pending = true;
        NpcManager npcs = npcManagerSupplier.get();
        NpcData npc = npcs == null ? null : npcs.find(target.npcId()).orElse(null);
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_abandoned_grace", "title", questTitle(player, target), "npc", npc == null ? "NPC" : npc.name()));
        return true;
    }

    /**
     * 연속 포기 지수 쿨다운. 최근 N시간 안에 포기한 횟수에 따라:
     * 1회=기본, 2회=2배, 3회=4배… (상한 있음).
     */
    private void applyAbandonCooldown(Player player, QuestData abandoned, String npcName) {
        int baseMinutes = Math.max(0, plugin.getConfig().getInt("quests.abandon-cooldown-minutes", 10));
        if (baseMinutes <= 0) return;
        // The cap is never below the base, and the escalation window is at least one hour.
        int capMinutes = Math.max(baseMinutes, plugin.getConfig().getInt("quests.abandon-cooldown-max-minutes", 240));
        int windowHours = Math.max(1, plugin.getConfig().getInt("quests.abandon-escalation-hours", 24));
        long now = System.currentTimeMillis();
        int abandonCount;
        try {
            // The count is forced to at least 1, so a lookup result of 0 still applies the base
            // cooldown; if the lookup fails, the base cooldown is used.
            abandonCount = Math.max(1, ledger.abandonsSince(player.getUniqueId(), now - windowHours * 3_600_000L));
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Could not count abandoned quests: " + ex.getMessage());
            abandonCount = 1;
        }
        long minutes = baseMinutes;
        // Each earlier abandon in the window doubles the cooldown until it reaches the cap. For
        // example, with base 10, cap 240 and count 3, the cooldown goes 10, 20, 40, giving 40
        // minutes. With count 6 it reaches 320 and is then cut to 240.
        for (int i = 1; i < abandonCount && minutes < capMinutes; i++) minutes *= 2;
        long until = now + Math.min(capMinutes, minutes) * 60_000L;
        try {
            // The stored cooldown is only ever extended; a longer existing cooldown is kept as it
            // is.
            if (repository.cooldownUntil(player.getUniqueId(), abandoned.npcId()) < until) repository.setCooldown(player.getUniqueId(), abandoned.npcId(), until);
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Could not save abandon cooldown: " + ex.getMessage());
        }
        // In-memory copy keyed as "player:npc" holding the same expiry timestamp.
        abandonCooldowns.put(player.getUniqueId() + ":" + abandoned.npcId(), until);
        // 봉인 시간을 쿨다운 이후까지 늘린다
        Seal offendedSeal = activeSeal(player.getUniqueId(), abandoned.npcId());
        if (offendedSeal != null) {
            long lockMs = Math.max(0, plugin.getConfig().getInt("quests.offer-lock-minutes", 10)) * 60_000L;
            // The seal is pushed to the cooldown end plus the larger of the offer lock and two
            // minutes; for example, with a cooldown ending at T and a 10-minute lock, the seal
            // lasts until T plus 10 minutes.
            offendedSeal.sealedUntil = Math.max(offendedSeal.sealedUntil, until + Math.max(lockMs, 120_000L));
        }
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_abandon_cooldown", "npc", npcName, "time", formatRemaining(until - now)));
    }

    /** 그 퀘스트가 소환한 몹·보스를 월드에서 제거(퀘스트 태그 기준) */
    private void removeQuestEntities(QuestData data) {
        String qid = data.id().toString();
        org.bukkit.World zoneWorld = data.zoneWorld() == null ? null : plugin.getServer().getWorld(data.zoneWorld());
        // Only the quest's zone world is scanned when it is loaded; otherwise every loaded world
        // is searched.
        java.util.Collection<org.bukkit.World> worlds = zoneWorld != null ? java.util.List.of(zoneWorld) : plugin.getServer().getWorlds();
        for (org.bukkit.World world : worlds) {
            for (org.bukkit.entity.LivingEntity entity : world.getLivingEntities()) {
                if (entity instanceof Player) continue;
                String mobTag = entity.getPersistentDataContainer().get(questMobKey, PersistentDataType.STRING);
                String bossTag = entity.getPersistentDataContainer().get(questBossKey, PersistentDataType.STRING);
                // A non-player entity is removed when either its mob tag or its boss tag equals
                // this quest's id string.
                if (qid.equals(mobTag) || qid.equals(bossTag)) entity.remove();
            }
        }
    }

    public void deleteByNpc(UUID npcId) {
        // Rows are deleted first, then matching quests are dropped from every cached player list,
        // and their runtime counters are cleared as each one is removed.
        repository.deleteByNpc(npcId);
        for (java.util.List<QuestData> list : activeCache.values()) list.removeIf(q -> {
            if (!q.npcId().equals(npcId)) return false;
            forgetRuntimeState(q.id());
            return true;
        });
    }
}
