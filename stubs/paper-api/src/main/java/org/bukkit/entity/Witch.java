/*
 * Stand-in of Bukkit's Witch for the stand-in server, which implements it: a witch.
 */
package org.bukkit.entity;

public interface Witch extends Monster {
}
