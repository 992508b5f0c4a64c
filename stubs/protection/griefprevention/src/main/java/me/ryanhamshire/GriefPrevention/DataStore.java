/*
 * Stand-in of GriefPrevention's DataStore for the stand-in server: the claims, and the claim
 * holding a location.
 */
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

public class DataStore {

    final List<Claim> claims = new CopyOnWriteArrayList<>();

    // Claims reach from the bottom of the world to the sky, so ignoreHeight changes nothing here;
    // cachedClaim, when given, is tested first.
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        if (cachedClaim != null && cachedClaim.contains(location)) return cachedClaim;
        for (Claim claim : claims) {
            if (claim.contains(location)) return claim;
        }
        return null;
    }
}
