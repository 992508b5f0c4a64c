/*
 * Stand-in of Bukkit's Permissible for the stand-in server: something whose permissions can be
 * asked for by name (players, the console, every command sender).
 */
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String name);
}
