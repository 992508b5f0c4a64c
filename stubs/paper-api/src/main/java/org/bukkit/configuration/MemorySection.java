/*
 * Stand-in of Bukkit's MemorySection for the stand-in server: a ConfigurationSection kept in an
 * insertion-ordered map whose values are leaves or nested MemorySections. Paths are split at '.'.
 * get(path) and the one-argument typed getters fall back to the value at the same full path in
 * the root's defaults; the getters taking a default return that default instead. A typed getter
 * also returns the default when the value has another type (getInt on "abc"). With the root's
 * copyDefaults on, getKeys and getValues include the defaults (their order first, own keys after)
 * and isSet counts default values.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    // The root section; only a Configuration can be one.
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Only a Configuration can be a root section");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.getRoot();
        this.fullPath = parent.childPath(name);
    }

    private String childPath(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(childPath(path));
    }

    private ConfigurationSection defaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = root.options().copyDefaults() ? defaultSection() : null;
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        collect(this, "", deep, keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defaults = root.options().copyDefaults() ? defaultSection() : null;
        if (defaults != null) values.putAll(defaults.getValues(deep));
        collect(this, "", deep, null, values);
        return values;
    }

    // Adds the section's own paths to keys and/or values, descending into sections when deep.
    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys,
                                Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String path = prefix + entry.getKey();
            if (keys != null) keys.add(path);
            if (values != null) values.put(path, entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) collect(child, path + ".", true, keys, values);
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // Paths are always split at '.', unlike Bukkit, where the root's options set the path
        // separator.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section;
            if (map.get(head) instanceof ConfigurationSection existing) {
                section = existing;
            } else if (value == null) {
                return;
            } else {
                section = createSection(head);
            }
            section.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection section) {
            createSection(path, section.getValues(false));
        } else if (value instanceof Map<?, ?> values) {
            // A Map value becomes a section here, unlike Bukkit, whose set stores the Map as it
            // is, so getConfigurationSection gives null for that path until the configuration is
            // reloaded.
            createSection(path, values);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection parent = map.get(head) instanceof ConfigurationSection existing
                    ? existing : createSection(head);
            return parent.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                section.createSection(String.valueOf(key), nested);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number def ? def.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean def && def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number def ? def.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number def ? def.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> def ? def : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    // A section of the defaults is returned as it is when this configuration has none there.
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // This hands out the defaults' own section, unlike Bukkit, which creates a new section at
        // this path in this configuration and returns that one.
        return getDefault(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
