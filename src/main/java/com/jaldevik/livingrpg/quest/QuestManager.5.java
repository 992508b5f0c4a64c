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
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcProfession;

import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {
    private final LivingRPGPlugin plugin;
    private final LanguageService languageService;

    /**
     * Persistent-data keys used to tag spawned entities with the quest id, boss phase, admin-test
     * marker, mob role, owner and rare flag, so that later events can recognise them without
     * keeping entity references.
     */
    private final NamespacedKey questBossKey;
    private final NamespacedKey questBossPhaseKey;
    private final NamespacedKey questTestMobKey;
    private final NamespacedKey questMobKey;
    private final NamespacedKey questRoleKey;

    /**
     * Maps a quest id to the epoch millisecond before which no new boss reinforcements may be
     * spawned for that quest; a concurrent map because damage events may come from other threads.
     */
    private final Map<UUID, Long> bossReinforcementCooldowns = new ConcurrentHashMap<>();

    private final NamespacedKey questOwnerKey;
    private final NamespacedKey questExtraKey;

    /**
     * Reward bundle returned by chooseReward: the item, its count, the base XP and the
     * relationship change for the quest giver.
     */
    private record RewardChoice(Material material, int amount, int xp, int relationship) {
    }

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
     * Despite the name, this tests whether the chunk is currently loaded, so callers reject
     * coordinates in unloaded chunks and never force chunk loading.
     */
    private boolean isGenerated(World world, int x, int z) {
        return world.isChunkLoaded(x >> 4, z >> 4);
    }

    private Location safeNetherLocation(World world, int x, int z) {

        if (!isGenerated(world, x, z)) return null;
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

        if (!isGenerated(world, x, z)) return null;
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
        Map<Long, Boolean> generatedChunks = new HashMap<>();
        for (int x = center.getBlockX() - radius; x <= center.getBlockX() + radius; x++)
            for (int z = center.getBlockZ() - radius; z <= center.getBlockZ() + radius; z++) {
                final int checkX = x;
                final int checkZ = z;
                // The key packs chunk X into the high 32 bits and the masked chunk Z into the low
                // 32 bits, so the loaded check runs once per chunk instead of once per column;
                // with radius 4 that is at most four lookups for 81 columns.
                if (!generatedChunks.computeIfAbsent((((long) checkX >> 4) << 32) ^ (checkZ >> 4) & 0xffffffffL, ignored -> isGenerated(world, checkX, checkZ))) continue;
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
                world.getName(), destination.getX(), destination.getY(), destination.getZ(), 8.0,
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

}
