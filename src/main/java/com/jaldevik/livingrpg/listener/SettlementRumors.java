/*
 * Groups living NPCs into settlements and finds the nearest other settlement in a distance ring,
 * so rumor text can name a place elsewhere. NPCs are grouped by settlement id when one is set.
 * Otherwise, NPCs with a structure id are grouped by a 64-block cell of their position. Each group
 * with at least two members in one world becomes a settlement with an averaged x/z center and the
 * member nearest that center. The list is cached and rebuilt at most every 30 seconds on lookup;
 * invalidate forces the next lookup to rebuild.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Groups living NPCs into settlements by settlement id, or by a structure cell of
 * {@link #CELL_SIZE} blocks when no settlement id is set, so rumors can point at other settlements.
 */
final class SettlementRumors {
    private static final long REBUILD_MILLIS = 30_000L;
    private static final int CELL_SIZE = 64;
    private static final double SAME_PLACE_DISTANCE = 96.0;

    /** A settlement's center and the member standing nearest to it. */
    record Settlement(String key, World world, double x, double z, NpcData representative) {}

    private final NpcManager npcManager;
    /**
     * The list starts empty and builtAt starts at 0, so the first lookup always builds it.
     */
    private List<Settlement> settlements = List.of();
    private long builtAt;

    SettlementRumors(NpcManager npcManager) {
        this.npcManager = npcManager;
    }

    /**
     * The nearest settlement other than the speaker's own whose center lies more than
     * {@link #SAME_PLACE_DISTANCE} but at most {@code maxDistance} from {@code point}, or null.
     */
    Settlement nearestOther(Location point, NpcData speaker, double maxDistance) {
        if (point == null || point.getWorld() == null) return null;
        var world = point.getWorld();
        var speakerKey = groupKey(speaker);
        // Settlements close to the speaker's current position count as the speaker's own.
        var speakerPos = speaker == null ? null : npcManager.currentLocation(speaker);
        // Distances are compared squared to avoid square roots: 96 becomes 9216.
        double nearCap = SAME_PLACE_DISTANCE * SAME_PLACE_DISTANCE;
        double farCap = maxDistance * maxDistance;
        double best = Double.MAX_VALUE;
        Settlement pick = null;
        for (var candidate : settlements()) {
            // Worlds are compared by reference. A candidate is skipped when it is in another
            // world, is the speaker's own group, or has its center within 96 blocks of the
            // speaker's current position.
            if (candidate.world() != world || (speakerKey != null && speakerKey.equals(candidate.key()))
                    || (speakerPos != null && speakerPos.getWorld() == world
                    && squared(speakerPos.getX() - candidate.x(), speakerPos.getZ() - candidate.z()) <= nearCap)) {
                continue;
            }
            double distance = squared(point.getX() - candidate.x(), point.getZ() - candidate.z());
            // This keeps a ring around point. With maxDistance 500, a center 300 blocks away gives
            // 90,000, which is above 9,216 and at most 250,000, so it qualifies. A maxDistance of
            // 96 or less can never return anything.
            if (distance <= nearCap || distance > farCap) continue;
            if (distance < best) {
                best = distance;
                pick = candidate;
            }
        }
        return pick;
    }

    /** Forces a rebuild on the next lookup. */
    void invalidate() {
        builtAt = 0;
    }

    private List<Settlement> settlements() {
        long now = System.currentTimeMillis();
        // Within 30 seconds of the last build, the cached list is returned without reading the
        // NPCs.
        if (now - builtAt < REBUILD_MILLIS) return settlements;
        var grouped = new LinkedHashMap<String, List<NpcData>>();
        for (var candidate : npcManager.all()) {
            if (candidate.isDead()) continue;
            var key = groupKey(candidate);
            if (key == null) continue;
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(candidate);
        }
        var result = new ArrayList<Settlement>();
        for (var entry : grouped.entrySet()) {
            var members = entry.getValue();
            // A lone NPC never forms a settlement.
            if (members.size() < 2) continue;
            // Never average a cluster straddling worlds into a center that exists in neither.
            World world = null;
            double x = 0, z = 0;
            int counted = 0;
            for (var member : members) {
                var location = member.location();
                if (location == null || location.getWorld() == null) continue;
                // The first member with a known world fixes the settlement's world; members in
                // other worlds are left out of the average.
                if (world == null) world = location.getWorld();
                if (location.getWorld() != world) continue;
                x += location.getX();
                z += location.getZ();
                counted++;
            }
            // At least two located members in the same world are needed, so a group whose members
            // are all unplaced or split across worlds is dropped.
            if (counted < 2) continue;
            x /= counted;
            z /= counted;
            NpcData representative = null;
            double nearest = Double.MAX_VALUE;
            for (var member : members) {
                var location = member.location();
                if (location == null || location.getWorld() != world) continue;
                double distance = squared(location.getX() - x, location.getZ() - z);
                if (distance < nearest) {
                    nearest = distance;
                    representative = member;
                }
            }
            result.add(new Settlement(entry.getKey(), world, x, z, representative));
        }
        // Stored as an unmodifiable copy, so the cached list handed to callers cannot be changed
        // through it.
        settlements = List.copyOf(result);
        builtAt = now;
        return settlements;
    }

    private static String groupKey(NpcData candidate) {
        if (candidate == null) return null;
        // The "s:" and "c:" prefixes keep settlement ids apart from cell keys. NPCs with neither a
        // settlement id nor a structure id get null and are never grouped.
        if (candidate.settlementId() != null && !candidate.settlementId().isBlank()) {
            return "s:" + candidate.settlementId();
        }
        if (candidate.structureId() != null && !candidate.structureId().isBlank()) {
            var location = candidate.location();
            if (location == null || location.getWorld() == null) return null;
            // floorDiv keeps cells aligned across zero: x = -1 maps to cell -1, x = 63 to cell 0,
            // and x = 64 to cell 1.
            return "c:" + location.getWorld().getName()
                    + ":" + Math.floorDiv(location.getBlockX(), CELL_SIZE)
                    + ":" + Math.floorDiv(location.getBlockZ(), CELL_SIZE);
        }
        return null;
    }

    private static double squared(double dx, double dz) {
        return dx * dx + dz * dz;
    }
}
