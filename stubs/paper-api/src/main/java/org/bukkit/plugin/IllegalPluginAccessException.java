/*
 * Stand-in of Bukkit's IllegalPluginAccessException for the stand-in server: thrown when a
 * disabled plugin asks for something only an enabled plugin may do, such as scheduling a task or
 * registering a listener.
 */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException() {
        super();
    }

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
