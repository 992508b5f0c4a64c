/*
 * Stand-in of the Towny plugin class for the stand-in server. Its console command
 * "town new <name> <world> <x1> <z1> <x2> <z2>" founds a town on every 16x16 town block that the
 * block columns between the corners touch. Towns are kept in memory only.
 */
package com.palmergames.bukkit.towny;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Towny extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        World world = args.length == 7 && args[0].equalsIgnoreCase("new") ? Bukkit.getWorld(args[2]) : null;
        if (world == null) {
            sender.sendMessage("Usage: town new <name> <world> <x1> <z1> <x2> <z2> (world must exist)");
            return true;
        }
        int x1 = Integer.parseInt(args[3]), z1 = Integer.parseInt(args[4]);
        int x2 = Integer.parseInt(args[5]), z2 = Integer.parseInt(args[6]);
        int blocks = TownyAPI.getInstance().claim(args[1], world.getName(),
                Math.min(x1, x2) >> 4, Math.min(z1, z2) >> 4, Math.max(x1, x2) >> 4, Math.max(z1, z2) >> 4);
        sender.sendMessage("Town " + args[1] + " founded on " + blocks + " town block(s) in " + world.getName());
        return true;
    }
}
