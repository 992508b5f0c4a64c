/*
 * Translates a blueprint's neutral materials into those of one biome family and supplies that
 * family's terrain materials: surface, fill, edge, slopes and path. detect or defaults chooses a
 * Kind. The private constructor then fixes the terrain palette, an override table and the wood
 * prefixes for it. apply maps each material first through the overrides and otherwise by swapping
 * the wood species prefix, remembering each answer in a per-instance cache. roofTop replaces every
 * roof block with snow for the snowy family.
 */
package com.jaldevik.livingrpg.structure;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Translates a blueprint's raw materials into the ones a building should actually be made of here.
 *
 * <p>Blueprints are drawn in a fixed palette of cobblestone, oak and dirt. The structure is written
 * in those neutral terms, and the translation happens here, in one place: the blueprint keeps meaning
 * "this wall is cobblestone", and a desert chooses sandstone for it. No blueprint has to know the
 * biome families exist.</p>
 *
 * <p>The biome is read once, at the coordinates handed to {@link #detect}.</p>
 */
public final class BiomeStyle {

    /** The families a blueprint is translated between. Anything not listed maps to {@link #DEFAULT}. */
    public enum Kind {
        /** Plains, forest, meadow and everything else the blueprint already looks like. */
        DEFAULT,
        /** Spruce wood on podzol. */
        TAIGA,
        /** Spruce wood, snow on the ground and on every roof. */
        SNOWY,
        /** Sandstone, birch, no moss. */
        DESERT,
        /** Acacia wood and terracotta. */
        SAVANNA,
        /** Jungle wood, bamboo where it exists, mossy stone. */
        JUNGLE,
        /** Dark oak and mud-brick paths. */
        SWAMP,
        /** Mangrove wood where it exists, mud bricks. */
        MANGROVE,
        /** Blackstone and netherrack ground; building blocks stay as drawn. */
        NETHER
    }

    /**
     * A material counts as wood only when its name is exactly one of these prefixes followed by
     * one of the suffixes.
     */
    private static final String[] WOOD_PREFIXES = {
            "DARK_OAK_", "OAK_", "SPRUCE_", "BIRCH_", "JUNGLE_", "ACACIA_", "MANGROVE_", "CHERRY_"
    };
    /**
     * Suffixes must match whole, so OAK_LEAVES or OAK_SIGN keep their material, and
     * STRIPPED_OAK_LOG matches no prefix at all.
     */
    private static final String[] WOOD_SUFFIXES = {
            "PLANKS", "LOG", "WOOD", "SLAB", "STAIRS", "FENCE", "FENCE_GATE",
            "PRESSURE_PLATE", "TRAPDOOR", "DOOR", "BUTTON"
    };

    private final Kind kind;
    /**
     * Null means wood is never swapped; only DEFAULT and NETHER leave it null.
     */
    private final String woodPrefix;
    /**
     * Set only for JUNGLE, and only when bamboo exists in the running version.
     */
    private final String smallWoodPrefix;
    /**
     * Exact material swaps that take precedence over the wood-prefix swap in apply.
     */
    private final Map<Material, Material> overrides;
    /** Memoized {@link #apply} results, so repeated blocks do not rerun the overrides and wood-suffix scan. */
    private final Map<Material, Material> cache = new EnumMap<>(Material.class);

    private final Material surface;
    private final Material fill;
    private final Material edge;
    private final Material slopeSurface;
    private final Material slopeFill;
    private final Material path;
    private final boolean snowyRoofs;

    private BiomeStyle(Kind kind) {
        this.kind = kind;
        overrides = new EnumMap<>(Material.class);

        // The locals start at the plain palette. Each case changes only what differs, and
        // everything is then copied into the final fields once.
        String woodPrefix = null;
        String smallWoodPrefix = null;
        Material surface = Material.GRASS_BLOCK;
        Material fill = Material.DIRT;
        Material edge = Material.MOSSY_COBBLESTONE;
        Material slopeSurface = Material.GRASS_BLOCK;
        Material slopeFill = Material.DIRT;
        Material path = Material.GRAVEL;
        boolean snowyRoofs = false;

        switch (kind) {
            case TAIGA -> {
                woodPrefix = "SPRUCE_";
                surface = Material.PODZOL;
            }
            case SNOWY -> {
                woodPrefix = "SPRUCE_";
                surface = Material.SNOW_BLOCK;
                slopeSurface = Material.SNOW_BLOCK;
                snowyRoofs = true;
            }
            case DESERT -> {
                woodPrefix = "BIRCH_";
                surface = Material.SAND;
                fill = Material.SANDSTONE;
                edge = Material.CUT_SANDSTONE;
                slopeSurface = Material.SAND;
                slopeFill = Material.SANDSTONE;
                path = Material.SMOOTH_SANDSTONE;
                overrides.put(Material.COBBLESTONE, Material.SANDSTONE);
                overrides.put(Material.MOSSY_COBBLESTONE, Material.CUT_SANDSTONE);
                overrides.put(Material.STONE_BRICKS, Material.SMOOTH_SANDSTONE);
                overrides.put(Material.COBBLESTONE_WALL, Material.SANDSTONE_WALL);
                overrides.put(Material.COBBLESTONE_SLAB, Material.SANDSTONE_SLAB);
                overrides.put(Material.STONE_BRICK_SLAB, Material.SMOOTH_SANDSTONE_SLAB);
                // Loose ground blocks in the blueprint become sand as well, matching the desert
                // surface.
                overrides.put(Material.GRAVEL, Material.SAND);
                overrides.put(Material.COARSE_DIRT, Material.SAND);
            }
            case SAVANNA -> {
                woodPrefix = "ACACIA_";
                edge = Material.ORANGE_TERRACOTTA;
                path = Material.COARSE_DIRT;
                overrides.put(Material.MOSSY_COBBLESTONE, Material.ORANGE_TERRACOTTA);
                overrides.put(Material.STONE_BRICKS, Material.TERRACOTTA);
                overrides.put(Material.SMOOTH_STONE, Material.WHITE_TERRACOTTA);
                overrides.put(Material.COBBLESTONE, Material.BROWN_TERRACOTTA);
            }
            case JUNGLE -> {
                woodPrefix = "JUNGLE_";
                // If BAMBOO_SLAB does not resolve, slabs and fences fall back to jungle wood like
                // everything else.
                smallWoodPrefix = VersionMaterials.optional("BAMBOO_SLAB") != null ? "BAMBOO_" : null;
                overrides.put(Material.STONE_BRICKS, Material.MOSSY_STONE_BRICKS);
                overrides.put(Material.COBBLESTONE, Material.MOSSY_COBBLESTONE);
            }
            case SWAMP -> {
                woodPrefix = "DARK_OAK_";
                path = VersionMaterials.MUD_BRICKS;
                overrides.put(Material.STONE_BRICKS, Material.MOSSY_STONE_BRICKS);
            }
            case MANGROVE -> {
                // Falls back to dark oak when mangrove planks do not resolve in this version.
                woodPrefix = VersionMaterials.optional("MANGROVE_PLANKS") != null ? "MANGROVE_" : "DARK_OAK_";
                path = VersionMaterials.MUD_BRICKS;
                overrides.put(Material.STONE_BRICKS, VersionMaterials.MUD_BRICKS);
            }
            case NETHER -> {
                // NETHER changes only terrain; its overrides stay empty and its wood prefix null,
                // and apply passes NETHER materials through untouched anyway.
                surface = Material.POLISHED_BLACKSTONE;
                fill = Material.BLACKSTONE;
                edge = Material.POLISHED_BLACKSTONE_BRICKS;
                slopeSurface = Material.NETHERRACK;
                slopeFill = Material.NETHERRACK;
                path = Material.BLACKSTONE;
            }
            default -> {
            }
        }
        this.woodPrefix = woodPrefix;
        this.smallWoodPrefix = smallWoodPrefix;
        this.surface = surface;
        this.fill = fill;
        this.edge = edge;
        this.slopeSurface = slopeSurface;
        this.slopeFill = slopeFill;
        this.path = path;
        this.snowyRoofs = snowyRoofs;
    }

    /** The plain palette, or the Nether one in a Nether world. */
    public static BiomeStyle defaults(World world) {
        // Looks only at the world's environment and never at the biome.
        return new BiomeStyle(world != null && world.getEnvironment() == World.Environment.NETHER
                ? Kind.NETHER : Kind.DEFAULT);
    }

    /** Reads the family at the given coordinates. A null world gives the plain style. */
    public static BiomeStyle detect(World world, int x, int y, int z, boolean enabled) {
        if (world == null) {
            return new BiomeStyle(Kind.DEFAULT);
        }
        // Nether worlds always get the Nether style, even with detection off.
        if (world.getEnvironment() == World.Environment.NETHER) {
            return new BiomeStyle(Kind.NETHER);
        }
        if (!enabled) {
            return new BiomeStyle(Kind.DEFAULT);
        }
        // Example: a snowy_taiga biome becomes SNOWY, because kindFor tests the frozen names
        // before taiga.
        return new BiomeStyle(kindFor(biomeName(world, x, y, z)));
    }

    /** The biome's name in lower case, falling back to plains on any error. */
    static String biomeName(World world, int x, int y, int z) {
        try {
            // The biome's string form is lowercased, e.g. "desert". Catching Throwable means any
            // failure, Errors included, gives plains and thus DEFAULT.
            return String.valueOf(world.getBiome(x, y, z)).toLowerCase(Locale.ROOT);
        } catch (Throwable fallback) {
            return "plains";
        }
    }

    /**
     * Substring tests run in order and the first match wins: snowy_taiga gives SNOWY,
     * wooded_badlands gives SAVANNA, bamboo_jungle gives JUNGLE, and mangrove_swamp gives MANGROVE
     * because mangrove is tested before swamp.
     */
    static Kind kindFor(String biome) {
        if (biome == null) {
            return Kind.DEFAULT;
        }
        // Frozen variants shadow their family.
        if (biome.contains("snowy") || biome.contains("frozen") || biome.contains("ice_spikes")
                || (biome.contains("grove") && !biome.contains("mangrove") && !biome.contains("cherry"))
                || biome.contains("jagged_peaks")) {
            return Kind.SNOWY;
        }
        if (biome.contains("taiga")) {
            return Kind.TAIGA;
        }
        if (biome.contains("desert")) {
            return Kind.DESERT;
        }
        if (biome.contains("savanna") || biome.contains("badlands")) {
            return Kind.SAVANNA;
        }
        if (biome.contains("jungle") || biome.contains("bamboo")) {
            return Kind.JUNGLE;
        }
        if (biome.contains("mangrove")) {
            return Kind.MANGROVE;
        }
        if (biome.contains("swamp")) {
            return Kind.SWAMP;
        }
        return Kind.DEFAULT;
    }

    public Kind kind() {
        return kind;
    }

    /** The material to place for a neutral one. Unknown materials and null pass through. */
    public Material apply(Material base) {
        // DEFAULT and NETHER return early, so their cache always stays empty.
        if (base == null || kind == Kind.DEFAULT || kind == Kind.NETHER) {
            return base;
        }
        // Blueprints repeat a handful of materials across thousands of blocks. Without this, every
        // block runs the overrides map and the wood-suffix scan.
        Material cached = cache.get(base);
        // Stored results are never null, since mapped falls back to the non-null base, so null
        // here always means not yet computed.
        if (cached != null) {
            return cached;
        }
        Material mapped = overrides.getOrDefault(base, base);
        // Overrides win over the wood swap, which is only tried when no override applied. In
        // DESERT, OAK_PLANKS has no override and becomes BIRCH_PLANKS.
        if (mapped == base && woodPrefix != null) {
            mapped = remapWood(base);
        }
        cache.put(base, mapped);
        return mapped;
    }

    private Material remapWood(Material base) {
        String name = base.name();
        for (String prefix : WOOD_PREFIXES) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            // Example: OAK_FENCE_GATE under the OAK_ prefix leaves the suffix FENCE_GATE.
            String suffix = name.substring(prefix.length());
            boolean wood = false;
            for (String candidate : WOOD_SUFFIXES) {
                if (candidate.equals(suffix)) {
                    wood = true;
                    break;
                }
            }
            if (!wood) {
                // Not a swapped wood piece, e.g. leaves or signs.
                return base;
            }
            // Slabs, fences and gates use the small-wood prefix where that variant exists.
            if (smallWoodPrefix != null
                    && (suffix.equals("SLAB") || suffix.equals("FENCE") || suffix.equals("FENCE_GATE"))) {
                // Example, in JUNGLE with bamboo: OAK_SLAB becomes BAMBOO_SLAB, while OAK_PLANKS
                // becomes JUNGLE_PLANKS because PLANKS is not one of the small pieces.
                Material bamboo = VersionMaterials.optional(smallWoodPrefix + suffix);
                if (bamboo != null) {
                    return bamboo;
                }
            }
            Material swapped = VersionMaterials.optional(woodPrefix + suffix);
            // Keep the original when the variant does not exist in this version.
            return swapped != null ? swapped : base;
        }
        // No wood prefix matched, e.g. stone blocks, so the material is kept.
        return base;
    }

    /** Roof surfaces: the snowy biomes put snow up there whatever the blueprint thinks. */
    public Material roofTop(Material base) {
        // Snowy roofs bypass apply and its cache entirely; in other families roofs are translated
        // like any other block.
        return snowyRoofs ? Material.SNOW_BLOCK : apply(base);
    }

    public Material surface() {
        return surface;
    }

    public Material fill() {
        return fill;
    }

    public Material edge() {
        return edge;
    }

    public Material slopeSurface() {
        return slopeSurface;
    }

    public Material slopeFill() {
        return slopeFill;
    }

    public Material path() {
        return path;
    }

    public boolean nether() {
        return kind == Kind.NETHER;
    }
}
