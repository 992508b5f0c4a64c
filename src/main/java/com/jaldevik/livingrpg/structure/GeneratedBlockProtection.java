/*
 * Keeps an in-memory index, per world name, from packed block coordinates to the material a
 * generated structure placed there, and uses it to strip drops from, or report as vandalism,
 * breaks of those blocks. The index is built lazily from the repository, which also streams later
 * placements and removals through the ChangeListener callbacks; those callbacks do nothing until
 * loaded is true. A failed build sets loadFailed and leaves protection off until unload resets
 * both flags, which happens when the repository invalidates or the config switch is seen off.
 */
package com.jaldevik.livingrpg.structure;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.justice.JusticeManager;
import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Protects blocks placed by generated structures. With
 * {@code structures.protect-generated-blocks} on, breaking one drops nothing, is recorded as
 * vandalism, or both, depending on {@code structures.protect-generated-action}.
 */
public final class GeneratedBlockProtection implements Listener, GeneratedBlockRepository.ChangeListener {

    private static final String ADMIN_PERMISSION = "livingrpg.admin";
    private static final long NOTICE_COOLDOWN_MILLIS = 10_000L;

    private final LivingRPGPlugin plugin;
    private final GeneratedBlockRepository repository;
    private final JusticeManager justiceManager;
    /** world → packed coordinate → material that must still be there. */
    private final Map<String, Map<Long, Material>> index = new HashMap<>();
    /**
     * Last notice time per player in epoch millis; entries are dropped on quit so departed players
     * do not accumulate.
     */
    private final Map<UUID, Long> lastNotice = new HashMap<>();
    private boolean loaded;
    private boolean loadFailed;

    public GeneratedBlockProtection(LivingRPGPlugin plugin, GeneratedBlockRepository repository,
                                    JusticeManager justiceManager) {
        this.plugin = plugin;
        this.repository = repository;
        this.justiceManager = justiceManager;
        // Registering before any index exists is harmless because the callbacks return early while
        // loaded is false.
        repository.setChangeListener(this);
        // Build the index shortly after startup when protection is on.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (enabled()) {
                ensureLoaded();
            }
        }, 60L);
    }

    /**
     * HIGHEST runs before the MONITOR handlers, which then see the changed drops; ignoreCancelled
     * skips breaks already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled()) {
            if (loaded || loadFailed) {
                unload(); // protection was turned off: release the index
            }
            return;
        }
        if (!ensureLoaded()) {
            return; // index unavailable: allow the break unchanged
        }
        Block block = event.getBlock();
        Map<Long, Material> worldIndex = index.get(block.getWorld().getName());
        if (worldIndex == null) {
            return;
        }
        Material placed = worldIndex.get(pack(block.getX(), block.getY(), block.getZ()));
        if (placed == null || !stillPlaced(block.getType(), placed)) {
            return; // never generated, or already altered
        }

        Player player = event.getPlayer();
        if (isExempt(player)) {
            return;
        }

        // Unknown actions fall back to stripping drops only. Examples: "crime" records vandalism
        // and keeps drops, "both" does both, "no-drops" or any other word only strips drops.
        String action = plugin.getConfig().getString("structures.protect-generated-action", "no-drops");
        action = action == null ? "no-drops" : action.trim().toLowerCase(Locale.ROOT);
        boolean crime = action.equals("crime") || action.equals("both");
        boolean drops = !action.equals("crime");

        // Blocks BlockSafety reports as holding player value keep their drops, and the notice goes
        // out only when drops are actually stripped.
        if (drops && !BlockSafety.holdsPlayerValue(block)) {
            event.setDropItems(false);
            event.setExpToDrop(0);
            notice(player);
        }
        if (crime) {
            // Reported at the centre of the broken block.
            justiceManager.recordVandalism(player, block.getLocation().add(0.5, 0.5, 0.5));
        }
    }

    /** Drops broken blocks from the index. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBroken(BlockBreakEvent event) {
        // Runs after the HIGHEST handler and only for breaks that went through, so a cancelled
        // break keeps its entry.
        if (!loaded) {
            return;
        }
        Block block = event.getBlock();
        removed(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        lastNotice.remove(event.getPlayer().getUniqueId());
    }

    // ----- repository change stream -----------------------------------------------------

    @Override
    public void placed(String world, int x, int y, int z, String materialName) {
        if (!loaded || world == null || materialName == null) {
            return;
        }
        Material material = Material.matchMaterial(materialName);
        // Unknown names and air are never indexed, so breaks at those positions are never
        // protected.
        if (material == null || material.isAir()) {
            return;
        }
        index.computeIfAbsent(world, w -> new HashMap<>()).put(pack(x, y, z), material);
    }

    @Override
    public void removed(String world, int x, int y, int z) {
        if (!loaded || world == null) {
            return;
        }
        Map<Long, Material> worldIndex = index.get(world);
        if (worldIndex != null) {
            worldIndex.remove(pack(x, y, z));
        }
    }

    @Override
    public void invalidated() {
        // Resetting loadFailed too means the next protected break rebuilds the index from the
        // repository.
        unload();
    }

    // ----- the index ---------------------------------------------------------------------

    /** Builds the index on first demand; false when the store could not supply it. */
    private boolean ensureLoaded() {
        if (loaded) {
            return true;
        }
        if (loadFailed) {
            return false;
        }
        long started = System.nanoTime();
        // Clears anything left from a previous load before refilling.
        index.clear();
        loaded = true; // open before filling, so our own placement stream is accepted
        try {
            repository.forEachPlaced(this);
        } catch (RuntimeException error) {
            // A partial index is discarded, and loadFailed stops every later break from retrying
            // until unload runs.
            index.clear();
            loaded = false;
            loadFailed = true;
            plugin.getLogger().warning("Could not index generated blocks for "
                + "structures.protect-generated-blocks: " + error.getMessage());
            return false;
        }
        int count = 0;
        for (Map<Long, Material> worldIndex : index.values()) {
            count += worldIndex.size();
        }
        plugin.getLogger().info("Village protection: indexed " + count
            + " generated blocks in " + (System.nanoTime() - started) / 1_000_000L + " ms.");
        return true;
    }

    private void unload() {
        index.clear();
        loaded = false;
        loadFailed = false;
    }

    private boolean enabled() {
        return plugin.getConfig().getBoolean("structures.protect-generated-blocks", false);
    }

    private static boolean isExempt(Player player) {
        GameMode mode = player.getGameMode();
        return mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR
            || player.hasPermission("livingrpg.justice.bypass")
            || player.hasPermission(ADMIN_PERMISSION);
    }

    private void notice(Player player) {
        long now = System.currentTimeMillis();
        Long last = lastNotice.get(player.getUniqueId());
        // Example: a notice at 0 ms suppresses further notices to that player until 10,000 ms.
        if (last != null && now - last < NOTICE_COOLDOWN_MILLIS) {
            return; // rate-limited per player
        }
        lastNotice.put(player.getUniqueId(), now);
        player.sendMessage(plugin.languageService().text(player, "prefix")
            + plugin.languageService().text(player, "structure_block_protected"));
    }

    // x and z take 26 bits each, y the low 12 bits.
    private static long pack(int x, int y, int z) {
        // Each value is masked to its width, so negatives wrap: y = -64 is stored as 4032 and x =
        // -1 as 67,108,863.
        return (((long) x & 0x3FFFFFFL) << 38)
            | (((long) z & 0x3FFFFFFL) << 12)
            | ((long) y & 0xFFFL);
    }

    /**
     * Whether what was broken still amounts to what was placed: the same material, a dirt
     * variant of dirt, or a weathered form of the same copper block.
     */
    private static boolean stillPlaced(Material broken, Material placed) {
        if (broken == placed) {
            return true;
        }
        // Air means the block is already gone, so it no longer counts as placed.
        if (broken.isAir()) {
            return false;
        }
        // Dirt variants count as the same block.
        if (isDirtLike(broken) && isDirtLike(placed)) {
            return true;
        }
        // Removing the weathering prefixes makes, for example, EXPOSED_CUT_COPPER and
        // OXIDIZED_CUT_COPPER both compare as CUT_COPPER.
        String brokenName = unweathered(broken.name());
        String placedName = unweathered(placed.name());
        return brokenName.equals(placedName);
    }

    private static boolean isDirtLike(Material material) {
        return material == Material.DIRT || material == Material.GRASS_BLOCK
            || material == Material.FARMLAND || material == Material.DIRT_PATH
            || material == Material.MYCELIUM;
    }

    private static String unweathered(String name) {
        return name.replace("EXPOSED_", "")
            .replace("WEATHERED_", "")
            .replace("OXIDIZED_", "");
    }
}
