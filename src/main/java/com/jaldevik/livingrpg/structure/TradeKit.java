/*
 * The drawing kit TradeDesigns places its houses and the market plaza with. Every method takes
 * local coordinates around a base block: x and z are turned clockwise by the kit's quarter turns
 * with StructureBuilder.rotate, y is added to the base height. Blocks go into a BlockPlan under one
 * structure id. b, d, facing, log, stairs, slab, door, trapdoor and pave translate their material
 * through the BiomeStyle; raw, leaves, beds, banners, lanterns and campfires are placed as named.
 * Block states are written as "name[key=value,...]" strings and turned into BlockData by
 * Bukkit.createBlockData, after facing, rotation, axis and rail shape have been turned with the
 * building. Like the other builders, a non-air block at local y -1 to 1 marks its column as part
 * of a structure, which keeps settlement paths out of it; pave and air mark nothing.
 */
package com.jaldevik.livingrpg.structure;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Places blocks for one building, in the building's own coordinates.
 *
 * <p>Local -z is the building's front. Facing words ("north", "east", ...) name local directions
 * and turn with the building, so a door drawn facing north faces the way the front does.</p>
 */
final class TradeKit {

    /** Horizontal faces in clockwise order, so one quarter turn is one step along the array. */
    private static final String[] FACES = {"north", "east", "south", "west"};

    private final BlockPlan plan;
    private final BiomeStyle style;
    private final int baseX;
    private final int baseY;
    private final int baseZ;
    /** Clockwise quarter turns, always 0..3. */
    private final int rotation;
    private final String structureId;

    TradeKit(BlockPlan plan, BiomeStyle style, Location base, int rotation, String structureId) {
        this.plan = plan;
        this.style = style == null ? BiomeStyle.defaults(base.getWorld()) : style;
        this.baseX = base.getBlockX();
        this.baseY = base.getBlockY();
        this.baseZ = base.getBlockZ();
        this.rotation = Math.floorMod(rotation, 4);
        this.structureId = structureId;
    }

    /** A block in the biome's materials, e.g. cobblestone becomes sandstone in a desert. */
    void b(int x, int y, int z, Material material) {
        place(x, y, z, styled(material), null);
    }

    /** A block exactly as given. */
    void raw(int x, int y, int z, Material material) {
        place(x, y, z, material, null);
    }

    /**
     * A block from a "name[key=value,...]" string such as "anvil[facing=east]" or
     * "oak_pressure_plate". The material is translated by the style, the state turned with the
     * building.
     */
    void d(int x, int y, int z, String data) {
        if (data == null) return;
        int open = data.indexOf('[');
        String name = open < 0 ? data : data.substring(0, open);
        String state = null;
        if (open >= 0) {
            int close = data.indexOf(']', open);
            state = data.substring(open + 1, close < 0 ? data.length() : close);
        }
        place(x, y, z, styled(named(name.trim())), state);
    }

    /** Clears the box between two local corners, given in any order. */
    void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    place(x, y, z, Material.AIR, null);
                }
            }
        }
    }

    /** A log or wood block by full name, e.g. "stripped_spruce_log", laid along axis "x", "y" or "z". */
    void log(int x, int y, int z, String name, String axis) {
        place(x, y, z, styled(named(name)), "axis=" + axis);
    }

    /** Stairs of a wood or stone word, e.g. "oak" or "deepslate_tile"; upsideDown puts them in the top half. */
    void stairs(int x, int y, int z, String word, String facing, boolean upsideDown) {
        place(x, y, z, styled(named(word + "_stairs")),
                "facing=" + facing + ",half=" + (upsideDown ? "top" : "bottom"));
    }

    /** A slab of a wood or stone word, in the top or bottom half of the block. */
    void slab(int x, int y, int z, String word, boolean top) {
        place(x, y, z, styled(named(word + "_slab")), "type=" + (top ? "top" : "bottom"));
    }

    /** A closed two-high door: the lower half at y, the upper half at y + 1. */
    void door(int x, int y, int z, String wood, String facing) {
        Material door = styled(named(wood + "_door"));
        place(x, y, z, door, "facing=" + facing + ",half=lower");
        place(x, y + 1, z, door, "facing=" + facing + ",half=upper");
    }

    /** A trapdoor, open or closed, in the top or bottom half of the block. */
    void trapdoor(int x, int y, int z, String wood, String facing, boolean open, boolean top) {
        place(x, y, z, styled(named(wood + "_trapdoor")),
                "facing=" + facing + ",half=" + (top ? "top" : "bottom") + ",open=" + open);
    }

    /** Persistent leaves of a wood word, e.g. "oak" or "azalea", so they never decay. */
    void leaves(int x, int y, int z, String wood) {
        place(x, y, z, named(wood + "_leaves"), "persistent=true");
    }

    /** A bed of a colour word: the foot at (x, y, z), the head one block further toward facing. */
    void bed(int x, int y, int z, String colour, String facing) {
        Material bed = named(colour + "_bed");
        int[] step = step(facing);
        place(x, y, z, bed, "facing=" + facing + ",part=foot");
        place(x + step[0], y, z + step[1], bed, "facing=" + facing + ",part=head");
    }

    /** A standing banner of a colour word; rotation is the 16-step banner rotation, 0 = south, 8 = north. */
    void banner(int x, int y, int z, String colour, int rotation) {
        place(x, y, z, named(colour + "_banner"), "rotation=" + Math.floorMod(rotation, 16));
    }

    /** A banner hung on the block behind it, facing the given way. */
    void wallBanner(int x, int y, int z, String colour, String facing) {
        place(x, y, z, named(colour + "_wall_banner"), "facing=" + facing);
    }

    /** A directional block by name, e.g. "smoker" or "lectern", facing the given way. */
    void facing(int x, int y, int z, String name, String facing) {
        place(x, y, z, styled(named(name)), "facing=" + facing);
    }

    /** A lit campfire, or a soul campfire. */
    void campfire(int x, int y, int z, boolean soul) {
        place(x, y, z, soul ? Material.SOUL_CAMPFIRE : Material.CAMPFIRE, "lit=true");
    }

    /** A lantern standing on the block below. */
    void lantern(int x, int y, int z) {
        place(x, y, z, Material.LANTERN, "hanging=false");
    }

    /** A lantern hanging from the block above, or a soul lantern. */
    void hangingLantern(int x, int y, int z, boolean soul) {
        place(x, y, z, soul ? Material.SOUL_LANTERN : Material.LANTERN, "hanging=true");
    }

    /** The biome's path material. */
    Material path() {
        return style.path();
    }

    /**
     * Replaces the surface block of a column, at local y -1, with the styled material. The column
     * is marked neither as structure nor as paved: settlement paths neither cross a house's own
     * path nor end on it, they lead up to its door.
     */
    void pave(int x, int z, Material material) {
        Material styled = styled(material);
        if (styled == null || !styled.isBlock()) return;
        int[] offset = StructureBuilder.rotate(x, z, rotation);
        plan.set(baseX + offset[0], baseY - 1, baseZ + offset[1], styled, structureId);
    }

    // ── internals ───────────────────────────────────────────────────────────────

    /**
     * Records one block. With a state the block goes in as BlockData, turned with the building;
     * should the state not parse, the plain material is placed instead.
     */
    private void place(int x, int y, int z, Material material, String state) {
        if (material == null || !material.isBlock()) return;
        int[] offset = StructureBuilder.rotate(x, z, rotation);
        int worldX = baseX + offset[0];
        int worldY = baseY + y;
        int worldZ = baseZ + offset[1];
        BlockData data = state == null || state.isBlank() ? null : blockData(material, turnState(state));
        if (data != null) {
            plan.setData(worldX, worldY, worldZ, data, structureId);
        } else {
            plan.set(worldX, worldY, worldZ, material, structureId);
        }
        // Same rule as the other builders: floor to one above it, air excluded.
        if (!material.isAir() && y >= -1 && y <= 1) {
            plan.markStructure(worldX, worldZ);
        }
    }

    private static BlockData blockData(Material material, String state) {
        try {
            return Bukkit.createBlockData(material.name().toLowerCase(Locale.ROOT) + "[" + state + "]");
        } catch (IllegalArgumentException unknownState) {
            return null;
        }
    }

    private Material styled(Material material) {
        return material == null ? null : style.apply(material);
    }

    /** The material of a lower-case name, or null when this version has no such block. */
    private static Material named(String name) {
        return VersionMaterials.optional(name);
    }

    /** Turns every direction-bearing property of a "key=value,..." state by the kit's rotation. */
    private String turnState(String state) {
        if (rotation == 0) return state;
        StringBuilder result = new StringBuilder();
        for (String pair : state.split(",")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair.trim() : pair.substring(0, eq).trim();
            String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
            switch (key) {
                case "facing" -> value = turn(value);
                // 16 steps per full turn, so a quarter turn is 4 steps: north (8) becomes east (12).
                case "rotation" -> {
                    try {
                        value = Integer.toString(Math.floorMod(Integer.parseInt(value) + 4 * rotation, 16));
                    } catch (NumberFormatException ignored) {
                        // Left as written; the block-data parser decides.
                    }
                }
                case "axis" -> value = rotation % 2 == 0 ? value
                        : value.equals("x") ? "z" : value.equals("z") ? "x" : value;
                case "shape" -> value = rotation % 2 == 0 ? value
                        : value.equals("north_south") ? "east_west" : value.equals("east_west") ? "north_south" : value;
                default -> { }
            }
            if (result.length() > 0) result.append(',');
            result.append(eq < 0 ? key : key + "=" + value);
        }
        return result.toString();
    }

    /** A horizontal face turned clockwise by the kit's rotation; up, down and unknown words stay. */
    private String turn(String face) {
        for (int i = 0; i < FACES.length; i++) {
            if (FACES[i].equalsIgnoreCase(face)) return FACES[(i + rotation) % FACES.length];
        }
        return face;
    }

    /** The local (x, z) step one block toward a face. */
    private static int[] step(String face) {
        return switch (face.toLowerCase(Locale.ROOT)) {
            case "north" -> new int[]{0, -1};
            case "south" -> new int[]{0, 1};
            case "east" -> new int[]{1, 0};
            case "west" -> new int[]{-1, 0};
            default -> new int[]{0, 0};
        };
    }
}
