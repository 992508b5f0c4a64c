/*
 * Stand-in of Bukkit's Animals for the stand-in server, which implements it: an animal.
 */
package org.bukkit.entity;

public interface Animals extends Ageable {
}
