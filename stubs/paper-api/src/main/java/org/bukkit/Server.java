/*
 * Stand-in of Bukkit's Server for the stand-in server, which implements it: players, worlds,
 * entities, the scheduler and plugin manager, inventories, boss bars and server facts.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.standin.SimpleBlockData;

public interface Server {

    String getName();

    // Implementation version text.
    String getVersion();

    // API version, e.g. "1.21.4-R0.1-SNAPSHOT".
    String getBukkitVersion();

    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    // The plugin command registered under this name or alias (also "plugin:name"), or null.
    PluginCommand getPluginCommand(String name);

    boolean isPrimaryThread();

    // Ticks since the server started.
    int getCurrentTick();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    // Online player whose name starts with the text (case-insensitive), the closest match first.
    Player getPlayer(String name);

    // Online player with exactly this name (case-insensitive).
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    // Known player with that name, or null; never creates a profile.
    OfflinePlayer getOfflinePlayerIfCached(String name);

    OfflinePlayer[] getOfflinePlayers();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    Entity getEntity(UUID id);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    BossBar createBossBar(String title, BarColor color, BarStyle style);

    // Parses "minecraft:name[key=value,...]"; IllegalArgumentException when it is not valid.
    default BlockData createBlockData(String data) {
        return SimpleBlockData.parse(data);
    }
}
