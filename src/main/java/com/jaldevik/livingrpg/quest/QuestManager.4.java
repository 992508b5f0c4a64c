/*
 * Builds randomized NPC quests, either hunts that collect drops or kill mobs, or boss hunts, and
 * picks a world location for each one. A generator first picks a target from the NPC's profession
 * pool, then asks questZone for a location, and then folds the count, the reward and the NPC's
 * position into a new QuestData in the AVAILABLE state. When a Nether target has no usable zone, a
 * second target is drawn with Nether entries excluded, and that draw always yields a location.
 * Boss guards are linked to their quest through two persistent-data string tags, which aliveGuards
 * and isQuestGuard read back later.
 */
package com.jaldevik.livingrpg.quest;
import com.jaldevik.livingrpg.npc.NpcData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class QuestManager {
    /**
     * Persistent-data key whose string value is the quest UUID in string form; aliveGuards uses it
     * to tie a mob to one quest.
     */
    private final NamespacedKey questMobKey;
    /**
     * Persistent-data key whose string value is the mob's role within a quest; only the value
     * "guard" is tested here.
     */
    private final NamespacedKey questRoleKey;

    /**
     * Reward bundle from chooseReward; its four values go unchanged into QuestData's reward slots,
     * apart from the boss bonuses added in generateBossQuest.
     */
    private record RewardChoice(Material material, int amount, int xp, int relationship) {
    }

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
}
