/*
 * Stand-in of Bukkit's Hoglin for the stand-in server, which implements it: a hoglin: a hostile
 * animal.
 */
package org.bukkit.entity;

public interface Hoglin extends Animals, Enemy {
}
