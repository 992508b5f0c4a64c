/*
 * Stand-in of Bukkit's TabCompleter for the stand-in server: offers completions for the argument
 * being typed (the last element of args); null lets the server choose.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
