/*
 * Stand-in of Bukkit's CommandSender for the stand-in server, which implements it: whoever runs a
 * command (a player, the console). It receives legacy text messages and, as an adventure
 * Audience, components; it has a name and permissions.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    void sendMessage(String message);

    Server getServer();

    String getName();
}
