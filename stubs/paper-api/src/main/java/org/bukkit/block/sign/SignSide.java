/*
 * Stand-in of Bukkit's SignSide for the stand-in server, which implements it: the four text lines
 * of one side of a sign.
 */
package org.bukkit.block.sign;

public interface SignSide {

    String[] getLines();
}
