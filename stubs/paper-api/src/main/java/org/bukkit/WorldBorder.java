/*
 * Stand-in of Bukkit's WorldBorder for the stand-in server, which implements it: answers whether
 * a location lies inside the border.
 */
package org.bukkit;

public interface WorldBorder {

    boolean isInside(Location location);
}
