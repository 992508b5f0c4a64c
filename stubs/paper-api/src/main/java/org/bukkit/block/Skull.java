/*
 * Stand-in of Bukkit's Skull for the stand-in server, which implements it: whether a head has an
 * owner profile.
 */
package org.bukkit.block;

public interface Skull extends TileState {

    boolean hasOwner();
}
