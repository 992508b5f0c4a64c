/*
 * Buffers the blocks a structure build intends to place, keyed by packed world coordinates,
 * alongside two sets of packed columns for structure footprints and paved surfaces. set and
 * setData both go through put. put ignores non-block materials, heights outside the world and new
 * cells the world already matches, and it re-inserts overwritten cells so the latest write comes
 * last. placements returns a copy in write order, and chunks lists the chunks touched, packed with
 * the same column scheme.
 */
package com.jaldevik.livingrpg.structure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * A world-coordinate block buffer.
 *
 * <p>The buffer is intentionally dumb. It answers three questions: what does this column put at any
 * height, which columns does a structure actually occupy, and which structure wrote each cell.</p>
 *
 * <p>Writes are ordered. A later {@link #set} replaces an earlier one and moves the cell to the end,
 * so a door block stamped after the wall it cuts through survives.</p>
 *
 * <p>Not thread-safe.</p>
 */
public final class BlockPlan {

    /**
     * One intended block.
     *
     * <p>{@link #data} is only set when the block came in through {@link BlockPlan#setData}; it carries
     * the full block state, such as facing, instead of just the material.</p>
     */
    public record Placement(int x, int y, int z, Material material, BlockData data, String structureId, boolean physics) {

    }

    private final World world;

    /** Keyed by {@link #key}, in insertion order so that re-setting a cell reorders it last. */
    private final LinkedHashMap<Long, Placement> placements = new LinkedHashMap<>();
    /** Columns that belong to a structure's footprint. */
    private final Set<Long> structureColumns = new HashSet<>();
    /** Columns whose surface block was taken over by a path stamp. */
    private final Set<Long> pavedColumns = new HashSet<>();

    public BlockPlan(World world) {
        this.world = world;
    }

    public World world() {
        return world;
    }

    // X and Z in 26 bits each, Y in the low 12.
    static long key(int x, int y, int z) {
        // x and z are kept as 26-bit two's complement, so keys are distinct only for -33554432 to
        // 33554431. y keeps its low 12 bits, 4096 heights, so y = -64 packs as 0xFC0.
        return (((long) x & 0x3FFFFFFL) << 38) | (((long) z & 0x3FFFFFFL) << 12) | ((long) y & 0xFFFL);
    }

    /** Columns: plain {@code x, z}. */
    static long column(int x, int z) {
        // Uses the full 32 bits of each coordinate. Example: x = -1, z = 5 gives
        // 0xFFFFFFFF00000005.
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    static int columnX(long column) {
        // The arithmetic shift restores the sign of negative x.
        return (int) (column >> 32);
    }

    static int columnZ(long column) {
        // The int cast keeps the low 32 bits, which are exactly z.
        return (int) column;
    }

    /** Equal materials, treating the various air blocks as one so that {@code CAVE_AIR} does not "gain" over {@code AIR}. */
    static boolean same(Material first, Material second) {
        // Reference equality covers identical materials; otherwise both must be air types such as
        // AIR, CAVE_AIR or VOID_AIR.
        return first == second || (first.isAir() && second.isAir());
    }

    /** Whether a block is placed with physics, so fences, walls, panes, bars and gates connect to their neighbours. */
    static boolean shouldApplyPhysics(Material material) {
        String name = material.name();
        // This is a plain substring test, so any material whose name contains one of these words
        // is placed with physics, including ones such as WALL_TORCH.
        return name.contains("FENCE") || name.contains("WALL") || name.contains("PANE") || name.contains("BARS")
                || name.contains("GATE");
    }

    /** Adds or overwrites a cell, skipping it when nothing was planned there and the world already has that block. */
    public void set(int x, int y, int z, Material material, String structureId) {
        put(x, y, z, material, null, structureId);
    }

    /** Like {@link #set}, but the {@link BlockData} places the block and decides its material. */
    public void setData(int x, int y, int z, BlockData data, String structureId) {
        if (data != null) {
            put(x, y, z, data.getMaterial(), data, structureId);
        }
    }

    private void put(int x, int y, int z, Material material, BlockData data, String structureId) {
        // Valid heights run from the world's minimum height up to, but not including, its maximum.
        if (material == null || !material.isBlock() || y < world.getMinHeight() || y >= world.getMaxHeight()) {
            return;
        }
        long key = key(x, y, z);
        // Removing before putting moves an overwritten cell to the end, since LinkedHashMap keeps
        // the original position when an existing key is put again.
        Placement previous = placements.remove(key);
        // A cell the world already holds is not recorded unless it has data: a placement with data
        // is kept even when its material matches, since applying it may change the block's state.
        if (previous == null && data == null && same(world.getType(x, y, z), material)) {
            return;
        }
        placements.put(key, new Placement(x, y, z, material, data, structureId, shouldApplyPhysics(material)));
    }

    /** The planned material at a cell, or {@code null} when the plan has nothing to say there. */
    public Material planned(int x, int y, int z) {
        Placement placement = placements.get(key(x, y, z));
        return placement == null ? null : placement.material();
    }

    public boolean has(int x, int y, int z) {
        return placements.containsKey(key(x, y, z));
    }

    /** Marks a column as belonging to a structure's footprint. */
    public void markStructure(int x, int z) {
        structureColumns.add(column(x, z));
    }

    public boolean isStructure(int x, int z) {
        return structureColumns.contains(column(x, z));
    }

    /** Marks a column as having had its surface taken by a path. */
    public void markPaved(int x, int z) {
        pavedColumns.add(column(x, z));
    }

    public boolean isPaved(int x, int z) {
        return pavedColumns.contains(column(x, z));
    }

    public int size() {
        return placements.size();
    }

    public boolean isEmpty() {
        return placements.isEmpty();
    }

    /** The buffered placements. Order is significant: later entries overwrite earlier ones. */
    public List<Placement> placements() {
        // Returns a copy in write order, so changing the list does not affect the plan.
        return new ArrayList<>(placements.values());
    }

    /** The {@link #column columns} of every chunk that holds at least one placement. */
    public Set<Long> chunks() {
        Set<Long> result = new HashSet<>();
        for (Placement placement : placements.values()) {
            // Shifting right by 4 floors toward negative infinity, so x = -1 falls in chunk -1 and
            // x = 15 in chunk 0.
            result.add(column(placement.x() >> 4, placement.z() >> 4));
        }
        return result;
    }
}
