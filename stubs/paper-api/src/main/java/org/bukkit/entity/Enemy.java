/*
 * Stand-in of Bukkit's Enemy for the stand-in server, which implements it: a hostile entity,
 * whether or not it is a Monster (slimes, ghasts, hoglins...).
 */
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
