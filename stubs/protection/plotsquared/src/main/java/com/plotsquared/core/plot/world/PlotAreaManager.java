/*
 * Stand-in of PlotSquared's PlotAreaManager for the stand-in server: the names of the worlds that
 * hold a plot area.
 */
package com.plotsquared.core.plot.world;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlotAreaManager {

    private final Set<String> worlds = ConcurrentHashMap.newKeySet();

    public void addWorld(String world) {
        worlds.add(world);
    }

    public boolean hasPlotArea(String world) {
        return worlds.contains(world);
    }
}
