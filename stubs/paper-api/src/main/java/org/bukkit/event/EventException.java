/*
 * Stand-in of Bukkit's EventException for the stand-in server: thrown by an EventExecutor when the
 * listener method it calls fails; the cause is the listener's own exception.
 */
package org.bukkit.event;

public class EventException extends Exception {

    public EventException() {
        super();
    }

    public EventException(String message) {
        super(message);
    }

    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }
}
