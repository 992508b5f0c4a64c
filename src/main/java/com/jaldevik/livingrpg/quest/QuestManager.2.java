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
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.persistence.QuestLedgerRepository;
import com.jaldevik.livingrpg.persistence.QuestRepository;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reward.RewardEngine;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {

    private final LivingRPGPlugin plugin;
    private final QuestRepository repository;
    private final RewardEngine rewardEngine;
    private final RelationshipManager relationshipManager;
    private final MemoryManager memoryManager;
    private final LanguageService languageService;
    /**
     * The NPC manager is fetched on every use rather than held directly. acceptOffer(Player, UUID)
     * treats a null result as having no offer.
     */
    private final Supplier<NpcManager> npcManagerSupplier;
    /**
     * An item counts as a quest item when this key is present as a STRING entry in its persistent
     * data. isQuestItem checks only that the key is present, never its value.
     */
    private final NamespacedKey questItemKey;
    /**
     * Holds one quest list per player. retireNpc edits these lists in place with removeIf, so
     * every list stored here must be mutable.
     */
    private final Map<UUID, List<QuestData>> activeCache = new ConcurrentHashMap<>();
    private final QuestLedgerRepository ledger;
    // Offers a player is sealed into until the offer lock expires.
    // Keyed player → npc; held in memory.
    private final Map<UUID, Map<UUID, Seal>> seals = new ConcurrentHashMap<>();
    // When each player may next have a fresh quest generated.
    private final Map<UUID, Long> generationCooldowns = new ConcurrentHashMap<>();
    // End of the cooldown caused by abandoning a quest, keyed player:npc.
    private final Map<String, Long> abandonCooldowns = new ConcurrentHashMap<>();
    // When each accepted quest was taken, keyed by quest id.
    private final Map<UUID, Long> acceptedAt = new ConcurrentHashMap<>();
    /**
     * The default is a no-op, so acceptOffer can call it without a null check. An exception thrown
     * by the listener is logged and does not undo the acceptance.
     */
    private BiConsumer<Player, QuestData> acceptedListener = (player, quest) -> {};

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
            long lockMinutes = Math.max(0, plugin.getConfig().getInt("quests.offer-lock-minutes", 10)) * 60_000L;
            seal = new Seal(quest, now + Math.max(lockMinutes, 120_000L));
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

    // A short-lived, in-memory hold on a generated quest offer.
    private static final class Seal {
        final QuestData quest;
        volatile long sealedUntil;
        volatile boolean pending;
        volatile long shownAt;

        Seal(QuestData quest, long sealedUntil) {
            this.quest = quest;
            this.sealedUntil = sealedUntil;
        }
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
}
