/*
 * Stand-in of Bukkit's Hanging for the stand-in server: an entity fixed to a block face (item
 * frames, paintings).
 */
package org.bukkit.entity;

import org.bukkit.material.Attachable;

public interface Hanging extends Entity, Attachable {
}
