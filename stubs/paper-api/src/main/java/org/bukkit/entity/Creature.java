/*
 * Stand-in of Bukkit's Creature for the stand-in server, which implements it: a mob that moves and
 * acts on its own (animals, monsters, villagers, golems).
 */
package org.bukkit.entity;

public interface Creature extends Mob {
}
