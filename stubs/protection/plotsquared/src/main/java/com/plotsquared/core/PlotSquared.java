/*
 * Stand-in of PlotSquared's core entry point for the stand-in server: the single instance and its
 * plot area manager.
 */
package com.plotsquared.core;

import com.plotsquared.core.plot.world.PlotAreaManager;

public final class PlotSquared {

    private static final PlotSquared INSTANCE = new PlotSquared();
    private final PlotAreaManager plotAreaManager = new PlotAreaManager();

    public static PlotSquared get() {
        return INSTANCE;
    }

    public PlotAreaManager getPlotAreaManager() {
        return plotAreaManager;
    }
}
