/*
 * Designs villager plots as block placements recorded into a BlockPlan, and can apply them at once
 * through BuildQueue. planHouse checks that the nearby chunks are loaded and finds ground. It then
 * lets SitePlanner lay a pad and has BlockSafety check the surrounding area before terrain is
 * shaped and planStructure is called. planStructure takes one of three paths: a Nether post, a
 * TradeDesigns house drawn through a TradeKit, or a classic per-profession builder. Every classic
 * builder funnels through set and setStyled, which read the plan, style and rotation fields that
 * planStructure sets and clears, so those helpers record nothing outside it. npcSpot and rotate
 * map the same house-local offsets to world positions, so the NPC ends up inside its rotated plot.
 */
package com.jaldevik.livingrpg.structure;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Rail;

/**
 * Per-call design state lives in instance fields, so one instance must not design two plots at the
 * same time.
 */
public final class StructureBuilder {

    /** Half-width of every village house (house is 17 wide / 17 long). */
    public static final int HOUSE_HALF = 8;

    /**
     * May be null; then every config lookup is skipped and the defaults apply: biome styles on,
     * trade-style designs and no forced variant.
     */
    private final LivingRPGPlugin plugin;
    /**
     * Passed unchanged to BuildQueue.applyNow by build; the no-argument constructor leaves it
     * null.
     */
    private final GeneratedBlockRepository blockRepository;

    // Set for the duration of planStructure(): where blocks are recorded and the house's style.
    private BlockPlan plan;
    /**
     * Built with a null world only as a starting value; planStructure replaces it on every call
     * and, unlike plan and rotation, leaves the last style in place afterward.
     */
    private BiomeStyle style = BiomeStyle.defaults(null);
    /** Quarter-turns clockwise this house is rotated about the plot origin. */
    private int rotation;

    /** A designed house, where it stands and where its NPC stands. */
    public record HousePlan(BlockPlan plan, Location base, Location npcSpot, String structureId) {}

    /**
     * Leaves both the plugin and the repository null, so config-driven choices fall back to their
     * defaults.
     */
    public StructureBuilder() {
        this(null, null);
    }

    public StructureBuilder(GeneratedBlockRepository blockRepository) {
        this(null, blockRepository);
    }

    public StructureBuilder(LivingRPGPlugin plugin, GeneratedBlockRepository blockRepository) {
        this.plugin = plugin;
        this.blockRepository = blockRepository;
    }

    /** Render the profession plot immediately. True = site verified AND built. */
    public boolean build(NpcProfession profession, Location loc, String stableKey) {
        return build(profession, loc, stableKey, false);
    }

    public boolean build(NpcProfession profession, Location loc, String stableKey, boolean forcePlacement) {
        // Travelers get no plot.
        if (profession == NpcProfession.TRAVELER) {
            // Reported as success even though nothing is designed or built.
            return true;
        }
        // Goes through the four-argument planHouse, so the terrain safety check always runs with
        // includePlayers false; the style flag comes from config.
        HousePlan designed = planHouse(profession, loc, stableKey, biomeStylesEnabled());
        // Null covers every rejection in planHouse: End world, missing world, unloaded chunks, no
        // pad, or an area that fails the safety check.
        if (designed == null) {
            return false;
        }
        // The whole designed plan, terrain shaping included, goes to BuildQueue.applyNow in one
        // call together with the repository, which may be null.
        BuildQueue.applyNow(designed.plan(), blockRepository);
        return true;
    }

    /** Builds without a stable key. */
    public boolean build(NpcProfession profession, Location loc) {
        // An empty key makes variantFor pick a random variant, so repeated builds at the same spot
        // may differ.
        return build(profession, loc, "");
    }

    // ── design core ─────────────────────────────────────────────────────────────

    /** The chosen site is verified-safe and the whole house is designed into the plan. */
    public HousePlan planHouse(NpcProfession profession, Location loc, String stableKey, boolean styles) {
        // includePlayers defaults to false.
        return planHouse(profession, loc, stableKey, styles, false);
    }

    /** includePlayers is handed on to the site-safety check. */
    public HousePlan planHouse(NpcProfession profession, Location loc, String stableKey,
                               boolean styles, boolean includePlayers) {
        World world = loc.getWorld();
        // End worlds never get a plot, and a Location without a world is rejected the same way
        // before any block is read.
        if (world == null || world.getEnvironment() == World.Environment.THE_END) return null;
        // Block data around the site is read, so every chunk in reach must already be loaded.
        int siteX = loc.getBlockX();
        int siteZ = loc.getBlockZ();
        // The 22-block radius covers the ±17 box given to areaIsSafe and the ±8 pad with room to
        // spare.
        int verifyRadius = 22;
        // Returns null instead of loading chunks, so nothing is designed until the whole area is
        // already loaded.
        if (!SitePlanner.chunksLoaded(world, siteX - verifyRadius, siteZ - verifyRadius,
                siteX + verifyRadius, siteZ + verifyRadius)) {
            return null;
        }

        // Only the height of base is used below; the house stays centred on the requested column,
        // whose X and Z are reused for houseLoc.
        Location base = baseLocation(loc);
        // The block under the standing position, e.g. grass at 64 gives a base Y of 65 and a
        // groundY of 64.
        int groundY = base.getBlockY() - 1;
        BiomeStyle houseStyle = BiomeStyle.detect(world, siteX, base.getBlockY(), siteZ, styles);

        BlockPlan housePlan = new BlockPlan(world);
        SitePlanner terrain = new SitePlanner(world, housePlan, houseStyle, groundY);
        // Classic borders are turned on only when config selects the classic designs.
        terrain.classicBorders = !tradeStyle();
        // Pad over the house footprint only.
        int footprintHalf = HOUSE_HALF;
        // Asks for a pad over the 17×17 square x±8, z±8 with no height limits; 0.82 and stableKey
        // are passed to SitePlanner as given. The returned height is where the floor goes, since
        // houseLoc stands one block above it.
        int padBase = terrain.tryAddPad(siteX - footprintHalf, siteZ - footprintHalf,
                siteX + footprintHalf, siteZ + footprintHalf, Integer.MIN_VALUE, Integer.MAX_VALUE, 0.82,
                stableKey);
        if (padBase == Integer.MIN_VALUE) return null; // no buildable pad here

        // The whole area around the pad must pass the site-safety check.
        int safetyReach = 17;
        if (!BlockSafety.areaIsSafe(world, siteX - safetyReach, padBase - 6 - 1,
                siteZ - safetyReach, siteX + safetyReach, padBase + 14,
                siteZ + safetyReach, 4, includePlayers)) {
            return null;
        }

        // Shape the terrain around the pad.
        terrain.shape();

        // Block centre (+0.5) on the requested column, one block above the pad so the floor at
        // local y=-1 lands on padBase; the request's yaw and pitch are kept.
        Location houseLoc = new Location(world, siteX + 0.5, padBase + 1, siteZ + 0.5, loc.getYaw(), loc.getPitch());
        // Always unrotated here; only callers of planStructure that pass their own quarterTurns
        // get rotated plots.
        planStructure(housePlan, houseStyle, profession, houseLoc, 0, stableKey);
        // The NPC spot uses the same zero turns, so it stays inside the unrotated house.
        return new HousePlan(housePlan, houseLoc, npcSpot(profession, houseLoc, 0), stableKey);
    }

    /**
     * Plan a plot into {@code plan}. {@code base} is the floor level: the floor sits at y=-1 and
     * furniture at y=0. {@code stableKey} picks the design variant.
     */
    void planStructure(BlockPlan plan, BiomeStyle style, NpcProfession profession, Location base, int quarterTurns, String stableKey) {
        // Returns before any field is touched, so plan stays null for travelers.
        if (profession == NpcProfession.TRAVELER) {
            // Travelers get no plot.
            return;
        }
        // set and setStyled read these three fields, so they must be in place before any builder
        // runs.
        this.plan = plan;
        // A null style falls back to the defaults for the base's world.
        this.style = style == null ? BiomeStyle.defaults(base.getWorld()) : style;
        // floorMod folds any count into 0..3, e.g. -1 becomes 3 and 5 becomes 1.
        this.rotation = Math.floorMod(quarterTurns, 4);
        // The finally block clears plan and rotation even when a builder throws, so stray set
        // calls afterward record nothing and the next design starts unrotated.
        try {
            // The Nether is checked first, so it takes precedence over a trade-style config.
            if (isNether(base.getWorld())) {
                netherPost(base, profession, stableKey);
                return;
            }
            if (tradeStyle()) {
                // Trade designs are drawn by TradeDesigns through a TradeKit built from the plan,
                // the resolved style, the base, the folded rotation and the key.
                TradeKit kit = new TradeKit(plan, this.style, base, rotation, stableKey);
                // variant picks one of three designs; the choice is stable for a given non-blank
                // key unless config forces one.
                TradeDesigns.house(kit, profession, variant(stableKey));
                return;
            }
            // Classic builders use plain local offsets; rotation is applied block by block in
            // setStyled.
            switch (profession) {
                case FARMER -> farm(base, stableKey);
                case BLACKSMITH -> blacksmith(base, stableKey);
                case MERCHANT -> merchant(base, stableKey);
                case FISHERMAN -> fisherman(base, stableKey);
                case ADVENTURER -> adventurer(base, stableKey);
                case MINER -> miner(base, stableKey);
                case ALCHEMIST -> alchemist(base, stableKey);
                case LIBRARIAN -> librarian(base, stableKey);
                case GUARD -> guard(base, stableKey);
                case HUNTER -> hunter(base, stableKey);
                // TRAVELER has already returned above, so this branch records nothing.
                default -> {
                }
            }
        } finally {
            this.plan = null;
            this.rotation = 0;
        }
    }

    private boolean biomeStylesEnabled() {
        // Without a plugin, biome styles are on; otherwise the config key decides, defaulting to
        // true.
        return plugin == null || plugin.getConfig().getBoolean("npc-generation.biome-styles", true);
    }

    /** One of 3 design variants, stable per NPC; config can force one. */
    int variant(String stableKey) {
        // -1 means "not forced", both when there is no plugin and when the key is absent.
        int forced = plugin == null ? -1 : plugin.getConfig().getInt("npc-generation.force-variant", -1);
        // Values outside 0..2, such as 3 or -5, are ignored, and the key-based choice is used
        // instead.
        return forced >= 0 && forced <= 2 ? forced : variantFor(stableKey);
    }

    /**
     * Static and independent of config, so the same key always maps to the same variant.
     */
    static int variantFor(String stableKey) {
        // A null or blank key has no stable choice, so each call may return a different variant.
        if (stableKey == null || stableKey.isBlank()) {
            return ThreadLocalRandom.current().nextInt(3);
        }
        // Example: key "a" has hashCode 97; 97*31+7 = 3014, and 3014 mod 3 = 2. floorMod keeps the
        // result in 0..2 even when the multiplication overflows to a negative int.
        return Math.floorMod(stableKey.hashCode() * 31 + 7, 3);
    }

    /** "classic" selects the older plot designs. */
    boolean tradeStyle() {
        // Trade style unless config says "classic", compared without regard to case; a missing
        // plugin or any other value, including the default "trade", gives trade style.
        return plugin == null
                || !"classic".equalsIgnoreCase(plugin.getConfig().getString("npc-generation.structure-style", "trade"));
    }

    /** Normalize: stand on ground, skipping water, ice and open blocks. */
    public Location baseLocation(Location requested) {
        // Works on a copy, so the caller's Location is never moved.
        Location location = requested.clone();
        World world = location.getWorld();
        // Without a world, the copy is returned at its original height.
        if (world == null) {
            return location;
        }
        // In the Nether, a flat spot near the request wins; when none is found, the overworld scan
        // below runs instead.
        if (isNether(world)) {
            Location flat = netherBaseLocation(location);
            if (flat != null) return flat;
        }
        // Never force-load a chunk here.
        if (!world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            // An unloaded chunk returns the request at its own height, unchanged.
            return location;
        }

        int x = location.getBlockX();
        int z = location.getBlockZ();
        // Starts at the highest block and searches at most 48 blocks down, never below the world
        // floor.
        int top = world.getHighestBlockYAt(x, z);
        int min = Math.max(world.getMinHeight(), top - 48);
        for (int y = top; y >= min; y--) {
            Material ground = world.getType(x, y, z);
            String name = ground.name();
            // Any material whose name contains WATER or ICE, or that SitePlanner counts as open,
            // is passed over to reach the ground below. Example: a lake with water from 62 down to
            // 58 over sand at 57 gives Y 58.
            if (name.contains("WATER") || name.contains("ICE") || SitePlanner.isOpen(ground)) {
                continue;
            }
            // Stand one block above the first block that was not skipped.
            location.setY(y + 1);
            return location;
        }

        // When every scanned block was skipped, the location sits one block above the highest
        // block, even if that block is water.
        location.setY(top + 1);
        return location;
    }

    public Location npcSpot(NpcProfession profession, Location base) {
        return npcSpot(profession, base, 0);
    }

    /** Where a profession NPC stands / works inside its plot — follows the plot's rotation. */
    public Location npcSpot(NpcProfession profession, Location base, int quarterTurns) {
        World world = base.getWorld();
        // Returns the given base itself, not a copy, when it has no world.
        if (world == null) return base;
        // The Nether always uses the classic offsets below, even when trade style is configured.
        if (!isNether(world) && tradeStyle()) {
            // TradeDesigns supplies the profession's house-local offset, with x at index 0 and z
            // at index 1.
            int[] design = TradeDesigns.npcLocal(profession);
            int[] rotated = rotate(design[0], design[1], quarterTurns);
            // Yaw turns with the plot. Unrotated, 180 faces north (negative Z), and each clockwise
            // quarter-turn swings it a further 90 degrees: east at 270, south at 0, west at 90.
            float yaw = switch (Math.floorMod(quarterTurns, 4)) {
                case 1 -> 270.0f;
                case 2 -> 0.0f;
                case 3 -> 90.0f;
                default -> 180.0f;
            };
            // Y is the base's block Y, the level where furniture sits; X and Z are block centres.
            return new Location(world,
                    base.getBlockX() + rotated[0] + 0.5,
                    base.getBlockY(),
                    base.getBlockZ() + rotated[1] + 0.5, yaw, 0.0f);
        }
        // Classic offsets mostly keep the NPC on the centre line, one to three blocks toward the
        // local -Z front.
        int localX = 0;
        int localZ = switch (profession) {
            case FARMER -> -2;
            case BLACKSMITH -> -3;
            case MERCHANT -> 0;
            case FISHERMAN -> 0;
            case ADVENTURER -> -1;
            case MINER -> -3;
            case HUNTER -> -2;
            case GUARD -> -3;
            default -> -1;
        };
        // Merchant and fisherman stand off to the side.
        if (profession == NpcProfession.MERCHANT) localX = 3;
        if (profession == NpcProfession.FISHERMAN) localX = -3;
        // Example: a blacksmith at (0, -3) with one quarter-turn becomes (3, 0), three blocks east
        // of the plot origin.
        int[] rotated = rotate(localX, localZ, quarterTurns);
        // Same yaw table as the trade branch, so both paths face the same way for a given
        // rotation.
        float yaw = switch (Math.floorMod(quarterTurns, 4)) {
            case 1 -> 270.0f;
            case 2 -> 0.0f;
            case 3 -> 90.0f;
            default -> 180.0f;
        };
        return new Location(world,
                base.getBlockX() + rotated[0] + 0.5,
                base.getBlockY(),
                base.getBlockZ() + rotated[1] + 0.5, yaw, 0.0f);
    }

    /** Rotate a house-local offset clockwise by quarterTurns about the plot origin. */
    static int[] rotate(int localX, int localZ, int quarterTurns) {
        // floorMod makes negative counts work too, e.g. -1 acts as 3.
        return switch (Math.floorMod(quarterTurns, 4)) {
            // Clockwise as seen from above: local (1, 0), east, becomes (0, 1), south, and (0,
            // -1), north, becomes (1, 0), east.
            case 1 -> new int[]{-localZ, localX};
            case 2 -> new int[]{-localX, -localZ};
            case 3 -> new int[]{localZ, -localX};
            default -> new int[]{localX, localZ};
        };
    }

    // ── Nether: flat, lit polished-blackstone posts ──────────────────────────────

    private boolean isNether(World world) {
        // Accepts null, so callers may pass a Location's world directly.
        return world != null && world.getEnvironment() == World.Environment.NETHER;
    }

    private Location netherBaseLocation(Location requested) {
        World world = requested.getWorld();
        if (world == null) {
            // Null makes baseLocation fall back to its normal ground scan.
            return null;
        }

        int baseX = requested.getBlockX();
        int baseZ = requested.getBlockZ();
        int radius = 10;
        // Rings grow by 2 up to 10. Ring 0 tests only the requested column, ring 2 a 3×3 lattice
        // of columns two apart, and ring 10 an 11×11 lattice. Each ring re-tests the inner
        // columns, and the first match in this order is returned.
        for (int ring = 0; ring <= radius; ring += 2) {
            for (int dx = -ring; dx <= ring; dx += 2) {
                for (int dz = -ring; dz <= ring; dz += 2) {
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    // Unloaded columns are skipped rather than loaded.
                    if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    // Scan down for a two-high gap over solid, stable ground.
                    int maxY = Math.min(96, world.getMaxHeight() - 3);
                    // Kept at 32 or above, and 2 above the world floor so the floor block at y-1
                    // is valid.
                    int minY = Math.max(32, world.getMinHeight() + 2);
                    // Scans from the top down, so the highest fitting gap in each column is taken.
                    for (int y = maxY; y >= minY; y--) {
                        Block feet = world.getBlockAt(x, y, z);
                        Block head = world.getBlockAt(x, y + 1, z);
                        Material floor = world.getBlockAt(x, y - 1, z).getType();
                        // Feet and head must both be passable, and the floor solid and not one of
                        // BlockSafety's unstable grounds.
                        if (feet.isPassable()
                                && head.isPassable()
                                && floor.isSolid()
                                && !badGround(floor)) {
                            // Block-centred, keeping the request's yaw and pitch.
                            return new Location(world, x + 0.5, y, z + 0.5, requested.getYaw(), requested.getPitch());
                        }
                    }
                }
            }
        }

        // No fitting column within 10 blocks.
        return null;
    }

    private boolean badGround(Material material) {
        return BlockSafety.isUnstableGround(material);
    }

    private void netherPost(Location base, NpcProfession profession, String stableKey) {
        // Flat polished-blackstone pad with a low wall rim and gaps for doors.
        Material pad = Material.POLISHED_BLACKSTONE;
        // 11×11 floor at local y=-1, spanning -5..5 on both axes.
        platform(base, pad, 5, 5, stableKey);
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // rim is the outermost ring of the pad; door marks the four side midpoints, which
                // are left open.
                boolean rim = Math.abs(x) == 5 || Math.abs(z) == 5;
                boolean door = (x == 0 && Math.abs(z) == 5) || (z == 0 && Math.abs(x) == 5);
                // Only rim blocks with an even |x+z| get a wall, which leaves alternating gaps.
                // For example, corner (5,5) gives 10 and is walled, while (5,4) gives 9 and stays
                // open.
                if (rim && !door && (Math.abs(x + z) % 2 == 0)) {
                    set(base, x, 0, z, Material.BLACKSTONE_WALL, stableKey);
                }
            }
        }
        // Basalt posts at (±4, ±4), three high, one block inside the rim, under a crimson slab
        // roof at y=3 that covers the full 11×11.
        posts(base, Material.BASALT, 4, 4, stableKey);
        roof(base, Material.CRIMSON_SLAB, 5, 5, 3, stableKey);

        // Tiny sheltered workstation.
        set(base, 0, 0, 0, netherWorkstation(profession), stableKey);
        set(base, 1, 0, 0, Material.BARREL, stableKey);
        set(base, -1, 0, 0, Material.GILDED_BLACKSTONE, stableKey);
        set(base, 2, 0, 2, Material.SOUL_CAMPFIRE, stableKey);
        set(base, -2, 0, 2, VersionMaterials.CHAIN, stableKey);
        set(base, -2, 1, 2, Material.SOUL_LANTERN, stableKey);
        set(base, 2, 1, -2, Material.SOUL_LANTERN, stableKey);
        set(base, 0, -1, -6, Material.CRIMSON_NYLIUM, stableKey);
        set(base, -1, -1, -6, Material.CRIMSON_NYLIUM, stableKey);
        set(base, 1, -1, -6, Material.CRIMSON_NYLIUM, stableKey);
        set(base, -1, 0, -6, Material.CRIMSON_ROOTS, stableKey);
        set(base, 1, 0, -6, Material.CRIMSON_FUNGUS, stableKey);

        // Lamps stand at two opposite corners of the rim.
        netherLamp(base, -5, -5, stableKey);
        netherLamp(base, 5, 5, stableKey);
    }

    private Material netherWorkstation(NpcProfession profession) {
        // There is no default branch, so this switch expression must list every profession,
        // TRAVELER included, or it will not compile.
        return switch (profession) {
            case FARMER -> Material.COMPOSTER;
            case BLACKSMITH, GUARD -> Material.SMITHING_TABLE;
            case MERCHANT -> Material.BARREL;
            case FISHERMAN, HUNTER -> Material.SMOKER;
            case ADVENTURER -> Material.CARTOGRAPHY_TABLE;
            case MINER -> Material.STONECUTTER;
            case ALCHEMIST -> Material.BREWING_STAND;
            case LIBRARIAN -> Material.LECTERN;
            case TRAVELER -> Material.CRAFTING_TABLE;
        };
    }

    /**
     * A three-high light: two chain blocks with a soul lantern on top.
     */
    private void netherLamp(Location base, int x, int z, String stableKey) {
        set(base, x, 0, z, VersionMaterials.CHAIN, stableKey);
        set(base, x, 1, z, VersionMaterials.CHAIN, stableKey);
        set(base, x, 2, z, Material.SOUL_LANTERN, stableKey);
    }

    // ── Farmer: farmhouse + fields ───────────────────────────────────────────────

    private void farm(Location base, String stableKey) {
        // Cottage footprint is 9×7 (halfX 4, halfZ 3) with a composter in the middle; the rest of
        // the farm is laid out around it.
        cottage(base, Material.SPRUCE_PLANKS, Material.OAK_LOG, Material.OAK_SLAB, 4, 3,
                Material.COMPOSTER, stableKey);
        // Hay and storage beside the workstation, then the wheat bays.
        set(base, 2, 0, 0, Material.HAY_BLOCK, stableKey);
        set(base, -2, 0, 0, Material.BARREL, stableKey);
        // Each rows call lays two lines of farmland with crops: first x -6..-2 at z 5 and 6 with
        // water at (-1, 5), then x 1..5 with water at (6, 5).
        rows(base, Material.FARMLAND, Material.WHEAT, -6, 5, 5, stableKey);
        rows(base, Material.FARMLAND, Material.WHEAT, 1, 5, 5, stableKey);
        // Carrot and potato bays.
        rows(base, Material.FARMLAND, Material.CARROTS, -6, -6, 4, stableKey);
        // Front bays at z -6 and -5, four blocks long: carrots on x -6..-3 with water at (-2, -6),
        // potatoes on x 2..5 with water at (6, -6).
        rows(base, Material.FARMLAND, Material.POTATOES, 2, -6, 4, stableKey);
        // Pumpkin patch.
        set(base, -6, 0, -4, Material.PUMPKIN, stableKey);
        set(base, -5, 0, -4, Material.PUMPKIN, stableKey);

        // Fenced yard.
        miniFence(base, -7, 3, -1, 6, stableKey);

        // Storage and lamps.
        crateStack(base, 5, 4, stableKey);
        // Lamp posts at opposite corners, six blocks out from the centre.
        lampPost(base, -6, -6, stableKey);
        lampPost(base, 6, 6, stableKey);
        // Gravel path from z=-4, just outside the door gap at (0, -3), out to z=-7.
        entryPath(base, 0, -4, 0, -7, stableKey);
    }

    // ── Blacksmith: deepslate forge shop ─────────────────────────────────────────

    private void blacksmith(Location base, String stableKey) {
        // Solid stone shop.
        stoneShop(base, Material.POLISHED_ANDESITE, Material.DEEPSLATE_BRICKS, Material.DEEPSLATE_TILE_SLAB, 4, 4, stableKey);
        set(base, 0, 0, 0, Material.ANVIL, stableKey);
        set(base, 1, 0, 0, Material.SMITHING_TABLE, stableKey);
        set(base, -1, 0, 0, Material.GRINDSTONE, stableKey);
        // Forge corner.
        set(base, 3, 0, 1, Material.BLAST_FURNACE, stableKey);
        set(base, 3, 0, 2, Material.CAULDRON, stableKey);
        set(base, 3, 0, -1, Material.CAMPFIRE, stableKey);
        set(base, 3, 1, -1, Material.COBBLESTONE_WALL, stableKey);
        // Fuel and quench corner.
        set(base, -3, 0, 2, Material.BARREL, stableKey);
        set(base, 2, 0, -3, Material.COBBLESTONE_WALL, stableKey);
        set(base, 2, 1, -3, Material.LANTERN, stableKey);
        set(base, -3, 0, -2, Material.CAULDRON, stableKey);
        set(base, -2, 0, -3, VersionMaterials.CHAIN, stableKey);
        set(base, -2, 1, -3, Material.LANTERN, stableKey);

        // Crates outside.
        crateStack(base, -5, 2, stableKey);
        // Lamp post at the front-left corner, outside the 9×9 shop.
        lampPost(base, -5, -5, stableKey);
        // The path starts at z=-5, just outside the front wall at z=-4, and leads to z=-7.
        entryPath(base, 0, -5, 0, -7, stableKey);
    }

    // ── Merchant: market canopy ──────────────────────────────────────────────────

    private void merchant(Location base, String stableKey) {
        // Open market canopy.
        marketCanopy(base, Material.SMOOTH_SANDSTONE, Material.OAK_FENCE, Material.YELLOW_WOOL, 4, 3, stableKey);
        set(base, 0, 0, 0, Material.LECTERN, stableKey);
        set(base, 1, 0, 0, Material.BARREL, stableKey);
        set(base, -1, 0, 0, Material.BELL, stableKey);
        set(base, 2, 0, 1, Material.CRAFTING_TABLE, stableKey);
        set(base, -2, 0, 1, Material.LOOM, stableKey);
        // Carpet strips.
        set(base, -3, 0, -2, Material.RED_CARPET, stableKey);
        set(base, -2, 0, -2, Material.ORANGE_CARPET, stableKey);
        set(base, 2, 0, -2, Material.BLUE_CARPET, stableKey);
        // Stacked wares.
        crateStack(base, 4, 2, stableKey);
        // Two crate stacks at x=±4, z=2, placed symmetrically about the centre line.
        crateStack(base, -4, 2, stableKey);
        lampPost(base, 5, -4, stableKey);
        // The path runs from z=-4, the canopy's front edge, out to z=-7.
        entryPath(base, 0, -4, 0, -7, stableKey);
    }

    // ── Fisherman: covered dock ──────────────────────────────────────────────────

    private void fisherman(Location base, String stableKey) {
        // The dock covers x -5..5 and z -2..2, with a boardwalk running out to z=6 behind it; the
        // items below sit on its deck.
        dock(base, stableKey);
        set(base, 0, 0, 0, Material.BARREL, stableKey);
        set(base, 1, 0, 0, Material.CAMPFIRE, stableKey);
        set(base, -1, 0, 0, Material.OAK_TRAPDOOR, stableKey);
        set(base, 2, 0, 1, Material.SMOKER, stableKey);
        set(base, -2, 0, 1, Material.CAULDRON, stableKey);
        set(base, 4, 0, -1, Material.BARREL, stableKey);
        set(base, -4, 0, -1, Material.OAK_TRAPDOOR, stableKey);
        set(base, 0, -1, 4, Material.GRAVEL, stableKey);
        set(base, 1, -1, 4, Material.GRAVEL, stableKey);
        set(base, -1, -1, 4, Material.GRAVEL, stableKey);
        // Lamp post in front of the deck's left side.
        lampPost(base, -4, -3, stableKey);
    }

    // ── Adventurer: trail camp ───────────────────────────────────────────────────

    private void adventurer(Location base, String stableKey) {
        // Tent camp with gear.
        campsite(base, Material.GREEN_WOOL, stableKey);
        set(base, 0, 0, 0, Material.CAMPFIRE, stableKey);
        set(base, 1, 0, 1, Material.TARGET, stableKey);
        set(base, -1, 0, 1, Material.RED_BED, stableKey);
        set(base, 0, 0, -2, Material.CARTOGRAPHY_TABLE, stableKey);
        set(base, 2, 0, -1, Material.BARREL, stableKey);
        set(base, -2, 0, -1, Material.OAK_FENCE, stableKey);
        set(base, 3, 0, 3, Material.COBBLESTONE_WALL, stableKey);
        set(base, 3, 1, 3, Material.LANTERN, stableKey);
        set(base, -3, 0, 3, Material.OAK_PRESSURE_PLATE, stableKey);
        // Lamp post outside the camp's front-left corner.
        lampPost(base, -5, -4, stableKey);
    }

    // ── Miner: mine entrance + ore yard ──────────────────────────────────────────

    private void miner(Location base, String stableKey) {
        // The mine entrance supplies the floor, back wall, posts, roof, and a rail line along x=0
        // from z=-4 to 1.
        mineEntrance(base, stableKey);
        set(base, 0, 0, 0, Material.STONECUTTER, stableKey);
        set(base, 1, 0, 0, Material.FURNACE, stableKey);
        set(base, -1, 0, 0, Material.RAIL, stableKey);
        set(base, 0, 0, 1, Material.GRINDSTONE, stableKey);
        set(base, 2, 0, 1, Material.BARREL, stableKey);
        set(base, -2, 0, 1, Material.COBBLESTONE, stableKey);
        // Ore yard: piles of gravel and cobblestone.
        orePile(base, -4, -3, stableKey);
        // Two ore piles on opposite sides of the front yard.
        orePile(base, 4, -2, stableKey);
        // Hanging lantern.
        set(base, -3, 0, 3, VersionMaterials.CHAIN, stableKey);
        set(base, -3, 1, 3, Material.LANTERN, stableKey);
        lampPost(base, 4, -4, stableKey);
        // The path starts at z=-5, outside the 9×9 floor, and leads to z=-7.
        entryPath(base, 0, -5, 0, -7, stableKey);
    }

    // ── Alchemist: brewery cottage ───────────────────────────────────────────────

    private void alchemist(Location base, String stableKey) {
        // Mossy cobblestone cottage.
        cottage(base, Material.MOSSY_COBBLESTONE, Material.DARK_OAK_LOG, Material.PURPLE_WOOL, 4, 3,
                Material.BREWING_STAND, stableKey);
        set(base, 0, 0, 0, Material.BREWING_STAND, stableKey);
        set(base, 1, 0, 0, Material.CAULDRON, stableKey);
        set(base, -1, 0, 0, Material.BARREL, stableKey);
        // Mushrooms, soul lights and spare cauldron.
        set(base, 0, 0, 2, Material.RED_MUSHROOM, stableKey);
        set(base, 2, 0, 2, Material.SOUL_CAMPFIRE, stableKey);
        set(base, -2, 0, 2, VersionMaterials.CHAIN, stableKey);
        set(base, -2, 1, 2, Material.SOUL_LANTERN, stableKey);
        set(base, 3, 0, -2, Material.PURPLE_CARPET, stableKey);
        set(base, -3, 0, -2, Material.BROWN_MUSHROOM, stableKey);
        set(base, 4, 0, 3, Material.CAULDRON, stableKey);
        set(base, 4, 1, 3, VersionMaterials.CHAIN, stableKey);
    }

    // ── Librarian: birch library cottage ─────────────────────────────────────────

    private void librarian(Location base, String stableKey) {
        // Same cottage builder, 9×9 this time (halfZ 4) with fence posts; the cottage's wall rule
        // still gives it spruce-plank walls because the floor is not mossy cobblestone.
        cottage(base, Material.BIRCH_PLANKS, Material.BIRCH_FENCE, Material.BIRCH_SLAB, 4, 4,
                Material.LECTERN, stableKey);
        // Bookshelf walls around the lectern.
        set(base, 0, 0, 0, Material.LECTERN, stableKey);
        set(base, 1, 0, 0, Material.BOOKSHELF, stableKey);
        set(base, -1, 0, 0, Material.BOOKSHELF, stableKey);
        set(base, 2, 0, 1, Material.BOOKSHELF, stableKey);
        set(base, -2, 0, 1, Material.BOOKSHELF, stableKey);
        set(base, 0, 0, 2, Material.LANTERN, stableKey);
        set(base, 0, 0, -3, Material.WHITE_CARPET, stableKey);
        set(base, -3, 0, -2, Material.OAK_PRESSURE_PLATE, stableKey);
        set(base, 3, 0, -2, Material.OAK_PRESSURE_PLATE, stableKey);
        set(base, 3, 0, 3, Material.BOOKSHELF, stableKey);
        set(base, -3, 0, 3, Material.BOOKSHELF, stableKey);
        // The path starts at z=-5, outside the front wall at z=-4.
        entryPath(base, 0, -5, 0, -7, stableKey);
    }

    // ── Guard: stone watch-post ──────────────────────────────────────────────────

    private void guard(Location base, String stableKey) {
        // Walled, roofed watch-post.
        watchPost(base, stableKey);
        set(base, 0, 0, 0, Material.BELL, stableKey);
        set(base, 1, 0, 0, Material.SMITHING_TABLE, stableKey);
        set(base, -1, 0, 0, Material.GRINDSTONE, stableKey);
        set(base, 0, 0, 2, Material.BARREL, stableKey);
        // Training target and wall post.
        set(base, -3, 0, -3, Material.TARGET, stableKey);
        set(base, 3, 0, -3, Material.COBBLESTONE_WALL, stableKey);
        set(base, 0, 0, -5, Material.STONE_BRICKS, stableKey);
        // Lamp post just outside the watch-post's wall ring at ±4.
        lampPost(base, 5, 5, stableKey);
    }

    // ── Hunter: forager camp ─────────────────────────────────────────────────────

    private void hunter(Location base, String stableKey) {
        // The same tent shell as the adventurer's, in brown wool.
        campsite(base, Material.BROWN_WOOL, stableKey);
        set(base, 0, 0, 0, Material.CAMPFIRE, stableKey);
        set(base, 1, 0, 0, Material.FLETCHING_TABLE, stableKey);
        set(base, -1, 0, 0, Material.TARGET, stableKey);
        set(base, 0, 0, 2, Material.HAY_BLOCK, stableKey);
        set(base, 2, 0, 1, Material.BARREL, stableKey);
        // Outer target and a small fenced pen.
        set(base, -4, 0, 4, Material.TARGET, stableKey);
        // Pen outline from (3, 2) to (6, 5); miniFence draws only the four sides.
        miniFence(base, 3, 2, 6, 5, stableKey);
        set(base, 4, 0, 3, Material.HAY_BLOCK, stableKey);
        set(base, -2, 0, -2, Material.SWEET_BERRY_BUSH, stableKey);
        // Lamp post outside the camp's front-left corner.
        lampPost(base, -5, -4, stableKey);
    }

    // ── Shared builders ──────────────────────────────────────────────────────────

    private void cottage(Location base, Material floor, Material post, Material roofSlab,
                         int halfX, int halfZ, Material workstation, String stableKey) {
        // Floor first, at y=-1, over the (2·halfX+1)×(2·halfZ+1) footprint.
        platform(base, floor, halfX, halfZ, stableKey);
        // Mossy cobblestone walls only go with a mossy floor; every other floor gets spruce-plank
        // walls.
        Material wallBlock = floor == Material.MOSSY_COBBLESTONE ? Material.MOSSY_COBBLESTONE : Material.SPRUCE_PLANKS;
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                // Only the outer ring becomes wall. The door gap is a single column at the centre
                // of the front (local -Z) side, two blocks high since both layers are skipped.
                boolean edge = Math.abs(x) == halfX || Math.abs(z) == halfZ;
                boolean door = x == 0 && z == -halfZ;
                if (!edge || door) {
                    continue;
                }
                set(base, x, 0, z, wallBlock, stableKey);
                // Windows sit on the upper layer: three on each side wall (|z|≤1) and two on each
                // of the front and back (x=±2). With halfX 4 and halfZ 3, the side panes are at
                // x=±4, z -1..1.
                boolean window = (Math.abs(x) == halfX && Math.abs(z) <= 1) || (Math.abs(z) == halfZ && Math.abs(x) == 2);
                set(base, x, 1, z, window ? Material.GLASS_PANE : wallBlock, stableKey);
            }
        }
        // Three-high corner posts (y 0..2) are recorded after the walls at those corners.
        posts(base, post, halfX, halfZ, stableKey);
        // The roof overhangs one block past the walls and starts at y=3, directly above the posts.
        tieredRoof(base, roofSlab, halfX + 1, halfZ + 1, 3, stableKey);
        // Interior: workstation in the middle, pressure plate and barrel by the door, lantern over it,
        // flower pots outside the front corners.
        set(base, 0, 0, 0, workstation, stableKey);
        set(base, -1, 0, -halfZ + 1, Material.OAK_PRESSURE_PLATE, stableKey);
        set(base, 1, 0, -halfZ + 1, Material.BARREL, stableKey);
        set(base, 0, 2, -halfZ, Material.LANTERN, stableKey);
        set(base, -halfX - 1, 0, -halfZ - 1, Material.FLOWER_POT, stableKey);
        set(base, halfX + 1, 0, -halfZ - 1, Material.FLOWER_POT, stableKey);
    }

    /** Stone shop: same door + window layout, heavier walls and a tiled roof. */
    private void stoneShop(Location base, Material floor, Material wall, Material roofSlab,
                           int halfX, int halfZ, String stableKey) {
        // Same floor, wall and door-gap scheme as the cottage, but with the given wall block.
        platform(base, floor, halfX, halfZ, stableKey);
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                boolean edge = Math.abs(x) == halfX || Math.abs(z) == halfZ;
                boolean door = x == 0 && z == -halfZ;
                if (!edge || door) {
                    continue;
                }
                set(base, x, 0, z, wall, stableKey);
                // Stone-shop windows are on the side walls only; front and back stay solid apart
                // from the door.
                boolean window = Math.abs(x) == halfX && Math.abs(z) <= 1;
                set(base, x, 1, z, window ? Material.GLASS_PANE : wall, stableKey);
            }
        }
        // Dark oak fence posts at the corners, whatever wall block is passed in.
        posts(base, Material.DARK_OAK_FENCE, halfX, halfZ, stableKey);
        tieredRoof(base, roofSlab, halfX + 1, halfZ + 1, 3, stableKey);
        set(base, 0, 0, -halfZ + 1, Material.SPRUCE_PRESSURE_PLATE, stableKey);
        set(base, 0, 2, -halfZ, Material.LANTERN, stableKey);
    }

    /** Canopy: corner posts under a two-layer roof, with slab counters inside. */
    private void marketCanopy(Location base, Material floor, Material post, Material roofBlock,
                              int halfX, int halfZ, String stableKey) {
        // Floor at y=-1; the canopy has no walls, only posts.
        platform(base, floor, halfX, halfZ, stableKey);
        posts(base, post, halfX, halfZ, stableKey);
        // Two layers: an overhang at y=3 one block wider than the post spread, and a layer at y=4
        // matching it.
        roof(base, roofBlock, halfX + 1, halfZ + 1, 3, stableKey);
        roof(base, roofBlock, halfX, halfZ, 4, stableKey);
        // Front counter of slabs along z=2, from x -halfX+1 to halfX-1, e.g. -3..3 for halfX 4.
        for (int x = -halfX + 1; x <= halfX - 1; x++) {
            set(base, x, 0, 2, Material.OAK_SLAB, stableKey);
        }
        // Side counters at x=±(halfX-1), running z -halfZ+1..halfZ-1, e.g. -2..2 for halfZ 3.
        for (int z = -halfZ + 1; z <= halfZ - 1; z++) {
            set(base, -halfX + 1, 0, z, Material.OAK_SLAB, stableKey);
            set(base, halfX - 1, 0, z, Material.OAK_SLAB, stableKey);
        }
        set(base, 0, 0, -halfZ + 1, Material.RED_CARPET, stableKey);
        set(base, 0, 2, -halfZ, Material.LANTERN, stableKey);
    }

    /** Covered dock with fence railings and a boardwalk. */
    private void dock(Location base, String stableKey) {
        // Deck boards.
        platform(base, Material.SPRUCE_PLANKS, 5, 2, stableKey);
        // Fence railings along both long edges, over the full deck length.
        for (int x = -5; x <= 5; x++) {
            set(base, x, 0, -2, Material.SPRUCE_FENCE, stableKey);
            set(base, x, 0, 2, Material.SPRUCE_FENCE, stableKey);
        }
        // Posts at x=±5, while the slab roof at y=3 reaches only to x=±4.
        posts(base, Material.SPRUCE_FENCE, 5, 2, stableKey);
        roof(base, Material.SPRUCE_SLAB, 4, 2, 3, stableKey);
        // Boardwalk running out from the deck, with fence posts every other block.
        for (int z = 3; z <= 6; z++) {
            set(base, -1, -1, z, Material.SPRUCE_PLANKS, stableKey);
            set(base, 0, -1, z, Material.SPRUCE_PLANKS, stableKey);
            set(base, 1, -1, z, Material.SPRUCE_PLANKS, stableKey);
            // Even z only, so the railing posts stand at z 4 and 6.
            if (z % 2 == 0) {
                set(base, -2, 0, z, Material.SPRUCE_FENCE, stableKey);
                set(base, 2, 0, z, Material.SPRUCE_FENCE, stableKey);
            }
        }
        set(base, -5, 1, -2, Material.LANTERN, stableKey);
        set(base, 5, 1, 2, Material.LANTERN, stableKey);
    }

    /** Bare-ground camp: a coarse-dirt pad with a wool tent shell. */
    private void campsite(Location base, Material tentWool, String stableKey) {
        // The loop walks 11×11, but only the inner 7×7 (|x| and |z| ≤ 3) gets coarse dirt at floor
        // level.
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                if (Math.abs(x) <= 3 && Math.abs(z) <= 3) {
                    set(base, x, -1, z, Material.COARSE_DIRT, stableKey);
                }
            }
        }
        // Tent shell: two wool side walls + ridge, front and back open.
        for (int z = -3; z <= 3; z++) {
            set(base, -3, 0, z, tentWool, stableKey);
            set(base, 3, 0, z, tentWool, stableKey);
            // Each layer steps inward and gets shorter: x=±3 over z -3..3 at y0, x=±2 over z -2..2
            // at y1, and x=±1 over z -1..1 at y2, with (0,2,0) closing the top.
            if (Math.abs(z) <= 2) {
                set(base, -2, 1, z, tentWool, stableKey);
                set(base, 2, 1, z, tentWool, stableKey);
            }
            if (Math.abs(z) <= 1) {
                set(base, -1, 2, z, tentWool, stableKey);
                set(base, 1, 2, z, tentWool, stableKey);
            }
        }
        set(base, 0, 2, 0, tentWool, stableKey);
    }

    /** Cobblestone mine entrance with a back wall, log posts and a rail line. */
    private void mineEntrance(Location base, String stableKey) {
        // 9×9 cobblestone floor, x and z -4..4.
        platform(base, Material.COBBLESTONE, 4, 4, stableKey);
        // Back wall on z=4: cobblestone across the full width at y=0, plus a deepslate-brick
        // course for |x|≤2 at y=1.
        for (int x = -4; x <= 4; x++) {
            set(base, x, 0, 4, Material.COBBLESTONE, stableKey);
            if (Math.abs(x) <= 2) {
                set(base, x, 1, 4, Material.DEEPSLATE_BRICKS, stableKey);
            }
        }
        // Posts at ±3, one block inside the floor edge, under a 9×9 roof at y=3.
        posts(base, Material.OAK_LOG, 3, 3, stableKey);
        roof(base, Material.STONE_BRICK_SLAB, 4, 4, 3, stableKey);
        // Rail line along x=0 from the open front at z=-4 to z=1; setStyled gives these rails an
        // east-west shape when the rotation is odd.
        for (int z = -4; z <= 1; z++) {
            set(base, 0, 0, z, Material.RAIL, stableKey);
        }
    }

    /** Guard watch-post: a stone-brick platform ringed by cobblestone walls under a slab roof. */
    private void watchPost(Location base, String stableKey) {
        // 7×7 stone-brick floor with wall posts at its corners, under a 9×9 roof at y=3.
        platform(base, Material.STONE_BRICKS, 3, 3, stableKey);
        posts(base, Material.COBBLESTONE_WALL, 3, 3, stableKey);
        roof(base, Material.STONE_BRICK_SLAB, 4, 4, 3, stableKey);
        // Crenellations: wall segments along the rim.
        for (int x = -4; x <= 4; x++) {
            set(base, x, 0, -4, Material.COBBLESTONE_WALL, stableKey);
            set(base, x, 0, 4, Material.COBBLESTONE_WALL, stableKey);
        }
        // The wall ring at ±4 lies one block outside the 7×7 floor, directly under the roof's
        // edge.
        for (int z = -4; z <= 4; z++) {
            set(base, -4, 0, z, Material.COBBLESTONE_WALL, stableKey);
            set(base, 4, 0, z, Material.COBBLESTONE_WALL, stableKey);
        }
        set(base, 0, 1, -4, Material.LANTERN, stableKey);
        set(base, 0, 1, 4, Material.LANTERN, stableKey);
    }

    /**
     * Fence, fence, lantern: a three-high post with its light at y=2.
     */
    private void lampPost(Location base, int x, int z, String stableKey) {
        set(base, x, 0, z, Material.OAK_FENCE, stableKey);
        set(base, x, 1, z, Material.OAK_FENCE, stableKey);
        set(base, x, 2, z, Material.LANTERN, stableKey);
    }

    /**
     * Floor layer at local y=-1, the level planHouse places on the pad's top block.
     */
    private void platform(Location base, Material material, int halfX, int halfZ, String stableKey) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                set(base, x, -1, z, material, stableKey);
            }
        }
    }

    /**
     * Two parallel lines at startZ and startZ+1, length blocks long toward +X; only the first line
     * gets water, one block past its end. Example: start (-6, 5) with length 5 puts crops on x
     * -6..-2 and water at (-1, 5).
     */
    private void rows(Location base, Material soil, Material crop, int startX, int startZ, int length, String stableKey) {
        for (int i = 0; i < length; i++) {
            int x = startX + i;
            set(base, x, -1, startZ, soil, stableKey);
            set(base, x, 0, startZ, crop, stableKey);
            set(base, x, -1, startZ + 1, soil, stableKey);
            set(base, x, 0, startZ + 1, crop, stableKey);
        }
        // Irrigation water at the end of the bay.
        set(base, startX + length, -1, startZ, Material.WATER, stableKey);
    }

    /**
     * Three tiers: the full layer at y, a layer one block smaller on each side at y+1, and a ridge
     * along z=0 at y+2. Example: halfX 5, halfZ 4 at y=3 gives 11×9 at 3, 9×7 at 4, and x -3..3 at
     * 5.
     */
    private void tieredRoof(Location base, Material material, int halfX, int halfZ, int y, String stableKey) {
        roof(base, material, halfX, halfZ, y, stableKey);
        // The upper tiers use style.roofTop and go straight to setStyled, so style.apply is not
        // run on them again.
        Material top = style.roofTop(material);
        // Math.max(1, …) keeps each upper tier at least three blocks wide, even over a tiny roof.
        for (int x = -Math.max(1, halfX - 1); x <= Math.max(1, halfX - 1); x++) {
            for (int z = -Math.max(1, halfZ - 1); z <= Math.max(1, halfZ - 1); z++) {
                setStyled(base, x, y + 1, z, top, stableKey);
            }
        }
        for (int x = -Math.max(1, halfX - 2); x <= Math.max(1, halfX - 2); x++) {
            setStyled(base, x, y + 2, 0, top, stableKey);
        }
    }

    /**
     * A barrel, a slab beside it at x+1, and planks one block up and one toward +Z.
     */
    private void crateStack(Location base, int x, int z, String stableKey) {
        set(base, x, 0, z, Material.BARREL, stableKey);
        set(base, x + 1, 0, z, Material.OAK_SLAB, stableKey);
        set(base, x, 1, z + 1, Material.OAK_PLANKS, stableKey);
    }

    /**
     * Cobblestone and deepslate side by side, gravel at z+1, and a slab on top of the deepslate.
     */
    private void orePile(Location base, int x, int z, String stableKey) {
        set(base, x, 0, z, Material.COBBLESTONE, stableKey);
        set(base, x + 1, 0, z, Material.DEEPSLATE_BRICKS, stableKey);
        set(base, x, 0, z + 1, Material.GRAVEL, stableKey);
        set(base, x + 1, 1, z, Material.COBBLESTONE_SLAB, stableKey);
    }

    /**
     * Walks an L: first along X to toX, then along Z to toZ, laying gravel at floor level and
     * clearing two blocks above each step, both ends included. Example: (0,-4) to (0,-7) has no X
     * steps, so it lays tiles at z -4, -5 and -6, then -7 after the loops.
     */
    private void entryPath(Location base, int fromX, int fromZ, int toX, int toZ, String stableKey) {
        int x = fromX;
        int z = fromZ;
        while (x != toX) {
            set(base, x, -1, z, Material.GRAVEL, stableKey);
            clearFoot(base, x, z, stableKey);
            // Integer.compare gives -1, 0 or 1, so each step moves one block toward the target.
            x += Integer.compare(toX, x);
        }
        while (z != toZ) {
            set(base, x, -1, z, Material.GRAVEL, stableKey);
            clearFoot(base, x, z, stableKey);
            z += Integer.compare(toZ, z);
        }
        set(base, x, -1, z, Material.GRAVEL, stableKey);
        // The target tile is laid after the loops, since they stop as soon as they reach it.
        clearFoot(base, x, z, stableKey);
    }

    /**
     * Corners may come in any order; they are normalised so the outline always spans the whole
     * box.
     */
    private void miniFence(Location base, int minX, int minZ, int maxX, int maxZ, String stableKey) {
        int fromX = Math.min(minX, maxX);
        int toX = Math.max(minX, maxX);
        int fromZ = Math.min(minZ, maxZ);
        int toZ = Math.max(minZ, maxZ);
        // Outline only: both Z edges across the full width, then both X edges, so each corner is
        // recorded twice.
        for (int x = fromX; x <= toX; x++) {
            set(base, x, 0, fromZ, Material.OAK_FENCE, stableKey);
            set(base, x, 0, toZ, Material.OAK_FENCE, stableKey);
        }
        for (int z = fromZ; z <= toZ; z++) {
            set(base, fromX, 0, z, Material.OAK_FENCE, stableKey);
            set(base, toX, 0, z, Material.OAK_FENCE, stableKey);
        }
    }

    /**
     * Air is a block material, so set records it; setStyled does not pass air on to markStructure.
     */
    private void clearFoot(Location base, int x, int z, String stableKey) {
        set(base, x, 0, z, Material.AIR, stableKey);
        set(base, x, 1, z, Material.AIR, stableKey);
    }

    /**
     * Corner posts at (±halfX, ±halfZ), three high, so a roof at y=3 sits directly on them.
     */
    private void posts(Location base, Material material, int halfX, int halfZ, String stableKey) {
        for (int x : new int[]{-halfX, halfX}) {
            for (int z : new int[]{-halfZ, halfZ}) {
                for (int y = 0; y <= 2; y++) {
                    set(base, x, y, z, material, stableKey);
                }
            }
        }
    }

    /**
     * Solid horizontal layer at height y covering (2·halfX+1)×(2·halfZ+1) blocks.
     */
    private void roof(Location base, Material material, int halfX, int halfZ, int y, String stableKey) {
        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                set(base, x, y, z, material, stableKey);
            }
        }
    }

    private void set(Location base, int x, int y, int z, Material material, String stableKey) {
        // Non-block materials are dropped here; every block from the builders passes through
        // style.apply first.
        if (material == null || !material.isBlock()) return;
        setStyled(base, x, y, z, style.apply(material), stableKey);
    }

    private void setStyled(Location base, int localX, int y, int localZ, Material material, String stableKey) {
        // Without a plan, that is outside planStructure, nothing is recorded.
        if (plan == null || material == null || !material.isBlock()) {
            return;
        }
        // Local offsets turn about the base column; Y is never rotated.
        int[] offset = rotate(localX, localZ, rotation);
        int x = base.getBlockX() + offset[0];
        int yy = base.getBlockY() + y;
        int z = base.getBlockZ() + offset[1];
        // rotation is always 0..3 here, so an odd value means a quarter-turn or three-quarter
        // turn.
        if (material == Material.RAIL && rotation % 2 == 1) {
            // Rails turned a quarter-turn run east-west.
            Rail rail = (Rail) material.createBlockData();
            // Only the shape changes, and the rail is recorded as block data rather than as a
            // plain material.
            rail.setShape(Rail.Shape.EAST_WEST);
            plan.setData(x, yy, z, rail, stableKey);
        } else {
            plan.set(x, yy, z, material, stableKey);
        }
        // Non-air blocks from the floor (y=-1) up to one above it (y=1) pass their column to
        // markStructure; roofs, lights at y=2 and cleared air do not.
        if (!material.isAir() && y >= -1 && y <= 1) {
            plan.markStructure(x, z);
        }
        // Any torch that reaches this point gets a stone-brick block recorded directly below it.
        if (material == Material.TORCH) {
            plan.set(x, yy - 1, z, Material.STONE_BRICKS, stableKey);
        }
    }
}
