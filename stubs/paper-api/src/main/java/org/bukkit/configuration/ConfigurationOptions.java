/*
 * Stand-in of Bukkit's ConfigurationOptions for the stand-in server: settings of a Configuration.
 * With copyDefaults on, the default values count as set and are listed and saved with the
 * configuration's own values. Off by default.
 */
package org.bukkit.configuration;

public class ConfigurationOptions {

    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration configuration() {
        return configuration;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
