/*
 * Starts the stand-in server in this JVM with the plugin loaded from the build's classes, as the
 * tests drive it: console lines in, printed lines out. Outside plugins are given by the name of
 * their stand-in jar under stubs/ (for example "placeholderapi/target/PlaceholderAPI.jar").
 */
package com.jaldevik.livingrpg;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

public final class StandIn {

    private StandIn() {
    }

    public static StandInServer start(Path runDir, String... standinJars) {
        List<Path> plugins = new ArrayList<>();
        plugins.add(Path.of(System.getProperty("plugin.classes", "target/classes")));
        for (String jar : standinJars) {
            plugins.add(Path.of("stubs", jar));
        }
        return StandInServer.start(runDir, plugins);
    }

    /** The printed lines as one text, for contains checks. */
    public static String text(List<String> lines) {
        return String.join("\n", lines);
    }
}
