/*
 * Working BlockData of the stand-in Paper API, used by the stand-in server and the plugin's tests:
 * a block Material plus its state properties in alphabetical order. parse() reads
 * "minecraft:name[key=value,...]" (namespace optional); getAsString() writes the same form.
 * Missing properties get the vanilla defaults from the short table in defaults(); properties the
 * table does not know are kept as given. Data with a "level" property is Levelled, rails are
 * Rail, lecterns are Lectern and other data with a "waterlogged" property is Waterlogged.
 */
package org.bukkit.standin;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Lectern;

/**
 * Models a block's data as its material plus a sorted property map, and picks the Rail, Lectern,
 * Levelled or Waterlogged view from the material and the property keys present. Unlike the
 * server's block data, only blocks matched in defaults() start with properties; any other block
 * has none unless parse() supplies them.
 */
public class SimpleBlockData implements BlockData {

    private static final Set<String> CROPS = Set.of("WHEAT", "CARROTS", "POTATOES", "BEETROOTS",
            "NETHER_WART", "SWEET_BERRY_BUSH", "SUGAR_CANE", "CACTUS");
    private static final Set<String> FACING_ONLY = Set.of("ANVIL", "CHIPPED_ANVIL",
            "DAMAGED_ANVIL", "CARVED_PUMPKIN", "JACK_O_LANTERN", "LOOM", "STONECUTTER");

    private final Material material;
    private final Map<String, String> states;

    protected SimpleBlockData(Material material, Map<String, String> states) {
        this.material = material;
        this.states = states;
    }

    // Default data of a block material.
    public static SimpleBlockData of(Material material) {
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Not a block material: " + material);
        }
        return create(material, defaults(material.name()));
    }

    /**
     * Reads "name", "minecraft:name" or either followed by "[key=value,...]". Unknown materials,
     * non-block materials and malformed text throw IllegalArgumentException.
     */
    public static SimpleBlockData parse(String data) {
        if (data == null || data.isBlank()) throw new IllegalArgumentException("Empty block data");
        String text = data.trim();
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        if (!name.matches("(minecraft:)?[a-zA-Z0-9_]+")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Map<String, String> states = defaults(material.name());
        if (open >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            String body = text.substring(open + 1, text.length() - 1).trim();
            if (!body.isEmpty()) {
                // Any lowercase key and value is stored as given. So a property the block lacks,
                // or an out-of-range value such as water[level=99], passes here, while the game's
                // block state parser rejects both.
                for (String pair : body.split(",", -1)) {
                    String[] parts = pair.split("=", -1);
                    if (parts.length != 2 || !parts[0].trim().matches("[a-z0-9_]+")
                            || !parts[1].trim().matches("[a-z0-9_]+")) {
                        throw new IllegalArgumentException("Could not parse data: " + data);
                    }
                    states.put(parts[0].trim(), parts[1].trim());
                }
            }
        }
        return create(material, states);
    }

    // Picks the view class from the material and its properties.
    private static SimpleBlockData create(Material material, Map<String, String> states) {
        if (material == Material.RAIL) return new RailData(material, states);
        if (material == Material.LECTERN) return new LecternData(material, states);
        // The view is chosen by the keys present, not by the block. For example, "stone[level=3]"
        // parses, stores level=3 on STONE and yields a Levelled view, though the game would refuse
        // that text.
        if (states.containsKey("level")) return new LevelledData(material, states);
        if (states.containsKey("waterlogged")) return new WaterloggedData(material, states);
        return new SimpleBlockData(material, states);
    }

    // Vanilla default properties for the block names the plugin builds with.
    private static Map<String, String> defaults(String n) {
        Map<String, String> s = new TreeMap<>();
        if (n.equals("WATER") || n.equals("LAVA") || n.equals("COMPOSTER")) s.put("level", "0");
        if (n.endsWith("_CAULDRON")) s.put("level", "1");
        if (CROPS.contains(n)) s.put("age", "0");
        if (n.equals("RAIL")) s.put("shape", "north_south");
        if (n.equals("LECTERN")) put(s, "facing=north", "has_book=false", "powered=false");
        if (n.endsWith("_STAIRS")) put(s, "facing=north", "half=bottom", "shape=straight");
        if (n.endsWith("_SLAB")) s.put("type", "bottom");
        if (n.endsWith("_TRAPDOOR")) {
            put(s, "facing=north", "half=bottom", "open=false", "powered=false");
        } else if (n.endsWith("_DOOR")) {
            put(s, "facing=north", "half=lower", "hinge=left", "open=false", "powered=false");
        }
        if (n.endsWith("_FENCE_GATE")) {
            put(s, "facing=north", "in_wall=false", "open=false", "powered=false");
        } else if (n.endsWith("_FENCE") || n.endsWith("_PANE") || n.equals("IRON_BARS")) {
            put(s, "east=false", "north=false", "south=false", "west=false");
        }
        if (n.endsWith("_WALL")) put(s, "east=none", "north=none", "south=none", "up=true", "west=none");
        if (n.endsWith("_LEAVES")) put(s, "distance=7", "persistent=false");
        // The BASALT suffix also matches SMOOTH_BASALT, which gets axis=y here, though the game
        // gives that block no properties.
        if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("BASALT")
                || n.equals("HAY_BLOCK") || n.equals("CHAIN")) {
            s.put("axis", "y");
        }
        // PISTON_HEAD also ends in _HEAD and so gets rotation=0 here, while the game gives it
        // facing, short and type.
        if (n.endsWith("_WALL_BANNER") || n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HEAD")
                || n.endsWith("_WALL_SKULL") || n.endsWith("_WALL_TORCH")) {
            s.put("facing", "north");
        } else if (n.endsWith("_BANNER") || n.endsWith("_SIGN") || n.endsWith("_HEAD")
                || n.endsWith("_SKULL")) {
            s.put("rotation", "0");
        }
        if (n.endsWith("_BED")) put(s, "facing=north", "occupied=false", "part=foot");
        if (n.endsWith("_BUTTON")) put(s, "face=wall", "facing=north", "powered=false");
        if (n.endsWith("_PRESSURE_PLATE")) s.put("powered", "false");
        if (n.equals("LANTERN") || n.equals("SOUL_LANTERN")) s.put("hanging", "false");
        if (n.endsWith("CAMPFIRE")) put(s, "facing=north", "lit=true", "signal_fire=false");
        if (n.equals("FURNACE") || n.equals("BLAST_FURNACE") || n.equals("SMOKER")) {
            put(s, "facing=north", "lit=false");
        }
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) put(s, "facing=north", "type=single");
        if (n.equals("ENDER_CHEST") || n.equals("LADDER") || FACING_ONLY.contains(n)) {
            s.put("facing", "north");
        }
        if (n.equals("BARREL")) put(s, "facing=north", "open=false");
        if (n.equals("BEEHIVE") || n.equals("BEE_NEST")) put(s, "facing=north", "honey_level=0");
        if (n.equals("BELL")) put(s, "attachment=floor", "facing=north", "powered=false");
        if (n.equals("GRINDSTONE")) put(s, "face=wall", "facing=north");
        if (n.equals("REPEATER")) put(s, "delay=1", "facing=north", "locked=false", "powered=false");
        if (n.equals("FARMLAND")) s.put("moisture", "0");
        if (n.equals("SNOW")) s.put("layers", "1");
        if (n.equals("CAKE")) s.put("bites", "0");
        if (n.equals("GRASS_BLOCK") || n.equals("MYCELIUM") || n.equals("PODZOL")) s.put("snowy", "false");
        if (n.equals("POINTED_DRIPSTONE")) put(s, "thickness=tip", "vertical_direction=up");
        boolean waterloggable = n.endsWith("_STAIRS") || n.endsWith("_SLAB")
                || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE") || n.endsWith("_PANE")
                || n.equals("IRON_BARS") || n.endsWith("_WALL") || n.endsWith("_LEAVES")
                || n.endsWith("_SIGN") || n.endsWith("CAMPFIRE") || n.equals("CHEST")
                || n.equals("TRAPPED_CHEST") || n.equals("ENDER_CHEST") || n.equals("LADDER")
                || n.equals("LANTERN") || n.equals("SOUL_LANTERN") || n.equals("CHAIN")
                || n.equals("RAIL") || n.equals("CONDUIT") || n.equals("POINTED_DRIPSTONE");
        if (waterloggable) s.put("waterlogged", "false");
        return s;
    }

    private static void put(Map<String, String> states, String... pairs) {
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            states.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    // The property's value, or null when the data has no such property.
    public String getState(String key) {
        return states.get(key);
    }

    public Map<String, String> getStates() {
        return Collections.unmodifiableMap(states);
    }

    protected void setState(String key, String value) {
        if (!states.containsKey(key)) {
            throw new IllegalArgumentException(material + " has no property " + key);
        }
        states.put(key, value);
    }

    protected int intState(String key) {
        return Integer.parseInt(states.get(key));
    }

    @Override
    public String getAsString() {
        StringBuilder text = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            text.append('[');
            states.forEach((key, value) -> text.append(key).append('=').append(value).append(','));
            text.setCharAt(text.length() - 1, ']');
        }
        return text.toString();
    }

    @Override
    public SimpleBlockData clone() {
        return create(material, new TreeMap<>(states));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleBlockData that && material == that.material
                && states.equals(that.states);
    }

    @Override
    public int hashCode() {
        return 31 * material.hashCode() + states.hashCode();
    }

    @Override
    public String toString() {
        return "SimpleBlockData{" + getAsString() + "}";
    }

    private static class WaterloggedData extends SimpleBlockData implements Waterlogged {

        WaterloggedData(Material material, Map<String, String> states) {
            super(material, states);
        }

        @Override
        public boolean isWaterlogged() {
            return Boolean.parseBoolean(getState("waterlogged"));
        }

        @Override
        public void setWaterlogged(boolean waterlogged) {
            setState("waterlogged", String.valueOf(waterlogged));
        }
    }

    private static final class RailData extends WaterloggedData implements Rail {

        RailData(Material material, Map<String, String> states) {
            super(material, states);
        }

        @Override
        public Shape getShape() {
            return Shape.valueOf(getState("shape").toUpperCase(Locale.ROOT));
        }

        @Override
        public void setShape(Shape shape) {
            setState("shape", shape.name().toLowerCase(Locale.ROOT));
        }
    }

    private static final class LevelledData extends SimpleBlockData implements Levelled {

        LevelledData(Material material, Map<String, String> states) {
            super(material, states);
        }

        @Override
        public int getLevel() {
            return intState("level");
        }

        @Override
        public void setLevel(int level) {
            if (level < getMinimumLevel() || level > getMaximumLevel()) {
                throw new IllegalArgumentException("level " + level + " is not between "
                        + getMinimumLevel() + " and " + getMaximumLevel());
            }
            setState("level", String.valueOf(level));
        }

        // Cauldrons hold one to three levels; composters fill up to 8; fluids go 0 to 15.
        @Override
        public int getMinimumLevel() {
            return getMaterial().name().endsWith("_CAULDRON") ? 1 : 0;
        }

        @Override
        public int getMaximumLevel() {
            String name = getMaterial().name();
            if (name.endsWith("_CAULDRON")) return 3;
            return name.equals("COMPOSTER") ? 8 : 15;
        }
    }

    private static final class LecternData extends SimpleBlockData implements Lectern {

        LecternData(Material material, Map<String, String> states) {
            super(material, states);
        }

        @Override
        public boolean hasBook() {
            return Boolean.parseBoolean(getState("has_book"));
        }
    }
}
