/*
 * Builds favor quests for players from the NPCs they talk to, advances those quests from mob
 * kills, quest item pickups and the player's position, and keeps quest zones stocked with tagged
 * mobs. Generation reads relationship, settlement reputation and ledger chain progress to pick a
 * boss, dynamic, exploration or template quest, then wraps it in chapter text and bonus rewards.
 * Zone upkeep runs from the periodic tick or on demand, and spends a per-quest spawn and drop
 * budget held in memory and written back to the ledger. Per-quest state maps are keyed by quest id
 * and shared between zone checks, death handling and scheduled spawn tasks.
 */
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.persistence.QuestLedgerRepository;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {
    /**
     * Minimum time between two refills of the same zone once the player's first arrival has been
     * handled.
     */
    private static final long ZONE_REFILL_COOLDOWN_MILLIS = 30_000L;
    /**
     * tickQuestZones purges expired offers on every 24th call, not on every call.
     */
    private static final int OFFER_PURGE_INTERVAL_TICKS = 24;

    private final LivingRPGPlugin plugin;
    private final RelationshipManager relationshipManager;
    private final SettlementReputationManager settlementReputationManager;
    private final LanguageService languageService;
    private final Supplier<NpcManager> npcManagerSupplier;
    private final NamespacedKey questItemKey;
    private final NamespacedKey questMobKey;
    private final NamespacedKey questTestMobKey;
    /**
     * Quest ids whose zone has already had its first-arrival refill; an id is removed only when
     * the player moves more than 64 blocks away.
     */
    private final Set<UUID> arrivalReinforcedQuests = ConcurrentHashMap.newKeySet();
    /**
     * Quest id to the wall-clock millisecond before which the zone may not be refilled again.
     */
    private final Map<UUID, Long> zoneRefillCooldowns = new ConcurrentHashMap<>();
    private final QuestLedgerRepository ledger;
    private final NamespacedKey questOwnerKey;
    private final NamespacedKey questExtraKey;
    /**
     * Quest id to a two-slot counter array: slot 0 counts mobs charged for spawning, slot 1 counts
     * custom drops granted. The cached array is mutated in place and then saved.
     */
    private final Map<UUID, int[]> budgets = new ConcurrentHashMap<>();
    /**
     * Quest id to the millisecond of the last single spawn granted after the mob budget ran out.
     */
    private final Map<UUID, Long> trickleSpawns = new ConcurrentHashMap<>();
    /**
     * Quest ids whose player has already been told the budget is spent, so the message is sent
     * once per quest.
     */
    private final Set<UUID> budgetNotified = ConcurrentHashMap.newKeySet();
    /**
     * Counter read only by tickQuestZones to space out offer purging.
     */
    private int housekeepingTicks;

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
        boolean quillGuard = "guard".equals(questRole(entity));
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
            if (quillGuard) continue;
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
        double radius = quest.zoneRadius() > 0 ? quest.zoneRadius() : 8.0;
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
        desired = Math.min(6, Math.max(0, desired));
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
}
