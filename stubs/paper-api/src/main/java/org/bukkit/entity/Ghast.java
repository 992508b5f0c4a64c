/*
 * Stand-in of Bukkit's Ghast for the stand-in server, which implements it: a ghast: hostile
 * without being a Monster.
 */
package org.bukkit.entity;

public interface Ghast extends Mob, Enemy {
}
