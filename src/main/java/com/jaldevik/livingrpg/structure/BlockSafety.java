/*
 * Answers whether structure generation may place blocks over a given block or box, by combining
 * material-name matching, live block-entity contents, nearby entities and an external protection
 * check. areaIsSafe is the main path: it clamps the box, consults ProtectionHook, requires loaded
 * chunks, asks hasPlayerEntities, then walks every block through isProtected, blocksConstruction
 * and looksArtificial. Material verdicts are memoized forever in two concurrent maps.
 * Entity-occupied block keys are memoized per chunk in ENTITY_BLOCKS and discarded whenever
 * protectEntities sees a new tick, so every entity lookup must go through protectEntities first.
 * All members are static and the class cannot be instantiated.
 */
package com.jaldevik.livingrpg.structure;

import com.jaldevik.livingrpg.integration.ProtectionHook;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Campfire;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.TileState;
import org.bukkit.block.data.type.Lectern;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Steerable;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

// Decides which blocks and areas structures may build over.
public final class BlockSafety {

    /**
     * Checked before any name matching, so these materials are never built over; SPAWNER listed
     * here means spawners pass isProtected without a block-state lookup.
     */
    private static final Set<Material> ALWAYS_PROTECTED = Set.of(
            Material.BEDROCK,
            Material.END_PORTAL_FRAME, Material.END_PORTAL, Material.END_GATEWAY,
            Material.NETHER_PORTAL, Material.REINFORCED_DEEPSLATE,
            Material.SPAWNER);

    // Substring hints that almost always mean a block entity.
    private static final String[] TILE_HINTS = {
            "CHEST", "BARREL", "FURNACE", "SMOKER", "HOPPER", "DROPPER", "DISPENSER",
            "SHULKER", "SIGN", "BANNER", "_BED", "SPAWNER", "BEEHIVE", "BEE_NEST",
            "LECTERN", "CAMPFIRE", "BREWING", "BEACON", "CONDUIT", "JUKEBOX",
            "COMMAND", "STRUCTURE_BLOCK", "SKULL", "HEAD", "BOOKSHELF", "DECORATED_POT",
            "CRAFTER", "VAULT", "ENCHANTING_TABLE", "BELL", "COMPARATOR", "DAYLIGHT",
            "SCULK", "SUSPICIOUS", "JIGSAW", "_SHELF", "GOLEM_STATUE", "TRIAL_SPAWNER",
            "CREAKING_HEART"};

    // Substring hints for materials players build with.
    private static final String[] ARTIFICIAL_HINTS = {
            "PLANKS", "GLASS", "TORCH", "LANTERN", "CARPET", "WOOL", "CONCRETE",
            "_DOOR", "TRAPDOOR", "RAIL", "CRAFTING_TABLE", "LADDER", "SIGN", "BANNER",
            "BOOKSHELF", "_STAIRS", "_SLAB", "FENCE", "SMOOTH_", "IRON_BARS", "_BED",
            "FURNACE", "CHEST", "BARREL", "COBBLESTONE", "COBBLED_", "BRICK",
            "CHISELED_", "POLISHED_", "CUT_", "STRIPPED_", "GLAZED_TERRACOTTA",
            "OBSIDIAN", "FARMLAND", "PISTON", "OBSERVER", "REPEATER", "COMPARATOR",
            "LEVER", "_BUTTON", "PRESSURE_PLATE", "HOPPER", "DISPENSER", "DROPPER",
            "REDSTONE_WIRE", "REDSTONE_TORCH", "REDSTONE_LAMP", "REDSTONE_BLOCK",
            "DAYLIGHT_DETECTOR", "TRIPWIRE_HOOK", "NOTE_BLOCK", "CRAFTER", "_SHELF",
            "ANVIL", "SMITHING_TABLE", "LOOM", "CARTOGRAPHY_TABLE", "FLETCHING_TABLE",
            "GRINDSTONE", "STONECUTTER", "COMPOSTER", "CAULDRON", "BREWING_STAND",
            "ENCHANTING_TABLE", "FLOWER_POT", "POTTED_", "HAY_BLOCK", "SCAFFOLDING",
            "END_ROD", "LIGHTNING_ROD", "BEACON", "JUKEBOX", "CHAIN", "QUARTZ_",
            "BELL", "LECTERN", "BEEHIVE", "SHULKER_BOX", "WAXED_", "COPPER_BULB",
            "COPPER_GRATE", "GOLEM_STATUE"};

    // Man-made blocks whose name contains no usual hint.
    private static final Set<String> ARTIFICIAL_EXACT = Set.of(
            "IRON_BLOCK", "GOLD_BLOCK", "DIAMOND_BLOCK", "EMERALD_BLOCK", "LAPIS_BLOCK",
            "COAL_BLOCK", "NETHERITE_BLOCK", "COPPER_BLOCK", "EXPOSED_COPPER",
            "WEATHERED_COPPER", "OXIDIZED_COPPER", "TARGET", "SLIME_BLOCK",
            "HONEY_BLOCK", "DRIED_KELP_BLOCK", "PACKED_MUD", "SEA_LANTERN");

    // Names that occur in nature and never count as artificial.
    private static final Set<String> NATURAL_EXCEPTIONS = Set.of(
            "SMOOTH_BASALT", "POLISHED_BASALT",
            "RAW_IRON_BLOCK", "RAW_GOLD_BLOCK", "RAW_COPPER_BLOCK",
            "SUSPICIOUS_GRAVEL", "SUSPICIOUS_SAND", "NETHER_QUARTZ_ORE");

    // Blocks that stop new structures.
    private static final Set<Material> BUILD_BLOCKERS = Set.of(
            Material.CHEST, Material.TRAPPED_CHEST, Material.ENDER_CHEST,
            Material.BEACON, Material.CONDUIT);

    // Per-material answers: the matching gets called on hot paths.
    private static final Map<Material, Boolean> ARTIFICIAL_CACHE = new ConcurrentHashMap<>();
    private static final Map<Material, Boolean> TILE_CACHE = new ConcurrentHashMap<>();

    private BlockSafety() {}

    /**
     * Air is never protected. The couldBeTile name filter runs before getState, so most natural
     * blocks are rejected without touching block state; a name that merely contains a hint still
     * needs a real TileState to count.
     */
    public static boolean isProtected(Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;
        if (ALWAYS_PROTECTED.contains(type)) return true;
        if (!couldBeTile(type)) return false;
        // Live state, no snapshot copy.
        return block.getState(false) instanceof TileState;
    }

    /**
     * Null and air never block. Beyond the two fixed sets, suffixes catch every bed colour, every
     * shulker box colour and copper chest variants; e.g. RED_BED ends with _BED, while BEDROCK is
     * caught by ALWAYS_PROTECTED instead.
     */
    public static boolean blocksConstruction(Material material) {
        if (material == null || material.isAir()) return false;
        if (ALWAYS_PROTECTED.contains(material) || BUILD_BLOCKERS.contains(material)) {
            return true;
        }
        String name = material.name();
        return name.endsWith("_BED")
                || name.endsWith("SHULKER_BOX") || name.endsWith("COPPER_CHEST");
    }

    // Ground a structure should not rest on.
    public static boolean isUnstableGround(Material material) {
        // Plain substring tests, so variants match too: OAK_LOG, STRIPPED_BIRCH_WOOD, BLUE_ICE and
        // POWDER_SNOW all count. Unlike blocksConstruction, a null material throws here.
        String name = material.name();
        return name.contains("LEAVES") || name.contains("LOG") || name.contains("WOOD")
                || name.contains("WATER") || name.contains("LAVA") || name.contains("MAGMA")
                || name.contains("ICE") || name.contains("SNOW") || name.contains("CACTUS");
    }

    // True for blocks holding something a player put there, or touched by a player entity.
    public static boolean holdsPlayerValue(Block block) {
        // Runs before the air check, so an air block occupied by a tamed animal or an armor stand
        // still reports true.
        if (touchesPlayerEntity(block)) return true;

        Material type = block.getType();
        if (type.isAir()) return false;

        // Always valuable, whatever their contents.
        String typeName = type.name();
        if (typeName.endsWith("SHULKER_BOX")
                || type == Material.ENDER_CHEST
                || type == Material.BEACON || type == Material.CONDUIT) {
            return true;
        }
        // Read from block data rather than block state, so a lectern holding a book counts without
        // a state lookup.
        if (type == Material.LECTERN
                && block.getBlockData() instanceof Lectern lectern
                && lectern.hasBook()) {
            return true;
        }
        // The remaining checks need a block entity; names without a tile hint stop here as false.
        if (!couldBeTile(type)) return false;

        var state = block.getState(false);
        if (state instanceof BlockInventoryHolder holder
                && !holder.getInventory().isEmpty()) return true;
        if (state instanceof Jukebox jukebox && jukebox.hasRecord()) return true;
        if (state instanceof Campfire campfire && campfireHasItems(campfire)) {
            return true;
        }
        if (state instanceof Sign sign && signHasText(sign)) return true;
        if (state instanceof Banner banner && !banner.getPatterns().isEmpty()) {
            return true;
        }
        // Player heads count even without an owner profile, e.g. PLAYER_WALL_HEAD, while other
        // skull types need an owner.
        if (state instanceof Skull skull
                && (skull.hasOwner() || typeName.startsWith("PLAYER_"))) return true;
        return false;
    }

    /**
     * Any non-null, non-air slot counts; an empty campfire returns false only after checking every
     * slot up to getSize.
     */
    private static boolean campfireHasItems(Campfire campfire) {
        for (int i = 0; i < campfire.getSize(); i++) {
            var item = campfire.getItem(i);
            if (item != null && !item.getType().isAir()) return true;
        }
        return false;
    }

    /**
     * Checks both sides through the per-side API; on servers where that API is missing, the
     * resulting error drops to the single-sided getLines. Null or blank lines never count as text.
     */
    private static boolean signHasText(Sign sign) {
        try {
            for (var side : Side.values()) {
                for (String line : sign.getSide(side).getLines()) {
                    if (line != null && !line.isBlank()) return true;
                }
            }
            return false;
        } catch (NoSuchMethodError | NoClassDefFoundError legacyServer) {
            for (String line : sign.getLines()) {
                if (line != null && !line.isBlank()) return true;
            }
            return false;
        }
    }

    /**
     * Same check with players themselves ignored, so only owned or placed entities make the area
     * fail.
     */
    public static boolean areaIsSafe(World world, int x1, int y1, int z1, int x2, int y2, int z2,
                                     int maxArtificialBlocks) {
        return areaIsSafe(world, x1, y1, z1, x2, y2, z2, maxArtificialBlocks, false);
    }

    // True when the area may be modified, is fully loaded, holds no player entities
    // or protected blocks, and has at most maxArtificialBlocks artificial blocks.
    // includePlayers also lets players themselves make the area unsafe.
    public static boolean areaIsSafe(World world, int x1, int y1, int z1, int x2, int y2, int z2,
                                     int maxArtificialBlocks, boolean includePlayers) {
        // Corners may arrive in any order. Y is clamped into the world's build range, so a box
        // wholly above the ceiling gets minY greater than maxY and its block loop scans nothing.
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        int minY = Math.max(world.getMinHeight(), Math.min(y1, y2));
        int maxY = Math.min(world.getMaxHeight() - 1, Math.max(y1, y2));

        // The external protection check runs first, before any chunk or block is read.
        if (!ProtectionHook
                .canModifyArea(world, minX, minY, minZ, maxX, maxY, maxZ)) return false;

        // Never load chunks: any unloaded chunk makes the area unsafe.
        for (int cx = minX; cx <= maxX; cx += 16) {
            for (int cz = minZ; cz <= maxZ; cz += 16) {
                if (!world.isChunkLoaded(cx >> 4, cz >> 4)) return false;
            }
        }
        // Stepping by 16 from minX can stop short of the chunk holding the far corner, so that
        // corner is tested on its own; e.g. minX 15 and maxX 32 visit x 15 and 31 (chunks 0 and
        // 1), and this line adds chunk 2.
        if (!world.isChunkLoaded(maxX >> 4, maxZ >> 4)) return false;
        // Entities are checked before the block walk, so a box containing a player entity fails
        // without reading any block.
        if (hasPlayerEntities(world, minX, minY, minZ, maxX, maxY, maxZ, includePlayers)) return false;

        int artificial = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Tests every column's own chunk, including any the coarser loop above did not
                // reach, so getBlockAt below never loads a chunk.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
                for (int y = minY; y <= maxY; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type.isAir()) continue;
                    // Protected or construction-blocking blocks fail at once, whatever is left of
                    // the artificial budget.
                    if (isProtected(block) || blocksConstruction(type)) return false;
                    // The count increments before comparing, so with maxArtificialBlocks 2 the
                    // third artificial block fails and with 0 the first one does.
                    if (looksArtificial(block, type) && ++artificial > maxArtificialBlocks) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // True when a player entity is in or next to the block range.
    // Players themselves count only with includePlayers.
    public static boolean hasPlayerEntities(World world, int minX, int minY, int minZ,
                                            int maxX, int maxY, int maxZ,
                                            boolean includePlayers) {
        // A null world or disabled entity protection means no entity ever blocks. Calling
        // protectEntities also refreshes the per-tick cache.
        if (world == null || !protectEntities()) return false;
        // Slightly enlarged box around the block range.
        for (var entity : world.getNearbyEntities(new BoundingBox(
                minX - 1, minY - 1, minZ - 1, maxX + 2, maxY + 2, maxZ + 2))) {
            // The box runs from one below each minimum to two above each maximum; since block maxX
            // spans up to maxX + 1, that leaves one block of margin on every side, e.g. blocks 0
            // to 4 give x from -1 to 6.
            if (!includePlayers && entity instanceof Player) continue;
            if (isPlayerEntity(entity)) return true;
        }
        return false;
    }

    // Players, and entities players own or placed. NPCs and entities carrying
    // this plugin's marker don't count.
    public static boolean isPlayerEntity(Entity entity) {
        // Dead entities, entities with NPC metadata and entities carrying any key in this plugin's
        // namespace are excluded before any type test, so an NPC that is a Player does not count.
        if (entity == null || entity.isDead()) return false;
        if (entity.hasMetadata("NPC") || hasOwnMarker(entity)) return false;
        if (entity instanceof Player || entity instanceof ArmorStand
                || entity instanceof Hanging) return true;
        if (entity instanceof Tameable tameable && tameable.isTamed()) {
            return true;
        }
        // Horses count only when saddled; an unsaddled horse falls through to the leash and name
        // test.
        if (entity instanceof AbstractHorse horse
                && horse.getInventory().getSaddle() != null) return true;
        if (entity instanceof Steerable steerable && steerable.hasSaddle()) {
            return true;
        }
        if (entity instanceof Boat) return true;
        // The leash test comes before the monster rule, so a leashed monster counts while a merely
        // named monster does not.
        if (entity instanceof LivingEntity living) {
            if (living.isLeashed()) return true;
            // Named non-monsters count as kept by a player.
            return !(entity instanceof Monster)
                    && entity.getCustomName() != null;
        }
        return false;
    }

    // Checks the block's chunk, plus neighbouring chunks when the block lies
    // within two blocks of a chunk edge.
    public static boolean touchesPlayerEntity(Block block) {
        // Must come first: it clears ENTITY_BLOCKS on a new tick, so reading the cache before it
        // could return last tick's positions.
        if (!protectEntities()) return false;
        var world = block.getWorld();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        // Packed the same way as scanChunk's keys, so the set lookup matches exact coordinates.
        long key = blockKey(x, y, z);
        int cx = x >> 4, cz = z >> 4;
        // x & 15 is the offset inside the chunk even for negatives: x -1 gives offset 15 in chunk
        // -1, so chunk 0 is added; x 17 gives offset 1 in chunk 1, so chunk 0 is added. Offsets 2
        // to 13 examine one chunk only.
        int from = (x & 15) <= 1 ? -1 : 0, to = (x & 15) >= 14 ? 1 : 0;
        int fromZ = (z & 15) <= 1 ? -1 : 0, toZ = (z & 15) >= 14 ? 1 : 0;
        var worldId = world.getUID();
        for (int dx = from; dx <= to; dx++) {
            for (int dz = fromZ; dz <= toZ; dz++) {
                var ref = new ChunkRef(worldId, cx + dx, cz + dz);
                var blocks = ENTITY_BLOCKS.get(ref);
                if (blocks == null) {
                    // Unloaded chunks are skipped.
                    if (!world.isChunkLoaded(ref.x(), ref.z())) continue;
                    blocks = scanChunk(world, ref.x(), ref.z());
                    // Even an empty result is stored, so a chunk without player entities is
                    // scanned at most once per tick.
                    ENTITY_BLOCKS.put(ref, blocks);
                }
                if (blocks.contains(key)) return true;
            }
        }
        return false;
    }

    // The player-entity blocks of one chunk, packed as keys.
    private static Set<Long> scanChunk(World world, int cx, int cz) {
        // Stays null until the first matching entity, so chunks without one share the immutable
        // empty set.
        Set<Long> result = null;
        for (var entity : world.getChunkAt(cx, cz).getEntities()) {
            if (!isPlayerEntity(entity)) continue;
            if (result == null) result = new HashSet<>();
            var box = entity.getBoundingBox();
            // Max edges shrink slightly so a box ending on a block boundary
            // doesn't claim the next block.
            int miX = floor(box.getMinX()), miY = floor(box.getMinY()),
                    miZ = floor(box.getMinZ());
            // E.g. an armor stand spanning x 1.0 to 2.0 yields miX 1 and maX 1, not 2. Math.max
            // keeps the range non-empty for boxes thinner than the offset.
            int maX = Math.max(miX, floor(box.getMaxX() - 1e-4));
            int maY = Math.max(miY, floor(box.getMaxY() - 1e-4));
            int maZ = Math.max(miZ, floor(box.getMaxZ() - 1e-4));
            // Null for entities that are not Hanging, which skips the attachment keys below.
            BlockFace attachedFace = entity instanceof Hanging hanging
                    ? hanging.getAttachedFace() : null;
            // Non-players also claim the block below them.
            int minY = entity instanceof Player ? miY : miY - 1;
            for (int x = miX; x <= maX; x++) {
                for (int z = miZ; z <= maZ; z++) {
                    for (int y = minY; y <= maY; y++) {
                        result.add(blockKey(x, y, z));
                        if (attachedFace != null) {
                            // Also the block a hanging entity is attached to.
                            result.add(blockKey(x + attachedFace.getModX(),
                                    y + attachedFace.getModY(),
                                    z + attachedFace.getModZ()));
                        }
                    }
                }
            }
        }
        return result == null ? Set.of() : result;
    }

    private static boolean looksArtificial(Block block, Material material) {
        // Only the name-based verdict is cached; the terracotta test depends on the block's biome,
        // so it runs on every call.
        Boolean cached = ARTIFICIAL_CACHE.get(material);
        if (cached == null) {
            cached = computeArtificial(material.name());
            ARTIFICIAL_CACHE.put(material, cached);
        }
        if (cached) return true;
        // Terracotta is natural only in badlands.
        String name = material.name();
        // Plain coloured terracotta matches no hint and lands here; GLAZED_TERRACOTTA has already
        // returned true through the cache.
        if (name.endsWith("TERRACOTTA")) {
            return !inBadlands(block);
        }
        return false;
    }

    /**
     * Order matters: the exceptions run before the hints, so SMOOTH_BASALT escapes SMOOTH_ and
     * NETHER_QUARTZ_ORE escapes QUARTZ_. The _WALL suffix catches walls whose name has no other
     * hint, such as BLACKSTONE_WALL.
     */
    private static boolean computeArtificial(String name) {
        if (NATURAL_EXCEPTIONS.contains(name)) return false;
        if (ARTIFICIAL_EXACT.contains(name)) return true;
        if (name.endsWith("_WALL")) return true;
        for (String hint : ARTIFICIAL_HINTS) {
            if (name.contains(hint)) return true;
        }
        return false;
    }

    // An unreadable biome counts as badlands.
    private static boolean inBadlands(Block block) {
        try {
            // Matches on the biome key's path, so e.g. wooded_badlands or eroded_badlands count.
            // Any failure returns true, which makes terracotta count as natural.
            String key = block.getBiome().getKey().getKey();
            return key.contains("badlands") || key.contains("mesa");
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /**
     * Both positive and negative results are cached per material, so a name is normally matched
     * against TILE_HINTS once.
     */
    private static boolean couldBeTile(Material material) {
        Boolean cached = TILE_CACHE.get(material);
        if (cached != null) return cached;
        String name = material.name();
        boolean result = false;
        for (String hint : TILE_HINTS) {
            if (name.contains(hint)) {
                result = true;
                break;
            }
        }
        TILE_CACHE.put(material, result);
        return result;
    }

    private static boolean hasOwnMarker(Entity entity) {
        // Any persistent-data key in this plugin's lowercase namespace marks the entity as the
        // plugin's own; a runtime failure reading the container counts as unmarked.
        String ns = ownNamespace();
        try {
            for (NamespacedKey key
                    : entity.getPersistentDataContainer().getKeys()) {
                if (key.getNamespace().equals(ns)) return true;
            }
            return false;
        } catch (RuntimeException legacyServer) {
            return false;
        }
    }

    /**
     * Computed on first use and then kept; a null plugin falls back to the fixed livingrpg
     * namespace.
     */
    private static String ownNamespace;

    private static String ownNamespace() {
        if (ownNamespace == null) {
            JavaPlugin plugin = plugin();
            ownNamespace = plugin == null ? "livingrpg"
                    : plugin.getName().toLowerCase(Locale.ROOT);
        }
        return ownNamespace;
    }

    // The config is read at most once per tick.
    private static long entityCacheStamp = Long.MIN_VALUE;
    /**
     * Starts true, matching the config default, and is refreshed at most once per tick stamp.
     */
    private static boolean protectEntitiesCached = true;

    private static boolean protectEntities() {
        // Since entityCacheStamp starts at Long.MIN_VALUE, the first call always refreshes.
        long tick = currentTick();
        if (tick != entityCacheStamp) {
            entityCacheStamp = tick;
            // The entity block cache lives for one tick.
            ENTITY_BLOCKS.clear();
            JavaPlugin plugin = plugin();
            // A missing plugin leaves entity protection on.
            protectEntitiesCached = plugin == null
                    || plugin.getConfig().getBoolean("structures.protect-entities", true);
        }
        return protectEntitiesCached;
    }

    private static long currentTick() {
        try {
            return Bukkit.getCurrentTick();
        } catch (NoSuchMethodError | RuntimeException legacyServer) {
            return System.nanoTime() / 50_000_000L; // 50 ms windows without the API
        }
    }

    /**
     * Any runtime or linkage failure from the lookup yields null, and callers then fall back to
     * defaults.
     */
    private static JavaPlugin plugin() {
        try {
            return JavaPlugin.getProvidingPlugin(BlockSafety.class);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The world UUID keeps equal chunk coordinates in different worlds apart.
     */
    private record ChunkRef(UUID world, int x, int z) {}

    /**
     * Per chunk, the block keys occupied by player entities; cleared by protectEntities on each
     * new tick.
     */
    private static final Map<ChunkRef, Set<Long>> ENTITY_BLOCKS =
            new HashMap<>();

    // floor, not a cast: -0.2 must not collapse onto block 0.
    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    // 26 bits of x and z, 12 bits of y.
    private static long blockKey(int x, int y, int z) {
        // x and z keep their low 26 bits and y its low 12, placed in bits 0-25, 26-51 and 52-63.
        // E.g. (1, 2, 3) gives 1 | 3 << 26 | 2 << 52, and x -1 becomes 0x3FFFFFF. Coordinates
        // equal modulo 2^26, or y modulo 4096, share a key.
        return ((long) (x & 0x3FFFFFF))
                | (((long) (z & 0x3FFFFFF)) << 26)
                | (((long) (y & 0xFFF)) << 52);
    }
}
