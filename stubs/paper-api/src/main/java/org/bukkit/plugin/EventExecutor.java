/*
 * Stand-in of Bukkit's EventExecutor for the stand-in server: delivers one event to one listener.
 * create builds the executor of an @EventHandler method; it ignores events that are not of the
 * method's event class, which happens when that class shares the HandlerList of a superclass.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;

    static EventExecutor create(Method method, Class<? extends Event> eventClass) {
        // Listener classes are often private nested classes, so their public methods still need
        // access to be granted.
        method.setAccessible(true);
        return (listener, event) -> {
            if (!eventClass.isInstance(event)) return;
            try {
                method.invoke(listener, event);
            } catch (InvocationTargetException e) {
                throw new EventException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new EventException(e);
            }
        };
    }
}
