/*
 * Stand-in of Bukkit's Zombie for the stand-in server: a zombie or one of its variants (husk,
 * drowned, zombie villager), which may be a baby.
 */
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
}
