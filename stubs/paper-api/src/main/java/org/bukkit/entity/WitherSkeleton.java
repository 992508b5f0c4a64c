/*
 * Stand-in of Bukkit's WitherSkeleton for the stand-in server, which implements it: a wither
 * skeleton, so that spawning by this class gives one (as the plugin's justice guards need).
 */
package org.bukkit.entity;

public interface WitherSkeleton extends Monster {
}
