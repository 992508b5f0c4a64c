/*
 * Stand-in of Bukkit's Monster for the stand-in server, which implements it: a hostile creature
 * (zombies, skeletons, spiders...).
 */
package org.bukkit.entity;

public interface Monster extends Creature, Enemy {
}
