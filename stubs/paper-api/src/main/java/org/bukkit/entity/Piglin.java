/*
 * Stand-in of Bukkit's Piglin for the stand-in server, which implements it: a piglin (not a piglin
 * brute), which barters for gold.
 */
package org.bukkit.entity;

public interface Piglin extends Monster, Ageable {
}
