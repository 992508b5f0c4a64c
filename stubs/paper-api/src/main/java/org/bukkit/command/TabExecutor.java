/*
 * Stand-in of Bukkit's TabExecutor for the stand-in server: both runs and completes a command.
 * Every plugin is one, so a plugin command without its own executor falls back to its plugin.
 */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
