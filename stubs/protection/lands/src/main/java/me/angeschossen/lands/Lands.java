/*
 * Stand-in of the Lands plugin class for the stand-in server. Its console command
 * "lands claim <land> <world> <x1> <z1> <x2> <z2>" claims for the named land every chunk that the
 * block columns between the corners touch. Claims are kept in memory only.
 */
package me.angeschossen.lands;

import me.angeschossen.lands.api.LandsIntegration;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class Lands extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        World world = args.length == 7 && args[0].equalsIgnoreCase("claim") ? Bukkit.getWorld(args[2]) : null;
        if (world == null) {
            sender.sendMessage("Usage: lands claim <land> <world> <x1> <z1> <x2> <z2> (world must exist)");
            return true;
        }
        int x1 = Integer.parseInt(args[3]), z1 = Integer.parseInt(args[4]);
        int x2 = Integer.parseInt(args[5]), z2 = Integer.parseInt(args[6]);
        int chunks = LandsIntegration.of(this).claim(args[1], world.getName(),
                Math.min(x1, x2) >> 4, Math.min(z1, z2) >> 4, Math.max(x1, x2) >> 4, Math.max(z1, z2) >> 4);
        sender.sendMessage("Land " + args[1] + " claimed " + chunks + " chunk(s) in " + world.getName());
        return true;
    }
}
