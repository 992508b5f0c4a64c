/*
 * Stand-in of Bukkit's Sign for the stand-in server, which implements it: the text of both sides
 * of a sign; getLines() is the front side.
 */
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {

    String[] getLines();

    SignSide getSide(Side side);
}
