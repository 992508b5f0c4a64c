/*
 * Stand-in of Bukkit's PluginLogger for the stand-in server: a java.util.logging Logger named
 * after the plugin that puts "[Name] " in front of every message and passes the records on to
 * the server's logger (the root logger when there is no server).
 */
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {

    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getDescription().getName(), null);
        this.prefix = "[" + plugin.getDescription().getName() + "] ";
        setParent(plugin.getServer() != null ? plugin.getServer().getLogger() : Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
