/*
 * Stand-in of Bukkit's Steerable for the stand-in server: an animal a player steers once it wears
 * a saddle (pigs, striders).
 */
package org.bukkit.entity;

public interface Steerable extends Animals {

    boolean hasSaddle();
}
