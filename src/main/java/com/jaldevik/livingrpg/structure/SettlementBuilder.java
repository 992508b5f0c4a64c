/*
 * Plans and builds a settlement around an origin: it levels a central plaza pad, places up to ten
 * profession houses on fixed ring slots facing the plaza, decorates the plaza and links each house
 * door to the paved plaza by a breadth-first path search. All placement goes into a BlockPlan
 * first; buildResult then applies that plan at once, while plan() hands it back untouched. A
 * SitePlanner owns terrain shaping and pad bookkeeping, and StructureBuilder lays out each house
 * and its NPC spot. The private plaza helpers share the plan and style fields, which are only set
 * while plaza() runs.
 */
package com.jaldevik.livingrpg.structure;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

/** Builds a small settlement: central plaza, shared paths and NPC houses. */
public final class SettlementBuilder {
    /**
     * Half-width of the plaza square: the plaza spans 33 columns on each axis, from -16 to +16
     * around the origin.
     */
    public static final int PLAZA_HALF = 16;
    /**
     * Chebyshev radius of the decorative paving ring; plan() also adds 12 to it to size the safety
     * box checked around the plaza (±25 columns).
     */
    private static final int RING = 13;
    /**
     * Cap on houses; with the TRAVELER filter in plan(), at most ten professions are placed, which
     * the 12-slot layout always covers.
     */
    private static final int MAX_HOUSES = 10;
    private final LivingRPGPlugin plugin;
    private final GeneratedBlockRepository blockRepository;
    private final StructureBuilder structureBuilder;

    /**
     * Target of set, pave and setData; null except while plan() runs plaza(), so those helpers do
     * nothing at any other time.
     */
    private BlockPlan plan;
    /**
     * Start value until the first plan() call; each call replaces it with the style detected at
     * its origin and does not reset it afterwards.
     */
    private BiomeStyle style = BiomeStyle.defaults(null);

    /**
     * With a null plugin, biomeStylesEnabled() reports true, so biome styles stay on.
     */
    public SettlementBuilder() { this(null, null); }

    public SettlementBuilder(GeneratedBlockRepository blockRepository) { this(null, blockRepository); }

    public SettlementBuilder(LivingRPGPlugin plugin, GeneratedBlockRepository blockRepository) {
        this.plugin = plugin;
        this.blockRepository = blockRepository;
        this.structureBuilder = new StructureBuilder(plugin, blockRepository);
    }

    /**
     * Builds into the world and keeps only the planned NPCs; an empty list means planning failed
     * or no house fitted.
     */
    public List<PlannedNpc> build(Location origin, List<NpcProfession> professions) {
        return buildResult(origin, professions).planned();
    }

    /**
     * Plans, then applies every planned block immediately through BuildQueue.applyNow. A rejected
     * site yields empty lists and a null settlement id, and nothing is placed.
     */
    public BuildResult buildResult(Location origin, List<NpcProfession> professions) {
        SettlementPlan plan = plan(origin, professions, false);
        if (plan == null) return new BuildResult(List.of(), List.of(), null);
        BuildQueue.applyNow(plan.plan(), blockRepository);
        return new BuildResult(plan.planned(), plan.structureIds(), plan.settlementId());
    }

    /** Cheap pre-check for obviously hostile terrain. */
    public boolean canBuildAt(Location origin) {
        // The End is always refused, as in plan().
        World world = origin.getWorld();
        if (world == null || world.getEnvironment() == World.Environment.THE_END) return false;
        // Chunks within 30 columns of the origin must be loaded.
        int radius = 30;
        int originX = origin.getBlockX();
        int originZ = origin.getBlockZ();
        if (!SitePlanner.chunksLoaded(world, originX - radius, originZ - radius,
                originX + radius, originZ + radius)) return false;
        Location start = structureBuilder.baseLocation(origin);
        // A throwaway planner over an empty BlockPlan is used only to read natural surface heights
        // and water; nothing it records is kept.
        SitePlanner planner = new SitePlanner(world, new BlockPlan(world), BiomeStyle.defaults(world),
                start.getBlockY() - 1);
        int total = 0;
        int good = 0;
        // Samples every fourth column across the plaza square: offsets -16, -12 … 16 give 9 per
        // axis, 81 samples in all.
        int step = 4;
        for (int x = originX - PLAZA_HALF; x <= originX + PLAZA_HALF; x += step) {
            for (int z = originZ - PLAZA_HALF; z <= originZ + PLAZA_HALF; z += step) {
                total++;
                int surface = planner.naturalSurface(x, z);
                // A sample counts as good when a surface was found, it lies within 4 blocks of the
                // ground level below the base location, and the column is not water.
                if (surface != Integer.MIN_VALUE && Math.abs(surface - (start.getBlockY() - 1)) <= 4
                        && !planner.waterColumn(x, z)) good++;
            }
        }
        // At least 75% must be good: with 81 samples that needs 61, since 60 < 60.75.
        return total > 0 && good >= total * 0.75;
    }

    /** Plans a settlement into a block plan without placing any blocks in the world. */
    public SettlementPlan plan(Location origin, List<NpcProfession> professions) {
        return plan(origin, professions, false);
    }

    /**
     * Returns null when the world is missing, is The End, has unloaded chunks within 30 columns,
     * or the plaza pad or its surroundings are rejected. includePlayers is passed on to the
     * BlockSafety checks, where players themselves then make an area unsafe.
     */
    public SettlementPlan plan(Location origin, List<NpcProfession> professions, boolean includePlayers) {
        World world = origin.getWorld();
        if (world == null || world.getEnvironment() == World.Environment.THE_END) return null;
        int maxHorizontal = PLAZA_HALF + 14;
        int originX = origin.getBlockX();
        int originZ = origin.getBlockZ();
        if (!SitePlanner.chunksLoaded(world, originX - maxHorizontal, originZ - maxHorizontal,
                originX + maxHorizontal, originZ + maxHorizontal)) return null;

        List<NpcProfession> ready = new ArrayList<>();
        for (NpcProfession profession : professions) {
            // TRAVELER never gets a house, and only the first ten other professions are kept, in
            // list order; duplicates each get their own house.
            if (profession == NpcProfession.TRAVELER || ready.size() >= MAX_HOUSES) continue;
            ready.add(profession);
        }

        Location groundRef = structureBuilder.baseLocation(origin);
        // The config switch can turn biome detection off; the detected style then drives both
        // plaza materials and house planning.
        BiomeStyle style = BiomeStyle.detect(world, originX, groundRef.getBlockY(), originZ, biomeStylesEnabled());
        BlockPlan plan = new BlockPlan(world);
        SitePlanner planner = new SitePlanner(world, plan, style, groundRef.getBlockY() - 1);
        // Border style on the planner follows StructureBuilder's trade style, and is switched off
        // when trade style is active.
        planner.classicBorders = !structureBuilder.tradeStyle();
        // This id tags the plaza blocks and is also reused as the structure id of the first house
        // that fits.
        String settlementId = UUID.randomUUID().toString();
        // The plaza pad is 33×33 columns with no height limits; its returned level becomes the
        // reference height for every house pad. Integer.MIN_VALUE means the pad was refused.
        int plazaY = planner.tryAddPad(originX - PLAZA_HALF, originZ - PLAZA_HALF,
                originX + PLAZA_HALF, originZ + PLAZA_HALF, Integer.MIN_VALUE, Integer.MAX_VALUE, 0.84, settlementId);
        if (plazaY == Integer.MIN_VALUE) return null;
        if (!BlockSafety.areaIsSafe(world, originX - (RING + 12), plazaY - 7, originZ - (RING + 12),
                originX + (RING + 12), plazaY + 14, originZ + (RING + 12), 8, includePlayers)) return null;

        // Eight slots for up to eight houses, twelve otherwise; see slots().
        List<int[]> approvedSlots = slots(ready.size());
        boolean[] slotDone = new boolean[approvedSlots.size()];
        List<House> houses = new ArrayList<>();
        int structurePad = 17;
        int chunkClearance = 22;
        // Each profession takes the first slot that is still free. A slot is spent whether it
        // succeeds or fails, so a rejected slot is never tried again by a later profession, and a
        // profession that finds no slot gets no house.
        for (NpcProfession profession : ready) {
            for (int slot = 0; slot < approvedSlots.size(); slot++) {
                if (slotDone[slot]) continue;
                int x = originX + approvedSlots.get(slot)[0];
                int z = originZ + approvedSlots.get(slot)[1];
                // Each slot needs loaded chunks within 22 columns, and a safe box of ±17 columns
                // from plazaY-9 to plazaY+16, before its pad is tried.
                if (!SitePlanner.chunksLoaded(world, x - chunkClearance, z - chunkClearance,
                        x + chunkClearance, z + chunkClearance)) { slotDone[slot] = true; continue; }
                if (!BlockSafety.areaIsSafe(world, x - structurePad, plazaY - 9, z - structurePad,
                        x + structurePad, plazaY + 16, z + structurePad, 4, includePlayers)) { slotDone[slot] = true; continue; }
                String structureId = houses.isEmpty() ? settlementId : UUID.randomUUID().toString();
                // House pads are 17×17 columns and must settle within 2 blocks of the plaza level,
                // e.g. plazaY 64 allows 62 to 66.
                int surface = planner.tryAddPad(x - StructureBuilder.HOUSE_HALF, z - StructureBuilder.HOUSE_HALF,
                        x + StructureBuilder.HOUSE_HALF, z + StructureBuilder.HOUSE_HALF, plazaY - 2, plazaY + 2, 0.82, structureId);
                slotDone[slot] = true;
                if (surface == Integer.MIN_VALUE) continue;
                houses.add(new House(profession, x, z, surface, facePlaza(approvedSlots.get(slot)[0],
                        approvedSlots.get(slot)[1]), structureId));
                break;
            }
        }
        // Runs once after every pad is registered and before any plaza decoration or house is
        // written into the plan.
        planner.shape();

        // The center sits one block above the plaza surface, so plaza helpers use y -1 for the
        // surface layer and y 0 for the first block above it.
        Location plazaCenter = new Location(world, originX + 0.5, plazaY + 1, originZ + 0.5);
        this.plan = plan;
        this.style = style;
        try {
            // The finally clears the plan even if decoration throws, so later calls to the helpers
            // can never write into a finished plan.
            plaza(plazaCenter, settlementId);
        } finally {
            this.plan = null;
        }

        List<PlannedNpc> planned = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        ids.add(settlementId);
        for (House house : houses) {
            Location houseBase = new Location(world, house.x() + 0.5, house.surfaceY() + 1, house.z() + 0.5);
            // The house base is one block above its pad surface, the same convention as the plaza
            // center.
            structureBuilder.planStructure(plan, style, house.profession(), houseBase, house.rotation(), house.structureId());
            planned.add(new PlannedNpc(house.profession(), structureBuilder.npcSpot(house.profession(), houseBase, house.rotation()), house.structureId()));
            // The first house shares the settlement id, so this check keeps the id list free of
            // duplicates.
            if (!ids.contains(house.structureId())) ids.add(house.structureId());
        }
        // Paths are laid only after every house is in the plan, so each search runs against the
        // finished layout rather than a partial one.
        for (House house : houses) housePath(plan, planner, style, house);
        return new SettlementPlan(plan, planned, ids, settlementId, plazaCenter);
    }

    /**
     * Without a plugin there is no config to read, and biome styles default to on.
     */
    private boolean biomeStylesEnabled() {
        return plugin == null || plugin.getConfig().getBoolean("npc-generation.biome-styles", true);
    }

    /** House offsets around the plaza: eight for small settlements, twelve for larger ones. */
    static List<int[]> slots(int count) {
        // Small layouts use the four axis points and four diagonals at distance 28. Larger ones
        // use twelve points 30 out on one axis and ±10 or ±30 on the other, spreading houses off
        // the plaza's axial roads.
        if (count <= 8) return List.of(
                new int[]{28, 0}, new int[]{-28, 0}, new int[]{0, 28}, new int[]{0, -28},
                new int[]{28, 28}, new int[]{-28, -28}, new int[]{28, -28}, new int[]{-28, 28});
        return List.of(
                new int[]{30, -10}, new int[]{-30, 10}, new int[]{10, 30}, new int[]{-10, -30},
                new int[]{30, 10}, new int[]{-30, -10}, new int[]{-10, 30}, new int[]{10, -30},
                new int[]{30, 30}, new int[]{-30, -30}, new int[]{30, -30}, new int[]{-30, 30});
    }

    /** Rotation that turns a house at the given offset towards the plaza. */
    static int facePlaza(int dx, int dz) {
        // The larger offset decides the facing: (0, 28) gives 0, (0, -28) gives 2, (28, 0) gives 3
        // and (-28, 0) gives 1. Ties go to the z rule, so diagonal (28, 28) gives 0 and (-28, -28)
        // gives 2.
        if (Math.abs(dz) >= Math.abs(dx)) return dz > 0 ? 0 : 2;
        return dx > 0 ? 3 : 1;
    }

    private record House(NpcProfession profession, int x, int z, int surfaceY, int rotation, String structureId) {
    }

    /**
     * Finds the shortest walkable route from just outside the house door to any paved column, then
     * paves it. Nothing is placed when the start is blocked or no paved column can be reached.
     */
    private void housePath(BlockPlan plan, SitePlanner planner, BiomeStyle style, House house) {
        // Before rotation the door lies at offset (0, -8), the edge of the 17-wide pad, and the
        // path starts one column further out at (0, -9).
        int[] doorComponent = StructureBuilder.rotate(0, -8, house.rotation());
        int[] approach = StructureBuilder.rotate(0, -9, house.rotation());
        int doorX = house.x() + doorComponent[0];
        int doorZ = house.z() + doorComponent[1];
        int startX = house.x() + approach[0];
        int startZ = house.z() + approach[1];
        // The first pad the planner holds is the one whose columns count as walkable for this
        // search; columns on any other pad are refused.
        SitePlanner.Pad ownPad = planner.pads().isEmpty() ? null : planner.pads().get(0);
        if (!walkable(plan, planner, ownPad, startX, startZ)) return;

        // Maps each reached column key to the key it was reached from; the start maps to itself,
        // which ends the walk back.
        Map<Long, Long> parent = new HashMap<>();
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        long start = BlockPlan.column(startX, startZ);
        parent.put(start, start);
        queue.add(new long[]{startX, startZ});
        long found = Long.MIN_VALUE;
        int[][] neighbours = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // The search stops after 20000 reached columns, so on a large or unreachable site it
        // returns without a path instead of running without limit.
        while (!queue.isEmpty() && parent.size() < 20000) {
            long[] current = queue.poll();
            int cx = (int) current[0];
            int cz = (int) current[1];
            // Reaching a paved column ends the search; with breadth-first order this is the
            // nearest paved column in steps.
            if (plan.isPaved(cx, cz)) {
                found = BlockPlan.column(cx, cz);
                break;
            }
            int currentY = planner.target(cx, cz);
            for (int[] step : neighbours) {
                int nx = cx + step[0];
                int nz = cz + step[1];
                long key = BlockPlan.column(nx, nz);
                if (parent.containsKey(key) || !plan.isPaved(nx, nz)
                        && !walkable(plan, planner, ownPad, nx, nz)) continue;
                int y = planner.target(nx, nz);
                // Steps may change height by at most one block, so a path never needs a jump; a
                // column with no target height is never entered.
                if (y == Integer.MIN_VALUE || Math.abs(y - currentY) > 1) continue;
                parent.put(key, BlockPlan.column(cx, cz));
                queue.add(new long[]{nx, nz});
            }
        }
        if (found == Long.MIN_VALUE) return;
        // The door column itself is paved as well, so the path reaches into the doorway.
        pathBlock(plan, planner, style, doorX, doorZ, house.structureId());
        // The found column is already paved, so the walk back starts from its parent and ends
        // after paving the start column.
        long cursor = parent.get(found);
        while (true) {
            pathBlock(plan, planner, style, BlockPlan.columnX(cursor), BlockPlan.columnZ(cursor), house.structureId());
            if (cursor == start) break;
            cursor = parent.get(cursor);
        }
    }

    private boolean walkable(BlockPlan plan, SitePlanner planner, SitePlanner.Pad ownPad, int x, int z) {
        // Columns with no target height, and columns marked as structures by set() or setData(),
        // cannot carry a path.
        if (planner.target(x, z) == Integer.MIN_VALUE || plan.isStructure(x, z)) return false;
        SitePlanner.Pad owner = planner.padAt(x, z);
        return owner == null || owner == ownPad;
    }

    /**
     * Lays one path block at the planned surface and clears the two blocks above it for headroom.
     * A column with no target height is skipped.
     */
    private void pathBlock(BlockPlan plan, SitePlanner planner, BiomeStyle style, int x, int z, String structureId) {
        int surface = planner.target(x, z);
        if (surface == Integer.MIN_VALUE) return;
        plan.set(x, surface, z, style.path(), structureId);
        plan.set(x, surface + 1, z, Material.AIR, structureId);
        plan.set(x, surface + 2, z, Material.AIR, structureId);
    }

    /**
     * Paving covers the two-column-wide roads along both axes, the 11×11 center square and the
     * ring at radius 13. Inside those, columns where |x+z| is a multiple of 5 use the accent, e.g.
     * (2, 3). On the ring every third column is accented, e.g. (13, 2) gives 15, and the rest use
     * the biome path block.
     */
    private void plaza(Location center, String structureId) {
        boolean nether = style.nether();
        Material slabs = nether ? Material.BLACKSTONE : Material.STONE_BRICKS;
        Material accent = nether ? Material.POLISHED_BLACKSTONE_BRICKS : Material.MOSSY_COBBLESTONE;
        for (int x = -PLAZA_HALF; x <= PLAZA_HALF; x++) {
            for (int z = -PLAZA_HALF; z <= PLAZA_HALF; z++) {
                boolean road = Math.abs(x) <= 1 || Math.abs(z) <= 1;
                boolean centerPiece = Math.abs(x) <= 5 && Math.abs(z) <= 5;
                boolean ring = Math.max(Math.abs(x), Math.abs(z)) == RING;
                if (centerPiece || road) pave(center, x, z, Math.abs(x + z) % 5 == 0 ? accent : slabs, structureId);
                else if (ring) pave(center, x, z, Math.abs(x + z) % 3 == 0 ? accent : style.path(), structureId);
            }
        }
        // Nether and trade-style plazas replace the whole standard decoration set; the two checks
        // are made in that order.
        if (nether) { netherPlaza(center, structureId); return; }
        if (structureBuilder.tradeStyle()) { TradeDesigns.marketPlaza(new TradeKit(plan, style, center, 0, structureId)); return; }
        fountain(center, structureId);
        noticeBoard(center, structureId);
        marketStall(center, -6, -4, Material.RED_WOOL, Material.LOOM, structureId);
        marketStall(center, 6, -4, Material.YELLOW_WOOL, Material.CRAFTING_TABLE, structureId);
        marketStall(center, -6, 4, Material.GREEN_WOOL, Material.COMPOSTER, structureId);
        marketStall(center, 6, 4, Material.WHITE_WOOL, Material.BARREL, structureId);
        cropPatch(center, -12, -12, structureId);
        animalPen(center, 6, -12, structureId);
        storageCorner(center, -12, -6, structureId);
        bench(center, -4, 7, structureId);
        bench(center, 4, 7, structureId);
        lampPost(center, 0, -8, structureId);
        lampPost(center, -8, 0, structureId);
        lampPost(center, 8, 0, structureId);
        lampPost(center, 0, 8, structureId);
        for (int x : new int[]{-15, 15}) for (int z : new int[]{-15, 15}) lampPost(center, x, z, structureId);
        gardenBed(center, -11, 8, Material.POPPY, structureId);
        gardenBed(center, 6, 8, Material.DANDELION, structureId);
        smallGateway(center, 0, -15, structureId);
        smallGateway(center, 0, 15, structureId);
    }

    /** Plaza decorations for nether settlements. */
    private void netherPlaza(Location center, String structureId) {
        // Mirrors the standard layout in nether materials, with a lava well in place of the
        // fountain and no benches, pen, storage or garden beds.
        lavaWell(center, structureId);
        netherNoticeBoard(center, structureId);
        netherStall(center, -6, -4, Material.CRIMSON_PLANKS, Material.CRAFTING_TABLE, structureId);
        netherStall(center, 6, -4, Material.WARPED_PLANKS, Material.SMITHING_TABLE, structureId);
        netherStall(center, -6, 4, Material.BLACKSTONE, Material.BREWING_STAND, structureId);
        netherStall(center, 6, 4, Material.GILDED_BLACKSTONE, Material.BARREL, structureId);
        fungusPatch(center, -12, -12, structureId);
        netherLampPost(center, 0, -8, structureId);
        netherLampPost(center, -8, 0, structureId);
        netherLampPost(center, 8, 0, structureId);
        netherLampPost(center, 0, 8, structureId);
        netherGateway(center, 0, -15, structureId);
        netherGateway(center, 0, 15, structureId);
    }

    private void lavaWell(Location center, String structureId) {
        // A 5×5 basin with a brick rim, lava inside and a blackstone floor below. Its center is
        // then replaced by crying obsidian, which carries a chain and a soul lantern.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
            set(center, x, -1, z, rim ? Material.POLISHED_BLACKSTONE_BRICKS : Material.LAVA, structureId);
            set(center, x, -2, z, Material.BLACKSTONE, structureId);
        }
        set(center, 0, -1, 0, Material.CRYING_OBSIDIAN, structureId);
        set(center, 0, 0, 0, Material.CRYING_OBSIDIAN, structureId);
        set(center, 0, 1, 0, VersionMaterials.CHAIN, structureId);
        set(center, 0, 2, 0, Material.SOUL_LANTERN, structureId);
    }

    private void netherNoticeBoard(Location center, String structureId) {
        set(center, -2, 0, -6, Material.BASALT, structureId);
        set(center, 2, 0, -6, Material.BASALT, structureId);
        set(center, -2, 1, -6, Material.BASALT, structureId);
        set(center, 2, 1, -6, Material.BASALT, structureId);
        // Two basalt posts two blocks high at x ±2 carry a three-wide plank board at y 1, with a
        // bell under it at z -6, north of the well.
        for (int x = -1; x <= 1; x++) {
            set(center, x, 1, -6, Material.CRIMSON_PLANKS, structureId);
        }
        set(center, 0, 0, -6, Material.BELL, structureId);
        set(center, -3, 0, -6, Material.GILDED_BLACKSTONE, structureId);
        set(center, 3, 0, -6, Material.BARREL, structureId);
    }

    /**
     * A 3×3 floor one block down, basalt posts with chains at the four corners, and a 3×3 slab
     * roof at y 2. The counter takes the middle, with a barrel on the left and gold on the right.
     */
    private void netherStall(Location center, int x, int z, Material floor, Material counter, String structureId) {
        for (int dx = x - 1; dx <= x + 1; dx++) for (int dz = z - 1; dz <= z + 1; dz++)
            set(center, dx, -1, dz, floor, structureId);
        for (int dx : new int[]{x - 1, x + 1}) for (int dz : new int[]{z - 1, z + 1}) {
            set(center, dx, 0, dz, Material.BASALT, structureId);
            set(center, dx, 1, dz, VersionMaterials.CHAIN, structureId);
        }
        for (int dx = x - 1; dx <= x + 1; dx++) for (int dz = z - 1; dz <= z + 1; dz++)
            set(center, dx, 2, dz, Material.CRIMSON_SLAB, structureId);
        set(center, x, 0, z, counter, structureId);
        set(center, x - 1, 0, z, Material.BARREL, structureId);
        set(center, x + 1, 0, z, Material.GOLD_BLOCK, structureId);
    }

    private void fungusPatch(Location center, int x, int z, String structureId) {
        // A 7×5 bed alternating crimson and warped nylium in a checkerboard. Roots grow where
        // (dx+dz) is a multiple of 3, and two fungi are placed afterwards, replacing the roots at
        // their spots.
        for (int dx = x; dx <= x + 6; dx++) for (int dz = z; dz <= z + 4; dz++) {
            set(center, dx, -1, dz, Math.floorMod(dx + dz, 2) == 0 ? Material.CRIMSON_NYLIUM : Material.WARPED_NYLIUM, structureId);
            if (Math.floorMod(dx + dz, 3) == 0) set(center, dx, 0, dz, Material.CRIMSON_ROOTS, structureId);
        }
        set(center, x + 2, 0, z + 2, Material.CRIMSON_FUNGUS, structureId);
        set(center, x + 4, 0, z + 2, Material.WARPED_FUNGUS, structureId);
    }

    /**
     * The glowstone one block east at y 1 also counts as a structure column, so paths avoid it.
     */
    private void netherLampPost(Location center, int x, int z, String structureId) {
        set(center, x, 0, z, Material.BASALT, structureId);
        set(center, x, 1, z, VersionMaterials.CHAIN, structureId);
        set(center, x, 2, z, VersionMaterials.CHAIN, structureId);
        set(center, x, 3, z, Material.SOUL_LANTERN, structureId);
        set(center, x + 1, 1, z, Material.GLOWSTONE, structureId);
    }

    private void netherGateway(Location center, int x, int z, String structureId) {
        set(center, x - 2, 0, z, Material.BASALT, structureId);
        set(center, x - 2, 1, z, Material.BASALT, structureId);
        set(center, x + 2, 0, z, Material.BASALT, structureId);
        set(center, x + 2, 1, z, Material.BASALT, structureId);
        // Basalt posts at ±2 carry a five-wide brick lintel at y 2, with a soul lantern centred on
        // top.
        for (int dx = -2; dx <= 2; dx++) set(center, x + dx, 2, z, Material.POLISHED_BLACKSTONE_BRICKS, structureId);
        set(center, x, 3, z, Material.SOUL_LANTERN, structureId);
    }

    private void fountain(Location center, String structureId) {
        // The 5×5 basin has a smooth stone rim, water inside and stone bricks beneath. Its middle
        // water is then replaced by a sea lantern under a two-high brick column topped by another
        // sea lantern.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            boolean rim = Math.abs(x) == 2 || Math.abs(z) == 2;
            set(center, x, -1, z, rim ? Material.SMOOTH_STONE : Material.WATER, structureId);
            set(center, x, -2, z, Material.STONE_BRICKS, structureId);
        }
        set(center, 0, -1, 0, Material.SEA_LANTERN, structureId);
        set(center, 0, 0, 0, Material.STONE_BRICKS, structureId);
        set(center, 0, 1, 0, Material.STONE_BRICKS, structureId);
        set(center, 0, 2, 0, Material.SEA_LANTERN, structureId);
        // Corner stones at (±3, ±3) sit at the surface level, just outside the basin's corners.
        for (int x : new int[]{-3, 3}) for (int z : new int[]{-3, 3}) set(center, x, -1, z, Material.STONE_BRICKS, structureId);
    }

    private void noticeBoard(Location center, String structureId) {
        set(center, -2, 0, -6, Material.SPRUCE_FENCE, structureId);
        set(center, 2, 0, -6, Material.SPRUCE_FENCE, structureId);
        set(center, -2, 1, -6, Material.SPRUCE_FENCE, structureId);
        set(center, 2, 1, -6, Material.SPRUCE_FENCE, structureId);
        // Spruce fence posts at x ±2 carry a three-wide oak board at y 1; the bell hangs beneath
        // it at z -6.
        for (int x = -1; x <= 1; x++) set(center, x, 1, -6, Material.OAK_PLANKS, structureId);
        set(center, 0, 0, -6, Material.BELL, structureId);
        set(center, -3, 0, -6, Material.BARREL, structureId);
        set(center, 3, 0, -6, Material.BARREL, structureId);
    }

    /**
     * Shares netherStall's shape: a 3×3 plank floor, fence posts at the corners, a 3×3 wool
     * canopy, and the counter between a barrel and a slab.
     */
    private void marketStall(Location center, int x, int z, Material canopy, Material counter, String structureId) {
        for (int dx = x - 1; dx <= x + 1; dx++) for (int dz = z - 1; dz <= z + 1; dz++)
            set(center, dx, -1, dz, Material.SPRUCE_PLANKS, structureId);
        for (int dx : new int[]{x - 1, x + 1}) for (int dz : new int[]{z - 1, z + 1}) {
            set(center, dx, 0, dz, Material.OAK_FENCE, structureId);
            set(center, dx, 1, dz, Material.OAK_FENCE, structureId);
        }
        for (int dx = x - 1; dx <= x + 1; dx++) for (int dz = z - 1; dz <= z + 1; dz++)
            set(center, dx, 2, dz, canopy, structureId);
        set(center, x, 0, z, counter, structureId);
        set(center, x - 1, 0, z, Material.BARREL, structureId);
        set(center, x + 1, 0, z, Material.OAK_SLAB, structureId);
    }

    /**
     * Three slabs in a row along x, centred on the given column.
     */
    private void bench(Location center, int x, int z, String structureId) {
        set(center, x - 1, 0, z, Material.OAK_SLAB, structureId);
        set(center, x, 0, z, Material.OAK_SLAB, structureId);
        set(center, x + 1, 0, z, Material.OAK_SLAB, structureId);
    }

    /**
     * A 5×3 grass bed with the flower on a checkerboard where dx+dz is even, eight flowers in all,
     * plus fence posts at two opposite corners just outside the bed.
     */
    private void gardenBed(Location center, int x, int z, Material flower, String structureId) {
        for (int dx = 0; dx <= 4; dx++) for (int dz = 0; dz <= 2; dz++) {
            set(center, x + dx, -1, z + dz, Material.GRASS_BLOCK, structureId);
            if ((dx + dz) % 2 == 0) set(center, x + dx, 0, z + dz, flower, structureId);
        }
        set(center, x - 1, 0, z, Material.OAK_FENCE, structureId);
        set(center, x + 5, 0, z + 2, Material.OAK_FENCE, structureId);
    }

    /**
     * Log posts at ±2 carry a five-slab span at y 2; the lantern then replaces the middle slab.
     */
    private void smallGateway(Location center, int x, int z, String structureId) {
        set(center, x - 2, 0, z, Material.OAK_LOG, structureId);
        set(center, x - 2, 1, z, Material.OAK_LOG, structureId);
        set(center, x + 2, 0, z, Material.OAK_LOG, structureId);
        set(center, x + 2, 1, z, Material.OAK_LOG, structureId);
        for (int dx = -2; dx <= 2; dx++) set(center, x + dx, 2, z, Material.OAK_SLAB, structureId);
        set(center, x, 2, z, Material.LANTERN, structureId);
    }

    /**
     * The plank at y 1 rests on the slab column below it; every block here marks its column as
     * structure.
     */
    private void storageCorner(Location center, int x, int z, String structureId) {
        set(center, x, 0, z, Material.BARREL, structureId);
        set(center, x + 1, 0, z, Material.HAY_BLOCK, structureId);
        set(center, x, 0, z + 1, Material.OAK_SLAB, structureId);
        set(center, x + 1, 1, z + 1, Material.OAK_PLANKS, structureId);
    }

    /**
     * A three-high fence post topped by a lantern, with glowstone on both sides at y 2. Those are
     * above the y -1..1 band, so only the post column blocks paths.
     */
    private void lampPost(Location center, int x, int z, String structureId) {
        set(center, x, 0, z, Material.OAK_FENCE, structureId);
        set(center, x, 1, z, Material.OAK_FENCE, structureId);
        set(center, x, 2, z, Material.OAK_FENCE, structureId);
        set(center, x, 3, z, Material.LANTERN, structureId);
        set(center, x + 1, 2, z, Material.GLOWSTONE, structureId);
        set(center, x - 1, 2, z, Material.GLOWSTONE, structureId);
    }

    private void cropPatch(Location center, int x, int z, String structureId) {
        // A 7×5 farmland patch with a single water block at its center (x+3, z+2) and wheat on
        // every other cell. Hay and a composter stand just east of the patch.
        for (int dx = x; dx <= x + 6; dx++) for (int dz = z; dz <= z + 4; dz++) {
            boolean water = dx == x + 3 && dz == z + 2;
            set(center, dx, -1, dz, water ? Material.WATER : Material.FARMLAND, structureId);
            if (!water) set(center, dx, 0, dz, Material.WHEAT, structureId);
        }
        set(center, x + 7, 0, z, Material.HAY_BLOCK, structureId);
        set(center, x + 7, 0, z + 1, Material.COMPOSTER, structureId);
    }

    private void animalPen(Location center, int x, int z, String structureId) {
        // A 6×5 coarse dirt floor ringed by fence, except at (x+2, z), where the gate goes.
        for (int dx = x; dx <= x + 5; dx++) for (int dz = z; dz <= z + 4; dz++) {
            set(center, dx, -1, dz, Material.COARSE_DIRT, structureId);
            boolean fence = dx == x || dx == x + 5 || dz == z || dz == z + 4;
            if (fence && (dx != x + 2 || dz != z)) set(center, dx, 0, dz, Material.OAK_FENCE, structureId);
        }
        set(center, x + 2, 0, z, Material.OAK_FENCE_GATE, structureId);
        set(center, x + 1, 0, z + 2, Material.HAY_BLOCK, structureId);
        // The cauldron uses block data so it can start full, which set() cannot express with a
        // Material alone.
        setData(center, x + 3, 0, z + 2, fullWaterCauldron(), structureId);
        // The corner lamp post overwrites the pen's fence corner at (x+5, z+4) with the same fence
        // block and adds the lamp above.
        lampPost(center, x + 5, z + 4, structureId);
    }

    /**
     * Sets the fill level to the maximum the block data reports. If the data is not Levelled, it
     * is returned unchanged.
     */
    private static BlockData fullWaterCauldron() {
        BlockData data = VersionMaterials.WATER_CAULDRON.createBlockData();
        if (data instanceof Levelled levelled) levelled.setLevel(levelled.getMaximumLevel());
        return data;
    }

    /**
     * Paves at the surface level, one block below center. Paving does not mark the column as
     * structure, so house paths can end on and run across the plaza.
     */
    private void pave(Location center, int x, int z, Material material, String structureId) {
        if (plan == null) return;
        int blockX = center.getBlockX() + x;
        int blockZ = center.getBlockZ() + z;
        plan.set(blockX, center.getBlockY() - 1, blockZ, style.apply(material), structureId);
        plan.markPaved(blockX, blockZ); // house paths end at paved columns
    }

    /**
     * Non-block materials and null are dropped before the biome style remaps the material. Only
     * non-air blocks from one below the center to one above mark their column as a structure,
     * which keeps house paths out of these columns.
     */
    private void set(Location center, int x, int y, int z, Material material, String structureId) {
        if (plan == null || material == null || !material.isBlock()) return;
        Material resolved = style.apply(material);
        int blockX = center.getBlockX() + x;
        int blockZ = center.getBlockZ() + z;
        plan.set(blockX, center.getBlockY() + y, blockZ, resolved, structureId);
        if (!resolved.isAir() && y >= -1 && y <= 1) plan.markStructure(blockX, blockZ);
    }

    /**
     * Unlike set(), data is placed without style remapping, and the column is marked as structure
     * even if the data is air.
     */
    private void setData(Location center, int x, int y, int z, BlockData data, String structureId) {
        if (plan == null || data == null) return;
        int blockX = center.getBlockX() + x;
        int blockZ = center.getBlockZ() + z;
        plan.setData(blockX, center.getBlockY() + y, blockZ, data, structureId);
        if (y >= -1 && y <= 1) plan.markStructure(blockX, blockZ);
    }

    /**
     * One NPC to spawn: its profession, the stand spot StructureBuilder chose inside its house,
     * and the structure id of that house.
     */
    public record PlannedNpc(NpcProfession profession, Location location, String structureId) {}

    /**
     * A finished plan not yet applied; structureIds always starts with settlementId and lists
     * every house id once.
     */
    public record SettlementPlan(BlockPlan plan, List<PlannedNpc> planned,
                                 List<String> structureIds, String settlementId, Location center) {
    }

    /**
     * Outcome of buildResult; touchedStructureIds lists the ids applied to the world, and an empty
     * result carries a null settlementId.
     */
    public record BuildResult(List<PlannedNpc> planned, List<String> touchedStructureIds, String settlementId) {
    }
}
