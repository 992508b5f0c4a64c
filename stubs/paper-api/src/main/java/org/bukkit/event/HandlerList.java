/*
 * Stand-in of Bukkit's HandlerList for the stand-in server: the registered listeners of one event
 * class (the class that declares the static getHandlerList), kept per priority. Every HandlerList
 * created is also remembered in a static list so that all listeners of a plugin or listener object
 * can be found or removed at once. getRegisteredListeners returns a cached array sorted by
 * priority, rebuilt after each change; all access is synchronized on the list.
 */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> bySlot = new EnumMap<>(EventPriority.class);
    // Null when a change has been made since the array was last built.
    private RegisteredListener[] baked;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) bySlot.put(priority, new ArrayList<>());
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = bySlot.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority "
                    + listener.getPriority());
        }
        slot.add(listener);
        baked = null;
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (bySlot.get(listener.getPriority()).remove(listener)) baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> slot : bySlot.values()) {
            changed |= slot.removeIf(listener -> listener.getPlugin().equals(plugin));
        }
        if (changed) baked = null;
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> slot : bySlot.values()) {
            changed |= slot.removeIf(registered -> registered.getListener().equals(listener));
        }
        if (changed) baked = null;
    }

    // All registrations in the order they run: by priority slot, then by registration order.
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> all = new ArrayList<>();
            for (EventPriority priority : EventPriority.values()) all.addAll(bySlot.get(priority));
            baked = all.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (ALL_LISTS) {
            return new ArrayList<>(ALL_LISTS);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : getHandlerLists()) list.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : getHandlerLists()) list.unregister(listener);
    }
}
