/*
 * Stand-in of Bukkit's Listener for the stand-in server: marks a class whose @EventHandler
 * methods are registered with PluginManager.registerEvents.
 */
package org.bukkit.event;

public interface Listener {
}
