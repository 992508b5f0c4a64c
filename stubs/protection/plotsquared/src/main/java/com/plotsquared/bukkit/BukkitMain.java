/*
 * Stand-in of PlotSquared's Bukkit plugin class for the stand-in server. Its console command
 * "plotworld <world>" makes the whole world a plot area. Plot areas are kept in memory only.
 */
package com.plotsquared.bukkit;

import com.plotsquared.core.PlotSquared;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitMain extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || Bukkit.getWorld(args[0]) == null) {
            sender.sendMessage("Usage: plotworld <world> (world must exist)");
            return true;
        }
        PlotSquared.get().getPlotAreaManager().addWorld(args[0]);
        sender.sendMessage(args[0] + " is now a plot world");
        return true;
    }
}
