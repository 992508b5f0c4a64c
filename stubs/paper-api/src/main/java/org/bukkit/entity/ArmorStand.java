/*
 * Stand-in of Bukkit's ArmorStand for the stand-in server, which implements it: an armour stand.
 */
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
