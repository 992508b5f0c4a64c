/*
 * Stand-in of Residence's ResidenceManager for the stand-in server: the residences by name (a new
 * one replaces its namesake), and the one holding a location.
 */
package com.bekvon.bukkit.residence.protection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public final class ResidenceManager {

    private final Map<String, ClaimedResidence> residences = new ConcurrentHashMap<>();

    public void addResidence(String name, Location loc1, Location loc2) {
        residences.put(name, new ClaimedResidence(loc1, loc2));
    }

    public ClaimedResidence getByLoc(Location location) {
        for (ClaimedResidence residence : residences.values()) {
            if (residence.containsLoc(location)) return residence;
        }
        return null;
    }
}
