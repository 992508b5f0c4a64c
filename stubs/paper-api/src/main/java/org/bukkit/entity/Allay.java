/*
 * Stand-in of Bukkit's Allay for the stand-in server, which implements it: an allay, which can
 * take items from players.
 */
package org.bukkit.entity;

public interface Allay extends Creature {
}
