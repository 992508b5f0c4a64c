/*
 * Stand-in of Bukkit's Configuration for the stand-in server: a root ConfigurationSection with a
 * second configuration of default values behind it and its options.
 */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
