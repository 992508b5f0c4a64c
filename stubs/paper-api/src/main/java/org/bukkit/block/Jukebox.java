/*
 * Stand-in of Bukkit's Jukebox for the stand-in server, which implements it: whether a record is
 * inserted.
 */
package org.bukkit.block;

public interface Jukebox extends TileState {

    boolean hasRecord();
}
