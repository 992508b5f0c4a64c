/*
 * Stand-in of Bukkit's Ageable for the stand-in server: a creature that is either a baby or an
 * adult.
 */
package org.bukkit.entity;

public interface Ageable extends Creature {

    void setAdult();

    void setBaby();
}
