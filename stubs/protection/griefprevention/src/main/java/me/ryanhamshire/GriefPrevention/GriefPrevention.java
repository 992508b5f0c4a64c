/*
 * Stand-in of GriefPrevention's plugin class for the stand-in server: the static instance, its
 * data store, and the console command "claim <world> <x1> <z1> <x2> <z2>", which adds a claim over
 * those columns from the bottom of the world to the sky. Claims are kept in memory only.
 */
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class GriefPrevention extends JavaPlugin {

    public static GriefPrevention instance;
    public DataStore dataStore;

    @Override
    public void onEnable() {
        instance = this;
        dataStore = new DataStore();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        World world = args.length == 5 ? Bukkit.getWorld(args[0]) : null;
        if (world == null) {
            sender.sendMessage("Usage: claim <world> <x1> <z1> <x2> <z2> (world must exist)");
            return true;
        }
        Claim claim = new Claim(world.getName(), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        dataStore.claims.add(claim);
        sender.sendMessage("Claimed " + claim);
        return true;
    }
}
