/*
 * Stand-in of Bukkit's Event for the stand-in server: the base of every event. It knows whether
 * it is fired off the main thread and hands out the HandlerList of its concrete class.
 */
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    // True when the event is fired from a thread other than the server's main thread.
    public final boolean isAsynchronous() {
        return async;
    }

    // Tri-state answer of events such as PlayerInteractEvent: DENY blocks, ALLOW forces, DEFAULT
    // leaves it to the server.
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
