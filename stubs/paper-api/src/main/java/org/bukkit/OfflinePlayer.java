/*
 * Stand-in of Bukkit's OfflinePlayer for the stand-in server, which implements it: a player known
 * to the server whether or not they are online.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    // Null when the name was never seen.
    String getName();

    boolean isOnline();

    // The online player, or null when offline.
    Player getPlayer();

    boolean hasPlayedBefore();

    // Last known location; null when unknown.
    Location getLocation();
}
