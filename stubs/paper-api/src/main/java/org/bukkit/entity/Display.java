/*
 * Stand-in of Bukkit's Display for the stand-in server: a client-rendered display entity with a
 * billboard mode, view range and teleport interpolation.
 */
package org.bukkit.entity;

public interface Display extends Entity {

    void setBillboard(Billboard billboard);

    // Ticks over which a teleport is interpolated on the client (0 to 59).
    void setTeleportDuration(int duration);

    // Multiplier of the base view distance.
    void setViewRange(float range);

    // Which axes the display turns around to face the viewer.
    enum Billboard {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }
}
