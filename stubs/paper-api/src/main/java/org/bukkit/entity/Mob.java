/*
 * Stand-in of Bukkit's Mob for the stand-in server: a living entity with AI, a target and a
 * pathfinder.
 */
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {

    // Null clears the target.
    void setTarget(LivingEntity target);

    Pathfinder getPathfinder();

    // An unaware mob does not move or act on its own.
    void setAware(boolean aware);

    boolean isAware();
}
