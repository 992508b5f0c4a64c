/*
 * Stand-in of the Residence plugin class for the stand-in server: the instance, its residence
 * manager, and the console command "res create <name> <world> <x1> <y1> <z1> <x2> <y2> <z2>",
 * which adds a residence over that block box. Residences are kept in memory only.
 */
package com.bekvon.bukkit.residence;

import com.bekvon.bukkit.residence.protection.ResidenceManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Residence extends JavaPlugin {

    private static Residence instance;
    private final ResidenceManager residenceManager = new ResidenceManager();

    public static Residence getInstance() {
        return instance;
    }

    public ResidenceManager getResidenceManager() {
        return residenceManager;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        World world = args.length == 9 && args[0].equalsIgnoreCase("create") ? Bukkit.getWorld(args[2]) : null;
        if (world == null) {
            sender.sendMessage("Usage: res create <name> <world> <x1> <y1> <z1> <x2> <y2> <z2> (world must exist)");
            return true;
        }
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[3 + i]);
        residenceManager.addResidence(args[1], new Location(world, c[0], c[1], c[2]), new Location(world, c[3], c[4], c[5]));
        sender.sendMessage("Created residence " + args[1] + " in " + world.getName());
        return true;
    }
}
