/*
 * Blocks of the stand-in server: a Block is a position in a StandInWorld reading and writing the
 * world's block storage; getState gives a proxy BlockState holding the block's data, which is
 * also the matching tile state (Sign, Banner, Campfire, Jukebox, Skull, containers as
 * BlockInventoryHolder) for materials that have a block entity. Tile data (sign lines, items) is
 * kept per position in the world and dropped when the block's type changes.
 */
package standin.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Banner;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Campfire;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.standin.SimpleInventory;
import org.bukkit.util.BoundingBox;

final class Blocks {

    private static final Set<String> OTHER_TILES = Set.of("ENDER_CHEST", "BEACON", "CONDUIT", "BELL",
            "LECTERN", "SPAWNER", "ENCHANTING_TABLE", "COMPARATOR", "DAYLIGHT_DETECTOR", "BEEHIVE",
            "BEE_NEST", "END_GATEWAY", "END_PORTAL", "CHISELED_BOOKSHELF", "DECORATED_POT");

    private Blocks() {
    }

    // Slots of a container block, 0 for blocks without items.
    static int containerSize(Material material) {
        String name = material.name();
        if (name.equals("CHEST") || name.equals("TRAPPED_CHEST") || name.equals("BARREL")
                || name.endsWith("SHULKER_BOX") || name.endsWith("COPPER_CHEST")) return 27;
        return switch (name) {
            case "DISPENSER", "DROPPER", "CRAFTER" -> 9;
            case "HOPPER", "BREWING_STAND" -> 5;
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> 3;
            default -> 0;
        };
    }

    // The interfaces the state of a block of this material implements.
    static Class<?>[] stateInterfaces(Material material) {
        String name = material.name();
        if (name.endsWith("_SIGN")) return new Class<?>[] {Sign.class};
        if (name.endsWith("_BANNER")) return new Class<?>[] {Banner.class};
        if (name.endsWith("CAMPFIRE")) return new Class<?>[] {Campfire.class};
        if (name.equals("JUKEBOX")) return new Class<?>[] {Jukebox.class};
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) return new Class<?>[] {Skull.class};
        if (containerSize(material) > 0) return new Class<?>[] {TileState.class, BlockInventoryHolder.class};
        if (name.endsWith("_BED") || OTHER_TILES.contains(name)) return new Class<?>[] {TileState.class};
        return new Class<?>[] {BlockState.class};
    }

    // Block entity data at one position.
    static final class TileData {
        private SimpleInventory inventory;
        final String[] front = {"", "", "", ""};
        final String[] back = {"", "", "", ""};

        SimpleInventory inventory(Material material) {
            if (inventory == null) {
                int size = material.name().endsWith("CAMPFIRE") ? 4 : Math.max(1, containerSize(material));
                inventory = material.name().equals("BREWING_STAND") ? new Machines.BrewerContents()
                        : new SimpleInventory(null, size, material.name());
            }
            return inventory;
        }
    }

    static final class StandInBlock implements Block {
        private final StandInWorld world;
        private final int x;
        private final int y;
        private final int z;

        StandInBlock(StandInWorld world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }

        @Override
        public Material getType() {
            return world.dataAt(x, y, z).getMaterial();
        }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            // The applyPhysics flag is ignored here, as it is in setBlockData. Neighbouring blocks
            // get no physics update, unlike Bukkit, where true runs physics on the blocks around.
            world.setData(x, y, z, type.createBlockData());
        }

        @Override
        public BlockData getBlockData() {
            return world.dataAt(x, y, z).clone();
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            world.setData(x, y, z, data);
        }

        @Override
        public BlockState getState(boolean useSnapshot) {
            // The useSnapshot flag is ignored. The block data is copied, but sign lines and
            // container items are read from and written to the world's tile data directly, so they
            // take effect without update(). A Bukkit snapshot state keeps such changes until
            // update().
            return new StateData(this, getBlockData()).bind(stateInterfaces(getType()));
        }

        @Override
        public Biome getBiome() {
            return world.getBiome(x, y, z);
        }

        @Override
        public boolean isPassable() {
            return !getType().isSolid();
        }

        @Override
        public boolean isLiquid() {
            Material type = getType();
            return type == Material.WATER || type == Material.LAVA;
        }

        @Override
        public BoundingBox getBoundingBox() {
            return isPassable() ? new BoundingBox(x, y, z, x, y, z) : new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        }

        TileData tile() {
            return world.tile(x, y, z);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof StandInBlock block && block.world == world && block.x == x && block.y == y && block.z == z;
        }

        @Override
        public int hashCode() {
            return (x * 31 + y) * 31 + z;
        }

        @Override
        public String toString() {
            return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
        }
    }

    // The state of one block: its data (written back by update()) and its block entity data.
    private static final class StateData extends ProxyState {
        private final StandInBlock block;
        private BlockData data;

        StateData(StandInBlock block, BlockData data) {
            this.block = block;
            this.data = data;
        }

        @Override
        Object answer(String name, Object[] args, Method method) {
            Material material = data.getMaterial();
            return switch (name) {
                case "getBlock" -> block;
                case "getWorld" -> block.getWorld();
                case "getLocation" -> block.getLocation();
                case "getX" -> block.getX();
                case "getY" -> block.getY();
                case "getZ" -> block.getZ();
                case "getType" -> material;
                case "getBlockData" -> data.clone();
                case "setBlockData" -> {
                    data = ((BlockData) args[0]).clone();
                    yield null;
                }
                case "setType" -> {
                    data = ((Material) args[0]).createBlockData();
                    yield null;
                }
                case "update" -> {
                    // Only the no-argument update() refuses a changed block type. update(false)
                    // still writes, unlike Bukkit, where force false returns false whenever the
                    // type differs.
                    if (block.getType() != material && args.length == 0) yield false;
                    block.setBlockData(data, true);
                    yield true;
                }
                case "getInventory" -> block.tile().inventory(material);
                case "getSize" -> block.tile().inventory(material).getSize();
                case "getItem" -> block.tile().inventory(material).getItem((Integer) args[0]);
                case "hasRecord" -> !block.tile().inventory(material).isEmpty();
                // These are fixed values: a skull never reports an owner, and a banner always
                // gives a new empty pattern list, whatever was set. Bukkit reads both from the
                // block entity.
                case "hasOwner" -> false;
                case "getPatterns" -> new ArrayList<>();
                case "getLines" -> block.tile().front.clone();
                case "getLine" -> block.tile().front[(Integer) args[0]];
                case "setLine" -> {
                    block.tile().front[(Integer) args[0]] = (String) args[1];
                    yield null;
                }
                case "getSide" -> side(args[0] == Side.BACK ? block.tile().back : block.tile().front);
                default -> UNHANDLED;
            };
        }

        private SignSide side(String[] lines) {
            ProxyState state = new ProxyState() {
                @Override
                Object answer(String name, Object[] args, Method method) {
                    return switch (name) {
                        case "getLines" -> lines.clone();
                        case "getLine" -> lines[(Integer) args[0]];
                        case "setLine" -> {
                            lines[(Integer) args[0]] = (String) args[1];
                            yield null;
                        }
                        default -> UNHANDLED;
                    };
                }

                @Override
                String describe() {
                    return "StandInSignSide" + List.of(lines);
                }
            };
            return state.bind(SignSide.class);
        }

        @Override
        String describe() {
            return "StandInBlockState{" + block + "," + data.getAsString() + "}";
        }
    }
}
