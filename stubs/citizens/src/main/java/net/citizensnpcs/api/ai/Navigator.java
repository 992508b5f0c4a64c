/*
 * Stand-in of a Citizens NPC's Navigator for the stand-in server. setTarget gives it a place to go;
 * each server tick (driven by the stand-in plugin) tick() moves the NPC's entity a walking step
 * (0.2 blocks) towards it over the ground: stepping up one block, falling down to the ground,
 * giving up when a wall blocks the way or the target is in another world. cancelNavigation stops.
 */
package net.citizensnpcs.api.ai;

import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class Navigator {

    private static final double STEP = 0.2;

    private final NPC npc;
    private Location target;

    public Navigator(NPC npc) {
        this.npc = npc;
    }

    public void setTarget(Location target) {
        this.target = target == null ? null : target.clone();
    }

    public void cancelNavigation() {
        target = null;
    }

    public boolean isNavigating() {
        return target != null;
    }

    public Location getTargetAsLocation() {
        return target == null ? null : target.clone();
    }

    // One tick of walking; called by the stand-in plugin for every NPC.
    public void tick() {
        if (target == null) return;
        Entity entity = npc.getEntity();
        if (!npc.isSpawned() || target.getWorld() != entity.getWorld()) {
            target = null;
            return;
        }
        Location at = entity.getLocation();
        double dx = target.getX() - at.getX();
        double dz = target.getZ() - at.getZ();
        double distance = Math.hypot(dx, dz);
        Location next = at.clone();
        if (distance <= STEP) {
            next.setX(target.getX());
            next.setZ(target.getZ());
            target = null;
        } else {
            next.setX(at.getX() + dx / distance * STEP);
            next.setZ(at.getZ() + dz / distance * STEP);
            next.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        }
        World world = entity.getWorld();
        int x = next.getBlockX();
        int y = next.getBlockY();
        int z = next.getBlockZ();
        if (!free(world, x, y, z)) {
            if (!free(world, x, y + 1, z)) {
                target = null;
                return;
            }
            y++;
        }
        while (y > world.getMinHeight() && !world.getType(x, y - 1, z).isSolid()) y--;
        if (y != at.getBlockY()) next.setY(y);
        entity.teleport(next);
    }

    // Room for a player-sized body (two blocks) with its feet at y.
    private static boolean free(World world, int x, int y, int z) {
        return !world.getType(x, y, z).isSolid() && !world.getType(x, y + 1, z).isSolid();
    }
}
