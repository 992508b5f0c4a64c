/*
 * Spawns and tags the boss and guard mobs for a quest's zone, and builds the items tied to a
 * quest. Tagging works through persistent data keys on each entity or item. spawnBossQuest checks
 * existingBoss first, picks a loaded, standable spot, creates the boss through spawnBossEntity and
 * then adds guards through spawnBossGuards. Guards reuse existingBoss so they gather around the
 * live boss. Every spawned mob stores the quest id as a string, and the lookup helpers later
 * compare against that string. Name and reward helpers choose text by language, where only "en"
 * selects English and any other value selects Spanish.
 */
package com.jaldevik.livingrpg.quest;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {

    private final LivingRPGPlugin plugin;
    /**
     * Keys for persistent data tags. spawnBossEntity writes boss, phase, mob and role to every
     * boss, and adds the test-mob key only when testMob is set. Guards get only mob and role, so
     * boss lookups never match a guard.
     */
    private final NamespacedKey questItemKey;
    private final NamespacedKey questBossKey;
    private final NamespacedKey questBossPhaseKey;
    private final NamespacedKey questTestMobKey;
    private final NamespacedKey questMobKey;
    private final NamespacedKey questRoleKey;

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
        int maxGuards = 14;
        int current = aliveGuards(world, quest);
        int allowed = Math.min(amount, maxGuards - current);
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
                double zoneX = x - quest.zoneX();
                double zoneZ = z - quest.zoneZ();
                double innerZone = Math.max(8.0, quest.zoneRadius() - 4.0);
                // Squared distances avoid a square root. With zone radius 20, the inner radius is
                // 16, so a point offset by (10, 13) gives 100 + 169 = 269, which passes against
                // 256? No, it fails, since 269 is greater than 256.
                if (zoneX * zoneX + zoneZ * zoneZ > innerZone * innerZone) {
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

}
