/*
 * Reads the natural terrain around a building site and levels flat pads for the buildings into a
 * BlockPlan. Each column is scanned once, from the world's highest block (in the Nether from below
 * its roof, at y 96 at most) downward, skipping open
 * blocks (air, plants, trees) and liquids and ice: the first other block is the natural surface,
 * and a skipped liquid or ice block makes the column wet. tryAddPad picks the median dry surface
 * of a rectangle, clamps it into the caller's height range and accepts the pad only when enough of
 * its columns are dry and close enough to that height. shape writes the earthworks of every pad at
 * once: fill below and a surface block on top of each raised column, air above each pad, and a
 * border around the pads that slopes at most one block per column back to the natural ground.
 * target then answers the planned surface height of any column. No chunk is ever loaded.
 */
package com.jaldevik.livingrpg.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Terrain bookkeeping for one build: the pads that were accepted, and after {@link #shape()} the
 * height every shaped column was given.
 *
 * <p>A pad of height {@code y} has its surface block at {@code y}; buildings stand on it with
 * their floor at {@code y} and their base at {@code y + 1}.</p>
 *
 * <p>Not thread-safe.</p>
 */
public final class SitePlanner {

    /** A levelled rectangle of columns, inclusive on all sides, with its surface height. */
    public record Pad(int minX, int minZ, int maxX, int maxZ, int y, String structureId) {

        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /** Chebyshev distance from a column to the pad, 0 inside it. */
        int distance(int x, int z) {
            int dx = Math.max(0, Math.max(minX - x, x - maxX));
            int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
            return Math.max(dx, dz);
        }
    }

    /** Deepest fill under a pad: a column may lie at most this far below it and still count. */
    private static final int MAX_FILL = 6;
    /** Deepest cut into a pad: a column may rise at most this far above it and still count. */
    private static final int MAX_CUT = 6;
    /** Nothing is cleared higher than this above a pad; the callers' safety checks reach that high. */
    private static final int CLEAR_HEIGHT = 14;
    /** Widest sloped border around a pad, in columns. */
    private static final int BORDER = 8;
    /** The column scan gives up this far below the reference ground. */
    private static final int SCAN_DEPTH = 32;
    /** Highest Nether level scanned, as in the builders' own Nether scans; the roof lies above. */
    private static final int NETHER_SCAN_TOP = 96;

    /**
     * Whether the borders use the pad's own surface and fill (the plain style of the classic
     * designs). Otherwise borders use the style's slope materials, and the edge of a raised pad
     * gets the style's edge block.
     */
    public boolean classicBorders;

    private final World world;
    private final BlockPlan plan;
    private final BiomeStyle style;
    /** The ground level at the site's reference point; columns are not scanned far below it. */
    private final int groundY;

    private final List<Pad> pads = new ArrayList<>();
    /** Natural column scans, keyed by {@link BlockPlan#column}. */
    private final Map<Long, Column> columns = new HashMap<>();
    /** Planned surface heights of shaped border columns, keyed by {@link BlockPlan#column}. */
    private final Map<Long, Integer> borders = new HashMap<>();

    /** One scanned column: natural surface (MIN_VALUE when none), the top block, and water above. */
    private record Column(int surface, int top, boolean wet) {
    }

    public SitePlanner(World world, BlockPlan plan, BiomeStyle style, int groundY) {
        this.world = world;
        this.plan = plan;
        this.style = style == null ? BiomeStyle.defaults(world) : style;
        this.groundY = groundY;
    }

    /** Whether every chunk overlapping the block rectangle is loaded. */
    public static boolean chunksLoaded(World world, int minX, int minZ, int maxX, int maxZ) {
        if (world == null) return false;
        for (int cx = Math.min(minX, maxX) >> 4; cx <= Math.max(minX, maxX) >> 4; cx++) {
            for (int cz = Math.min(minZ, maxZ) >> 4; cz <= Math.max(minZ, maxZ) >> 4; cz++) {
                if (!world.isChunkLoaded(cx, cz)) return false;
            }
        }
        return true;
    }

    /**
     * Blocks that do not count as ground: air, anything not solid (plants, snow layers, torches)
     * except liquids, and tree parts (logs, stems, leaves, mushroom blocks, bamboo, cactus).
     */
    public static boolean isOpen(Material material) {
        if (material == null || material.isAir()) return true;
        if (material == Material.WATER || material == Material.LAVA) return false;
        if (!material.isSolid()) return true;
        String name = material.name();
        return name.endsWith("_LEAVES") || name.endsWith("_LOG") || name.endsWith("_WOOD")
                || name.endsWith("_STEM") || name.endsWith("_HYPHAE") || name.endsWith("MUSHROOM_BLOCK")
                || name.equals("BAMBOO") || name.equals("CACTUS");
    }

    /**
     * The height of the natural ground in a column, under any trees, plants and water, or
     * {@link Integer#MIN_VALUE} when the chunk is not loaded or no ground lies within reach.
     */
    public int naturalSurface(int x, int z) {
        return column(x, z).surface();
    }

    /** Whether water, lava or ice lies on the natural ground of a column. */
    public boolean waterColumn(int x, int z) {
        return column(x, z).wet();
    }

    /**
     * Registers a pad over the rectangle and returns its surface height, or
     * {@link Integer#MIN_VALUE} when it is refused. The height is the median of the dry natural
     * surfaces, clamped into {@code minY..maxY}. The pad is refused when it overlaps an earlier
     * pad, or when less than {@code fraction} of its columns are dry and within the fill and cut
     * limits of that height.
     */
    public int tryAddPad(int minX, int minZ, int maxX, int maxZ, int minY, int maxY, double fraction,
                         String structureId) {
        int fromX = Math.min(minX, maxX);
        int toX = Math.max(minX, maxX);
        int fromZ = Math.min(minZ, maxZ);
        int toZ = Math.max(minZ, maxZ);
        for (Pad other : pads) {
            if (fromX <= other.maxX() && toX >= other.minX() && fromZ <= other.maxZ() && toZ >= other.minZ()) {
                return Integer.MIN_VALUE;
            }
        }
        List<Integer> dry = new ArrayList<>();
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                Column column = column(x, z);
                if (column.surface() != Integer.MIN_VALUE && !column.wet()) dry.add(column.surface());
            }
        }
        if (dry.isEmpty()) return Integer.MIN_VALUE;
        Collections.sort(dry);
        int height = dry.get(dry.size() / 2);
        height = Math.max(minY, Math.min(maxY, height));
        // Room for the pad's fill below and for a building above.
        height = Math.max(world.getMinHeight() + MAX_FILL, Math.min(world.getMaxHeight() - CLEAR_HEIGHT - 2, height));

        int buildable = 0;
        for (int surface : dry) {
            if (surface >= height - MAX_FILL && surface <= height + MAX_CUT) buildable++;
        }
        long total = (long) (toX - fromX + 1) * (toZ - fromZ + 1);
        if (buildable < fraction * total) return Integer.MIN_VALUE;
        pads.add(new Pad(fromX, fromZ, toX, toZ, height, structureId));
        return height;
    }

    /**
     * Writes the earthworks of every pad into the plan. Pad columns are filled up to the pad
     * height (fill material, surface block on top) or cut down to it, and cleared above. Columns
     * within {@link #BORDER} of a pad get a height no further from the pad's than their distance to
     * it, so the ground slopes back to its natural level at most one block per column; columns
     * that would need more than the fill or cut limit, wet columns and unknown columns are left
     * as they are.
     */
    public void shape() {
        borders.clear();
        for (Pad pad : pads) {
            for (int x = pad.minX(); x <= pad.maxX(); x++) {
                for (int z = pad.minZ(); z <= pad.maxZ(); z++) {
                    if (padAt(x, z) != pad) continue;
                    Column column = column(x, z);
                    Material top = !classicBorders && isRim(pad, x, z) && lowerOutside(pad, x, z)
                            ? style.edge() : style.surface();
                    level(x, z, column, pad.y(), top, style.fill(), pad.structureId());
                }
            }
        }
        for (Pad pad : pads) {
            for (int x = pad.minX() - BORDER; x <= pad.maxX() + BORDER; x++) {
                for (int z = pad.minZ() - BORDER; z <= pad.maxZ() + BORDER; z++) {
                    long key = BlockPlan.column(x, z);
                    if (borders.containsKey(key) || padAt(x, z) != null) continue;
                    Column column = column(x, z);
                    if (column.surface() == Integer.MIN_VALUE || column.wet()) continue;
                    Pad nearest = nearestPad(x, z);
                    int height = borderHeight(x, z, column.surface(), nearest);
                    if (height == column.surface() || height < column.surface() - MAX_CUT
                            || height > column.surface() + MAX_FILL) continue;
                    borders.put(key, height);
                    Material top = classicBorders ? style.surface() : style.slopeSurface();
                    Material fill = classicBorders ? style.fill() : style.slopeFill();
                    // Border earthworks belong to the nearest pad's structure, so they are undone
                    // with it.
                    level(x, z, column, height, top, fill, nearest.structureId());
                }
            }
        }
    }

    public List<Pad> pads() {
        return Collections.unmodifiableList(pads);
    }

    /**
     * The planned surface height of a column: the pad height inside a pad, the shaped height on a
     * border, else the natural surface; {@link Integer#MIN_VALUE} for wet or unknown columns
     * outside the pads.
     */
    public int target(int x, int z) {
        Pad pad = padAt(x, z);
        if (pad != null) return pad.y();
        Integer border = borders.get(BlockPlan.column(x, z));
        if (border != null) return border;
        Column column = column(x, z);
        return column.wet() ? Integer.MIN_VALUE : column.surface();
    }

    /** The first registered pad containing the column, or null. */
    public Pad padAt(int x, int z) {
        for (Pad pad : pads) {
            if (pad.contains(x, z)) return pad;
        }
        return null;
    }

    // ── internals ───────────────────────────────────────────────────────────────

    /**
     * Brings one column to {@code height}: fill from the natural ground (at most MAX_FILL deep)
     * with the top block on it, or the top block at height with air above it, clearing up to
     * CLEAR_HEIGHT above the height. A column already at height keeps its block unless the top
     * block differs from the style's surface. Everything is recorded under the structure id.
     */
    private void level(int x, int z, Column column, int height, Material top, Material fill, String structureId) {
        int surface = column.surface();
        if (surface != height) {
            int from = surface == Integer.MIN_VALUE ? height - MAX_FILL : Math.max(surface + 1, height - MAX_FILL);
            for (int y = from; y < height; y++) plan.set(x, y, z, fill, structureId);
            plan.set(x, height, z, top, structureId);
        } else if (top != style.surface()) {
            plan.set(x, height, z, top, structureId);
        }
        // Two above the top block as well, for plants the height map does not count.
        int clearTo = Math.min(Math.max(column.top(), surface) + 2, height + CLEAR_HEIGHT);
        for (int y = height + 1; y <= clearTo; y++) plan.set(x, y, z, Material.AIR, structureId);
    }

    /** The pad nearest to a column, by Chebyshev distance; the first registered wins ties. */
    private Pad nearestPad(int x, int z) {
        Pad nearest = null;
        for (Pad pad : pads) {
            if (nearest == null || pad.distance(x, z) < nearest.distance(x, z)) nearest = pad;
        }
        return nearest;
    }

    /**
     * The border height of a column: the natural surface held within each pad's height plus or
     * minus the column's distance to that pad, for every pad within BORDER. When those limits
     * cannot all be met, the nearest pad's alone apply.
     */
    private int borderHeight(int x, int z, int surface, Pad nearest) {
        int low = Integer.MIN_VALUE;
        int high = Integer.MAX_VALUE;
        for (Pad pad : pads) {
            int distance = pad.distance(x, z);
            if (distance > BORDER) continue;
            low = Math.max(low, pad.y() - distance);
            high = Math.min(high, pad.y() + distance);
        }
        if (low > high) {
            int distance = nearest.distance(x, z);
            low = nearest.y() - distance;
            high = nearest.y() + distance;
        }
        return Math.max(low, Math.min(high, surface));
    }

    private static boolean isRim(Pad pad, int x, int z) {
        return x == pad.minX() || x == pad.maxX() || z == pad.minZ() || z == pad.maxZ();
    }

    /** Whether the natural ground just outside a rim column lies two or more below the pad. */
    private boolean lowerOutside(Pad pad, int x, int z) {
        for (int[] step : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = x + step[0];
            int nz = z + step[1];
            if (padAt(nx, nz) != null) continue;
            int surface = column(nx, nz).surface();
            if (surface != Integer.MIN_VALUE && surface <= pad.y() - 2) return true;
        }
        return false;
    }

    /** Scans a column once and remembers it. */
    private Column column(int x, int z) {
        return columns.computeIfAbsent(BlockPlan.column(x, z), key -> scan(x, z));
    }

    private Column scan(int x, int z) {
        if (world == null || !world.isChunkLoaded(x >> 4, z >> 4)) {
            return new Column(Integer.MIN_VALUE, Integer.MIN_VALUE, false);
        }
        int top = world.getHighestBlockYAt(x, z);
        int bottom = Math.max(world.getMinHeight(), groundY - SCAN_DEPTH);
        // The Nether's highest block is its bedrock roof: start below it and out of the cave
        // ceiling, so the scan finds the cave floor.
        if (world.getEnvironment() == World.Environment.NETHER && top > NETHER_SCAN_TOP) {
            top = NETHER_SCAN_TOP;
            while (top >= bottom && !isOpen(world.getType(x, top, z))) top--;
        }
        boolean wet = false;
        for (int y = top; y >= bottom; y--) {
            Material type = world.getType(x, y, z);
            if (type == Material.WATER || type == Material.LAVA || type.name().contains("ICE")) {
                wet = true;
                continue;
            }
            if (isOpen(type)) continue;
            return new Column(y, top, wet);
        }
        return new Column(Integer.MIN_VALUE, top, wet);
    }
}
