/*
 * Stand-in of Bukkit's Nameable for the stand-in server: an object with an optional custom name
 * (null when none is set).
 */
package org.bukkit;

public interface Nameable {

    String getCustomName();

    void setCustomName(String name);
}
