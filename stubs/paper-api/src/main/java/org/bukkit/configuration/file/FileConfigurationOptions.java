/*
 * Stand-in of Bukkit's FileConfigurationOptions for the stand-in server: the options of a
 * FileConfiguration (copyDefaults, returning this type for chaining).
 */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
