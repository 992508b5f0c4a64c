/*
 * Stand-in of Bukkit's legacy material Attachable for the stand-in server: the face of the block
 * something (a hanging entity) is attached to.
 */
package org.bukkit.material;

import org.bukkit.block.BlockFace;

public interface Attachable {

    BlockFace getAttachedFace();
}
