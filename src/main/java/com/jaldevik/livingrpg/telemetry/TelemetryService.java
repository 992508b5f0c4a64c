/*
 * Records the plugin's lifecycle events (started, shutdown) in the plugin's own log. Nothing is
 * sent off the machine: no destination, payload or setting for remote telemetry exists, so the
 * log is the only record. restart (after a config reload) ends the running session and starts a
 * new one; sendShutdown records the shutdown with the session's uptime before stop ends it.
 */
package com.jaldevik.livingrpg.telemetry;

import com.jaldevik.livingrpg.LivingRPGPlugin;

public final class TelemetryService {
    private final LivingRPGPlugin plugin;
    /** Start time of the running session in milliseconds, or 0 when stopped. */
    private long startedAt;

    public TelemetryService(LivingRPGPlugin plugin) {
        this.plugin = plugin;
    }

    /** A second call while running changes nothing. */
    public synchronized void start() {
        if (startedAt != 0L) return;
        startedAt = System.currentTimeMillis();
        plugin.getLogger().info("Telemetry: started (LivingRPG " + plugin.getDescription().getVersion()
                + "); events are kept in this log only, nothing is sent.");
    }

    public synchronized void restart() {
        stop();
        start();
    }

    /** Records the shutdown of the running session; does nothing when not running. */
    public synchronized void sendShutdown() {
        if (startedAt == 0L) return;
        long uptimeSeconds = Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        plugin.getLogger().info("Telemetry: shutdown after " + uptimeSeconds + " s uptime.");
    }

    public synchronized void stop() {
        startedAt = 0L;
    }
}
