/*
 * Stand-in of Bukkit's ConfigurationSection for the stand-in server: a tree of values addressed
 * by '.'-separated paths ("dialogue.ambient.enabled"). Lookups without an explicit default fall
 * back to the root configuration's defaults; MemorySection is the implementation.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {

    // Child keys, or with deep also every nested path (sections and leaves alike).
    Set<String> getKeys(boolean deep);

    // Child (or with deep every nested) path -> value; sections appear as ConfigurationSection.
    Map<String, Object> getValues(boolean deep);

    // True when the path has a value here or in the defaults.
    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    // True when the path has a value here; with copyDefaults on, a default value also counts.
    boolean isSet(String path);

    // Full path of this section from the root ("" for the root itself).
    String getCurrentPath();

    Configuration getRoot();

    Object get(String path);

    Object get(String path, Object def);

    // A null value removes the path; a Map or ConfigurationSection value becomes a section.
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> values);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    // The list's strings, numbers, booleans and characters as strings; empty when not a list.
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
