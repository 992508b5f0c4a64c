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
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.persistence.QuestLedgerRepository;
import com.jaldevik.livingrpg.persistence.QuestRepository;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.reward.RewardEngine;
import com.jaldevik.livingrpg.util.Perf;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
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

    /*
     * Runs the quest lifecycle between players and NPCs: offering a quest, accepting it as a saved
     * quest, completing it with a reward that depends on standing, and closing quests when an NPC is
     * retired. A talk with an NPC goes through offerQuest and prepareOffer, which check eligibility
     * and then either reuse a sealed offer or generate a new one under a per-player cooldown.
     * acceptOffer copies the sealed quest under a new id, saves it, and notifies a listener. Seals,
     * cooldowns and accept times live only in memory, keyed by player and NPC. Active quests are read
     * through the per-player cache and written through the repository. On completion the new state is
     * saved first, and only then are items taken and rewards paid.
     */


    /**
     * Abandons the NPC's open quests in storage first, then walks every cached player list and
     * removes that NPC's quests. Entities and runtime state are cleared even for offline players,
     * for whom getPlayer returns null. Item removal and the chat notice happen only when the
     * player is online.
     */
    public void retireNpc(UUID npcId, String displayName) {
        repository.abandonOpenByNpc(npcId);
        for (Map.Entry<UUID, List<QuestData>> entry : activeCache.entrySet()) {
            Player player = plugin.getServer().getPlayer(entry.getKey());
            // Matches are collected and cleaned up after removeIf finishes, so the predicate does
            // nothing but select.
            List<QuestData> removed = new ArrayList<>();
            entry.getValue().removeIf(quest -> {
                if (!quest.npcId().equals(npcId)) {
                    return false;
                }
                removed.add(quest);
                return true;
            });
            for (QuestData quest : removed) {
                removeQuestEntities(quest);
                forgetRuntimeState(quest.id());
                if (player == null) {
                    continue;
                }
                // Integer.MAX_VALUE as the limit takes every copy of the quest's items from the
                // player.
                removeQuestItems(player, quest, Integer.MAX_VALUE);
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player,
                        "npc_removed_quest_closed",
                        "title", questTitle(player, quest),
                        "npc", displayName == null ? "NPC" : displayName));
            }
        }
    }

    public boolean isQuestItem(ItemStack item) {
        // A null item or an item without meta is never a quest item.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(questItemKey, PersistentDataType.STRING);
    }

    /**
     * Returns the NPC's open quest if the repository has one. Otherwise it generates one and
     * upserts it, so later calls find it. The result is not tied to any player.
     */
    public QuestData ensureDefaultQuest(NpcData npc) {
        Optional<QuestData> existing = repository.findOpenByNpc(npc.id());
        if (existing.isPresent()) {
            return existing.get();
        }

        QuestData quest = generateQuest(npc);
        repository.upsert(quest);
        return quest;
    }

    /**
     * Always takes the first template in the profession's pool, so the result is the same each
     * time for a given profession. An empty pool makes get(0) throw IndexOutOfBoundsException.
     */
    public QuestData generateQuest(NpcData npc) {
        String language = "en";
        List<QuestTemplate> pool = templatePool(npc.profession());
        QuestTemplate template = pool.get(0);
        return fromTemplate(npc, template, language);
    }

    /**
     * If the player already has an active quest with this NPC, the interaction is a hand-in
     * attempt. Otherwise the offer is shown and accepted in the same call, so this path never
     * waits for a decline.
     */
    public void handleInteraction(Player player, NpcData npc) {
        QuestData active = cachedForNpc(player.getUniqueId(), npc.id()).orElse(null);
        if (active != null) {
            tryComplete(player, npc, active);
            return;
        }
        QuestOffer offer = offerQuest(player, npc);
        if (offer != null) {
            acceptOffer(player, npc);
        }
    }

    /**
     * Returns null when there is nothing to offer, including after a hand-in attempt on an
     * existing quest. The expiry comes from the seal. The two-minute fallback matches the minimum
     * lock that prepareOffer sets.
     */
    public QuestOffer offerQuest(Player player, NpcData npc) {
        if (player == null || npc == null) {
            return null;
        }
        QuestData active = cachedForNpc(player.getUniqueId(), npc.id()).orElse(null);
        if (active != null) {
            tryComplete(player, npc, active);
            return null;
        }
        QuestData quest = prepareOffer(player, npc);
        if (quest == null) {
            return null;
        }
        previewOffer(player, npc, quest);
        Seal seal = activeSeal(player.getUniqueId(), npc.id());
        long expiresAt = seal == null ? System.currentTimeMillis() + 120_000L : seal.sealedUntil;
        return new QuestOffer(player.getUniqueId(), npc.id(), quest, expiresAt);
    }

    /**
     * An unexpired seal is reused, so the player keeps seeing the same quest until its lock runs
     * out. The generation cooldown applies only when a new quest must be made. canReceiveQuest
     * runs first, so its messages take priority over the cooldown message.
     */
    public QuestData prepareOffer(Player player, NpcData npc) {
        if (player == null || npc == null) {
            return null;
        }
        if (!canReceiveQuest(player, npc)) {
            return null;
        }
        long now = System.currentTimeMillis();
        Seal seal = activeSeal(player.getUniqueId(), npc.id());
        if (seal == null) {
            // No offer is sealed yet: a new quest is generated, subject to a
            // short per-player cooldown.
            Long nextAt = generationCooldowns.get(player.getUniqueId());
            if (nextAt != null && nextAt > now) {
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player,
                        "quest_generation_cooldown", "npc", npc.name(),
                        "time", formatRemaining(nextAt - now)));
                return null;
            }
            // The cooldown is stored before generation is tried, so even a failed generation costs
            // the cooldown. With the default of 10 seconds, the next generation is allowed at now
            // + 10000 ms. A negative setting is clamped to 0, which stores no cooldown.
            int cooldownSeconds = Math.max(0, plugin.getConfig().getInt("quests.generation-cooldown-seconds", 10));
            if (cooldownSeconds > 0) {
                generationCooldowns.put(player.getUniqueId(), now + cooldownSeconds * 1000L);
            }

            QuestData quest = generateQuestFor(player, npc);
            if (quest == null) {
                player.sendMessage(languageService.text(player, "prefix")
                        + languageService.text(player, "quest_none", "npc", npc.name()));
                return null;
            }
            // The lock is at least two minutes. With 10 minutes the seal lasts 600000 ms. With 1
            // minute, 60000 is raised to 120000. A negative setting becomes 0 and also yields
            // 120000.
            long lockMs = Math.max(0, plugin.getConfig().getInt("quests.offer-lock-minutes", 10)) * 60_000L;
            seal = new Seal(quest, now + Math.max(lockMs, 120_000L));
            seals.computeIfAbsent(player.getUniqueId(), _k -> new ConcurrentHashMap<>()).put(npc.id(), seal);
        }
        // Every showing sets pending again and records shownAt. This is what latestPendingOffer
        // uses to pick the most recently shown offer, and it also reopens a seal that was declined
        // earlier.
        seal.pending = true;
        seal.shownAt = now;
        return seal.quest;
    }

    public void previewOffer(Player player, NpcData npc, QuestData quest) {
        if (player == null || npc == null || quest == null) {
            return;
        }
        // Sends the offer line with the prefix, then the objective and reward lines. The reward
        // line may show only a tier when rewards are hidden.
        player.sendMessage(languageService.text(player, "prefix")
                + languageService.text(player, "quest_offer", "npc", npc.name(), "title", quest.title()));
        sendObjective(player, npc, quest);
        sendRewardLine(player, quest);
    }

    /**
     * Reads through activeSeal, so an expired seal is dropped and gives an empty result. A seal
     * that was declined or accepted has pending set to false and also gives empty, yet it stays in
     * place until it expires.
     */
    public Optional<QuestOffer> pendingOffer(Player player, UUID npcId) {
        if (player == null || npcId == null) {
            return Optional.empty();
        }
        Seal seal = activeSeal(player.getUniqueId(), npcId);
        if (seal == null || !seal.pending) {
            return Optional.empty();
        }
        return Optional.of(new QuestOffer(player.getUniqueId(), npcId, seal.quest, seal.sealedUntil));
    }

    /**
     * Scans the seals directly instead of calling activeSeal, so expired seals are skipped but not
     * removed. Starting at Long.MIN_VALUE lets the first valid seal qualify. Because the test is
     * >=, a tie on shownAt goes to the seal visited later in map order.
     */
    public Optional<QuestOffer> latestPendingOffer(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        Map<UUID, Seal> map = seals.get(player.getUniqueId());
        if (map == null) {
            return Optional.empty();
        }
        long now = System.currentTimeMillis();
        QuestOffer result = null;
        long newest = Long.MIN_VALUE;
        for (Map.Entry<UUID, Seal> entry : map.entrySet()) {
            Seal seal = entry.getValue();
            if (seal.pending && seal.sealedUntil > now && seal.shownAt >= newest) {
                newest = seal.shownAt;
                result = new QuestOffer(player.getUniqueId(), entry.getKey(), seal.quest, seal.sealedUntil);
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * An unknown or null NPC id, or a missing NPC manager, gives the quest_offer_none message and
     * returns false.
     */
    public boolean acceptOffer(Player player, UUID npcId) {
        if (player == null) {
            return false;
        }
        NpcManager npcManager = npcManagerSupplier.get();
        NpcData npc = npcManager == null || npcId == null ? null : npcManager.find(npcId).orElse(null);
        if (npc == null) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_offer_none"));
            return false;
        }
        return acceptOffer(player, npc);
    }

    /**
     * Accepts only a pending, unexpired seal, and hands its quest to the three-argument overload
     * as the expected quest.
     */
    public boolean acceptOffer(Player player, NpcData npc) {
        if (player == null || npc == null) {
            return false;
        }
        Seal seal = activeSeal(player.getUniqueId(), npc.id());
        if (seal == null || !seal.pending) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_offer_none"));
            return false;
        }
        return acceptOffer(player, npc, seal.quest);
    }

    /**
     * A quest belonging to a different NPC is refused silently. If the player already holds a
     * quest with this NPC, the seal is closed so the stale offer cannot be accepted again.
     */
    public boolean acceptOffer(Player player, NpcData npc, QuestData expected) {
        if (player == null || npc == null || expected == null) {
            return false;
        }
        if (!npc.id().equals(expected.npcId())) {
            return false;
        }
        Seal seal = activeSeal(player.getUniqueId(), npc.id());
        if (cachedForNpc(player.getUniqueId(), npc.id()).isPresent()) {
            if (seal != null) {
                seal.pending = false;
            }
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_offer_none"));
            return false;
        }
        // Eligibility is checked again because limits and cooldowns can change between the offer
        // and the acceptance.
        if (!canReceiveQuest(player, npc)) {
            return false;
        }
        // Each acceptance gets a fresh copy with its own id, so the sealed quest itself is never
        // assigned to a player.
        QuestData active = freshCopy(expected);
        active.assignTo(player.getUniqueId());
        try {
            save(active);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not save new quest " + active.id() + ": " + e.getMessage());
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_save_failed"));
            return false;
        }
        if (seal != null) {
            seal.pending = false;
        }
        // The accept time is kept so purgeExpiredOffers can drop it once the abandon grace period
        // has passed.
        acceptedAt.put(active.id(), System.currentTimeMillis());
        memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_ACCEPTED_QUEST,
                player.getName() + " accepted quest: " + active.title());
        player.sendMessage(languageService.text(player, "prefix")
                + languageService.text(player, "quest_accepted", "npc", npc.name(), "title", active.title()));
        // Boss quests get a warning naming the boss. Other quests that isDynamicQuest reports get
        // a zone message instead.
        if (active.objectiveType() == ObjectiveType.KILL_BOSS) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_boss_warning", "boss", questBossName(active)));
        } else if (isDynamicQuest(active)) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_zone_stirs"));
        }
        try {
            acceptedListener.accept(player, active);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Quest accept listener failed: " + exception.getMessage());
        }
        return true;
    }

    /**
     * Clears only the pending flag. The seal stays until it expires, so talking to the NPC again
     * brings back the same quest without any generation cooldown.
     */
    public boolean declineOffer(Player player, NpcData npc) {
        if (player == null || npc == null) {
            return false;
        }
        Seal seal = activeSeal(player.getUniqueId(), npc.id());
        if (seal != null && seal.pending) {
            seal.pending = false;
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_offer_declined", "npc", npc.name()));
            return true;
        }
        player.sendMessage(languageService.text(player, "prefix")
                + languageService.text(player, "quest_offer_none"));
        return false;
    }

    /**
     * Runs three checks in order: quests enabled, active-quest limit, then per-NPC cooldown. Each
     * failure sends exactly one message. A limit of 0 or less turns the limit off. With a limit of
     * 5, a player holding 5 cached quests is refused.
     */
    public boolean canReceiveQuest(Player player, NpcData npc) {
        if (!plugin.getConfig().getBoolean("quests.enabled", true)) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_disabled", "npc", npc.name()));
            return false;
        }
        int maxActive = plugin.getConfig().getInt("quests.max-active-per-player", 5);
        if (maxActive > 0 && cached(player.getUniqueId()).size() >= maxActive) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_max_active", "npc", npc.name(), "max", maxActive));
            return false;
        }
        long cooldownUntil = repository.cooldownUntil(player.getUniqueId(), npc.id());
        long now = System.currentTimeMillis();
        if (cooldownUntil > now) {
            // If the abandon cooldown for this playerUuid:npcUuid key ends at or after the
            // repository cooldown, the abandon-specific message is chosen.
            Long abandonedUntil = abandonCooldowns.get(player.getUniqueId() + ":" + npc.id());
            String key = abandonedUntil != null && abandonedUntil >= cooldownUntil
                    ? "quest_cooldown_abandon" : "quest_cooldown";
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, key, "npc", npc.name(),
                    "time", formatRemaining(cooldownUntil - now)));
            return false;
        }
        return true;
    }

    /**
     * These lines are sent without the prefix because they follow the prefixed offer line. In
     * hidden mode only the tier and the relationship gain are shown.
     */
    private void sendRewardLine(Player player, QuestData quest) {
        if (hidesRewards()) {
            player.sendMessage(languageService.text(player, "quest_reward_hidden",
                    "tier", languageService.text(player, rewardTierKey(quest)),
                    "relationship", quest.rewardRelationship()));
            return;
        }
        player.sendMessage(languageService.text(player, "quest_reward",
                "amount", quest.rewardAmount(),
                "item", materialName(quest.rewardMaterial(), languageService.language(player)),
                "xp", quest.rewardExperience(),
                "relationship", quest.rewardRelationship()));
    }

    public boolean hidesRewards() {
        return plugin.getConfig().getBoolean("quests.hide-reward-until-complete", false);
    }

    /**
     * The tier depends only on reward XP. For example, 450 XP is rare, 600 is epic, and 249 is
     * common.
     */
    public String rewardTierKey(QuestData quest) {
        int xp = quest.rewardExperience();
        if (xp >= 600) return "quest_reward_tier_epic";
        if (xp >= 400) return "quest_reward_tier_rare";
        if (xp >= 250) return "quest_reward_tier_uncommon";
        return "quest_reward_tier_common";
    }

    /**
     * Expiry is checked lazily: a seal whose sealedUntil is at or before now is removed from the
     * map when it is read. A player's map left empty is not removed here.
     */
    private Seal activeSeal(UUID playerId, UUID npcId) {
        Map<UUID, Seal> map = seals.get(playerId);
        if (map == null) {
            return null;
        }
        Seal seal = map.get(npcId);
        if (seal == null) {
            return null;
        }
        if (seal.sealedUntil <= System.currentTimeMillis()) {
            map.remove(npcId);
            return null;
        }
        return seal;
    }

    // Unseal one player/NPC pair.
    private void clearSeal(UUID playerId, UUID npcId) {
        Map<UUID, Seal> map = seals.get(playerId);
        if (map != null) {
            map.remove(npcId);
        }
    }

    // Sweep expired seals, generation cooldowns, abandon cooldowns and old
    // accept times so the in-memory maps do not grow without bound.
    private void purgeExpiredOffers() {
        long now = System.currentTimeMillis();
        for (Map<UUID, Seal> map : seals.values()) {
            map.values().removeIf(seal -> seal.sealedUntil <= now);
        }
        seals.values().removeIf(Map::isEmpty);
        generationCooldowns.values().removeIf(t -> t <= now);
        abandonCooldowns.values().removeIf(t -> t <= now);
        long graceMillis = Math.max(60, plugin.getConfig().getInt("quests.abandon-grace-seconds", 60)) * 1000L;
        acceptedAt.values().removeIf(t -> now - t > graceMillis);
    }

    // A fresh, unassigned copy of an offered quest with a new id.
    private QuestData freshCopy(QuestData quest) {
        return new QuestData(
                UUID.randomUUID(),
                quest.npcId(),
                null,
                quest.title(),
                quest.description(),
                quest.objectiveType(),
                quest.objectiveMaterial(),
                quest.objectiveEntity(),
                quest.objectiveAmount(),
                0,
                QuestState.AVAILABLE,
                quest.rewardMaterial(),
                quest.rewardAmount(),
                quest.rewardExperience(),
                quest.rewardRelationship(),
                quest.customItemName(),
                quest.zoneWorld(),
                quest.zoneX(),
                quest.zoneY(),
                quest.zoneZ(),
                quest.zoneRadius(),
                quest.returnWorld(),
                quest.returnX(),
                quest.returnY(),
                quest.returnZ(),
                Instant.now(),
                null
        );
    }

    public boolean hasActiveQuest(Player player, NpcData npc) {
        return cachedForNpc(player.getUniqueId(), npc.id()).isPresent();
    }

    /**
     * Any state other than ACTIVE is refused. Each objective check returns early with a progress
     * message. DELIVER_ITEM counts matching inventory, CUSTOM_DROP counts tagged quest items, and
     * the kill and reach objectives compare stored progress. For example, needing 10 while holding
     * 7 reports 3 more.
     */
    private void tryComplete(Player player, NpcData npc, QuestData quest) {
        if (quest.state() != QuestState.ACTIVE) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_not_active"));
            return;
        }
        if (quest.objectiveType() == ObjectiveType.DELIVER_ITEM && quest.objectiveMaterial() != null) {
            int have = count(player, quest.objectiveMaterial());
            if (have < quest.objectiveAmount()) {
                player.sendMessage(languageService.text(player, "prefix")
                        + languageService.text(player, "quest_need_more",
                        "npc", npc.name(),
                        "amount", quest.objectiveAmount() - have,
                        "item", materialName(quest.objectiveMaterial(), languageService.language(player))));
                return;
            }
        }
        if (quest.objectiveType() == ObjectiveType.CUSTOM_DROP) {
            int have = countQuestItems(player, quest);
            if (have < quest.objectiveAmount()) {
                player.sendMessage(languageService.text(player, "prefix")
                        + languageService.text(player, "quest_need_more",
                        "npc", npc.name(),
                        "amount", quest.objectiveAmount() - have,
                        "item", questItemName(quest, languageService.language(player))));
                return;
            }
        }
        if (quest.objectiveType() == ObjectiveType.KILL_ENTITY && quest.progress() < quest.objectiveAmount()) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_kill_progress",
                    "progress", quest.progress(),
                    "amount", quest.objectiveAmount(),
                    "entity", entityName(quest.objectiveEntity(), languageService.language(player))));
            return;
        }
        if (quest.objectiveType() == ObjectiveType.KILL_BOSS && quest.progress() < quest.objectiveAmount()) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_boss_progress",
                    "boss", questBossName(quest),
                    "x", Math.round(quest.zoneX()),
                    "z", Math.round(quest.zoneZ())));
            return;
        }
        if (quest.objectiveType() == ObjectiveType.REACH_LOCATION && quest.progress() < quest.objectiveAmount()) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_reach_pending", "npc", npc.name(),
                    "x", Math.round(quest.zoneX()),
                    "z", Math.round(quest.zoneZ())));
            return;
        }

        // The previous values are snapshotted so saveOrRevert can roll back the in-memory quest if
        // saving fails. Items have not been taken yet, so a failure leaves the inventory
        // untouched.
        QuestState previousState = quest.state();
        int previousProgress = quest.progress();
        Instant previousCompletedAt = quest.completedAt();
        quest.complete();
        if (!saveOrRevert(quest, previousState, previousProgress, previousCompletedAt)) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_save_failed"));
            return;
        }
        // Items are removed only after the completed state has been saved.
        if (quest.objectiveType() == ObjectiveType.DELIVER_ITEM && quest.objectiveMaterial() != null) {
            remove(player, quest.objectiveMaterial(), quest.objectiveAmount());
        }
        if (quest.objectiveType() == ObjectiveType.CUSTOM_DROP) {
            removeQuestItems(player, quest, Integer.MAX_VALUE);
        }
        forgetRuntimeState(quest.id());
        removeQuestEntities(quest);
        acceptedAt.remove(quest.id());
        // The quest is done; lift the seal and record the chain step.
        clearSeal(player.getUniqueId(), npc.id());
        // A failure to save chain progress is logged and does not block the reward.
        try {
            ledger.incrementChain(player.getUniqueId(), npc.id());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not save quest chain progress: " + exception.getMessage());
        }

        // A full reward needs a relationship above -15 and a settlement reputation above -35. For
        // example, a relationship of -20 with a reputation of -10 is not a full reward, and the
        // reduced branch below decides the outcome.
        int relationship = relationshipManager.get(npc.id(), player.getUniqueId());
        int settlementReputation = settlementReputation(player, npc);
        // The full reward needs both personal standing and village trust above
        // their thresholds; otherwise the NPC gives a reduced reward or none.
        boolean noReward = relationship <= -15 || settlementReputation <= -35;
        if (!noReward) {
            rewardEngine.give(player, npc, quest);
            // The village gains half the quest's relationship reward, with a floor of 2. A reward
            // of 10 gives 5, and a reward of 3 gives 2.
            awardSettlementReputation(player, npc, Math.max(2, quest.rewardRelationship() / 2),
                    "Completed quest: " + quest.title());
            memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_COMPLETED_QUEST,
                    player.getName() + " completed quest: " + quest.title());
            int cooldownMinutes = plugin.configManager().questCooldownMinutes();
            if (cooldownMinutes > 0) {
                repository.setCooldown(player.getUniqueId(), npc.id(),
                        System.currentTimeMillis() + cooldownMinutes * 60_000L);
            }
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "quest_complete", "npc", npc.name()));
            return;
        }

        // A reduced reward needs a relationship above -25, a reputation above -55, and the coin
        // flip to come up false, so it is a 50% chance. A relationship of -30 always leads to a
        // refusal.
        boolean reduced = relationship > -25 && settlementReputation > -55 && !ThreadLocalRandom.current().nextBoolean();
        // The NPC cooldown is set in both low-standing outcomes as well, just as it is for a full
        // reward.
        int cooldownMinutes = plugin.configManager().questCooldownMinutes();
        if (cooldownMinutes > 0) {
            repository.setCooldown(player.getUniqueId(), npc.id(),
                    System.currentTimeMillis() + cooldownMinutes * 60_000L);
        }
        if (!reduced) {
            // Standing is low: the NPC takes the goods but keeps the reward.
            memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_COMPLETED_QUEST,
                    player.getName() + " completed quest but NPC refused reward due to anger: " + quest.title());
            // Even when the reward is refused, the relationship rises by 7, and the village gains
            // a quarter of the reward with a floor of 1, so a reward of 12 gives 3.
            int after = relationshipManager.add(npc.id(), player.getUniqueId(), 7,
                    player.getName() + " delivered the quest items after anger", MemoryEventType.PLAYER_HELPED_NPC);
            awardSettlementReputation(player, npc, Math.max(1, quest.rewardRelationship() / 4),
                    "Completed a quest despite low village trust");
            player.sendMessage(languageService.text(player, "quest_angry_no_reward",
                    "npc", npc.name(), "relationship", after));
            return;
        }

        memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_COMPLETED_QUEST,
                player.getName() + " completed quest and received a reduced reward due to anger: " + quest.title());
        player.sendMessage(languageService.text(player, "quest_angry_reduced", "npc", npc.name()));
        // The reduced reward uses a 0.45 multiplier and half the relationship with a floor of 2.
        // The village gains a third with a floor of 2, so a reward of 9 gives 3.
        rewardEngine.giveReduced(player, npc, quest, 0.45, Math.max(2, quest.rewardRelationship() / 2));
        awardSettlementReputation(player, npc, Math.max(2, quest.rewardRelationship() / 3),
                "Completed a quest with tense village reputation");
    }


    /*
     * Builds favor quests for players from the NPCs they talk to, advances those quests from mob
     * kills, quest item pickups and the player's position, and keeps quest zones stocked with tagged
     * mobs. Generation reads relationship, settlement reputation and ledger chain progress to pick a
     * boss, dynamic, exploration or template quest, then wraps it in chapter text and bonus rewards.
     * Zone upkeep runs from the periodic tick or on demand, and spends a per-quest spawn and drop
     * budget held in memory and written back to the ledger. Per-quest state maps are keyed by quest id
     * and shared between zone checks, death handling and scheduled spawn tasks.
     */

    /**
     * Minimum time between two refills of the same zone once the player's first arrival has been
     * handled.
     */
    private static final long ZONE_REFILL_COOLDOWN_MILLIS = 30_000L;
    /**
     * tickQuestZones purges expired offers on every 24th call, not on every call.
     */
    private static final int OFFER_PURGE_INTERVAL_TICKS = 24;

        /**
         * Picks the quest type in a fixed order: exploration chance, forced chain steps, boss
         * roll, dynamic roll, then a template the player cannot already fill from their inventory,
         * with a dynamic quest as the final fallback.
         */
        private QuestData generateQuestFor(Player player, NpcData npc) {
        String language = languageService.language(player);
        int relationship = relationshipManager.get(npc.id(), player.getUniqueId());
        int settlementReputation = settlementReputation(player, npc);
        // Settlement reputation counts for half and is clamped to -30..40, so 70 gives 35 and -100
        // gives -30; relationship 80 plus 35 is then clamped to 100.
        int npcInfluence = Math.max(-30, Math.min(40, settlementReputation / 2));
        int effectiveRelationship = Math.max(-100, Math.min(100, relationship + npcInfluence));
        // Position in the three-step favor chain with this NPC
        int chainStep = ledger.chainCompleted(player.getUniqueId(), npc.id()) % 3;
        double random = ThreadLocalRandom.current().nextDouble();
        // Effective relationship 60 gives 0.18, so a roll below 0.18 yields a boss, 0.18 to 0.78 a
        // dynamic quest, and anything higher a template.
        double bossChance = effectiveRelationship >= 80 ? 0.24 : effectiveRelationship >= 50 ? 0.18 : effectiveRelationship >= 35 ? 0.10 : 0.0;
        if (settlementReputation <= -40) bossChance = 0.0;
        // Step 2 never takes the exploration branch; otherwise a profession that offers
        // exploration has a 30% chance, and step 1 raises the relationship used for it to at least
        // 25.
        if (chainStep != 2 && offersExploration(npc.profession()) && ThreadLocalRandom.current().nextDouble() < 0.30) {
            QuestData exploration = generateReachQuest(player, npc, language, Math.max(effectiveRelationship, chainStep == 1 ? 25 : effectiveRelationship));
            // A null exploration result falls through to the normal selection below.
            if (exploration != null) return withChainContext(exploration, chainStep, language, effectiveRelationship);
        }
        // Step 1 always gives a dynamic quest scaled as if relationship were at least 25.
        if (chainStep == 1) return withChainContext(generateDynamicQuest(player, npc, language, Math.max(effectiveRelationship, 25)), chainStep, language, effectiveRelationship);
        // Step 2 gives a boss quest only with effective relationship 35 or more and settlement
        // reputation above -40, otherwise a dynamic quest scaled to at least 35.
        if (chainStep == 2) return withChainContext(effectiveRelationship >= 35 && settlementReputation > -40 ? generateBossQuest(player, npc, language, Math.max(effectiveRelationship, 45)) : generateDynamicQuest(player, npc, language, Math.max(effectiveRelationship, 35)), chainStep, language, effectiveRelationship);
        if (random < bossChance) return withChainContext(generateBossQuest(player, npc, language, effectiveRelationship), chainStep, language, effectiveRelationship);
        if (random < bossChance + 0.60) return withChainContext(generateDynamicQuest(player, npc, language, effectiveRelationship), chainStep, language, effectiveRelationship);
        // Templates are copied before shuffling so the pool returned by templatePool is left in
        // its order.
        List<QuestTemplate> templates = new ArrayList<>(templatePool(npc.profession()));
        Collections.shuffle(templates);
        for (QuestTemplate template : templates) {
            QuestData quest = fromTemplate(npc, template, language, effectiveRelationship);
            // A template is skipped when the player already carries enough of its material to hand
            // it in immediately.
            if (count(player, template.material()) < quest.objectiveAmount()) return withChainContext(quest, chainStep, language, effectiveRelationship);
        }
        return withChainContext(generateDynamicQuest(player, npc, language, effectiveRelationship), chainStep, language, effectiveRelationship);
    }

    /**
     * Shorthand that treats the relationship as 0, so amounts are not raised and rewards are
     * chosen for a neutral standing.
     */
    private QuestData fromTemplate(NpcData npc, QuestTemplate template, String language) {
        return fromTemplate(npc, template, language, 0);
    }

    /**
     * Players near an NPC with no settlement get 0, which allows boss chances but never triggers
     * the -40 boss block.
     */
    private int settlementReputation(Player player, NpcData npc) {
        String settlementId = settlementId(npc);
        return settlementId == null ? 0 : settlementReputationManager.get(settlementId, player.getUniqueId());
    }

    private void awardSettlementReputation(Player player, NpcData npc, int delta, String reason) {
        String settlementId = settlementId(npc);
        // Without a settlement or with a zero change nothing is recorded and no message is sent.
        if (settlementId == null || delta == 0) return;
        int reputation = settlementReputationManager.add(settlementId, player.getUniqueId(), delta, npc, reason, MemoryEventType.PLAYER_HELPED_NPC);
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "settlement_reputation_changed", "delta", signed(delta), "reputation", reputation));
    }

    private String settlementId(NpcData npc) {
        // The NPC manager is fetched through the supplier on each call; a null manager makes every
        // settlement lookup empty.
        NpcManager npcManager = npcManagerSupplier.get();
        return npcManager == null ? null : npcManager.settlementId(npc).orElse(null);
    }

    private String signed(int value) {
        // 5 becomes "+5", 0 stays "0" and -3 stays "-3".
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * Returns a new QuestData with chapter prefix, lead sentence and raised rewards; a null quest
     * passes through as null so callers may hand over failed generation results.
     */
    private QuestData withChainContext(QuestData quest, int chainStep, String language, int effectiveRelationship) {
        if (quest == null) return null;
        String prefix = switch (chainStep) {
            // Any language other than "en" gets the Spanish text.
            case 1 -> "en".equals(language) ? "Chapter II: " : "Capítulo II: ";
            case 2 -> "en".equals(language) ? "Final Chapter: " : "Capítulo final: ";
            default -> "en".equals(language) ? "Chapter I: " : "Capítulo I: ";
        };
        String lead = switch (chainStep) {
            case 1 -> "en".equals(language) ? "The problem has grown since your last help. " : "El problema creció desde tu última ayuda. ";
            case 2 -> "en".equals(language) ? "This is the dangerous part of the favor chain. " : "Esta es la parte peligrosa de la cadena de favores. ";
            default -> "en".equals(language) ? "This starts a small chain of favors with this NPC. " : "Esto inicia una pequeña cadena de favores con este NPC. ";
        };
        // Step 2 adds 140 XP and 4 relationship, step 1 adds 70 and 2, step 0 adds nothing.
        int bonusXp = chainStep == 2 ? 140 : chainStep == 1 ? 70 : 0;
        int bonusRelationship = chainStep == 2 ? 4 : chainStep == 1 ? 2 : 0;
        // One extra reward item only from step 1 on, with effective relationship 50 or more, and
        // only when the reward is already more than a single item.
        int amountBonus = effectiveRelationship >= 50 && chainStep > 0 && quest.rewardAmount() > 1 ? 1 : 0;
        return new QuestData(quest.id(), quest.npcId(), quest.playerId(), prefix + quest.title(), lead + quest.description(),
                quest.objectiveType(), quest.objectiveMaterial(), quest.objectiveEntity(), quest.objectiveAmount(), quest.progress(),
                quest.state(), quest.rewardMaterial(), quest.rewardAmount() + amountBonus, quest.rewardExperience() + bonusXp,
                quest.rewardRelationship() + bonusRelationship, quest.customItemName(), quest.zoneWorld(), quest.zoneX(), quest.zoneY(),
                quest.zoneZ(), quest.zoneRadius(), quest.returnWorld(), quest.returnX(), quest.returnY(), quest.returnZ(),
                quest.createdAt(), quest.completedAt());
    }

    private QuestData fromTemplate(NpcData npc, QuestTemplate template, String language, int effectiveRelationship) {
        // Relationship bonuses stack: a varied amount of 8 at relationship 85 becomes ceil(8 ×
        // 1.25) = 10, then ceil(10 × 1.20) = 12.
        int amount = variedAmount(template.amount());
        if (effectiveRelationship >= 50) {
            amount = (int) Math.ceil(amount * 1.25);
        }
        if (effectiveRelationship >= 80) {
            amount = (int) Math.ceil(amount * 1.20);
        }
        RewardChoice reward = chooseReward(npc.profession(), amount, effectiveRelationship);
        // Template quests are always item deliveries, start unassigned with no player and zero
        // progress, and have no zone.
        return new QuestData(UUID.randomUUID(), npc.id(), null, template.title(language), template.description(language),
                ObjectiveType.DELIVER_ITEM, template.material(), null, amount, 0, QuestState.AVAILABLE, reward.material(),
                reward.amount(), reward.xp(), reward.relationship(), Instant.now(), null);
    }

    /**
     * Adds boss trophies and custom quest drops into the caller's drops list, so the caller must
     * pass the list it will actually drop.
     */
    public void handleMobDeath(Player player, Entity entity, List<ItemStack> drops) {
        if (player == null || entity == null) return;
        // Iterates a copy because saving progress may change the cached list during the loop.
        List<QuestData> activeQuests = cached(player.getUniqueId());
        if (activeQuests.isEmpty()) return;
        EntityType killed = entity.getType();
        Location deathLocation = entity.getLocation();
        // Whether the killed entity has the guard quest role; this is checked once and applies to
        // every non-boss quest below.
        boolean killedGuard = "guard".equals(questRole(entity));
        String language = null;
        for (QuestData quest : List.copyOf(activeQuests)) {
            if (quest.objectiveType() == ObjectiveType.KILL_BOSS) {
                // Only the boss tagged for this quest counts, and only until its objective is
                // reached.
                if (!isQuestBoss(entity, quest) || quest.progress() >= quest.objectiveAmount()) continue;
                int before = quest.progress();
                int progress = quest.addProgress(1);
                // When saveOrRevert returns false, no drop or message follows for this quest.
                if (!saveOrRevert(quest, quest.state(), before, quest.completedAt())) continue;
                // The language is looked up lazily, at most once per death.
                if (language == null) language = languageService.language(player);
                drops.add(bossTrophy(quest, language));
                drops.add(bossRelic(quest, language));
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_boss_defeated", "boss", questBossName(quest)));
                if (progress >= quest.objectiveAmount()) {
                    player.sendMessage(languageService.text(player, "prefix") + readyReturnMessage(player, quest));
                }
                continue;
            }
            // Boss guards never count towards regular kill or drop objectives
            if (killedGuard) continue;
            // Kill and drop objectives count only for a matching entity type that died inside that
            // quest's zone.
            if ((quest.objectiveType() != ObjectiveType.KILL_ENTITY && quest.objectiveType() != ObjectiveType.CUSTOM_DROP)
                    || !matchesObjectiveEntity(quest.objectiveEntity(), killed)
                    || deathLocation == null
                    || !isInsideQuestZone(quest, deathLocation)) continue;
            if (language == null) {
                language = languageService.language(player);
            }
            if (quest.objectiveType() == ObjectiveType.KILL_ENTITY) {
                if (quest.progress() >= quest.objectiveAmount()) continue;
                int before = quest.progress();
                int progress = quest.addProgress(1);
                if (!saveOrRevert(quest, quest.state(), before, quest.completedAt())) {
                    continue;
                }
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_kill_progress",
                        "progress", progress, "amount", quest.objectiveAmount(), "entity", entityName(quest.objectiveEntity(), language)));
                if (progress >= quest.objectiveAmount()) {
                    player.sendMessage(languageService.text(player, "prefix") + readyReturnMessage(player, quest));
                }
            } else {
                // Counts items in the inventory plus any already added to this death's drops, so
                // one death cannot push the total past the objective.
                int alreadyHeld = countQuestItems(player, quest) + countQuestItems(drops, quest);
                // A drop happens with about 75% chance, and only while the item budget still
                // allows it; consumeItemBudget runs last so a failed roll costs no budget.
                if (alreadyHeld >= quest.objectiveAmount() || ThreadLocalRandom.current().nextDouble() > 0.75 || !consumeItemBudget(quest)) continue;
                drops.add(questDropItem(quest, language, 1));
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_custom_drop", "item", questItemName(quest, language)));
            }
        }
    }

    public void handleQuestItemPickup(Player player, ItemStack item) {
        if (player == null || item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        // Only items carrying a quest id in their data container are handled.
        String questId = meta.getPersistentDataContainer().get(questItemKey, PersistentDataType.STRING);
        if (questId == null || questId.isBlank()) return;
        // Count on the next tick, once the picked-up item is in the inventory
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            // Matches the item to an active custom-drop quest by id and reports at most one quest.
            for (QuestData quest : activeQuests(player)) {
                if (quest.objectiveType() != ObjectiveType.CUSTOM_DROP || !quest.id().toString().equals(questId)) continue;
                String language = languageService.language(player);
                int available = countQuestItems(player, quest);
                // Holding 7 for an objective of 5 reports 5 collected and 2 extra.
                int extra = Math.max(0, available - quest.objectiveAmount());
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_item_collected",
                        "item", questItemName(quest, language), "collected", Math.min(available, quest.objectiveAmount()),
                        "amount", quest.objectiveAmount(), "extra", extra));
                if (available >= quest.objectiveAmount()) {
                    player.sendMessage(languageService.text(player, "prefix") + readyReturnMessage(player, quest));
                }
                break;
            }
        });
    }

    public void reinforceNearbyQuestZones(Player player) {
        // Players without the livingrpg.player permission get no zone upkeep.
        if (player == null || !player.hasPermission("livingrpg.player")) return;
        checkPlayerZones(player, activeQuests(player));
    }

    private void tickQuestZones() {
        if (++housekeepingTicks % OFFER_PURGE_INTERVAL_TICKS == 0) purgeExpiredOffers();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!player.hasPermission("livingrpg.player")) continue;
            try {
                List<QuestData> quests = cached(player.getUniqueId());
                if (quests.isEmpty()) continue;
                // A copy is passed so zone checks work on a stable list; a failure for one player
                // is logged and the loop moves on to the next.
                checkPlayerZones(player, List.copyOf(quests));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Quest zone check failed for " + player.getName() + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Reach objectives are checked on every call; dynamic quests are refilled within 32 blocks,
     * the first time at once and later at most every 30 seconds.
     */
    private void checkPlayerZones(Player player, List<QuestData> quests) {
        Location playerLocation = player.getLocation();
        if (playerLocation.getWorld() == null) return;
        long now = System.currentTimeMillis();
        for (QuestData quest : quests) {
            if (quest.state() != QuestState.ACTIVE) continue;
            if (quest.objectiveType() == ObjectiveType.REACH_LOCATION) {
                checkReachLocation(player, quest, playerLocation);
                continue;
            }
            if (!isDynamicQuest(quest)) continue;
            if (!isNearQuestZone(quest, playerLocation, 32.0D)) {
                // Leaving the wider area resets the arrival state
                if (!isNearQuestZone(quest, playerLocation, 64.0D)) arrivalReinforcedQuests.remove(quest.id());
                continue;
            }
            boolean firstArrival = arrivalReinforcedQuests.add(quest.id());
            // The arrival is still recorded when the objective is already complete, so no
            // reinforcement message follows later.
            if (isObjectiveComplete(player, quest)) continue;
            Long cooldownUntil = zoneRefillCooldowns.get(quest.id());
            // The first arrival ignores any remaining cooldown.
            if (!firstArrival && cooldownUntil != null && cooldownUntil > now) continue;
            // The cooldown is set before spawning, so a zone that spawns nothing still waits 30
            // seconds.
            zoneRefillCooldowns.put(quest.id(), now + ZONE_REFILL_COOLDOWN_MILLIS);
            int spawned = replenishQuestZone(player, quest);
            if (firstArrival && spawned > 0) {
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_zone_reinforced"));
            }
        }
    }

        /**
         * Counts as arrived on horizontal distance only; height is ignored.
         */
        private void checkReachLocation(Player player, QuestData quest, Location playerLocation) {
        if (quest.progress() >= quest.objectiveAmount()) return;
        if (quest.zoneWorld() == null || !quest.zoneWorld().equals(playerLocation.getWorld().getName())) return;
        double distanceSq = Math.pow(playerLocation.getX() - quest.zoneX(), 2) + Math.pow(playerLocation.getZ() - quest.zoneZ(), 2);
        // A radius of 0 or less falls back to 8 blocks, giving a squared limit of 64.
        double radius = quest.zoneRadius() > 0 ? quest.zoneRadius() : REACH_ARRIVAL_RADIUS;
        if (distanceSq > radius * radius) {
            // Show a beacon at the target when the player is close
            if (distanceSq <= 48 * 48) {
                playerLocation.getWorld().spawnParticle(Particle.END_ROD, quest.zoneX(), quest.zoneY() + 1.5, quest.zoneZ(), 12, 0.2, 1.5, 0.2, 0.01);
            }
            return;
        }
        int before = quest.progress();
        quest.addProgress(1);
        // Sound and messages follow only when the progress was saved.
        if (!saveOrRevert(quest, quest.state(), before, quest.completedAt())) return;
        player.playSound(playerLocation, Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.2f);
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_reach_arrived", "title", questTitle(player, quest)));
        player.sendMessage(languageService.text(player, "prefix") + readyReturnMessage(player, quest));
    }

        /**
         * Returns how many spawns were requested or performed; checkPlayerZones uses a positive
         * result to announce the first reinforcement.
         */
        private int replenishQuestZone(Player player, QuestData quest) {
        if (quest.zoneWorld() == null || quest.zoneWorld().isBlank() || quest.objectiveEntity() == null) return 0;
        World world = plugin.getServer().getWorld(quest.zoneWorld());
        if (world == null) return 0;
        if (quest.objectiveType() == ObjectiveType.KILL_BOSS) {
            Entity boss = existingBoss(world, quest);
            // With no boss alive the boss is spawned; otherwise guards are topped up towards 8.
            return boss == null ? spawnBossQuest(quest, player) : spawnBossGuards(quest, 8 - aliveGuards(world, quest), false);
        }
        int desired;
        if (quest.objectiveType() == ObjectiveType.KILL_ENTITY) {
            desired = quest.objectiveAmount() - quest.progress();
        } else {
            int needed = quest.objectiveAmount() - countQuestItems(player, quest);
            // Needing 4 items asks for ceil(4 / 0.75) = 6 mobs, matching the 75% drop chance; the
            // result is then capped at 6.
            desired = (int) Math.ceil(needed / 0.75D);
        }
        desired = Math.min(MAX_ZONE_MOBS, Math.max(0, desired));
        int aliveMobs = aliveQuestMobs(world, quest, "mob");
        int toSpawn = Math.max(0, desired - aliveMobs);
        if (toSpawn == 0) return 0;
        int[] counts = budget(quest);
        int mobAllowance = mobBudget(quest) - counts[0];
        boolean trickle = false;
        // Once the mob budget is spent, one mob may still be spawned per interval when none are
        // alive; otherwise the player is told once and nothing spawns.
        if (mobAllowance <= 0) {
            // Budget spent: allow a single spawn per trickle interval once the zone is empty
            long now = System.currentTimeMillis();
            // The default of 180 seconds gives 180000 ms; a negative or zero setting turns trickle
            // spawning off.
            long trickleInterval = Math.max(0, plugin.getConfig().getInt("quests.budget.trickle-seconds", 180)) * 1000L;
            Long lastTrickle = trickleSpawns.get(quest.id());
            if (trickleInterval <= 0 || aliveMobs > 0 || (lastTrickle != null && now - lastTrickle < trickleInterval)) {
                notifyBudgetExhausted(player, quest);
                return 0;
            }
            trickleSpawns.put(quest.id(), now);
            mobAllowance = 1;
            trickle = true;
        }
        toSpawn = Math.min(toSpawn, mobAllowance);
        // The budget is charged up front; each scheduled spawn that fails gives its share back
        // through refundMobBudget.
        counts[0] += toSpawn;
        saveBudget(quest, counts);
        boolean extraTrickle = trickle;
        // Spawns are spread 6 ticks apart, starting after 1 tick, so the third spawn runs after 13
        // ticks.
        for (int index = 0; index < toSpawn; index++) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The quest state and the player's presence are checked again when the task runs,
                // and the mob spawns at the player's location at that moment.
                boolean spawned = quest.state() == QuestState.ACTIVE && player.isOnline()
                        && spawnQuestMob(world, quest, player.getLocation(), extraTrickle);
                if (!spawned) refundMobBudget(quest);
            }, 1L + (index * 6L));
        }
        return toSpawn;
    }

    private int[] budget(QuestData quest) {
        // Loaded once per quest and then served from memory; a load failure caches {0, 0}, so the
        // ledger is not asked again for that quest.
        return budgets.computeIfAbsent(quest.id(), id -> {
            try {
                return ledger.budget(id);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not load quest budget " + id + ": " + exception.getMessage());
                return new int[]{0, 0};
            }
        });
    }

    private void saveBudget(QuestData quest, int[] counts) {
        try {
            // A failed save is only logged; the in-memory counts keep the change.
            ledger.saveBudget(quest.id(), counts[0], counts[1]);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not save quest budget " + quest.id() + ": " + exception.getMessage());
        }
    }

    private void refundMobBudget(QuestData quest) {
        // Refunds only while the quest is active and never drop the mob count below zero.
        if (quest.state() != QuestState.ACTIVE) return;
        int[] counts = budget(quest);
        if (counts[0] <= 0) return;
        counts[0]--;
        saveBudget(quest, counts);
    }

    private int mobBudget(QuestData quest) {
        double multiplier = Math.max(1.0, plugin.getConfig().getDouble("quests.budget.mob-multiplier", 2.0));
        int extra = Math.max(0, plugin.getConfig().getInt("quests.budget.mob-extra", 3));
        // Objective 5 with the defaults gives ceil(5 × 2.0) + 3 = 13; an objective of 0 is treated
        // as 1, giving 5. Multipliers below 1.0 are raised to 1.0.
        return (int) Math.ceil(Math.max(1, quest.objectiveAmount()) * multiplier) + extra;
    }

    private boolean consumeItemBudget(QuestData quest) {
        int[] counts = budget(quest);
        int extra = Math.max(0, plugin.getConfig().getInt("quests.budget.item-extra", 2));
        // Mobs charged past the mob budget, such as trickle spawns, raise the item limit one for
        // one: objective 5, extra 2 and 15 mobs against a budget of 13 allow 9 drops.
        int bonusAllowance = Math.max(0, counts[0] - mobBudget(quest));
        if (counts[1] >= quest.objectiveAmount() + extra + bonusAllowance) return false;
        counts[1]++;
        saveBudget(quest, counts);
        return true;
    }

    private void notifyBudgetExhausted(Player player, QuestData quest) {
        if (!budgetNotified.add(quest.id())) return;
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_budget_exhausted", "title", questTitle(player, quest)));
    }

        /**
         * Returns true when a killed entity's normal loot should be removed: untagged mobs and
         * test mobs keep it, extra mobs always lose it, and owned mobs lose it when killed by
         * someone else.
         */
        public boolean stripsVanillaLoot(Entity entity, Player killer) {
        if (entity == null || entity instanceof Player) return false;
        PersistentDataContainer data = entity.getPersistentDataContainer();
        String questId = data.get(questMobKey, PersistentDataType.STRING);
        if (questId == null) return false;
        if (data.has(questTestMobKey, PersistentDataType.STRING)) return false;
        if (data.has(questExtraKey, PersistentDataType.BYTE)) return true;
        // Tagged mobs with no killing player lose their loot.
        if (killer == null) return true;
        String ownerId = data.get(questOwnerKey, PersistentDataType.STRING);
        if (ownerId != null && !ownerId.equals(killer.getUniqueId().toString())) return true;
        for (QuestData quest : cached(killer.getUniqueId())) {
            if (!quest.id().toString().equals(questId)) continue;
            // Loot stays only while the killer's matching quest is active and not yet complete.
            return quest.state() != QuestState.ACTIVE || isObjectiveComplete(killer, quest);
        }
        // Loot is also removed when the mob's quest is not among the killer's cached quests.
        return true;
    }

        /**
         * Counts living, not-dead entities tagged with this quest and the given role inside a box
         * around the zone centre.
         */
        private int aliveQuestMobs(World world, QuestData quest, String role) {
        Location center = new Location(world, quest.zoneX(), quest.zoneY(), quest.zoneZ());
        // A zone radius of 10 searches 64 blocks sideways, a radius of 30 searches 78, always with
        // 160 blocks vertically.
        double radius = Math.max(16.0, quest.zoneRadius()) + 48.0;
        int total = 0;
        String questId = quest.id().toString();
        for (Entity nearby : world.getNearbyEntities(center, radius, 160.0, radius)) {
            if (!(nearby instanceof LivingEntity living) || living.isDead()) continue;
            PersistentDataContainer data = nearby.getPersistentDataContainer();
            if (questId.equals(data.get(questMobKey, PersistentDataType.STRING)) && role.equals(questRole(nearby))) total++;
        }
        return total;
    }

    /**
     * Reward picked for a template quest: item, item count, XP and relationship gain.
     */
    private record RewardChoice(Material material, int amount, int xp, int relationship) {
    }


    /*
     * Builds randomized NPC quests, either hunts that collect drops or kill mobs, or boss hunts, and
     * picks a world location for each one. A generator first picks a target from the NPC's profession
     * pool, then asks questZone for a location, and then folds the count, the reward and the NPC's
     * position into a new QuestData in the AVAILABLE state. When a Nether target has no usable zone, a
     * second target is drawn with Nether entries excluded, and that draw always yields a location.
     * Boss guards are linked to their quest through two persistent-data string tags, which aliveGuards
     * and isQuestGuard read back later.
     */


    /**
     * Scans every living entity in the world, so the cost grows with the world's entity count
     * rather than with the quest's size. A mob counts only if it is not dead, has the "guard"
     * role, and its quest tag equals this quest's id, so guards of other quests are never counted.
     */
    private int aliveGuards(World world, QuestData quest) {
        String questId = quest.id().toString();
        int found = 0;

        for (LivingEntity entity : world.getLivingEntities()) {
            // The literal goes on the left of each equals, so a mob that lacks either tag gives
            // false instead of throwing.
            if (!entity.isDead()
                    && "guard".equals(this.questRole(entity))
                    && questId.equals(entity.getPersistentDataContainer().get(this.questMobKey, PersistentDataType.STRING))) {
                found++;
            }
        }

        return found;
    }

    /**
     * Returns false for null, and true for a guard of any quest, because the quest id is not
     * compared here.
     */
    public boolean isQuestGuard(Entity entity) {
        return entity != null && "guard".equals(this.questRole(entity));
    }

    /**
     * Gives null when the entity has no role tag, which callers handle by comparing from the
     * literal side.
     */
    private String questRole(Entity entity) {
        return entity.getPersistentDataContainer().get(this.questRoleKey, PersistentDataType.STRING);
    }

    /**
     * A coin flip picks between a CUSTOM_DROP quest, which collects the target's named item, and a
     * KILL_ENTITY quest, which has no item material and no item name; both record the target
     * entity type.
     */
    private QuestData generateDynamicQuest(Player player, NpcData data, String lang, int level) {
        boolean custom = ThreadLocalRandom.current().nextBoolean();
        QuestManager.DynamicTarget target = this.randomDynamicTarget(data, level, true);
        Location zone = this.questZone(player, data, target);
        // The first target may come from the Nether pool, and questZone gives null for such a
        // target when no Nether world is available. The redraw excludes Nether targets, and the
        // non-Nether branch of questZone never returns null, so zone is non-null from here on.
        if (zone == null) {
            target = this.randomDynamicTarget(data, level, false);
            zone = this.questZone(player, data, target);
        }

        // The upper bounds are exclusive, so custom quests roll 4 to 7 and kill quests roll 5 to
        // 10.
        int amount = custom ? ThreadLocalRandom.current().nextInt(4, 8) : ThreadLocalRandom.current().nextInt(5, 11);
        if (level >= 50) {
            amount += custom ? 2 : 3;
        }

        // The two level bonuses stack. For example, at level 85 a kill quest that rolls 10 becomes
        // 10 + 3 + 4 = 17, and a custom quest that rolls 7 becomes 7 + 2 + 2 = 11.
        if (level >= 80) {
            amount += custom ? 2 : 4;
        }

        // The reward basis grows with the objective count, plus 5 for custom quests or 2 for kill
        // quests, so a 17-kill quest passes 19.
        QuestManager.RewardChoice choice = this.chooseReward(data.profession(), amount + (custom ? 5 : 2), level);
        String title = target.title(lang, custom);
        String description = target.description(lang, custom);
        // When the NPC has no location, the player's current coordinates are stored in its place,
        // but the world name stays null because it is taken only from the NPC.
        return new QuestData(
                UUID.randomUUID(),
                data.id(),
                null,
                title,
                description,
                custom ? ObjectiveType.CUSTOM_DROP : ObjectiveType.KILL_ENTITY,
                custom ? target.material() : null,
                target.entityType(),
                amount,
                0,
                QuestState.AVAILABLE,
                choice.material(),
                choice.amount(),
                choice.xp(),
                choice.relationship(),
                custom ? target.itemName(lang) : null,
                zone.getWorld() == null ? null : zone.getWorld().getName(),
                zone.getX(),
                zone.getY(),
                zone.getZ(),
                ThreadLocalRandom.current().nextDouble(65.0, 96.0),
                data.location() != null && data.location().getWorld() != null ? data.location().getWorld().getName() : null,
                data.location() == null ? player.getLocation().getX() : data.location().getX(),
                data.location() == null ? player.getLocation().getY() : data.location().getY(),
                data.location() == null ? player.getLocation().getZ() : data.location().getZ(),
                Instant.now(),
                null
        );
    }

    /**
     * Builds a single-kill KILL_BOSS quest. It uses the same target draw and Nether fallback as
     * the dynamic generator, but the reward is fixed by level bands rather than by a count.
     */
    private QuestData generateBossQuest(Player player, NpcData data, String lang, int level) {
        QuestManager.DynamicTarget target = this.randomDynamicTarget(data, level, true);
        Location zone = this.questZone(player, data, target);
        if (zone == null) {
            target = this.randomDynamicTarget(data, level, false);
            zone = this.questZone(player, data, target);
        }

        String bossName = this.bossName(target.entityType(), lang);
        // Level 80 or more gives 18, level 50 to 79 gives 14, and anything lower gives 11.
        int rewardBase = level >= 80 ? 18 : (level >= 50 ? 14 : 11);
        // The level passed is raised to at least 45, so low-level NPCs still give boss-tier
        // rewards; at level 20, chooseReward sees 45.
        QuestManager.RewardChoice choice = this.chooseReward(data.profession(), rewardBase, Math.max(level, 45));
        // Any lang other than "en" gets the Spanish text, and the Nether variant follows the
        // target's nether flag.
        String title = "en".equals(lang)
                ? (target.nether() ? "Nether Boss: " : "Hunt the Boss: ") + bossName
                : (target.nether() ? "Jefe del Nether: " : "Caza al jefe: ") + bossName;
        String description = "en".equals(lang)
                ? (target.nether()
                ? "Travel to the Nether and defeat a named boss protected by a dangerous group of guards."
                : "Defeat a named boss protected by a dangerous group of guards.")
                : (target.nether()
                ? "Viaja al Nether y derrota a un jefe con nombre protegido por un grupo peligroso de guardias."
                : "Derrota a un jefe con nombre protegido por un grupo peligroso de guardias.");

        // The boss reward adds 250 XP and 5 relationship on top of the chosen reward, and the
        // amount is raised to at least 1. The boss name is stored in the item-name slot, and the
        // random value is drawn from [52, 76) instead of the [65, 96) used by the dynamic
        // generator.
        return new QuestData(
                UUID.randomUUID(),
                data.id(),
                null,
                title,
                description,
                ObjectiveType.KILL_BOSS,
                null,
                target.entityType(),
                1,
                0,
                QuestState.AVAILABLE,
                choice.material(),
                Math.max(1, choice.amount()),
                choice.xp() + 250,
                choice.relationship() + 5,
                bossName,
                zone.getWorld() == null ? null : zone.getWorld().getName(),
                zone.getX(),
                zone.getY(),
                zone.getZ(),
                ThreadLocalRandom.current().nextDouble(52.0, 76.0),
                data.location() != null && data.location().getWorld() != null ? data.location().getWorld().getName() : null,
                data.location() == null ? player.getLocation().getX() : data.location().getX(),
                data.location() == null ? player.getLocation().getY() : data.location().getY(),
                data.location() == null ? player.getLocation().getZ() : data.location().getZ(),
                Instant.now(),
                null
        );
    }

    /**
     * Builds a pool of 8 targets, made of the profession's six plus two shared ones, or 15 when
     * seven Nether targets are added, and then picks one uniformly. With the Nether entries
     * included, a Nether target comes up 7 times in 15.
     */
    private QuestManager.DynamicTarget randomDynamicTarget(NpcData data, int level, boolean allowNether) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // profession won't compile until it gets a case here.
        List<QuestManager.DynamicTarget> targets = switch (data.profession()) {
            case FARMER -> List.of(
                    this.target(EntityType.ZOMBIE, Material.ROTTEN_FLESH, "Raíz podrida", "Rotten Root", "Plaga en los cultivos", "Crop Plague"),
                    this.target(EntityType.SPIDER, Material.STRING, "Seda de telaraña fresca", "Fresh Web Silk", "Nidos entre la siembra", "Nests in the Fields"),
                    this.target(EntityType.COW, Material.LEATHER, "Cuero marcado", "Marked Hide", "Animales escapados", "Runaway Livestock"),
                    this.target(EntityType.RABBIT, Material.RABBIT_HIDE, "Piel de conejo de huerto", "Garden Rabbit Hide", "Conejos en la cosecha", "Rabbits in the Harvest"),
                    this.target(EntityType.CHICKEN, Material.FEATHER, "Pluma de gallinero", "Coop Feather", "Gallinas dispersas", "Scattered Chickens"),
                    this.target(EntityType.HUSK, Material.WHEAT_SEEDS, "Semillas resecas", "Dried Seeds", "La sequía camina", "The Drought Walks")
            );
            case BLACKSMITH -> List.of(
                    this.target(EntityType.SKELETON, Material.BONE, "Astilla de hueso oscuro", "Dark Bone Shard", "Huesos para la fragua", "Bones for the Forge"),
                    this.target(EntityType.ZOMBIE, Material.IRON_NUGGET, "Remache oxidado", "Rusty Rivet", "Metal perdido", "Lost Metal"),
                    this.target(EntityType.CREEPER, Material.GUNPOWDER, "Pólvora inestable", "Unstable Gunpowder", "Prueba de explosivos", "Explosive Test"),
                    this.target(EntityType.PILLAGER, Material.IRON_NUGGET, "Hebilla de saqueador", "Raider Buckle", "Saqueadores armados", "Armed Raiders"),
                    this.target(EntityType.STRAY, Material.ARROW, "Punta helada", "Frosted Arrowhead", "Flechas de escarcha", "Frost Arrows"),
                    this.target(EntityType.SLIME, Material.SLIME_BALL, "Resina de molde", "Molding Resin", "Moldes pegajosos", "Sticky Molds")
            );
            case MERCHANT -> List.of(
                    this.target(EntityType.ZOMBIE, Material.ROTTEN_FLESH, "Sello robado", "Stolen Seal", "Mercancía robada", "Stolen Goods"),
                    this.target(EntityType.SKELETON, Material.BONE, "Ficha de contrabando", "Smuggler Token", "Ruta insegura", "Unsafe Route"),
                    this.target(EntityType.SPIDER, Material.SPIDER_EYE, "Ojo de rastreo", "Tracking Eye", "Paquete perdido", "Lost Package"),
                    this.target(EntityType.PILLAGER, Material.EMERALD, "Moneda falsificada", "Counterfeit Coin", "Cobro ilegal", "Illegal Toll"),
                    this.target(EntityType.HUSK, Material.PAPER, "Recibo seco", "Dried Receipt", "Contratos perdidos", "Lost Contracts"),
                    this.target(EntityType.ENDERMAN, Material.ENDER_PEARL, "Perla de entrega", "Delivery Pearl", "Paquete imposible", "Impossible Delivery")
            );
            case FISHERMAN -> List.of(
                    this.target(EntityType.DROWNED, Material.PRISMARINE_CRYSTALS, "Cristal salado", "Salted Crystal", "Problemas en la orilla", "Trouble on the Shore"),
                    this.target(EntityType.ZOMBIE, Material.ROTTEN_FLESH, "Restos del muelle", "Dock Remnant", "El muelle embrujado", "The Haunted Dock"),
                    this.target(EntityType.SPIDER, Material.STRING, "Hilo de red rota", "Torn Net Thread", "Redes dañadas", "Damaged Nets"),
                    this.target(EntityType.DROWNED, Material.INK_SAC, "Tinta de marea", "Tide Ink", "Manchas en el agua", "Stains in the Water"),
                    this.target(EntityType.SKELETON, Material.PRISMARINE_SHARD, "Escama salobre", "Briny Scale", "Algo bajo el agua", "Something Below"),
                    this.target(EntityType.ZOMBIE, Material.SALMON, "Salmón marcado", "Marked Salmon", "Banco extraño", "Strange School")
            );
            case ADVENTURER -> List.of(
                    this.target(EntityType.SKELETON, Material.BONE, "Marca de emboscada", "Ambush Mark", "Emboscada cercana", "Nearby Ambush"),
                    this.target(EntityType.CREEPER, Material.GUNPOWDER, "Núcleo chispeante", "Sparking Core", "Riesgo explosivo", "Explosive Risk"),
                    this.target(EntityType.ENDERMAN, Material.ENDER_PEARL, "Perla agrietada", "Cracked Pearl", "Rastro del End", "Ender Trail"),
                    this.target(EntityType.PHANTOM, Material.PHANTOM_MEMBRANE, "Membrana rasgada", "Torn Membrane", "Cielo inquieto", "Restless Sky"),
                    this.target(EntityType.WITCH, Material.GLOWSTONE_DUST, "Polvo maldito", "Cursed Dust", "Brujería en el camino", "Roadside Witchcraft"),
                    this.target(EntityType.PILLAGER, Material.CROSSBOW, "Mecanismo de ballesta", "Crossbow Mechanism", "Campamento hostil", "Hostile Camp")
            );
            case MINER -> List.of(
                    this.target(EntityType.ZOMBIE, Material.FLINT, "Pedernal manchado", "Stained Flint", "Ruido bajo la roca", "Noise Under Stone"),
                    this.target(EntityType.SKELETON, Material.BONE, "Fragmento de costilla mineral", "Mineral Rib Shard", "La veta inquieta", "The Restless Vein"),
                    this.target(EntityType.SPIDER, Material.STRING, "Seda de cueva", "Cave Silk", "Telarañas del túnel", "Tunnel Webs"),
                    this.target(EntityType.CREEPER, Material.GUNPOWDER, "Carga de mina", "Mine Charge", "Túnel inestable", "Unstable Tunnel"),
                    this.target(EntityType.SILVERFISH, Material.STONE, "Escama de piedra", "Stone Scale", "Piedra viva", "Living Stone"),
                    this.target(EntityType.SLIME, Material.SLIME_BALL, "Gel de caverna", "Cavern Gel", "Humedad profunda", "Deep Damp")
            );
            case ALCHEMIST -> List.of(
                    this.target(EntityType.SPIDER, Material.SPIDER_EYE, "Glándula amarga", "Bitter Gland", "Reactivos vivos", "Living Reagents"),
                    this.target(EntityType.CREEPER, Material.GUNPOWDER, "Polvo reactivo", "Reactive Powder", "Mezcla peligrosa", "Dangerous Mixture"),
                    this.target(EntityType.ZOMBIE, Material.ROTTEN_FLESH, "Muestra contaminada", "Contaminated Sample", "Muestra de infección", "Infection Sample"),
                    this.target(EntityType.WITCH, Material.GLASS_BOTTLE, "Frasco robado", "Stolen Vial", "Laboratorio saqueado", "Raided Laboratory"),
                    this.target(EntityType.SLIME, Material.SLIME_BALL, "Gel catalizador", "Catalyst Gel", "Catalizador viscoso", "Viscous Catalyst"),
                    this.target(EntityType.PHANTOM, Material.PHANTOM_MEMBRANE, "Membrana nocturna", "Night Membrane", "Sueños destilados", "Distilled Dreams")
            );
            case LIBRARIAN -> List.of(
                    this.target(EntityType.SKELETON, Material.BONE, "Página calcificada", "Calcified Page", "Archivo roto", "Broken Archive"),
                    this.target(EntityType.ZOMBIE, Material.PAPER, "Nota mordida", "Bitten Note", "Notas perdidas", "Lost Notes"),
                    this.target(EntityType.SPIDER, Material.STRING, "Hilo de encuadernación", "Binding Thread", "Libro atrapado", "Trapped Book"),
                    this.target(EntityType.WITCH, Material.BOOK, "Libro maldito", "Cursed Book", "Lectura prohibida", "Forbidden Reading"),
                    this.target(EntityType.ENDERMAN, Material.ENDER_PEARL, "Marca de teletransporte", "Teleport Mark", "Páginas fuera de lugar", "Misplaced Pages"),
                    this.target(EntityType.PILLAGER, Material.MAP, "Mapa de saqueo", "Raid Map", "Archivo robado", "Stolen Archive")
            );
            case GUARD -> List.of(
                    this.target(EntityType.ZOMBIE, Material.ROTTEN_FLESH, "Prueba de amenaza", "Threat Proof", "Patrulla de seguridad", "Security Patrol"),
                    this.target(EntityType.SKELETON, Material.BONE, "Insignia rota", "Broken Insignia", "Amenaza armada", "Armed Threat"),
                    this.target(EntityType.CREEPER, Material.GUNPOWDER, "Carga confiscada", "Confiscated Charge", "Peligro en la aldea", "Village Danger"),
                    this.target(EntityType.PILLAGER, Material.CROSSBOW, "Ballesta de asaltante", "Raider Crossbow", "Asalto cercano", "Nearby Raid"),
                    this.target(EntityType.WITCH, Material.REDSTONE, "Sello de bruja", "Witch Seal", "Amenaza mágica", "Magical Threat"),
                    this.target(EntityType.STRAY, Material.ARROW, "Flecha de patrulla", "Patrol Arrow", "Frontera helada", "Frozen Border")
            );
            case HUNTER -> List.of(
                    this.target(EntityType.COW, Material.LEATHER, "Piel gruesa", "Thick Hide", "Caza marcada", "Marked Hunt"),
                    this.target(EntityType.SHEEP, Material.WHITE_WOOL, "Lana con espinas", "Thorned Wool", "Rastro en el bosque", "Forest Trail"),
                    this.target(EntityType.SPIDER, Material.STRING, "Fibra de nido", "Nest Fiber", "Nido peligroso", "Dangerous Nest"),
                    this.target(EntityType.RABBIT, Material.RABBIT_FOOT, "Pata de suerte", "Lucky Foot", "Rastro pequeño", "Small Trail"),
                    this.target(EntityType.FOX, Material.SWEET_BERRIES, "Bayas mordidas", "Bitten Berries", "Zorro astuto", "Clever Fox"),
                    this.target(EntityType.WOLF, Material.BONE, "Colmillo de manada", "Pack Fang", "Manada inquieta", "Restless Pack")
            );
            case TRAVELER -> List.of(
                    this.target(EntityType.ZOMBIE, Material.ROTTEN_FLESH, "Trozo de mapa mordido", "Bitten Map Piece", "Camino bloqueado", "Blocked Road"),
                    this.target(EntityType.SKELETON, Material.BONE, "Hueso de señal", "Signal Bone", "Señales del camino", "Road Signs"),
                    this.target(EntityType.SPIDER, Material.STRING, "Cuerda recuperada", "Recovered Cord", "Equipo perdido", "Lost Gear"),
                    this.target(EntityType.PILLAGER, Material.MAP, "Mapa robado", "Stolen Map", "Ruta tomada", "Taken Route"),
                    this.target(EntityType.ENDERMAN, Material.ENDER_PEARL, "Brújula extraña", "Strange Compass", "Atajo imposible", "Impossible Shortcut"),
                    this.target(EntityType.PHANTOM, Material.PHANTOM_MEMBRANE, "Ala de mal sueño", "Nightmare Wing", "Noche sin descanso", "Sleepless Night")
            );
        };
        // The switch result is an immutable List.of, so it is copied into an ArrayList before the
        // extra entries are appended.
        List<QuestManager.DynamicTarget> expanded = new ArrayList<>(targets);
        // The cave spider and witch targets join every profession's pool.
        expanded.addAll(List.of(
                this.target(EntityType.CAVE_SPIDER, Material.SPIDER_EYE, "Veneno espeso", "Thick Venom", "Nido venenoso", "Venom Nest"),
                this.target(EntityType.WITCH, Material.GLASS_BOTTLE, "Frasco embrujado", "Haunted Vial", "Bruja errante", "Wandering Witch")
        ));
        // The Nether entries need both the caller's permission and canOfferNetherQuest, so the
        // fallback draw made with allowNether false never returns a Nether target.
        if (allowNether && this.canOfferNetherQuest(data, level)) {
            expanded.addAll(List.of(
                    this.netherTarget(EntityType.BLAZE, Material.BLAZE_ROD, "Vara ardiente marcada", "Marked Blaze Rod", "Llamas del Nether", "Nether Flames"),
                    this.netherTarget(EntityType.WITHER_SKELETON, Material.COAL, "Carbón marchito", "Withered Coal", "Fortaleza oscura", "Dark Fortress"),
                    this.netherTarget(EntityType.PIGLIN, Material.GOLD_NUGGET, "Tributo piglin", "Piglin Tribute", "Trato peligroso", "Dangerous Bargain"),
                    this.netherTarget(EntityType.PIGLIN_BRUTE, Material.GOLD_INGOT, "Insignia de bruto", "Brute Insignia", "Guardia del bastión", "Bastion Guard"),
                    this.netherTarget(EntityType.HOGLIN, Material.PORKCHOP, "Colmillo de hoglin", "Hoglin Tusk", "Bestia carmesí", "Crimson Beast"),
                    this.netherTarget(EntityType.MAGMA_CUBE, Material.MAGMA_CREAM, "Núcleo de magma", "Magma Core", "Cubos ardientes", "Burning Cubes"),
                    this.netherTarget(EntityType.GHAST, Material.GHAST_TEAR, "Lágrima resonante", "Resonant Tear", "Llanto del Nether", "Nether Cry")
            ));
        }

        // nextInt gets a bound that is always 8 or 15, never zero.
        return expanded.get(ThreadLocalRandom.current().nextInt(expanded.size()));
    }

    /**
     * && binds tighter than ?:, so the ternary splits on the whole location-and-world check. An
     * NPC that stands in the Nether always qualifies, while any other NPC, including one with no
     * location, needs level 55 or more.
     */
    private boolean canOfferNetherQuest(NpcData data, int level) {
        return data.location() != null
                && data.location().getWorld() != null
                && data.location().getWorld().getEnvironment() == World.Environment.NETHER
                ? true
                : level >= 55;
    }

    /**
     * Creates a target whose nether flag is false; questZone then keeps it in the base world.
     */
    private QuestManager.DynamicTarget target(EntityType entityType, Material itemType, String itemEs, String itemEn, String titleEs, String titleEn) {
        return new QuestManager.DynamicTarget(entityType, itemType, itemEs, itemEn, titleEs, titleEn, false);
    }

    /**
     * Same as target except that the nether flag is true, which sends questZone down its Nether
     * branch and gives the boss quests their Nether wording.
     */
    private QuestManager.DynamicTarget netherTarget(EntityType entityType, Material itemType, String itemEs, String itemEn, String titleEs, String titleEn) {
        return new QuestManager.DynamicTarget(entityType, itemType, itemEs, itemEn, titleEs, titleEn, true);
    }

    /**
     * Non-Nether targets always get a location: a sampled safe spot, the first safe spot seen, the
     * base column, or a copy of the base itself. Only Nether targets can yield null.
     */
    private Location questZone(Player player, NpcData data, QuestManager.DynamicTarget target) {
        // The NPC's location is the anchor when it has one, and the player's location otherwise.
        Location base = data.location() == null ? player.getLocation() : data.location();
        // A null target is handled as a non-Nether one.
        boolean nether = target != null && target.nether();
        World zoneWorld = nether ? this.netherWorld(base.getWorld()) : base.getWorld();
        if (nether) {
            if (zoneWorld != null && zoneWorld.getEnvironment() == World.Environment.NETHER) {
                // Overworld coordinates map onto the Nether at a 1:8 scale.
                double scale = base.getWorld() != null && base.getWorld().getEnvironment() == World.Environment.NETHER ? 1.0 : 8.0;
                // Y is clamped to the range 54 to 80. For example, an Overworld base at (800, 120,
                // -400) maps to (100, 80, -50).
                Location netherBase = new Location(zoneWorld, base.getX() / scale, Math.max(54.0, Math.min(80.0, base.getY())), base.getZ() / scale);
                return this.netherQuestZone(netherBase);
            } else {
                // Returning null here is what makes both generators redraw a non-Nether target.
                return null;
            }
        } else if (zoneWorld == null) {
            // When the base has no world, no sampling is possible, so a copy of the base is
            // returned unchanged.
            return base.clone();
        } else {
            // For drowned targets, water is required both in the safe-spot lookup and in the
            // nearby-water check below.
            boolean requireWater = target != null && target.entityType() == EntityType.DROWNED;
            // Keeps the first safe spot found, even a dry one, so a drowned quest can still fall
            // back to a valid location.
            Location firstSafe = null;

            // Try far rings first, then progressively closer ones.
            for (int attempt = 0; attempt < 36; attempt++) {
                double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2);
                // Attempts 0 to 19 sample 130 to 280 blocks out, attempts 20 to 29 sample 70 to
                // 180, and the last six sample 40 to 100.
                double minDistance = attempt < 20 ? 130.0 : (attempt < 30 ? 70.0 : 40.0);
                double maxDistance = attempt < 20 ? 280.0 : (attempt < 30 ? 180.0 : 100.0);
                double distance = ThreadLocalRandom.current().nextDouble(minDistance, maxDistance);
                // This is a polar offset from the base block. For example, an angle of 0 with a
                // distance of 150 moves x by +150 and z by 0.
                int x = base.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
                int z = base.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
                // Candidates that are not safe come back null and are skipped, so all 36 attempts
                // may fail.
                Location candidate = this.safeQuestZoneLocation(zoneWorld, x, z, requireWater);
                if (candidate != null) {
                    if (firstSafe == null) {
                        firstSafe = candidate;
                    }

                    // Non-water targets accept the first safe candidate. Water targets keep
                    // sampling until a candidate has water within 10 blocks.
                    if (!requireWater || this.hasNearbyWater(candidate, 10)) {
                        return candidate;
                    }
                }
            }

            // Reached only when no candidate passed the water check, or none was safe at all.
            if (firstSafe != null) {
                return firstSafe;
            } else {
                // The last try is the base's own column with no water requirement; if that also
                // fails, a copy of the base is returned.
                Location center = this.safeQuestZoneLocation(zoneWorld, base.getBlockX(), base.getBlockZ(), false);
                return center == null ? base.clone() : center;
            }
        }
    }


    /*
     * Generates and runs NPC quests for players: it picks reachable destination points in the
     * Overworld or Nether, builds reach-location quests with rewards scaled by distance, and tells
     * players their objective, its dimension and where to return. Zone geometry is checked
     * horizontally only, by comparing squared XZ distance against the zone radius. Spawned quest mobs,
     * bosses and admin test mobs are tagged through the entity persistent data container, and later
     * handlers such as boss damage and test cleanup find them by those keys. Boss fights read and
     * write a stored phase on the boss entity and keep a per-quest reinforcement cooldown in this
     * manager.
     */


    /**
     * Returns the anchor itself when it is already a Nether world, otherwise the first Nether
     * world the server lists; when none exists it falls back to the anchor, which may be null.
     */
    private World netherWorld(World anchor) {
        if (anchor != null && anchor.getEnvironment() == World.Environment.NETHER) return anchor;
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() == World.Environment.NETHER) return world;
        }
        return anchor;
    }

    /**
     * First tries 20 far samples at 80 to 210 blocks and then 12 closer ones at 35 to 120 blocks,
     * each validated by safeNetherLocation; returns null when the anchor has no world.
     */
    private Location netherQuestZone(Location anchor) {
        if (anchor == null || anchor.getWorld() == null) return null;
        World world = anchor.getWorld();
        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double distance = ThreadLocalRandom.current().nextDouble(attempt < 20 ? 80 : 35, attempt < 20 ? 210 : 120);
            int x = anchor.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            Location center = safeNetherLocation(world, x, z);
            if (center != null) return center;
        }
        // Só como último recurso: usar una coordenada cercana ya generada/cargada.
        for (int attempt = 0; attempt < 6; attempt++) {
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double distance = ThreadLocalRandom.current().nextDouble(60, 160);
            int x = anchor.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            if (world.isChunkGenerated(x >> 4, z >> 4)) return new Location(world, x + 0.5, 64, z + 0.5);
        }
        return null;
    }

    /**
     * Callers reject coordinates in unloaded chunks and never force chunk loading.
     */
    private boolean isChunkLoaded(World world, int x, int z) {
        return world.isChunkLoaded(x >> 4, z >> 4);
    }

    private Location safeNetherLocation(World world, int x, int z) {

        if (!isChunkLoaded(world, x, z)) return null;
        // Search band is clamped to Y 32 through 96, kept at least four blocks away from the
        // world's build limits.
        int minY = Math.max(world.getMinHeight() + 4, 32);
        int maxY = Math.min(world.getMaxHeight() - 4, 96);
        // Each of the 18 attempts starts at a random height and scans downward to minY, returning
        // the first spot with two passable blocks over a solid floor; lava, magma and bedrock
        // floors are skipped.
        for (int attempt = 0; attempt < 18; attempt++) {
            int y = ThreadLocalRandom.current().nextInt(minY, maxY + 1);
            for (int currentY = y; currentY >= minY; currentY--) {
                Location candidate = new Location(world, x + 0.5, currentY, z + 0.5);
                Block feet = world.getBlockAt(candidate);
                Block head = world.getBlockAt(candidate.clone().add(0, 1, 0));
                Block floor = world.getBlockAt(candidate.clone().add(0, -1, 0));
                if (!feet.isPassable() || !head.isPassable() || !floor.getType().isSolid()) continue;
                String floorName = floor.getType().name();
                if (floorName.contains("LAVA") || floorName.contains("MAGMA") || floorName.contains("BEDROCK")) continue;
                return candidate;
            }
        }
        return null;
    }

    /**
     * Places the candidate on top of the highest block at the column, so it only accepts open-sky
     * surface spots; any failed check returns null rather than trying another height.
     */
    private Location safeQuestZoneLocation(World world, int x, int z, boolean allowNearWater) {

        if (!isChunkLoaded(world, x, z)) return null;
        int y = world.getHighestBlockYAt(x, z) + 1;
        Location candidate = new Location(world, x + 0.5, y, z + 0.5);
        Block feet = world.getBlockAt(candidate);
        Block head = world.getBlockAt(candidate.clone().add(0, 1, 0));
        Block floor = world.getBlockAt(candidate.clone().add(0, -1, 0));
        if (!feet.isPassable() || !head.isPassable() || !floor.getType().isSolid()) return null;

        String floorName = floor.getType().name();
        if (floor.isLiquid() || floorName.contains("LAVA") || floorName.contains("MAGMA")) return null;
        // Evitar zonas sobre árboles.
        if (floorName.contains("LEAVES") || floorName.contains("LOG") || floorName.contains("STEM")) return null;
        // Evitar agua próxima salvo que se permita.
        if (!allowNearWater && hasNearbyWater(candidate, 4)) return null;
        return candidate;
    }

    /**
     * Scans a square of side 2*radius+1 around the centre, from two blocks below to one block
     * above its Y, and reports whether any block is water; columns in unloaded chunks are skipped.
     */
    private boolean hasNearbyWater(Location center, int radius) {
        if (center.getWorld() == null) return false;
        World world = center.getWorld();
        int centerY = center.getBlockY();
        // Caches the loaded state per chunk key.
        Map<Long, Boolean> loadedChunks = new HashMap<>();
        for (int x = center.getBlockX() - radius; x <= center.getBlockX() + radius; x++)
            for (int z = center.getBlockZ() - radius; z <= center.getBlockZ() + radius; z++) {
                final int checkX = x;
                final int checkZ = z;
                // The key packs chunk X into the high 32 bits and the masked chunk Z into the low
                // 32 bits, so the loaded check runs once per chunk instead of once per column;
                // with radius 4 that is at most four lookups for 81 columns.
                if (!loadedChunks.computeIfAbsent((((long) checkX >> 4) << 32) ^ (checkZ >> 4) & 0xffffffffL, ignored -> isChunkLoaded(world, checkX, checkZ))) continue;
                for (int y = Math.max(world.getMinHeight(), centerY - 2); y <= Math.min(world.getMaxHeight() - 1, centerY + 1); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() == Material.WATER) return true;
                }
            }
        return false;
    }

    /**
     * Professions for which this returns true are TRAVELER, HUNTER and ADVENTURER.
     */
    private boolean offersExploration(NpcProfession profession) {
        return profession == NpcProfession.TRAVELER
                || profession == NpcProfession.HUNTER
                || profession == NpcProfession.ADVENTURER;
    }

    /**
     * Builds a REACH_LOCATION quest in the Overworld only, returning null for other environments
     * or when no valid destination is found after 24 samples.
     */
    private QuestData generateReachQuest(Player player, NpcData npc, String language, int rewardBonus) {
        // The NPC's location is the origin when known; otherwise the player's position is used,
        // and that origin is also stored as the return point.
        Location origin = npc.location() == null ? player.getLocation() : npc.location();
        World world = origin.getWorld();
        if (world == null || world.getEnvironment() != World.Environment.NORMAL) return null;

        Location destination = null;
        for (int attempt = 0; attempt < 24 && destination == null; attempt++) {
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            // The first 12 attempts look 120 to 300 blocks away; later attempts fall back to 80 to
            // 170 blocks to improve the chance of hitting a loaded chunk.
            double distance = attempt < 12
                    ? ThreadLocalRandom.current().nextDouble(120, 300)
                    : ThreadLocalRandom.current().nextDouble(80, 170);
            int x = origin.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = origin.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            destination = safeQuestZoneLocation(world, x, z, false);
        }
        if (destination == null) return null;

        double dx = destination.getX() - origin.getX();
        double dz = destination.getZ() - origin.getZ();
        int blocks = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // Title key combines the lowercase profession name with a random variant 1 to 3, for
        // example quest_reach_title_hunter_2.
        String titleKey = "quest_reach_title_" + npc.profession().name().toLowerCase(Locale.ROOT) + "_" + ThreadLocalRandom.current().nextInt(1, 4);
        String title = languageService.raw(language, titleKey);
        String description = languageService.raw(language, "quest_reach_description")
                .replace("{direction}", languageService.raw(language, compassKey(dx, dz)))
                .replace("{distance}", String.valueOf(blocks));

        // Reward quantity grows with distance: 200 blocks gives max(4, 8) = 8, while 80 blocks
        // gives max(4, 3) = 4; XP also gains blocks/4, so 200 blocks adds 50.
        int amount = Math.max(4, blocks / 25);
        RewardChoice reward = chooseReward(npc.profession(), amount, rewardBonus);
        // The quest starts AVAILABLE with objective amount 1, progress 0 and an 8-block arrival
        // radius around the destination.
        return new QuestData(UUID.randomUUID(), npc.id(), null, title, description,
                ObjectiveType.REACH_LOCATION, null, null, 1, 0, QuestState.AVAILABLE,
                reward.material(), reward.amount(), reward.xp() + blocks / 4, reward.relationship(), null,
                world.getName(), destination.getX(), destination.getY(), destination.getZ(), REACH_ARRIVAL_RADIUS,
                world.getName(), origin.getX(), origin.getY(), origin.getZ(), Instant.now(), null);
    }

    /**
     * Converts a horizontal offset to one of eight compass keys, treating negative Z as north; for
     * dx = 10, dz = -10 atan2 gives 45 degrees, index 1, quest_dir_ne.
     */
    private String compassKey(double dx, double dz) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        // Negative angles are shifted into 0 to 360 so the index is never negative; dx = -1, dz =
        // 0 gives -90, then 270, index 6, quest_dir_w.
        if (degrees < 0) degrees += 360;
        String[] keys = {"quest_dir_n", "quest_dir_ne", "quest_dir_e", "quest_dir_se", "quest_dir_s", "quest_dir_sw", "quest_dir_w", "quest_dir_nw"};
        // Rounding to the nearest 45 degrees makes angles of 337.5 or more round to 8, which the
        // modulo wraps back to quest_dir_n.
        int index = (int) Math.round(degrees / 45.0) % keys.length;
        return keys[index];
    }

    /**
     * Sends the objective line chosen by objective type; kill, boss and custom-drop objectives
     * also get the zone centre, radius and dimension hint, and every type except delivery gets the
     * return hint.
     */
    private void sendObjective(Player player, NpcData npc, QuestData quest) {
        String language = languageService.language(player);
        String dimension = questDimensionName(quest, language);
        if (quest.objectiveType() == ObjectiveType.KILL_ENTITY) {
            player.sendMessage(languageService.text(player, "quest_objective_kill",
                    "amount", quest.objectiveAmount(), "entity", entityName(quest.objectiveEntity(), language),
                    "x", Math.round(quest.zoneX()), "z", Math.round(quest.zoneZ()), "radius", Math.round(quest.zoneRadius())));
            sendDimensionHint(player, dimension);
            sendReturnHint(player, npc, quest);
        } else if (quest.objectiveType() == ObjectiveType.KILL_BOSS) {
            player.sendMessage(languageService.text(player, "quest_objective_boss",
                    "boss", questBossName(quest), "entity", entityName(quest.objectiveEntity(), language),
                    "x", Math.round(quest.zoneX()), "z", Math.round(quest.zoneZ()), "radius", Math.round(quest.zoneRadius())));
            sendDimensionHint(player, dimension);
            sendReturnHint(player, npc, quest);
        } else if (quest.objectiveType() == ObjectiveType.CUSTOM_DROP) {
            player.sendMessage(languageService.text(player, "quest_objective_custom_drop",
                    "amount", quest.objectiveAmount(), "item", questItemName(quest, language), "entity", entityName(quest.objectiveEntity(), language),
                    "x", Math.round(quest.zoneX()), "z", Math.round(quest.zoneZ()), "radius", Math.round(quest.zoneRadius())));
            sendDimensionHint(player, dimension);
            sendReturnHint(player, npc, quest);
        } else if (quest.objectiveType() == ObjectiveType.REACH_LOCATION) {
            // Distance and direction are recomputed from the current NPC or player position rather
            // than stored, so they describe the offset from where that origin is now.
            Location origin = npc.location() == null ? player.getLocation() : npc.location();
            double dx = quest.zoneX() - origin.getX();
            double dz = quest.zoneZ() - origin.getZ();
            player.sendMessage(languageService.text(player, "quest_objective_reach",
                    "x", Math.round(quest.zoneX()), "z", Math.round(quest.zoneZ()),
                    "direction", languageService.raw(language, compassKey(dx, dz)), "distance", Math.round(Math.sqrt(dx * dx + dz * dz))));
            sendReturnHint(player, npc, quest);
        } else {
            player.sendMessage(languageService.text(player, "quest_objective_deliver",
                    "amount", quest.objectiveAmount(), "item", materialName(quest.objectiveMaterial(), language)));
        }
    }

    private void sendDimensionHint(Player player, String dimension) {
        if (dimension == null || dimension.isBlank()) return;
        player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_dimension_hint", "dimension", dimension));
    }

    /**
     * Returns an empty string when the quest has no zone world, the raw world name when that world
     * is not loaded, and otherwise a label derived from the world's environment.
     */
    private String questDimensionName(QuestData quest, String language) {
        if (quest.zoneWorld() == null || quest.zoneWorld().isBlank()) return "";
        World world = plugin.getServer().getWorld(quest.zoneWorld());
        if (world == null) return quest.zoneWorld();
        return switch (world.getEnvironment()) {
            case NETHER -> "Nether";
            case THE_END -> "en".equals(language) ? "The End" : "El End";
            default -> "en".equals(language) ? "Overworld" : "Overworld";
        };
    }

    private void sendReturnHint(Player player, NpcData npc, QuestData quest) {
        player.sendMessage(languageService.text(player, "quest_return_hint",
                "npc", npc.name(), "x", Math.round(quest.returnX()), "z", Math.round(quest.returnZ())));
    }

    private String readyReturnMessage(Player player, QuestData quest) {
        return languageService.text(player, "quest_ready_return", "x", Math.round(quest.returnX()), "z", Math.round(quest.returnZ()));
    }

    /**
     * A quest without a zone world or with a non-positive radius counts as inside everywhere;
     * otherwise the location must be in the same world and within the radius horizontally.
     */
    private boolean isInsideQuestZone(QuestData quest, Location location) {
        if (quest.zoneWorld() == null || quest.zoneWorld().isBlank() || quest.zoneRadius() <= 0) return true;
        if (location.getWorld() == null || !quest.zoneWorld().equals(location.getWorld().getName())) return false;
        double dx = location.getX() - quest.zoneX();
        double dz = location.getZ() - quest.zoneZ();
        return dx * dx + dz * dz <= quest.zoneRadius() * quest.zoneRadius();
    }

    /**
     * Unlike isInsideQuestZone, a quest without a zone world is never near; the radius is widened
     * by margin, so a 30-block zone with margin 20 accepts points up to 50 blocks out.
     */
    private boolean isNearQuestZone(QuestData quest, Location location, double margin) {
        if (quest.zoneWorld() == null || quest.zoneWorld().isBlank() || location.getWorld() == null) return false;
        if (!quest.zoneWorld().equals(location.getWorld().getName())) return false;
        double reach = quest.zoneRadius() + margin;
        double dx = location.getX() - quest.zoneX();
        double dz = location.getZ() - quest.zoneZ();
        return dx * dx + dz * dz <= reach * reach;
    }

    /**
     * True for the objective types that rely on spawned entities in a zone: kills, custom drops
     * and bosses.
     */
    private boolean isDynamicQuest(QuestData quest) {
        return quest.objectiveType() == ObjectiveType.KILL_ENTITY
                || quest.objectiveType() == ObjectiveType.CUSTOM_DROP
                || quest.objectiveType() == ObjectiveType.KILL_BOSS;
    }

    /**
     * Returns false without spawning when no spawn point is found; otherwise the mob carries the
     * quest id, role mob, the owning player and, for rare spawns, the extra flag byte 1.
     */
    private boolean spawnQuestMob(World world, QuestData quest, Location around, boolean rare) {
        Location spawnLocation = randomSpawnLocation(world, quest, around);
        if (spawnLocation == null) return false;
        Entity entity = world.spawnEntity(spawnLocation, quest.objectiveEntity());
        // Marking the mob non-persistent keeps it from being saved with its chunk.
        entity.setPersistent(false);
        entity.setCustomName(ChatColor.DARK_PURPLE + (quest.customItemName() == null ? quest.title() : quest.customItemName()));
        entity.setCustomNameVisible(false);
        entity.setFireTicks(0);
        entity.getPersistentDataContainer().set(questMobKey, PersistentDataType.STRING, quest.id().toString());
        entity.getPersistentDataContainer().set(questRoleKey, PersistentDataType.STRING, "mob");
        markQuestOwner(entity, quest);
        if (rare) entity.getPersistentDataContainer().set(questExtraKey, PersistentDataType.BYTE, (byte) 1);
        return true;
    }

    /**
     * Does nothing for quests that have no player assigned, so such mobs carry no owner tag.
     */
    private void markQuestOwner(Entity entity, QuestData quest) {
        if (entity == null || quest.playerId() == null) return;
        entity.getPersistentDataContainer().set(questOwnerKey, PersistentDataType.STRING, quest.playerId().toString());
    }

    /**
     * Reacts only to tagged bosses whose quest id matches a KILL_BOSS quest cached for the
     * damaging player and not yet completed.
     */
    public void handleBossDamaged(Player player, Entity entity) {
        if (player == null || entity == null || !isBossEntity(entity)) return;
        String questId = entity.getPersistentDataContainer().get(questBossKey, PersistentDataType.STRING);
        if (questId == null || questId.isBlank()) return;
        QuestData quest = cached(player.getUniqueId()).stream()
                .filter(candidate -> candidate.id().toString().equals(questId))
                .findFirst()
                .orElse(null);
        if (quest == null || quest.objectiveType() != ObjectiveType.KILL_BOSS) return;
        if (quest.progress() >= quest.objectiveAmount()) return;
        // Phase changes are checked on every hit, before the cooldown test, so a phase can start
        // even while reinforcements are cooling down.
        triggerBossPhase(player, entity, quest);
        long now = System.currentTimeMillis();
        Long cooldownUntil = bossReinforcementCooldowns.get(quest.id());
        if (cooldownUntil != null && cooldownUntil > now) return;
        // The cooldown is written before spawning, so the next reinforcement wave can come at the
        // earliest 18 seconds later, even if this spawn produced no guards.
        bossReinforcementCooldowns.put(quest.id(), now + 18_000L);
        int spawned = spawnBossGuards(quest, ThreadLocalRandom.current().nextInt(3, 6), true);
        if (spawned > 0) {
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_boss_reinforcements", "boss", questBossName(quest)));
        }
    }

    /**
     * Phases are driven by the health ratio: at or below 70% the stored phase becomes 1, and at or
     * below 35% it becomes 2; the player is shown phase+1, so 2 and 3.
     */
    private void triggerBossPhase(Player player, Entity entity, QuestData quest) {
        if (!(entity instanceof LivingEntity living)) return;
        AttributeInstance maxHealth = living.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth == null || maxHealth.getValue() <= 0) return;
        double ratio = living.getHealth() / maxHealth.getValue();
        int phase = bossPhase(entity);
        // The else-if means a single hit from full health to 30% only enters phase 1; phase 2
        // starts on the next damage event.
        if (phase < 1 && ratio <= 0.70) {
            setBossPhase(entity, 1);
            empowerBoss(living, 1);
            spawnBossGuards(quest, ThreadLocalRandom.current().nextInt(4, 7), true);
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_boss_phase", "boss", questBossName(quest), "phase", 2));
        } else if (phase < 2 && ratio <= 0.35) {
            setBossPhase(entity, 2);
            empowerBoss(living, 2);
            spawnBossGuards(quest, ThreadLocalRandom.current().nextInt(6, 10), true);
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "quest_boss_phase", "boss", questBossName(quest), "phase", 3));
        }
    }

    /**
     * Bosses with no stored phase are treated as phase 0.
     */
    private int bossPhase(Entity entity) {
        Integer stored = entity.getPersistentDataContainer().get(questBossPhaseKey, PersistentDataType.INTEGER);
        return stored == null ? 0 : stored;
    }

    private void setBossPhase(Entity entity, int phase) {
        entity.getPersistentDataContainer().set(questBossPhaseKey, PersistentDataType.INTEGER, phase);
    }

    /**
     * Adds 1.5 attack damage in phase 1 and 2.5 in phase 2; missing attributes are skipped.
     */
    private void empowerBoss(LivingEntity boss, int phase) {
        AttributeInstance damage = boss.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(damage.getBaseValue() + (phase == 1 ? 1.5 : 2.5));
        }
        AttributeInstance speed = boss.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (speed != null) {
            double increased = speed.getBaseValue() + (phase == 1 ? 0.020 : 0.035);
            // The speed gain is capped at 1.45 times the current base: a base of 0.23 becomes
            // 0.25, but a base of 0.04 is limited to 0.058 instead of 0.06.
            speed.setBaseValue(Math.min(increased, speed.getBaseValue() * 1.45));
        }
        boss.setGlowing(true);
        boss.setFireTicks(0);
    }

    /**
     * The random id stands in for a quest id when tagging the test boss and its guards, and the
     * ten guards spawn only when the boss itself spawned.
     */
    public void spawnAdminTestBoss(Player player, EntityType bossType) {
        if (player == null || bossType == null || player.getWorld() == null) return;
        UUID tempRef = UUID.randomUUID();
        Location center = player.getLocation().clone();
        // Snapping X and Z to the block centre keeps the boss from spawning on a block edge.
        center.setX(center.getBlockX() + 0.5);
        center.setZ(center.getBlockZ() + 0.5);
        Entity boss = spawnBossEntity(center, bossType, ChatColor.RED + "Test Boss " + entityName(bossType, languageService.language(player)), tempRef.toString(), true);
        if (boss != null) spawnGuards(player.getWorld(), center, guardTypeFor(bossType), 10, tempRef.toString(), true);
    }

    public void spawnAdminTestWave(Player player, EntityType mobType) {
        if (player == null || mobType == null || player.getWorld() == null) return;
        UUID tempRef = UUID.randomUUID();
        spawnGuards(player.getWorld(), player.getLocation(), mobType, 12, tempRef.toString(), true);
    }

    /**
     * Removes every entity in every loaded world that has the test-mob tag and returns how many
     * were removed, 0 when none.
     */
    public int clearAdminTestMobs() {
        int removed = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!entity.getPersistentDataContainer().has(questTestMobKey, PersistentDataType.STRING)) continue;
                entity.remove();
                removed++;
            }
        }
        return removed;
    }


    /*
     * Spawns and tags the boss and guard mobs for a quest's zone, and builds the items tied to a
     * quest. Tagging works through persistent data keys on each entity or item. spawnBossQuest checks
     * existingBoss first, picks a loaded, standable spot, creates the boss through spawnBossEntity and
     * then adds guards through spawnBossGuards. Guards reuse existingBoss so they gather around the
     * live boss. Every spawned mob stores the quest id as a string, and the lookup helpers later
     * compare against that string. Name and reward helpers choose text by language, where only "en"
     * selects English and any other value selects Spanish.
     */


    /**
     * Returns how many entities were spawned: 0 when nothing was placed, otherwise 1 for the boss
     * plus however many guards found room.
     */
    private int spawnBossQuest(QuestData quest, Player audience) {
        if (quest.zoneWorld() == null || quest.zoneWorld().isBlank() || quest.objectiveEntity() == null) {
            return 0;
        }
        World world = plugin.getServer().getWorld(quest.zoneWorld());
        if (world == null) {
            return 0;
        }
        // A living boss already tagged with this quest id means the quest is already running, so
        // nothing is spawned twice.
        Entity existing = existingBoss(world, quest);
        if (existing != null) {
            return 0;
        }
        Location location = null;
        int centerX = (int) Math.floor(quest.zoneX());
        int centerZ = (int) Math.floor(quest.zoneZ());
        // Shifting a block coordinate right by 4 gives its chunk coordinate, rounding down for
        // negatives too (-1 becomes chunk -1). The zone center is tried only if its chunk is
        // already loaded, so this check never forces a chunk load.
        boolean centerLoaded = world.isChunkLoaded(centerX >> 4, centerZ >> 4);
        if (centerLoaded) {
            if (world.getEnvironment() == World.Environment.NETHER) {
                location = safeNetherLocation(world, centerX, centerZ);
            } else {
                location = safeQuestZoneLocation(world, centerX, centerZ, quest.objectiveEntity() == EntityType.DROWNED);
            }
        }
        if (location == null) {
            // Fallback search: near the player who triggered the quest when there is one, else
            // around the zone center.
            location = randomSpawnLocation(world, quest, audience == null ? null : audience.getLocation());
        }
        if (location == null) {
            return 0;
        }
        Entity boss = spawnBossEntity(location, quest.objectiveEntity(), ChatColor.RED + questBossName(quest), quest.id().toString(), false);
        if (boss == null) {
            return 0;
        }
        markQuestOwner(boss, quest);
        int spawned = 1;
        // nextInt(10, 15) asks for 10 to 14 guards. spawnBossGuards may lower this to fit under
        // its cap of 14.
        spawned += spawnBossGuards(quest, ThreadLocalRandom.current().nextInt(10, 15), true);
        return spawned;
    }

    /**
     * Linear scan of every living entity in the world. The first valid, non-dead entity whose boss
     * tag equals the quest id and that passes isBossEntity is returned.
     */
    private Entity existingBoss(World world, QuestData quest) {
        String id = quest.id().toString();
        for (LivingEntity entity : world.getLivingEntities()) {
            if (!entity.isValid() || entity.isDead()) {
                continue;
            }
            String questId = entity.getPersistentDataContainer().get(questBossKey, PersistentDataType.STRING);
            if (id.equals(questId) && isBossEntity(entity)) {
                return entity;
            }
        }
        return null;
    }

    private boolean isBossEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        // An explicit role tag takes precedence. Entities without one count as bosses only if they
        // carry both the boss id and the phase tag.
        String role = questRole(entity);
        if (role != null) {
            return "boss".equals(role);
        }
        return entity.getPersistentDataContainer().has(questBossKey, PersistentDataType.STRING)
                && entity.getPersistentDataContainer().has(questBossPhaseKey, PersistentDataType.INTEGER);
    }

    private Entity spawnBossEntity(Location location, EntityType type, String name, String questId, boolean testMob) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        Entity entity = location.getWorld().spawnEntity(location, type);
        // Not persistent means the boss is not saved with its chunk. setRemoveWhenFarAway(false)
        // further down keeps it from despawning while the chunk stays loaded.
        entity.setPersistent(false);
        entity.setCustomName(name);
        entity.setCustomNameVisible(true);
        entity.getPersistentDataContainer().set(questBossKey, PersistentDataType.STRING, questId);
        entity.getPersistentDataContainer().set(questBossPhaseKey, PersistentDataType.INTEGER, 0);
        entity.getPersistentDataContainer().set(questMobKey, PersistentDataType.STRING, questId);
        entity.getPersistentDataContainer().set(questRoleKey, PersistentDataType.STRING, "boss");
        if (testMob) {
            entity.getPersistentDataContainer().set(questTestMobKey, PersistentDataType.STRING, questId);
        }
        if (entity instanceof Zombie zombie) {
            zombie.setAdult();
        }
        if (entity instanceof LivingEntity living) {
            AttributeInstance health = living.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (health != null) {
                // Max health is base times 5.5, clamped to 60..220. A base of 20 gives 110, and a
                // base of 8 gives 44, which is raised to 60.
                double maxHealth = Math.min(220.0, Math.max(60.0, health.getBaseValue() * 5.5));
                health.setBaseValue(maxHealth);
                // getValue includes modifiers, so current health is capped to the new maximum
                // instead of being left at the old, lower value.
                living.setHealth(Math.min(maxHealth, health.getValue()));
            }
            AttributeInstance attack = living.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
            if (attack != null) {
                // Attack gains at least 3 points or 35 percent, whichever is larger. A base of 3
                // becomes max(6, 4.05) = 6, and a base of 10 becomes max(13, 13.5) = 13.5.
                attack.setBaseValue(Math.max(attack.getBaseValue() + 3.0, attack.getBaseValue() * 1.35));
            }
            AttributeInstance scale = living.getAttribute(Attribute.GENERIC_SCALE);
            if (scale != null) {
                // Scale is base times 1.6, clamped to 1.35..2.2. A base of 1.0 gives 1.6.
                scale.setBaseValue(Math.min(2.2, Math.max(1.35, scale.getBaseValue() * 1.6)));
            }
            equipBoss(living);
            living.setRemoveWhenFarAway(false);
        }
        return entity;
    }

    private int spawnBossGuards(QuestData quest, int amount, boolean aroundBoss) {
        if (amount <= 0) {
            return 0;
        }
        if (quest.zoneWorld() == null || quest.zoneWorld().isBlank() || quest.objectiveEntity() == null) {
            return 0;
        }
        World world = plugin.getServer().getWorld(quest.zoneWorld());
        if (world == null) {
            return 0;
        }
        // Caps live guards per quest at 14. With 6 alive and 12 requested, allowed = min(12, 14 -
        // 6) = 8, and nothing spawns once 14 are alive.
        int current = aliveGuards(world, quest);
        int allowed = Math.min(amount, MAX_BOSS_GUARDS - current);
        if (allowed <= 0) {
            return 0;
        }
        Entity boss = existingBoss(world, quest);
        // Guards circle the boss's current position only when asked to and when a boss exists.
        // Otherwise they circle the stored zone coordinates.
        Location center = aroundBoss && boss != null ? boss.getLocation() : new Location(world, quest.zoneX(), quest.zoneY(), quest.zoneZ());
        return spawnGuards(world, center, guardTypeFor(quest.objectiveEntity()), allowed, quest.id().toString(), false);
    }

    /**
     * Attempts amount spawns. An attempt that finds no spot is skipped, not retried, so the
     * returned count can be below amount.
     */
    private int spawnGuards(World world, Location center, EntityType type, int amount, String questId, boolean testMob) {
        if (world == null || center == null || type == null) {
            return 0;
        }
        int spawned = 0;
        for (int index = 0; index < amount; index++) {
            Location location = nearbySpawnLocation(world, center, 5.0, 15.0);
            if (location == null) {
                continue;
            }
            Entity entity = world.spawnEntity(location, type);
            entity.setPersistent(false);
            entity.getPersistentDataContainer().set(questMobKey, PersistentDataType.STRING, questId);
            entity.getPersistentDataContainer().set(questRoleKey, PersistentDataType.STRING, "guard");
            if (testMob) {
                entity.getPersistentDataContainer().set(questTestMobKey, PersistentDataType.STRING, questId);
            }
            // Each zombie guard has a 25 percent chance to be a baby.
            if (entity instanceof Zombie zombie && ThreadLocalRandom.current().nextDouble() < 0.25) {
                zombie.setBaby();
            }
            if (entity instanceof LivingEntity living) {
                equipGuard(living);
                // Unlike the boss, guards may despawn normally when players move away.
                living.setRemoveWhenFarAway(true);
            }
            spawned++;
        }
        return spawned;
    }

    /**
     * Up to 20 random points on a ring between minDistance and maxDistance around center. Points
     * in unloaded chunks are skipped so no chunk gets loaded. Returns null if all 20 fail.
     */
    private Location nearbySpawnLocation(World world, Location center, double minDistance, double maxDistance) {
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            double distance = ThreadLocalRandom.current().nextDouble(minDistance, maxDistance);
            int x = (int) Math.round(center.getX() + Math.cos(angle) * distance);
            int z = (int) Math.round(center.getZ() + Math.sin(angle) * distance);
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            Location candidate = world.getEnvironment() == World.Environment.NETHER
                    ? safeNetherLocation(world, x, z)
                    : safeQuestZoneLocation(world, x, z, false);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    private void equipBoss(LivingEntity living) {
        EntityEquipment equipment = living.getEquipment();
        if (equipment == null) {
            return;
        }
        equipment.setHelmet(enchant(new ItemStack(Material.DIAMOND_HELMET), Enchantment.PROTECTION, 3));
        equipment.setChestplate(enchant(new ItemStack(Material.DIAMOND_CHESTPLATE), Enchantment.PROTECTION, 3));
        equipment.setLeggings(enchant(new ItemStack(Material.IRON_LEGGINGS), Enchantment.PROTECTION, 2));
        equipment.setBoots(enchant(new ItemStack(Material.IRON_BOOTS), Enchantment.PROTECTION, 2));
        equipment.setItemInMainHand(enchant(new ItemStack(Material.IRON_SWORD), Enchantment.SHARPNESS, 3));
        // Zero drop chance means none of the diamond or iron gear falls when the boss dies.
        equipment.setHelmetDropChance(0.0F);
        equipment.setChestplateDropChance(0.0F);
        equipment.setLeggingsDropChance(0.0F);
        equipment.setBootsDropChance(0.0F);
        equipment.setItemInMainHandDropChance(0.0F);
    }

    private void equipGuard(LivingEntity living) {
        EntityEquipment equipment = living.getEquipment();
        if (equipment == null) {
            return;
        }
        // Rolls run in order and later ones overwrite slots. A 20 percent iron chestplate replaces
        // a chainmail one, and the final 10 percent roll replaces all four armor pieces with iron.
        if (ThreadLocalRandom.current().nextDouble() < 0.65) {
            equipment.setHelmet(new ItemStack(Material.LEATHER_HELMET));
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.45) {
            equipment.setChestplate(new ItemStack(Material.CHAINMAIL_CHESTPLATE));
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.35) {
            equipment.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.35) {
            equipment.setBoots(new ItemStack(Material.LEATHER_BOOTS));
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.20) {
            equipment.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.10) {
            equipment.setHelmet(new ItemStack(Material.IRON_HELMET));
            equipment.setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
            equipment.setLeggings(new ItemStack(Material.IRON_LEGGINGS));
            equipment.setBoots(new ItemStack(Material.IRON_BOOTS));
        }
        // Armor never drops. The guard's held item is left untouched.
        equipment.setHelmetDropChance(0.0F);
        equipment.setChestplateDropChance(0.0F);
        equipment.setLeggingsDropChance(0.0F);
        equipment.setBootsDropChance(0.0F);
    }

    /**
     * Mutates and returns the same stack. Passing true to addEnchant allows levels above the
     * normal enchantment limit.
     */
    private ItemStack enchant(ItemStack item, Enchantment enchantment, int level) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addEnchant(enchantment, level, true);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Picks the guard type that matches the boss family. Pairs such as skeleton/stray or
     * blaze/wither skeleton are chosen 50/50, and piglin bosses get brutes 25 percent of the time.
     * Anything unlisted, including drowned or creeper bosses, gets zombies or husks.
     */
    private EntityType guardTypeFor(EntityType objective) {
        if (objective == EntityType.SKELETON || objective == EntityType.STRAY) {
            return ThreadLocalRandom.current().nextBoolean() ? EntityType.SKELETON : EntityType.STRAY;
        }
        if (objective == EntityType.SPIDER || objective == EntityType.CAVE_SPIDER) {
            return ThreadLocalRandom.current().nextBoolean() ? EntityType.SPIDER : EntityType.CAVE_SPIDER;
        }
        if (objective == EntityType.PILLAGER) {
            return EntityType.PILLAGER;
        }
        if (objective == EntityType.SLIME || objective == EntityType.MAGMA_CUBE) {
            return objective;
        }
        if (objective == EntityType.BLAZE || objective == EntityType.WITHER_SKELETON) {
            return ThreadLocalRandom.current().nextBoolean() ? EntityType.BLAZE : EntityType.WITHER_SKELETON;
        }
        if (objective == EntityType.PIGLIN || objective == EntityType.PIGLIN_BRUTE) {
            return ThreadLocalRandom.current().nextDouble() < 0.25 ? EntityType.PIGLIN_BRUTE : EntityType.PIGLIN;
        }
        if (objective == EntityType.HOGLIN) {
            return EntityType.HOGLIN;
        }
        return ThreadLocalRandom.current().nextBoolean() ? EntityType.ZOMBIE : EntityType.HUSK;
    }

    private Location randomSpawnLocation(World world, QuestData quest, Location playerAnchor) {
        // Search radius is 75 percent of the zone radius but never under 12. A zone radius of 40
        // gives 30, so center-based points fall 8 to 30 blocks out.
        double radius = Math.max(12.0, quest.zoneRadius() * 0.75);
        boolean hasPlayerAnchor = playerAnchor != null
                && playerAnchor.getWorld() != null
                && playerAnchor.getWorld().equals(world);
        for (int i = 0; i < 16; i++) {
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            int x;
            int z;
            // With a player in the same world, the first 10 of 16 attempts land 10 to 32 blocks
            // from that player. Each such point is rejected unless it lies within the inner zone,
            // which is the zone radius minus 4 with a floor of 8. The last 6 attempts, or all 16
            // without a player, use the zone center.
            if (hasPlayerAnchor && i < 10) {
                double distance = ThreadLocalRandom.current().nextDouble(10.0, 32.0);
                x = (int) Math.round(playerAnchor.getX() + Math.cos(angle) * distance);
                z = (int) Math.round(playerAnchor.getZ() + Math.sin(angle) * distance);
                double offsetX = x - quest.zoneX();
                double offsetZ = z - quest.zoneZ();
                double innerZone = Math.max(8.0, quest.zoneRadius() - 4.0);
                // Squared distances avoid a square root. With zone radius 20, the inner radius is
                // 16, so a point offset by (10, 13) gives 100 + 169 = 269, which fails against
                // 256.
                if (offsetX * offsetX + offsetZ * offsetZ > innerZone * innerZone) {
                    continue;
                }
            } else {
                double distance = ThreadLocalRandom.current().nextDouble(8.0, radius);
                x = (int) Math.round(quest.zoneX() + Math.cos(angle) * distance);
                z = (int) Math.round(quest.zoneZ() + Math.sin(angle) * distance);
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            if (world.getEnvironment() == World.Environment.NETHER) {
                Location safe = safeNetherLocation(world, x, z);
                if (safe != null) {
                    return safe;
                }
                continue;
            }
            int highestY = world.getHighestBlockYAt(x, z);
            // Stands one block above the highest block, centered on the block with the +0.5
            // offsets. It then needs passable feet and head space and a solid block underneath.
            Location candidate = new Location(world, x + 0.5, highestY + 1, z + 0.5);
            Block feet = world.getBlockAt(candidate);
            Block head = world.getBlockAt(candidate.clone().add(0.0, 1.0, 0.0));
            Block ground = world.getBlockAt(candidate.clone().add(0.0, -1.0, 0.0));
            if (!feet.isPassable() || !head.isPassable() || !ground.getType().isSolid()) {
                continue;
            }
            String name = ground.getType().name();
            // Rejects ground whose material name contains LAVA or MAGMA even when it counts as
            // solid.
            if (name.contains("LAVA") || name.contains("MAGMA")) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    private ItemStack questDropItem(QuestData quest, String language, int amount) {
        // Falls back to paper when the quest has no material, and stacks always hold at least 1
        // item. The quest id is stored under questItemKey so the item can be matched back to its
        // quest.
        ItemStack item = new ItemStack(quest.objectiveMaterial() == null ? Material.PAPER : quest.objectiveMaterial(), Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + questItemName(quest, language));
            meta.setLore(List.of(
                    ChatColor.GRAY + ("en".equals(language) ? "LivingRPG quest item" : "Item de misión LivingRPG"),
                    ChatColor.DARK_GRAY + quest.id().toString().substring(0, 8)
            ));
            meta.getPersistentDataContainer().set(questItemKey, PersistentDataType.STRING, quest.id().toString());
            item.setItemMeta(meta);
        }
        return item;
    }

    private String questItemName(QuestData quest, String language) {
        return quest.customItemName() == null || quest.customItemName().isBlank()
                ? materialName(quest.objectiveMaterial(), language)
                : quest.customItemName();
    }

    /**
     * Always uses the Spanish boss title. Without a custom name, each call draws a fresh random
     * prefix in bossName, so separate calls can return different names for the same quest.
     */
    private String questBossName(QuestData quest) {
        return quest.customItemName() == null || quest.customItemName().isBlank()
                ? bossName(quest.objectiveEntity(), "es")
                : quest.customItemName();
    }

    /**
     * Always a zombie head. Unlike the relic and the drop item, the trophy carries no questItemKey
     * tag.
     */
    private ItemStack bossTrophy(QuestData quest, String language) {
        ItemStack item = new ItemStack(Material.ZOMBIE_HEAD, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = questBossName(quest);
            meta.setDisplayName(ChatColor.GOLD + name);
            meta.setLore(List.of(
                    ChatColor.GRAY + ("en".equals(language) ? "LivingRPG boss trophy" : "Trofeo de jefe LivingRPG"),
                    ChatColor.DARK_GRAY + quest.id().toString().substring(0, 8)
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack bossRelic(QuestData quest, String language) {
        // A missing objective entity is treated as a zombie and so ends up with rotten flesh. The
        // switch maps each boss type to a themed material.
        Material material = switch (quest.objectiveEntity() == null ? EntityType.ZOMBIE : quest.objectiveEntity()) {
            case DROWNED -> Material.PRISMARINE_SHARD;
            case SKELETON, STRAY -> Material.BONE;
            case CREEPER -> Material.GUNPOWDER;
            case SPIDER, CAVE_SPIDER -> Material.STRING;
            case ENDERMAN -> Material.ENDER_PEARL;
            case WITCH -> Material.GLOWSTONE_DUST;
            case PILLAGER -> Material.CROSSBOW;
            case SLIME -> Material.SLIME_BALL;
            case BLAZE -> Material.BLAZE_ROD;
            case WITHER_SKELETON -> Material.COAL;
            case PIGLIN, PIGLIN_BRUTE -> Material.GOLD_INGOT;
            case HOGLIN -> Material.PORKCHOP;
            case MAGMA_CUBE -> Material.MAGMA_CREAM;
            case GHAST -> Material.GHAST_TEAR;
            default -> Material.ROTTEN_FLESH;
        };
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = questBossName(quest);
            meta.setDisplayName(ChatColor.DARK_PURPLE + ("en".equals(language) ? "Relic of " : "Reliquia de ") + name);
            meta.setLore(List.of(
                    ChatColor.GRAY + ("en".equals(language) ? "Unique boss drop" : "Drop único de jefe"),
                    ChatColor.GRAY + quest.title(),
                    ChatColor.DARK_GRAY + quest.id().toString().substring(0, 8)
            ));
            meta.getPersistentDataContainer().set(questItemKey, PersistentDataType.STRING, quest.id().toString());
            item.setItemMeta(meta);
        }
        return item;
    }

    private String bossName(EntityType type, String language) {
        boolean en = "en".equals(language);
        // Null falls back to zombie, giving the "Rotten" title. The result is one of 8 prefixes
        // chosen at random plus a space and the title, for example "Durn the Rotten".
        String title = switch (type == null ? EntityType.ZOMBIE : type) {
            case DROWNED -> en ? "Saltblood" : "Sangre Salada";
            case SKELETON, STRAY -> en ? "Bone King" : "Rey Hueso";
            case CREEPER -> en ? "Sparkheart" : "Corazón Chispa";
            case SPIDER -> en ? "Webmother" : "Madre Telaraña";
            case CAVE_SPIDER -> en ? "Venom Mother" : "Madre Veneno";
            case ENDERMAN -> en ? "Void Walker" : "Caminante del Vacío";
            case WITCH -> en ? "the Bitter" : "la Amarga";
            case PILLAGER -> en ? "the Raider" : "el Saqueador";
            case SLIME -> en ? "Deep Gel" : "Gel Profundo";
            case BLAZE -> en ? "Ash Crown" : "Corona de Ceniza";
            case WITHER_SKELETON -> en ? "Wither Oath" : "Juramento Wither";
            case PIGLIN -> en ? "Goldfang" : "Colmillo de Oro";
            case PIGLIN_BRUTE -> en ? "Bastion Breaker" : "Rompebastión";
            case HOGLIN -> en ? "Crimson Tusks" : "Colmillos Carmesí";
            case MAGMA_CUBE -> en ? "Magma Heart" : "Corazón de Magma";
            case GHAST -> en ? "Wailing Sky" : "Cielo Llorón";
            case ZOMBIE, HUSK, ZOMBIE_VILLAGER -> en ? "the Rotten" : "el Podrido";
            default -> en ? "the Marked" : "el Marcado";
        };
        String[] prefixes = en
                ? new String[]{"Karn", "Morth", "Vargan", "Eldros", "Nhar", "Brakka", "Velkor", "Durn"}
                : new String[]{"Karn", "Morth", "Vargan", "Eldros", "Nhar", "Brakka", "Velkor", "Durn"};
        return prefixes[ThreadLocalRandom.current().nextInt(prefixes.length)] + " " + title;
    }

    /**
     * True only when the entity passes isBossEntity and its boss tag holds this quest's id string.
     */
    private boolean isQuestBoss(Entity entity, QuestData quest) {
        if (entity == null || quest == null || !isBossEntity(entity)) {
            return false;
        }
        String questId = entity.getPersistentDataContainer().get(questBossKey, PersistentDataType.STRING);
        return quest.id().toString().equals(questId);
    }

    /**
     * Adds up stack sizes, not slots, so two matching stacks of 5 and 3 return 8.
     */
    private int countQuestItems(Player player, QuestData quest) {
        int amount = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isQuestItem(item, quest)) {
                amount += item.getAmount();
            }
        }
        return amount;
    }


    /*
     * Recognises quest items by a string in each item's persistent data container that must equal the
     * quest's id, counting them in a list of stacks or taking a given number out of a player's
     * inventory. Separately it builds a reward pool for an NPC profession: a base list scaled by
     * difficulty, extended by extra lists once relationship reaches 45 and again at 80, from which one
     * entry is drawn uniformly. A helper also varies a base amount randomly within fixed bounds. The
     * only shared state is questItemKey, and randomness comes from ThreadLocalRandom, so no random
     * generator is held between calls.
     */
    /**
     * Counts and removes quest items in a player's inventory, and picks reward choices for an NPC
     * profession according to the player's relationship level.
     */


    /**
     * Adds up the stack sizes of matching items, so two stacks of 5 and 3 give 8; null and
     * non-matching entries are skipped by isQuestItem, and an empty list gives 0.
     */
    private int countQuestItems(List<ItemStack> contents, QuestData quest) {
        int count = 0;
        for (ItemStack item : contents) {
            if (isQuestItem(item, quest)) count += item.getAmount();
        }
        return count;
    }

    /**
     * Takes items slot by slot from the first matching stack onward until amount is used up. With
     * amount 10 and matching stacks of 6 then 8, the first is emptied and the second left at 4. If
     * fewer than amount exist, every matching item is removed and the remainder is simply dropped
     * with no error.
     */
    private void removeQuestItems(Player player, QuestData quest, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        // The remaining > 0 test ends the walk as soon as enough has been taken, leaving later
        // stacks untouched.
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack item = contents[slot];
            if (!isQuestItem(item, quest)) continue;
            int removed = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - removed);
            remaining -= removed;
            // An emptied slot is set to null rather than left as a zero-sized stack before the
            // array is written back.
            if (item.getAmount() <= 0) contents[slot] = null;
        }
        // All changed amounts and nulled slots are applied in one write of the edited array.
        player.getInventory().setContents(contents);
    }

    private boolean isQuestItem(ItemStack item, QuestData quest) {
        // Null slots and items without meta cannot carry the tag, so they never count as quest
        // items.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        String stored = meta.getPersistentDataContainer().get(questItemKey, PersistentDataType.STRING);
        // The quest id is on the left of equals, so an item missing the key (stored is null)
        // yields false instead of throwing.
        return quest.id().toString().equals(stored);
    }

    /**
     * Multiplies base by a random factor in [0.75, 1.36), rounds, then clamps to between max(1,
     * floor(0.65 × base)) and max(min, ceil(1.6 × base)); bases of 1 or less always give 1. For
     * base 10 the draw rounds to 8–14 and the clamp range is 6–16, so the clamp leaves it
     * unchanged.
     */
    private int variedAmount(int base) {
        if (base <= 1) return 1;
        int varied = (int) Math.round(base * ThreadLocalRandom.current().nextDouble(0.75, 1.36));
        int min = Math.max(1, (int) Math.floor(base * 0.65));
        return Math.max(min, Math.min(Math.max(min, (int) Math.ceil(base * 1.6)), varied));
    }

    /**
     * Passes relationship 0, so only the base pool for the profession can be drawn.
     */
    private RewardChoice chooseReward(NpcProfession profession, int difficulty) {
        return chooseReward(profession, difficulty, 0);
    }

    private RewardChoice chooseReward(NpcProfession profession, int difficulty, int relationship) {
        // Difficulty below 1 is treated as 1, so terms like scale / 8 fall to 0 and the Math.max
        // floors decide the amount. At difficulty 40 a farmer's hay is max(2, 5) = 5 and bone meal
        // is 40.
        int scale = Math.max(1, difficulty);
        // The base list is copied into an ArrayList because List.of results cannot be appended to,
        // and the higher tiers are added below. The switch expression has no default, so every
        // NpcProfession constant needs a case here and in both tier methods.
        List<RewardChoice> rewards = new ArrayList<>(switch (profession) {
            case FARMER -> List.of(
                    reward(Material.GOLDEN_CARROT, 3, 180, 8),
                    reward(Material.GOLDEN_APPLE, 1, 260, 10),
                    reward(Material.HAY_BLOCK, Math.max(2, scale / 8), 140, 7),
                    reward(Material.BONE_MEAL, Math.max(12, scale), 120, 6),
                    reward(Material.EMERALD, Math.max(3, scale / 5), 160, 7)
            );
            case BLACKSMITH -> List.of(
                    reward(Material.IRON_PICKAXE, 1, 260, 9),
                    reward(Material.IRON_CHESTPLATE, 1, 320, 10),
                    reward(Material.SHIELD, 1, 220, 8),
                    reward(Material.IRON_INGOT, Math.max(6, scale / 2), 180, 7),
                    reward(Material.ANVIL, 1, 420, 12)
            );
            case MERCHANT -> List.of(
                    reward(Material.EMERALD, Math.max(5, scale / 3), 180, 8),
                    reward(Material.NAME_TAG, 1, 320, 10),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(4, scale / 4), 220, 8),
                    reward(Material.ENDER_PEARL, 2, 260, 9)
            );
            case FISHERMAN -> List.of(
                    reward(Material.COOKED_COD, Math.max(8, scale), 130, 6),
                    reward(Material.FISHING_ROD, 1, 220, 8),
                    reward(Material.NAUTILUS_SHELL, 1, 360, 10),
                    reward(Material.PRISMARINE_CRYSTALS, Math.max(4, scale / 2), 230, 8)
            );
            case ADVENTURER -> List.of(
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(5, scale / 3), 260, 10),
                    reward(Material.ARROW, Math.max(16, scale), 160, 7),
                    reward(Material.ENDER_PEARL, 3, 300, 10),
                    reward(Material.GOLDEN_APPLE, 1, 340, 11)
            );
            case MINER -> List.of(
                    reward(Material.IRON_INGOT, Math.max(8, scale / 2), 170, 7),
                    reward(Material.LAPIS_LAZULI, Math.max(12, scale), 180, 7),
                    reward(Material.REDSTONE, Math.max(16, scale), 180, 7),
                    reward(Material.DIAMOND, 1, 380, 12),
                    reward(Material.IRON_PICKAXE, 1, 240, 8)
            );
            case ALCHEMIST -> List.of(
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(6, scale / 2), 240, 9),
                    reward(Material.BLAZE_POWDER, Math.max(3, scale / 5), 270, 9),
                    reward(Material.GLOWSTONE_DUST, Math.max(8, scale / 2), 190, 7),
                    reward(Material.GOLDEN_CARROT, 4, 230, 8)
            );
            case LIBRARIAN -> List.of(
                    reward(Material.ENCHANTED_BOOK, 1, 420, 12),
                    reward(Material.BOOKSHELF, Math.max(3, scale / 3), 220, 8),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(8, scale / 2), 260, 9),
                    reward(Material.LANTERN, 3, 160, 6)
            );
            case GUARD -> List.of(
                    reward(Material.SHIELD, 1, 240, 8),
                    reward(Material.IRON_HELMET, 1, 260, 9),
                    reward(Material.ARROW, Math.max(24, scale), 170, 7),
                    reward(Material.CROSSBOW, 1, 340, 11)
            );
            case HUNTER -> List.of(
                    reward(Material.BOW, 1, 240, 8),
                    reward(Material.ARROW, Math.max(24, scale), 150, 6),
                    reward(Material.COOKED_BEEF, Math.max(8, scale), 150, 6),
                    reward(Material.SADDLE, 1, 380, 11)
            );
            case TRAVELER -> List.of(
                    reward(Material.MAP, 1, 190, 8),
                    reward(Material.COMPASS, 1, 230, 9),
                    reward(Material.ENDER_PEARL, 1, 240, 9),
                    reward(Material.GOLDEN_CARROT, 2, 180, 7),
                    reward(Material.EXPERIENCE_BOTTLE, 4, 210, 8)
            );
        });
        // The tiers stack: at 80 or more the pool holds base, trusted and close-friend entries
        // together.
        if (relationship >= 45) rewards.addAll(trustedRewards(profession, scale));
        if (relationship >= 80) rewards.addAll(closeFriendRewards(profession, scale));
        // Every entry has equal weight, so higher-tier rewards are diluted by the base list; a
        // farmer at 80 has 5 + 3 + 2 = 10 entries, giving the enchanted golden apple a 1 in 10
        // chance.
        return rewards.get(ThreadLocalRandom.current().nextInt(rewards.size()));
    }

    /**
     * Receives the already-clamped scale as difficulty, so divisions start from at least 1. For a
     * merchant at difficulty 30 the diamond amount is max(2, 30 / 6) = 5.
     */
    private List<RewardChoice> trustedRewards(NpcProfession profession, int difficulty) {
        return switch (profession) {
            case FARMER -> List.of(
                    reward(Material.GOLDEN_APPLE, 2, 360, 12),
                    reward(Material.SADDLE, 1, 420, 13),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(8, difficulty / 2), 320, 11)
            );
            case BLACKSMITH -> List.of(
                    reward(Material.DIAMOND_PICKAXE, 1, 520, 14),
                    reward(Material.DIAMOND_SWORD, 1, 560, 15),
                    reward(Material.DIAMOND_CHESTPLATE, 1, 650, 16)
            );
            case MERCHANT -> List.of(
                    reward(Material.DIAMOND, Math.max(2, difficulty / 6), 460, 13),
                    reward(Material.NAME_TAG, 2, 420, 12),
                    reward(Material.ENDER_CHEST, 1, 620, 15)
            );
            case FISHERMAN -> List.of(
                    reward(Material.TRIDENT, 1, 700, 16),
                    reward(Material.HEART_OF_THE_SEA, 1, 680, 15),
                    reward(Material.NAUTILUS_SHELL, 2, 440, 12)
            );
            case ADVENTURER -> List.of(
                    reward(Material.DIAMOND_SWORD, 1, 620, 15),
                    reward(Material.TOTEM_OF_UNDYING, 1, 800, 18),
                    reward(Material.ENDER_PEARL, 6, 420, 12)
            );
            case MINER -> List.of(
                    reward(Material.DIAMOND_PICKAXE, 1, 620, 15),
                    reward(Material.DIAMOND, Math.max(2, difficulty / 5), 520, 14),
                    reward(Material.ANCIENT_DEBRIS, 1, 760, 17)
            );
            case ALCHEMIST -> List.of(
                    reward(Material.BREWING_STAND, 1, 420, 12),
                    reward(Material.BLAZE_ROD, 2, 520, 14),
                    reward(Material.GOLDEN_APPLE, 2, 520, 14)
            );
            case LIBRARIAN -> List.of(
                    reward(Material.ENCHANTED_BOOK, 1, 620, 15),
                    reward(Material.EXPERIENCE_BOTTLE, Math.max(16, difficulty), 520, 14),
                    reward(Material.ENDER_CHEST, 1, 650, 15)
            );
            case GUARD -> List.of(
                    reward(Material.DIAMOND_HELMET, 1, 580, 14),
                    reward(Material.DIAMOND_CHESTPLATE, 1, 700, 16),
                    reward(Material.CROSSBOW, 1, 520, 14)
            );
            case HUNTER -> List.of(
                    reward(Material.BOW, 1, 520, 14),
                    reward(Material.CROSSBOW, 1, 560, 14),
                    reward(Material.SADDLE, 1, 480, 13)
            );
            case TRAVELER -> List.of(
                    reward(Material.ELYTRA, 1, 1100, 20),
                    reward(Material.ENDER_CHEST, 1, 620, 15),
                    reward(Material.TOTEM_OF_UNDYING, 1, 800, 18)
            );
        };
    }

    /**
     * Reached only at relationship 80 or more and always added on top of the trusted list. The
     * merchant's diamond amount grows with difficulty, for example max(4, 40 / 4) = 10 at
     * difficulty 40.
     */
    private List<RewardChoice> closeFriendRewards(NpcProfession profession, int difficulty) {
        return switch (profession) {
            case FARMER -> List.of(
                    reward(Material.ENCHANTED_GOLDEN_APPLE, 1, 900, 20),
                    reward(Material.GOLDEN_APPLE, 3, 680, 16)
            );
            case BLACKSMITH -> List.of(
                    reward(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1, 950, 20),
                    reward(Material.DIAMOND_AXE, 1, 760, 18)
            );
            case MERCHANT -> List.of(
                    reward(Material.SHULKER_SHELL, 2, 900, 20),
                    reward(Material.DIAMOND, Math.max(4, difficulty / 4), 760, 18)
            );
            case FISHERMAN -> List.of(
                    reward(Material.TRIDENT, 1, 980, 20),
                    reward(Material.CONDUIT, 1, 1050, 20)
            );
            case ADVENTURER -> List.of(
                    reward(Material.TOTEM_OF_UNDYING, 1, 950, 20),
                    reward(Material.DIAMOND_BOOTS, 1, 720, 18)
            );
            case MINER -> List.of(
                    reward(Material.ANCIENT_DEBRIS, 2, 1050, 20),
                    reward(Material.DIAMOND_PICKAXE, 1, 840, 19)
            );
            case ALCHEMIST -> List.of(
                    reward(Material.DRAGON_BREATH, 2, 880, 19),
                    reward(Material.ENCHANTED_GOLDEN_APPLE, 1, 1000, 20)
            );
            case LIBRARIAN -> List.of(
                    reward(Material.ENCHANTED_BOOK, 2, 900, 20),
                    reward(Material.DRAGON_BREATH, 1, 760, 18)
            );
            case GUARD -> List.of(
                    reward(Material.DIAMOND_SWORD, 1, 820, 19),
                    reward(Material.DIAMOND_LEGGINGS, 1, 780, 18)
            );
            case HUNTER -> List.of(
                    reward(Material.TRIDENT, 1, 850, 19),
                    reward(Material.DIAMOND_HORSE_ARMOR, 1, 820, 19)
            );
            case TRAVELER -> List.of(
                    reward(Material.ELYTRA, 1, 1300, 22),
                    reward(Material.SHULKER_SHELL, 2, 950, 20)
            );
        };
    }

    // Clamps amount to at least 1 and xp/relationship to at least 0.
    private RewardChoice reward(Material material, int amount, int xp, int relationship) {
        // Every table entry passes a positive literal or a Math.max floor of at least 1, so the
        // amount clamp only matters if a table value is changed to zero or below.
        return new RewardChoice(material, Math.max(1, amount), Math.max(0, xp), Math.max(0, relationship));
    }


    /*
     * Holds the fixed quest offers for each NPC profession and two small helpers used when quest text
     * is shown to a player. The only state is the language service; it is used solely to turn a
     * material into a display name for a language code. Each quest offer pairs a Spanish and an
     * English title, a Spanish and an English description, the material and amount the player must
     * hand in, and the reward material and amount, followed by two further integers whose meaning is
     * defined by QuestTemplate. The remaining-time formatter builds its text directly and does not go
     * through the language service.
     */
    /**
     * Declared final, so quest pools and formatting cannot be changed by subclassing. No field here is
     * mutable after construction, and every pool is rebuilt on each call rather than cached.
     */


    /**
     * Returns the quest templates an NPC of the given profession can offer.
     */
    private List<QuestTemplate> templatePool(NpcProfession profession) {
        // A switch expression over the enum with no default branch compiles only while every
        // NpcProfession constant has a case, so adding a profession means adding a pool here. A
        // null profession throws NullPointerException when the switch evaluates it. List.of
        // returns an immutable list, so callers that try to add or remove templates get
        // UnsupportedOperationException. Each call allocates fresh template objects, so identity
        // comparisons between two calls never match.
        return switch (profession) {
            // Eight templates, all rewarding emeralds. Argument order, traced on the first entry:
            // Spanish title, English title, Spanish text, English text, then 16 WHEAT required, 8
            // EMERALD paid, then the two trailing values 250 and 10.
            case FARMER -> List.of(
                    new QuestTemplate("La granja hambrienta", "The Hungry Farm", "Entrega trigo para recuperar la cosecha.", "Bring wheat to help the farm recover.", Material.WHEAT, 16, Material.EMERALD, 8, 250, 10),
                    new QuestTemplate("Semillas para mañana", "Seeds for Tomorrow", "Consigue semillas para volver a plantar.", "Bring seeds for the next planting.", Material.WHEAT_SEEDS, 24, Material.EMERALD, 6, 180, 8),
                    new QuestTemplate("Pan para el camino", "Bread for the Road", "Entrega pan para los trabajadores.", "Bring bread for the workers.", Material.BREAD, 8, Material.EMERALD, 7, 220, 9),
                    new QuestTemplate("Zanahorias frescas", "Fresh Carrots", "Consigue zanahorias para los animales.", "Bring carrots for the animals.", Material.CARROT, 20, Material.EMERALD, 8, 230, 10),
                    new QuestTemplate("Heno para el establo", "Hay for the Stable", "Entrega bloques de heno para preparar el establo.", "Bring hay blocks to prepare the stable.", Material.HAY_BLOCK, 4, Material.EMERALD, 8, 240, 9),
                    new QuestTemplate("Manzanas de reserva", "Reserve Apples", "Entrega manzanas para guardar comida.", "Bring apples for stored food.", Material.APPLE, 10, Material.EMERALD, 7, 210, 8),
                    new QuestTemplate("Cosecha de calabazas", "Pumpkin Harvest", "Entrega calabazas para la feria de la aldea.", "Bring pumpkins for the village fair.", Material.PUMPKIN, 12, Material.EMERALD, 9, 260, 10),
                    new QuestTemplate("Melones maduros", "Ripe Melons", "Consigue rodajas de melón para la despensa.", "Bring melon slices for the pantry.", Material.MELON_SLICE, 24, Material.EMERALD, 8, 230, 8)
            );
            // Seven templates. Pool sizes are not uniform: 8 for FARMER, MINER, ALCHEMIST and
            // LIBRARIAN, 7 here and for MERCHANT, FISHERMAN and ADVENTURER, 6 for GUARD and
            // HUNTER, and 5 for TRAVELER. Any code indexing into a returned pool must bound the
            // index by that pool's size rather than by a fixed count.
            case BLACKSMITH -> List.of(
                    new QuestTemplate("Hierro para la fragua", "Iron for the Forge", "Entrega hierro para mantener la fragua encendida.", "Bring iron to keep the forge working.", Material.IRON_INGOT, 12, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Carbón urgente", "Urgent Coal", "Consigue carbón para el horno.", "Bring coal for the furnace.", Material.COAL, 24, Material.EMERALD, 8, 240, 8),
                    new QuestTemplate("Cobre de reparación", "Repair Copper", "Entrega cobre para piezas pequeñas.", "Bring copper for small repairs.", Material.COPPER_INGOT, 16, Material.EMERALD, 7, 220, 8),
                    new QuestTemplate("Yunque preparado", "Prepared Anvil", "Entrega hierro extra para reforzar herramientas.", "Bring extra iron to reinforce tools.", Material.RAW_IRON, 18, Material.EMERALD, 9, 260, 9),
                    new QuestTemplate("Piedra de afilar", "Grinding Stone", "Entrega piedra lisa para afilar hojas.", "Bring smooth stone to sharpen blades.", Material.SMOOTH_STONE, 12, Material.EMERALD, 7, 210, 8),
                    new QuestTemplate("Oro para remaches", "Gold Rivets", "Entrega oro para remaches resistentes.", "Bring gold for durable rivets.", Material.GOLD_INGOT, 8, Material.EMERALD, 11, 330, 11),
                    new QuestTemplate("Diamantes de precisión", "Precision Diamonds", "Consigue diamantes para una herramienta de precisión.", "Bring diamonds for a precision tool.", Material.DIAMOND, 2, Material.EMERALD, 14, 420, 13)
            );
            // Materials are not unique across professions. GOLD_INGOT appears here with 6 required
            // and 10 emeralds, and under BLACKSMITH with 8 required and 11 emeralds. PAPER,
            // STRING, LEATHER, REDSTONE and BONE likewise recur in several pools, so a material
            // alone does not identify a template.
            case MERCHANT -> List.of(
                    new QuestTemplate("Papel para contratos", "Paper for Contracts", "Entrega papel para preparar contratos.", "Bring paper for trade contracts.", Material.PAPER, 24, Material.EMERALD, 9, 220, 8),
                    new QuestTemplate("Tinta para registros", "Ink for Ledgers", "Consigue sacos de tinta para los libros de venta.", "Bring ink sacs for the ledgers.", Material.INK_SAC, 8, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Cuerdas de embalaje", "Packing String", "Entrega cuerda para preparar paquetes.", "Bring string to prepare packages.", Material.STRING, 16, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Cofres de viaje", "Travel Chests", "Entrega cofres para transportar mercancía.", "Bring chests to move goods.", Material.CHEST, 4, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Cuero de etiquetas", "Tag Leather", "Entrega cuero para marcar paquetes.", "Bring leather to tag packages.", Material.LEATHER, 10, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Lingotes para el mercado", "Market Ingots", "Entrega oro para cerrar un intercambio importante.", "Bring gold to close an important trade.", Material.GOLD_INGOT, 6, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Botellas de miel", "Honey Bottles", "Consigue miel para el puesto de remedios.", "Bring honey for the remedies stall.", Material.HONEY_BOTTLE, 6, Material.EMERALD, 9, 250, 9)
            );
            // Required amounts fall as rewards rise within this pool. COD needs 12 for 8 emeralds,
            // while NAUTILUS_SHELL needs only 2 for 13 emeralds, with the trailing values moving
            // from 220/8 to 380/12 in step.
            case FISHERMAN -> List.of(
                    new QuestTemplate("Bacalao fresco", "Fresh Cod", "Entrega bacalao fresco.", "Bring fresh cod.", Material.COD, 12, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Salmón de río", "River Salmon", "Consigue salmón para la venta.", "Bring salmon for the market.", Material.SALMON, 10, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Pez tropical raro", "Rare Tropical Fish", "Entrega peces tropicales.", "Bring tropical fish.", Material.TROPICAL_FISH, 4, Material.EMERALD, 10, 280, 10),
                    new QuestTemplate("Redes nuevas", "New Nets", "Entrega cuerda para reparar redes.", "Bring string to repair nets.", Material.STRING, 18, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Carbón para ahumar", "Smoking Coal", "Entrega carbón para ahumar pescado.", "Bring coal to smoke fish.", Material.COAL, 16, Material.EMERALD, 7, 200, 7),
                    new QuestTemplate("Pez globo medicinal", "Medicinal Pufferfish", "Entrega peces globo para preparar un antídoto.", "Bring pufferfish for an antidote.", Material.PUFFERFISH, 3, Material.EMERALD, 11, 330, 11),
                    new QuestTemplate("Conchas del naufragio", "Shipwreck Shells", "Consigue conchas de nautilo para reparar un amuleto.", "Bring nautilus shells to repair an amulet.", Material.NAUTILUS_SHELL, 2, Material.EMERALD, 13, 380, 12)
            );
            // Contains some of the largest rewards in the file. SHULKER_SHELL pays 15 emeralds
            // with trailing values 450 and 14; only ALCHEMIST's GHAST_TEAR pays more, at 16.
            case ADVENTURER -> List.of(
                    new QuestTemplate("Huesos del camino", "Bones from the Road", "Consigue huesos de esqueletos.", "Bring bones from skeletons.", Material.BONE, 12, Material.EMERALD, 9, 260, 9),
                    new QuestTemplate("Carne podrida", "Rotten Proof", "Entrega carne podrida como prueba de combate.", "Bring rotten flesh as proof of combat.", Material.ROTTEN_FLESH, 16, Material.EMERALD, 8, 240, 8),
                    new QuestTemplate("Perlas del End", "Ender Pearls", "Consigue perlas de enderman.", "Bring ender pearls.", Material.ENDER_PEARL, 2, Material.EMERALD, 12, 340, 12),
                    new QuestTemplate("Antorchas de ruta", "Route Torches", "Entrega antorchas para marcar caminos.", "Bring torches to mark paths.", Material.TORCH, 24, Material.EMERALD, 7, 200, 8),
                    new QuestTemplate("Flechas listas", "Ready Arrows", "Entrega flechas para una salida peligrosa.", "Bring arrows for a dangerous outing.", Material.ARROW, 28, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Varas de blaze", "Blaze Rods", "Consigue varas de blaze para una expedición peligrosa.", "Bring blaze rods for a dangerous expedition.", Material.BLAZE_ROD, 3, Material.EMERALD, 13, 380, 12),
                    new QuestTemplate("Caparazones perdidos", "Lost Shells", "Entrega caparazones de shulker recuperados.", "Bring recovered shulker shells.", Material.SHULKER_SHELL, 2, Material.EMERALD, 15, 450, 14)
            );
            // The ninth argument spans its full range inside this pool. The TORCH entry has the
            // lowest value in the file, 160, and the DIAMOND entry has the highest, 460. STONE at
            // 32 is also the largest required amount of any template.
            case MINER -> List.of(
                    new QuestTemplate("Piedra para apuntalar", "Stone for Supports", "Entrega piedra para reforzar el túnel.", "Bring stone to reinforce the tunnel.", Material.STONE, 32, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Antorchas para bajar", "Torches Below", "Consigue antorchas para una ruta minera.", "Bring torches for a mining route.", Material.TORCH, 16, Material.EMERALD, 6, 160, 6),
                    new QuestTemplate("Hierro crudo", "Raw Iron", "Entrega hierro crudo recién picado.", "Bring freshly mined raw iron.", Material.RAW_IRON, 10, Material.EMERALD, 10, 290, 10),
                    new QuestTemplate("Redstone útil", "Useful Redstone", "Consigue redstone para mecanismos simples.", "Bring redstone for simple machines.", Material.REDSTONE, 18, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Lapis de marca", "Marking Lapis", "Entrega lapislázuli para marcar vetas.", "Bring lapis to mark veins.", Material.LAPIS_LAZULI, 16, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Cobre oxidado", "Weathered Copper", "Entrega cobre para soportes de mina.", "Bring copper for mine supports.", Material.COPPER_INGOT, 18, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Oro de las profundidades", "Deep Gold", "Entrega oro recién extraído para una aleación.", "Bring freshly mined gold for an alloy.", Material.RAW_GOLD, 10, Material.EMERALD, 11, 320, 11),
                    new QuestTemplate("Diamantes de veta", "Vein Diamonds", "Consigue diamantes de una veta profunda.", "Bring diamonds from a deep vein.", Material.DIAMOND, 3, Material.EMERALD, 15, 460, 14)
            );
            // GHAST_TEAR is one of only two templates requiring a single item; the other is
            // LIBRARIAN's ENCHANTED_BOOK. Its 16-emerald reward is the largest in the file.
            // REDSTONE here asks for 12, while MINER, GUARD and TRAVELER ask 18, 14 and 8 for the
            // same material.
            case ALCHEMIST -> List.of(
                    new QuestTemplate("Botellas limpias", "Clean Bottles", "Entrega botellas vacías para preparar pociones.", "Bring empty bottles for potion brewing.", Material.GLASS_BOTTLE, 12, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Azúcar reactivo", "Reactive Sugar", "Consigue azúcar para mezclas rápidas.", "Bring sugar for quick mixtures.", Material.SUGAR, 16, Material.EMERALD, 7, 190, 7),
                    new QuestTemplate("Polvo extraño", "Strange Dust", "Entrega polvo de redstone para estabilizar pociones.", "Bring redstone dust to stabilize potions.", Material.REDSTONE, 12, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Lágrima brillante", "Bright Tear", "Consigue una lágrima de ghast.", "Bring a ghast tear.", Material.GHAST_TEAR, 1, Material.EMERALD, 16, 420, 14),
                    new QuestTemplate("Polvo luminoso", "Glow Dust", "Entrega polvo de piedra luminosa.", "Bring glowstone dust.", Material.GLOWSTONE_DUST, 10, Material.EMERALD, 9, 250, 9),
                    new QuestTemplate("Ojos para ensayo", "Eyes for Testing", "Entrega ojos de araña para pruebas.", "Bring spider eyes for testing.", Material.SPIDER_EYE, 6, Material.EMERALD, 8, 230, 8),
                    new QuestTemplate("Verrugas del Nether", "Nether Wart", "Consigue verrugas del Nether para nuevas mezclas.", "Bring Nether wart for new mixtures.", Material.NETHER_WART, 12, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Polvo de blaze", "Blaze Powder", "Entrega polvo de blaze para estabilizar brebajes.", "Bring blaze powder to stabilize brews.", Material.BLAZE_POWDER, 8, Material.EMERALD, 12, 360, 12)
            );
            // Eight templates. LEATHER and PAPER entries duplicate materials from MERCHANT and
            // HUNTER at different amounts. ENCHANTED_BOOK with amount 1 and OBSIDIAN with 8 are
            // the higher-paying entries at 14 and 12 emeralds.
            case LIBRARIAN -> List.of(
                    new QuestTemplate("Papel pendiente", "Missing Paper", "Entrega papel para copiar registros.", "Bring paper to copy records.", Material.PAPER, 24, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Libros vacíos", "Empty Books", "Consigue libros para el archivo.", "Bring books for the archive.", Material.BOOK, 8, Material.EMERALD, 10, 280, 10),
                    new QuestTemplate("Plumas para tinta", "Quills for Ink", "Entrega plumas para nuevos manuscritos.", "Bring feathers for new manuscripts.", Material.FEATHER, 10, Material.EMERALD, 7, 190, 7),
                    new QuestTemplate("Cuero de encuadernación", "Binding Leather", "Consigue cuero para encuadernar.", "Bring leather for binding.", Material.LEATHER, 8, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Librerías nuevas", "New Shelves", "Entrega librerías para ampliar el archivo.", "Bring bookshelves to expand the archive.", Material.BOOKSHELF, 3, Material.EMERALD, 10, 300, 10),
                    new QuestTemplate("Luz de lectura", "Reading Light", "Entrega linternas para la biblioteca.", "Bring lanterns for the library.", Material.LANTERN, 5, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Libro encantado", "Enchanted Book", "Consigue un libro encantado para el archivo prohibido.", "Bring an enchanted book for the forbidden archive.", Material.ENCHANTED_BOOK, 1, Material.EMERALD, 14, 420, 13),
                    new QuestTemplate("Obsidiana para la sala", "Obsidian for the Hall", "Entrega obsidiana para proteger los manuscritos.", "Bring obsidian to protect the manuscripts.", Material.OBSIDIAN, 8, Material.EMERALD, 12, 340, 11)
            );
            // Six templates, so this pool is smaller than most. ARROW also appears under
            // ADVENTURER, where it requires 28 instead of 24 for the same 8-emerald reward, and
            // BONE recurs with 14 required here against 12 elsewhere.
            case GUARD -> List.of(
                    new QuestTemplate("Flechas para la guardia", "Arrows for the Guard", "Entrega flechas para las patrullas.", "Bring arrows for patrols.", Material.ARROW, 24, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Escudos dañados", "Shield Repairs", "Consigue madera para reparar escudos.", "Bring planks to repair shields.", Material.OAK_PLANKS, 24, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Huesos de amenaza", "Bones of Threats", "Entrega huesos de enemigos cercanos.", "Bring bones from nearby threats.", Material.BONE, 14, Material.EMERALD, 9, 250, 9),
                    new QuestTemplate("Pólvora confiscada", "Confiscated Gunpowder", "Consigue pólvora para retirarla de las calles.", "Bring gunpowder to keep it off the streets.", Material.GUNPOWDER, 8, Material.EMERALD, 11, 320, 11),
                    new QuestTemplate("Hierro de patrulla", "Patrol Iron", "Entrega hierro para reparar armaduras.", "Bring iron to repair armor.", Material.IRON_INGOT, 12, Material.EMERALD, 9, 260, 9),
                    new QuestTemplate("Cristales de señal", "Signal Crystals", "Entrega redstone para alarmas simples.", "Bring redstone for simple alarms.", Material.REDSTONE, 14, Material.EMERALD, 8, 240, 8)
            );
            // Six templates. BONE appears a third time, with 12 required and 8 emeralds, matching
            // neither the ADVENTURER reward of 9 nor the GUARD amount of 14.
            case HUNTER -> List.of(
                    new QuestTemplate("Carne para secar", "Meat to Dry", "Entrega carne cruda para provisiones.", "Bring raw meat for provisions.", Material.BEEF, 10, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Pieles útiles", "Useful Hides", "Consigue cuero para equipo de viaje.", "Bring leather for travel gear.", Material.LEATHER, 10, Material.EMERALD, 9, 240, 9),
                    new QuestTemplate("Hilo de trampas", "Trap String", "Entrega cuerda para preparar trampas.", "Bring string to prepare traps.", Material.STRING, 18, Material.EMERALD, 8, 210, 8),
                    new QuestTemplate("Bayas del bosque", "Forest Berries", "Consigue bayas dulces.", "Bring sweet berries.", Material.SWEET_BERRIES, 16, Material.EMERALD, 7, 180, 7),
                    new QuestTemplate("Plumas de flecha", "Arrow Feathers", "Entrega plumas para fabricar flechas.", "Bring feathers to craft arrows.", Material.FEATHER, 14, Material.EMERALD, 8, 220, 8),
                    new QuestTemplate("Huesos para perros", "Bones for Dogs", "Entrega huesos para alimentar perros de caza.", "Bring bones to feed hunting dogs.", Material.BONE, 12, Material.EMERALD, 8, 220, 8)
            );
            // The smallest pool, with five templates, and the lowest emerald rewards in the file:
            // 5 for BREAD, then 6, 6, 7 and 7. Its trailing tenth values stay between 7 and 8
            // throughout.
            case TRAVELER -> List.of(
                    new QuestTemplate("Provisiones de camino", "Road Provisions", "Entrega pan para continuar el viaje.", "Bring bread for the road.", Material.BREAD, 6, Material.EMERALD, 5, 170, 7),
                    new QuestTemplate("Mapa improvisado", "Improvised Map", "Consigue papel para marcar rutas.", "Bring paper to mark routes.", Material.PAPER, 12, Material.EMERALD, 6, 190, 8),
                    new QuestTemplate("Cuerda de repuesto", "Spare String", "Entrega cuerda para reparar equipo.", "Bring string to repair travel gear.", Material.STRING, 10, Material.EMERALD, 6, 180, 8),
                    new QuestTemplate("Brújula rota", "Broken Compass", "Entrega redstone para reparar una brújula.", "Bring redstone to repair a compass.", Material.REDSTONE, 8, Material.EMERALD, 7, 210, 8),
                    new QuestTemplate("Fogata de camino", "Road Campfire", "Entrega troncos para una fogata segura.", "Bring logs for a safe campfire.", Material.OAK_LOG, 16, Material.EMERALD, 7, 190, 8)
            );
        };
    }

    // Formats a duration as "Xm Ys", or "Ys" under a minute; never shows less than one second.
    private String formatRemaining(long millis) {
        // Integer division truncates, so 999 ms becomes 0 and is raised to 1. Negative input, such
        // as a time already passed, also shows as "1s". Example: 125000 ms gives 125 seconds.
        long seconds = Math.max(1L, millis / 1000L);
        // Continuing the example, 125 seconds gives 2 minutes. There is no hour unit, so 3700000
        // ms becomes 3700 s and then 61 minutes.
        long minutes = seconds / 60L;
        // 125 % 60 leaves 5, and the 61-minute case leaves 40. Seconds are not zero-padded, so the
        // results read "2m 5s" and "61m 40s".
        long remainingSeconds = seconds % 60L;
        // When minutes is zero only seconds are shown, so 45000 ms gives "45s". The "m" and "s"
        // suffixes are fixed text and are not passed through the language service, so they look
        // the same in every language.
        return minutes > 0L ? minutes + "m " + remainingSeconds + "s" : remainingSeconds + "s";
    }

    /**
     * Delegates to the language service with the language code unchanged. Routing every material
     * name through this one method keeps item names consistent wherever quest text mentions them.
     */
    private String materialName(Material material, String languageCode) {
        return languageService.materialName(material, languageCode);
    }


    /*
     * Decides which inventory items can be handed in for a quest objective, then counts and removes
     * them. It also builds the localized labels that quest text uses. Counting and removal both use
     * one eligibility check, so every slot that count adds in is a slot remove may take from. Any lang
     * value other than "en" gives Spanish text.
     */


    /**
     * Returns a plural display name. English lowercases the enum name and turns underscores into
     * spaces, so ZOMBIE_VILLAGER becomes "zombie villager". Other languages use the Spanish table
     * and fall back to that same form.
     */
    private String entityName(EntityType type, String lang) {
        if (type == null) return "mob";
        if ("en".equals(lang)) return type.name().toLowerCase().replace('_', ' ');
        return switch (type) {
            case ZOMBIE -> "zombis";
            case HUSK -> "zombis momificados";
            case ZOMBIE_VILLAGER -> "aldeanos zombi";
            case SKELETON -> "esqueletos";
            case STRAY -> "esqueletos glaciales";
            case CREEPER -> "creepers";
            case SPIDER -> "arañas";
            case CAVE_SPIDER -> "arañas de cueva";
            case ENDERMAN -> "endermans";
            case WITCH -> "brujas";
            case PILLAGER -> "saqueadores";
            case DROWNED -> "ahogados";
            case SLIME -> "slimes";
            case BLAZE -> "blazes";
            case WITHER_SKELETON -> "esqueletos wither";
            case PIGLIN -> "piglins";
            case PIGLIN_BRUTE -> "piglins brutos";
            case HOGLIN -> "hoglins";
            case MAGMA_CUBE -> "cubos de magma";
            case GHAST -> "ghasts";
            case COW -> "vacas";
            case SHEEP -> "ovejas";
            case PIG -> "cerdos";
            case CHICKEN -> "gallinas";
            case FOX -> "zorros";
            case WOLF -> "lobos";
            case RABBIT -> "conejos";
            case SILVERFISH -> "lepismas";
            case PHANTOM -> "phantoms";
            default -> type.name().toLowerCase().replace('_', ' ');
        };
    }

    /**
     * An objective for a base type also accepts its variants, so a ZOMBIE objective counts a HUSK
     * kill, but a HUSK objective does not count a ZOMBIE. A null on either side never matches.
     */
    private boolean matchesObjectiveEntity(EntityType objective, EntityType actual) {
        if (objective == null || actual == null) return false;
        if (objective == actual) return true;
        if (objective == EntityType.ZOMBIE) return actual == EntityType.HUSK || actual == EntityType.ZOMBIE_VILLAGER;
        if (objective == EntityType.SKELETON) return actual == EntityType.STRAY;
        if (objective == EntityType.SPIDER) return actual == EntityType.CAVE_SPIDER;
        if (objective == EntityType.PIGLIN) return actual == EntityType.PIGLIN_BRUTE;
        if (objective == EntityType.SLIME) return actual == EntityType.MAGMA_CUBE;
        return false;
    }

    /**
     * Sums stack sizes over every slot that passes isPlainDeliverable, so plain wheat stacks of 64
     * and 10 give 74. A null material gives 0.
     */
    private int count(Player player, Material material) {
        if (material == null) return 0;
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isPlainDeliverable(item, material)) total += item.getAmount();
        }
        return total;
    }

    private boolean isPlainDeliverable(ItemStack item, Material material) {
        if (item == null || item.getType() != material) return false;
        if (!item.hasItemMeta()) return true;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return true;
        // The quest tag excludes the item even when it carries no visible metadata.
        if (meta.getPersistentDataContainer().has(questItemKey, PersistentDataType.STRING)) return false;
        if (meta.hasDisplayName() || meta.hasLore() || meta.hasEnchants() || meta.hasCustomModelData()) return false;
        // Items holding stored enchantments only count when an enchanted book is requested.
        if (meta instanceof EnchantmentStorageMeta store && store.hasStoredEnchants()) return material == Material.ENCHANTED_BOOK;
        // Quest items are excluded by their PDC tag and by visible metadata above.
        return true;
    }

    /**
     * Takes from eligible stacks in slot order, draining earlier stacks first, so asking for 70
     * from stacks of 64 and 10 leaves 4 in the second. If fewer are held, every eligible item is
     * taken and the shortfall is not reported.
     */
    private void remove(Player player, Material material, int amount) {
        int toRemove = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length && toRemove > 0; i++) {
            ItemStack item = contents[i];
            if (!isPlainDeliverable(item, material)) continue;
            int take = Math.min(toRemove, item.getAmount());
            item.setAmount(item.getAmount() - take);
            toRemove -= take;
            // A drained stack's slot is cleared rather than left holding a zero-amount item.
            if (item.getAmount() <= 0) contents[i] = null;
        }
        // Writes the edited array back so the changed amounts and cleared slots take effect.
        player.getInventory().setContents(contents);
    }

    /**
     * Localized text for a generated objective. The bounty flag switches between a drop-recovery
     * task and an area-clearing task.
     */
    private record DynamicTarget(EntityType entityType, Material material, String itemEs, String itemEn, String titleEs, String titleEn, boolean nether) {
        String itemName(String lang) { return "en".equals(lang) ? itemEn : itemEs; }
        String title(String lang, boolean bounty) {
            String prefix = nether ? ("en".equals(lang) ? "Nether: " : "Nether: ") : "";
            if (bounty) return prefix + ("en".equals(lang) ? titleEn : titleEs);
            // For an English nether target that is not a bounty, the title reads "Nether: Clear
            // the Area: " followed by titleEn.
            return "en".equals(lang) ? prefix + "Clear the Area: " + titleEn : prefix + "Limpia la zona: " + titleEs;
        }
        String description(String lang, boolean bounty) {
            String prefix = nether ? ("en".equals(lang) ? "Travel to the Nether for this objective. " : "Viaja al Nether para este objetivo. ") : "";
            if ("en".equals(lang)) return prefix + (bounty ? "Defeat the marked creatures in the indicated area and recover their unique drops." : "Defeat the indicated creatures inside the marked area and return to the NPC.");
            return prefix + (bounty ? "Derrota criaturas marcadas en la zona indicada y recupera sus drops únicos." : "Derrota las criaturas indicadas dentro de la zona marcada y vuelve con el NPC.");
        }
    }
}
