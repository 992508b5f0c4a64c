/*
 * Stand-in of Bukkit's Phantom for the stand-in server, which implements it: a phantom: hostile
 * without being a Monster.
 */
package org.bukkit.entity;

public interface Phantom extends Mob, Enemy {
}
