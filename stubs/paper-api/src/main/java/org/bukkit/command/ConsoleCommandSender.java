/*
 * Stand-in of Bukkit's ConsoleCommandSender for the stand-in server, which implements it: the
 * server console as a command sender.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
