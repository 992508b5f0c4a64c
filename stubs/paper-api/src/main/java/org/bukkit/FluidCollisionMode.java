/*
 * Stand-in of Bukkit's FluidCollisionMode for the stand-in server: whether a ray trace stops at
 * fluids never, only at source blocks, or always.
 */
package org.bukkit;

public enum FluidCollisionMode {
    NEVER,
    SOURCE_ONLY,
    ALWAYS
}
