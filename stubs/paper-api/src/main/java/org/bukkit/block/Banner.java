/*
 * Stand-in of Bukkit's Banner for the stand-in server, which implements it: a banner block with
 * its list of layered patterns.
 */
package org.bukkit.block;

import java.util.List;

import org.bukkit.block.banner.Pattern;

public interface Banner extends TileState {

    List<Pattern> getPatterns();
}
