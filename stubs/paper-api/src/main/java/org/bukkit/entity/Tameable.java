/*
 * Stand-in of Bukkit's Tameable for the stand-in server: an animal a player can tame.
 */
package org.bukkit.entity;

public interface Tameable extends Animals {

    boolean isTamed();
}
