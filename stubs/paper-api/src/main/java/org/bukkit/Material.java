/*
 * Stand-in of Bukkit's Material for the stand-in server: the item and block types the plugin
 * names (directly or by building names at run time) and the few the stand-in server builds worlds
 * with (CAVE_AIR, VOID_AIR, END_STONE) or places from its console (CRAFTER), without LEGACY_
 * constants. The properties (air, block, item, solid, edible, durability, stack size) are derived
 * once per constant from the name by the short rules in Rules, which follow vanilla Minecraft for
 * these names.
 */
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.data.BlockData;
import org.bukkit.standin.SimpleBlockData;

/**
 * The constants are in alphabetical order, so ordinal() and the order of values() differ from
 * Bukkit's Material, which orders its constants otherwise and has far more of them.
 */
public enum Material implements Keyed {
    ACACIA_BUTTON, ACACIA_DOOR, ACACIA_FENCE, ACACIA_FENCE_GATE, ACACIA_LOG, ACACIA_PLANKS,
    ACACIA_PRESSURE_PLATE, ACACIA_SLAB, ACACIA_STAIRS, ACACIA_TRAPDOOR, ACACIA_WOOD, AIR,
    AMETHYST_SHARD, ANCIENT_DEBRIS, ANDESITE, ANVIL, APPLE, ARROW, AZALEA_LEAVES, BAKED_POTATO,
    BAMBOO_FENCE, BAMBOO_FENCE_GATE, BAMBOO_SLAB, BARREL, BARRIER, BASALT, BEACON, BEDROCK, BEEF,
    BEEHIVE, BEETROOTS, BELL, BIRCH_BUTTON, BIRCH_DOOR, BIRCH_FENCE, BIRCH_FENCE_GATE, BIRCH_LOG,
    BIRCH_PLANKS, BIRCH_PRESSURE_PLATE, BIRCH_SLAB, BIRCH_STAIRS, BIRCH_TRAPDOOR, BIRCH_WOOD,
    BLACKSTONE, BLACKSTONE_WALL, BLACK_BED, BLACK_CARPET, BLACK_WALL_BANNER, BLAST_FURNACE,
    BLAZE_POWDER, BLAZE_ROD, BLUE_BANNER, BLUE_BED, BLUE_CARPET, BLUE_WALL_BANNER, BLUE_WOOL, BONE,
    BONE_MEAL, BOOK, BOOKSHELF, BOW, BREAD, BREWING_STAND, BRICKS, BROWN_BED, BROWN_CARPET,
    BROWN_MUSHROOM, BROWN_TERRACOTTA, BROWN_WALL_BANNER, BROWN_WOOL, CACTUS, CAKE, CAMPFIRE,
    CARROT, CARROTS, CARTOGRAPHY_TABLE, CARVED_PUMPKIN, CAULDRON, CAVE_AIR, CHAIN,
    CHAINMAIL_CHESTPLATE, CHAINMAIL_HELMET, CHARCOAL, CHERRY_BUTTON, CHERRY_DOOR, CHERRY_FENCE,
    CHERRY_FENCE_GATE, CHERRY_LOG, CHERRY_PLANKS, CHERRY_PRESSURE_PLATE, CHERRY_SLAB,
    CHERRY_STAIRS, CHERRY_TRAPDOOR, CHERRY_WOOD, CHEST, CHISELED_STONE_BRICKS, CLOCK, COAL,
    COAL_BLOCK, COAL_ORE, COARSE_DIRT, COBBLESTONE, COBBLESTONE_SLAB, COBBLESTONE_STAIRS,
    COBBLESTONE_WALL, COBWEB, COD, COMMAND_BLOCK, COMPASS, COMPOSTER, CONDUIT, COOKED_BEEF,
    COOKED_CHICKEN, COOKED_COD, COOKED_MUTTON, COOKED_PORKCHOP, COOKED_SALMON, COPPER_BLOCK,
    COPPER_INGOT, COPPER_ORE, CRACKED_STONE_BRICKS, CRAFTER, CRAFTING_TABLE, CREEPER_HEAD, CRIMSON_FUNGUS,
    CRIMSON_NYLIUM, CRIMSON_PLANKS, CRIMSON_ROOTS, CRIMSON_SLAB, CROSSBOW, CRYING_OBSIDIAN,
    CUT_COPPER, CUT_SANDSTONE, CYAN_BED, CYAN_CARPET, CYAN_WALL_BANNER, CYAN_WOOL, DANDELION,
    DARK_OAK_BUTTON, DARK_OAK_DOOR, DARK_OAK_FENCE, DARK_OAK_FENCE_GATE, DARK_OAK_LOG,
    DARK_OAK_PLANKS, DARK_OAK_PRESSURE_PLATE, DARK_OAK_SLAB, DARK_OAK_STAIRS, DARK_OAK_TRAPDOOR,
    DARK_OAK_WOOD, DEEPSLATE_BRICKS, DEEPSLATE_BRICK_SLAB, DEEPSLATE_BRICK_STAIRS,
    DEEPSLATE_TILE_SLAB, DEEPSLATE_TILE_STAIRS, DIAMOND, DIAMOND_AXE, DIAMOND_BLOCK, DIAMOND_BOOTS,
    DIAMOND_CHESTPLATE, DIAMOND_HELMET, DIAMOND_HORSE_ARMOR, DIAMOND_LEGGINGS, DIAMOND_PICKAXE,
    DIAMOND_SWORD, DIRT, DIRT_PATH, DRAGON_BREATH, DRAGON_HEAD, DRIED_KELP_BLOCK, ELYTRA, EMERALD,
    EMERALD_BLOCK, ENCHANTED_BOOK, ENCHANTED_GOLDEN_APPLE, ENDER_CHEST, ENDER_PEARL, END_GATEWAY,
    END_PORTAL, END_PORTAL_FRAME, END_STONE, EXPERIENCE_BOTTLE, EXPOSED_COPPER, FARMLAND, FEATHER,
    FERMENTED_SPIDER_EYE, FIRE, FISHING_ROD, FLETCHING_TABLE, FLINT, FLOWERING_AZALEA_LEAVES,
    FLOWER_POT, FURNACE, GHAST_TEAR, GILDED_BLACKSTONE, GLASS, GLASS_BOTTLE, GLASS_PANE, GLOWSTONE,
    GLOWSTONE_DUST, GOLDEN_APPLE, GOLDEN_CARROT, GOLD_BLOCK, GOLD_INGOT, GOLD_NUGGET, GOLD_ORE,
    GRASS_BLOCK, GRAVEL, GRAY_BED, GRAY_CARPET, GRAY_DYE, GRAY_WALL_BANNER, GREEN_BED,
    GREEN_CARPET, GREEN_WALL_BANNER, GREEN_WOOL, GRINDSTONE, GUNPOWDER, HAY_BLOCK,
    HEART_OF_THE_SEA, HONEY_BLOCK, HONEY_BOTTLE, INK_SAC, IRON_AXE, IRON_BARS, IRON_BLOCK,
    IRON_BOOTS, IRON_CHESTPLATE, IRON_HELMET, IRON_INGOT, IRON_LEGGINGS, IRON_NUGGET, IRON_ORE,
    IRON_PICKAXE, IRON_SWORD, JUNGLE_BUTTON, JUNGLE_DOOR, JUNGLE_FENCE, JUNGLE_FENCE_GATE,
    JUNGLE_LOG, JUNGLE_PLANKS, JUNGLE_PRESSURE_PLATE, JUNGLE_SLAB, JUNGLE_STAIRS, JUNGLE_TRAPDOOR,
    JUNGLE_WOOD, LADDER, LANTERN, LAPIS_BLOCK, LAPIS_LAZULI, LAVA, LAVA_BUCKET, LEATHER,
    LEATHER_BOOTS, LEATHER_HELMET, LEATHER_LEGGINGS, LECTERN, LIGHT_BLUE_BED, LIGHT_BLUE_CARPET,
    LIGHT_BLUE_WALL_BANNER, LIGHT_GRAY_BED, LIGHT_GRAY_CARPET, LIGHT_GRAY_WALL_BANNER, LILY_PAD,
    LIME_BANNER, LIME_BED, LIME_CARPET, LIME_CONCRETE, LIME_DYE, LIME_WOOL, LOOM, MAGENTA_BED,
    MAGENTA_CARPET, MAGENTA_STAINED_GLASS_PANE, MAGENTA_WALL_BANNER, MAGMA_BLOCK, MAGMA_CREAM,
    MANGROVE_BUTTON, MANGROVE_DOOR, MANGROVE_FENCE, MANGROVE_FENCE_GATE, MANGROVE_LOG,
    MANGROVE_PLANKS, MANGROVE_PRESSURE_PLATE, MANGROVE_SLAB, MANGROVE_STAIRS, MANGROVE_TRAPDOOR,
    MANGROVE_WOOD, MAP, MELON, MELON_SLICE, MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS, MOSS_BLOCK,
    MUD_BRICKS, MYCELIUM, NAME_TAG, NAUTILUS_SHELL, NETHERITE_BLOCK, NETHERITE_INGOT,
    NETHERITE_PICKAXE, NETHERITE_SCRAP, NETHERITE_SWORD, NETHERITE_UPGRADE_SMITHING_TEMPLATE,
    NETHERRACK, NETHER_PORTAL, NETHER_QUARTZ_ORE, NETHER_WART, OAK_BUTTON, OAK_DOOR, OAK_FENCE,
    OAK_FENCE_GATE, OAK_LEAVES, OAK_LOG, OAK_PLANKS, OAK_PRESSURE_PLATE, OAK_SIGN, OAK_SLAB,
    OAK_STAIRS, OAK_TRAPDOOR, OAK_WOOD, OBSIDIAN, ORANGE_BED, ORANGE_CARPET, ORANGE_TERRACOTTA,
    ORANGE_WOOL, OXIDIZED_COPPER, PACKED_MUD, PAPER, PHANTOM_MEMBRANE, PINK_WOOL, PLAYER_HEAD,
    PODZOL, POINTED_DRIPSTONE, POLISHED_ANDESITE, POLISHED_BASALT, POLISHED_BLACKSTONE,
    POLISHED_BLACKSTONE_BRICKS, POPPY, PORKCHOP, POTATO, POTATOES, POTTED_ALLIUM,
    POTTED_AZURE_BLUET, POTTED_BLUE_ORCHID, POTTED_CORNFLOWER, POTTED_CRIMSON_FUNGUS,
    POTTED_DANDELION, POTTED_DEAD_BUSH, POTTED_FERN, POTTED_LILY_OF_THE_VALLEY,
    POTTED_ORANGE_TULIP, POTTED_OXEYE_DAISY, POTTED_POPPY, POTTED_RED_TULIP, POTTED_WARPED_FUNGUS,
    POTTED_WHITE_TULIP, POWDER_SNOW, PRISMARINE_CRYSTALS, PRISMARINE_SHARD, PUFFERFISH, PUMPKIN,
    PURPLE_BED, PURPLE_CARPET, PURPLE_STAINED_GLASS_PANE, PURPLE_WALL_BANNER, PURPLE_WOOL, QUARTZ,
    RABBIT_FOOT, RABBIT_HIDE, RAIL, RAW_COPPER_BLOCK, RAW_GOLD, RAW_GOLD_BLOCK, RAW_IRON,
    RAW_IRON_BLOCK, REDSTONE, RED_BANNER, RED_BED, RED_CARPET, RED_MUSHROOM, RED_WALL_BANNER,
    RED_WOOL, REINFORCED_DEEPSLATE, REPEATER, ROTTEN_FLESH, SADDLE, SALMON, SAND, SANDSTONE,
    SANDSTONE_SLAB, SANDSTONE_WALL, SEA_LANTERN, SHIELD, SHULKER_SHELL, SKELETON_SKULL, SLIME_BALL,
    SLIME_BLOCK, SMITHING_TABLE, SMOKER, SMOOTH_BASALT, SMOOTH_SANDSTONE, SMOOTH_SANDSTONE_SLAB,
    SMOOTH_STONE, SNOW, SNOW_BLOCK, SOUL_CAMPFIRE, SOUL_FIRE, SOUL_LANTERN, SOUL_SAND, SPAWNER,
    SPIDER_EYE, SPRUCE_BUTTON, SPRUCE_DOOR, SPRUCE_FENCE, SPRUCE_FENCE_GATE, SPRUCE_LOG,
    SPRUCE_PLANKS, SPRUCE_PRESSURE_PLATE, SPRUCE_SLAB, SPRUCE_STAIRS, SPRUCE_TRAPDOOR, SPRUCE_WOOD,
    SPYGLASS, STONE, STONECUTTER, STONE_BRICKS, STONE_BRICK_SLAB, STONE_BRICK_STAIRS,
    STONE_BRICK_WALL, STRING, STRIPPED_DARK_OAK_LOG, STRIPPED_SPRUCE_LOG, SUGAR, SUGAR_CANE,
    SUSPICIOUS_GRAVEL, SUSPICIOUS_SAND, SWEET_BERRIES, SWEET_BERRY_BUSH, TARGET, TERRACOTTA, TNT,
    TORCH, TOTEM_OF_UNDYING, TRAPPED_CHEST, TRIDENT, TROPICAL_FISH, VOID_AIR, WARPED_FUNGUS,
    WARPED_NYLIUM, WARPED_PLANKS, WATER, WATER_CAULDRON, WEATHERED_COPPER, WEATHERED_CUT_COPPER,
    WHEAT, WHEAT_SEEDS, WHITE_BANNER, WHITE_CARPET, WHITE_TERRACOTTA, WHITE_WALL_BANNER,
    WHITE_WOOL, WITHER_ROSE, WRITABLE_BOOK, YELLOW_BANNER, YELLOW_BED, YELLOW_CARPET,
    YELLOW_TERRACOTTA, YELLOW_WALL_BANNER, YELLOW_WOOL, ZOMBIE_HEAD;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final NamespacedKey key;
    private final boolean air;
    private final boolean block;
    private final boolean item;
    private final boolean solid;
    private final boolean edible;
    private final short maxDurability;
    private final int maxStackSize;

    Material() {
        String name = name();
        key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        air = Rules.AIR.contains(name);
        block = !Rules.itemOnly(name);
        item = !Rules.blockOnly(name);
        solid = block && !air && !Rules.nonSolid(name);
        edible = Rules.edible(name);
        maxDurability = Rules.durability(name);
        maxStackSize = Rules.stackSize(name, maxDurability);
    }

    /**
     * Finds a material by name, ignoring case and an optional "minecraft:" prefix; spaces become
     * underscores. Null when there is no such material.
     */
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String filtered = name.trim();
        if (filtered.regionMatches(true, 0, "minecraft:", 0, 10)) filtered = filtered.substring(10);
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isAir() {
        return air;
    }

    // Placeable as a block in the world.
    public boolean isBlock() {
        return block;
    }

    // Obtainable as an item stack.
    public boolean isItem() {
        return item;
    }

    // A block with a collision box that entities can stand on.
    public boolean isSolid() {
        return solid;
    }

    public boolean isEdible() {
        return edible;
    }

    // Uses before the item breaks; 0 when it takes no damage.
    public short getMaxDurability() {
        return maxDurability;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    // Default block data; IllegalArgumentException for materials that are not blocks.
    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(name() + " is not a block");
        return SimpleBlockData.of(this);
    }

    // Name rules; a nested class so its sets exist while the enum constants are built.
    private static final class Rules {

        static final Set<String> AIR = Set.of("AIR", "CAVE_AIR", "VOID_AIR");

        static final Set<String> ITEM_ONLY = Set.of("APPLE", "ARROW", "BAKED_POTATO", "BEEF",
                "BONE", "BONE_MEAL", "BOOK", "BOW", "BREAD", "BUCKET", "CARROT", "CHARCOAL",
                "CHICKEN", "CLOCK", "COAL", "COD", "COMPASS", "CROSSBOW", "DIAMOND", "EGG",
                "ELYTRA", "EMERALD", "ENCHANTED_BOOK", "ENCHANTED_GOLDEN_APPLE", "FEATHER",
                "FLINT", "FLINT_AND_STEEL", "GOLDEN_APPLE", "GOLDEN_CARROT", "GUNPOWDER",
                "HEART_OF_THE_SEA", "LEATHER", "MAP", "MUTTON", "PAPER", "PORKCHOP", "POTATO",
                "PUFFERFISH", "QUARTZ", "RABBIT", "REDSTONE", "ROTTEN_FLESH", "SADDLE", "SALMON",
                "SHEARS", "SHIELD", "SNOWBALL", "SPYGLASS", "STICK", "STRING", "SUGAR",
                "SWEET_BERRIES", "TOTEM_OF_UNDYING", "TRIDENT", "TROPICAL_FISH", "WRITABLE_BOOK",
                "WRITTEN_BOOK");

        /**
         * BLAZE_POWDER is in neither ITEM_ONLY nor these suffixes. In this stub it therefore
         * counts as a block, and so also as solid, while in Bukkit it is an item only.
         */
        static final String[] ITEM_SUFFIXES = {"_INGOT", "_NUGGET", "_SWORD", "_PICKAXE", "_AXE",
                "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "_HORSE_ARMOR",
                "_DYE", "_BUCKET", "_SHARD", "_SCRAP", "_SMITHING_TEMPLATE", "_BOTTLE", "_DUST",
                "_BALL", "_CREAM", "_MEMBRANE", "_TEAR", "_EYE", "_SLICE", "_FOOT", "_HIDE",
                "_SHELL", "_CRYSTALS", "_BREATH", "_SAC", "_PEARL", "_TAG", "_LAZULI", "_SEEDS",
                "_STEW", "_BOAT", "_MINECART", "_SPAWN_EGG"};

        /**
         * POWDER_SNOW is not listed, so this stub reports it as an item. In Bukkit it is a block
         * only and isItem gives false.
         */
        static final Set<String> BLOCK_ONLY = Set.of("CAVE_AIR", "VOID_AIR", "WATER", "LAVA",
                "FIRE", "SOUL_FIRE", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "BUBBLE_COLUMN",
                "CARROTS", "POTATOES", "BEETROOTS", "SWEET_BERRY_BUSH", "WATER_CAULDRON",
                "LAVA_CAULDRON", "POWDER_SNOW_CAULDRON", "REDSTONE_WIRE", "TRIPWIRE");

        static final Set<String> NON_SOLID = Set.of("WATER", "LAVA", "FIRE", "SOUL_FIRE",
                "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "BUBBLE_COLUMN", "COBWEB",
                "SUGAR_CANE", "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "NETHER_WART",
                "SWEET_BERRY_BUSH", "DANDELION", "POPPY", "WITHER_ROSE", "TORCH", "RAIL", "LEVER",
                "REDSTONE_WIRE", "TRIPWIRE", "SNOW", "SHORT_GRASS", "TALL_GRASS", "FERN",
                "LARGE_FERN", "DEAD_BUSH", "VINE", "LILY_OF_THE_VALLEY", "CORNFLOWER");

        static final String[] NON_SOLID_SUFFIXES = {"_BUTTON", "_PRESSURE_PLATE", "_SIGN",
                "_BANNER", "_TORCH", "_RAIL", "_SAPLING", "_TULIP", "_MUSHROOM", "_FUNGUS",
                "_ROOTS"};

        static final Set<String> EDIBLE = Set.of("APPLE", "GOLDEN_APPLE", "ENCHANTED_GOLDEN_APPLE",
                "BAKED_POTATO", "BEEF", "BREAD", "CARROT", "GOLDEN_CARROT", "COD", "MELON_SLICE",
                "PORKCHOP", "POTATO", "POISONOUS_POTATO", "PUFFERFISH", "ROTTEN_FLESH", "SALMON",
                "SPIDER_EYE", "SWEET_BERRIES", "GLOW_BERRIES", "TROPICAL_FISH", "HONEY_BOTTLE",
                "DRIED_KELP", "CHICKEN", "MUTTON", "RABBIT", "COOKIE", "PUMPKIN_PIE", "BEETROOT",
                "CHORUS_FRUIT");

        // Tool tiers (sword, pickaxe, axe, shovel, hoe) and their durability.
        static final Map<String, Integer> TOOL_TIERS = Map.of("WOODEN", 59, "STONE", 131,
                "IRON", 250, "GOLDEN", 32, "DIAMOND", 1561, "NETHERITE", 2031);

        // Armour tiers and the multiplier applied to the piece's base durability.
        static final Map<String, Integer> ARMOR_TIERS = Map.of("LEATHER", 5, "CHAINMAIL", 15,
                "IRON", 15, "GOLDEN", 7, "DIAMOND", 33, "NETHERITE", 37, "TURTLE", 25);

        static final Map<String, Integer> ARMOR_PIECES = Map.of("HELMET", 11, "CHESTPLATE", 16,
                "LEGGINGS", 15, "BOOTS", 13);

        static final Map<String, Integer> OTHER_DURABILITY = Map.of("BOW", 384, "CROSSBOW", 465,
                "FISHING_ROD", 64, "SHIELD", 336, "TRIDENT", 250, "ELYTRA", 432,
                "FLINT_AND_STEEL", 64, "SHEARS", 238, "CARROT_ON_A_STICK", 25);

        static final Set<String> STACK_16 = Set.of("ENDER_PEARL", "SNOWBALL", "EGG",
                "HONEY_BOTTLE", "BUCKET", "ARMOR_STAND");

        static final Set<String> STACK_1 = Set.of("SADDLE", "CAKE", "ENCHANTED_BOOK",
                "WRITABLE_BOOK", "WRITTEN_BOOK", "TOTEM_OF_UNDYING", "POTION", "SPYGLASS");

        static boolean itemOnly(String name) {
            if (ITEM_ONLY.contains(name) || name.startsWith("COOKED_")) return true;
            if (name.startsWith("RAW_")) return !name.endsWith("_BLOCK");
            if (name.endsWith("_ROD")) return !name.equals("END_ROD") && !name.equals("LIGHTNING_ROD");
            for (String suffix : ITEM_SUFFIXES) {
                if (name.endsWith(suffix)) return true;
            }
            return false;
        }

        static boolean blockOnly(String name) {
            return BLOCK_ONLY.contains(name) || name.startsWith("POTTED_")
                    || name.endsWith("_WALL_BANNER") || name.endsWith("_WALL_SIGN")
                    || name.endsWith("_WALL_HEAD") || name.endsWith("_WALL_SKULL")
                    || name.endsWith("_WALL_TORCH");
        }

        static boolean nonSolid(String name) {
            if (NON_SOLID.contains(name)) return true;
            // Potted plants are flower pots, which have a collision box.
            if (name.startsWith("POTTED_")) return false;
            for (String suffix : NON_SOLID_SUFFIXES) {
                if (name.endsWith(suffix)) return true;
            }
            return false;
        }

        static boolean edible(String name) {
            return EDIBLE.contains(name) || name.startsWith("COOKED_") || name.endsWith("_STEW");
        }

        static short durability(String name) {
            Integer fixed = OTHER_DURABILITY.get(name);
            if (fixed != null) return fixed.shortValue();
            int cut = name.lastIndexOf('_');
            if (cut < 0) return 0;
            String tier = name.substring(0, cut);
            String piece = name.substring(cut + 1);
            if (Set.of("SWORD", "PICKAXE", "AXE", "SHOVEL", "HOE").contains(piece)
                    && TOOL_TIERS.containsKey(tier)) {
                return TOOL_TIERS.get(tier).shortValue();
            }
            if (ARMOR_PIECES.containsKey(piece) && ARMOR_TIERS.containsKey(tier)) {
                return (short) (ARMOR_PIECES.get(piece) * ARMOR_TIERS.get(tier));
            }
            return 0;
        }

        static int stackSize(String name, short durability) {
            if (durability > 0 || STACK_1.contains(name) || name.endsWith("_BUCKET")
                    || name.endsWith("_HORSE_ARMOR") || name.endsWith("_BED")
                    || name.endsWith("_BOAT") || name.endsWith("_STEW")
                    || name.endsWith("SHULKER_BOX") || name.startsWith("MUSIC_DISC_")) {
                return 1;
            }
            if (STACK_16.contains(name) || name.endsWith("_BANNER") || name.endsWith("_SIGN")) {
                return 16;
            }
            return 64;
        }
    }
}
