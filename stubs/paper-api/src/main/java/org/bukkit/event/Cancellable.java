/*
 * Stand-in of Bukkit's Cancellable for the stand-in server: an event whose outcome a listener can
 * cancel. Registered listeners with ignoreCancelled skip events that are already cancelled.
 */
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
