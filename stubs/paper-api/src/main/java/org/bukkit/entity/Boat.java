/*
 * Stand-in of Bukkit's Boat for the stand-in server, which implements it: a boat.
 */
package org.bukkit.entity;

public interface Boat extends Entity {
}
