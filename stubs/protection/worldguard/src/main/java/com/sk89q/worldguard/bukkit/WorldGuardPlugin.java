/*
 * Stand-in of WorldGuard's plugin class for the stand-in server. Its console command "rg" defines
 * a cuboid region ("rg define <id> <world> <x1> <y1> <z1> <x2> <y2> <z2>") or removes one
 * ("rg remove <id> <world>") in the world's region manager; regions are kept in memory only.
 */
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean define = args.length == 9 && args[0].equalsIgnoreCase("define");
        if (!define && !(args.length == 3 && args[0].equalsIgnoreCase("remove"))) {
            sender.sendMessage("Usage: rg define <id> <world> <x1> <y1> <z1> <x2> <y2> <z2> | rg remove <id> <world>");
            return true;
        }
        World world = Bukkit.getWorld(args[2]);
        if (world == null) {
            sender.sendMessage("Unknown world: " + args[2]);
            return true;
        }
        RegionManager regions = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        if (!define) {
            sender.sendMessage(regions.removeRegion(args[1]) == null ? "No region " + args[1] : "Removed region " + args[1]);
            return true;
        }
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[3 + i]);
        regions.addRegion(new ProtectedCuboidRegion(args[1], BlockVector3.at(c[0], c[1], c[2]), BlockVector3.at(c[3], c[4], c[5])));
        sender.sendMessage("Defined region " + args[1] + " in " + world.getName());
        return true;
    }
}
