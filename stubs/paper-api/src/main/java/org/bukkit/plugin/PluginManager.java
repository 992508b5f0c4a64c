/*
 * Stand-in of Bukkit's PluginManager for the stand-in server, which implements it: looks up loaded
 * plugins, disables them, registers listeners into the events' HandlerLists and fires events to
 * them in priority order.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {

    // The loaded plugin with this name (case-sensitive), or null.
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    // True when a plugin with this name is loaded and enabled.
    boolean isPluginEnabled(String name);

    void disablePlugin(Plugin plugin);

    // Fires the event to every registered listener of its HandlerList, in priority order. An
    // event that is not asynchronous must be fired on the main thread, an asynchronous one off it
    // (IllegalStateException otherwise).
    void callEvent(Event event);

    // Registers every @EventHandler method of the listener.
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
}
