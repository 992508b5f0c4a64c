/*
 * Stand-in of Bukkit's CommandExecutor for the stand-in server: runs a command. A false result
 * makes the command send its usage text.
 */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
