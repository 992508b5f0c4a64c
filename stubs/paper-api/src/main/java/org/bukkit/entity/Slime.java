/*
 * Stand-in of Bukkit's Slime for the stand-in server, which implements it: a slime or magma cube:
 * hostile without being a Monster.
 */
package org.bukkit.entity;

public interface Slime extends Mob, Enemy {
}
