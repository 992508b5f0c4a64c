/*
 * Stand-in of Bukkit's PluginDescriptionFile for the stand-in server: the parsed plugin.yml of a
 * plugin (read with snakeyaml). name, version and main are required; name may hold only letters,
 * digits, '.', '_', '-' and spaces, which become underscores. Also read: author/authors, depend,
 * softdepend, commands (name -> its raw settings such as description, usage, aliases,
 * permission) and permissions (with default-permission as the fallback default). A malformed file
 * throws IllegalArgumentException.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads only name, version, main, author and authors, depend, softdepend, commands,
 * default-permission and permissions. Unlike Bukkit's class, it keeps no load order, loadbefore,
 * website, prefix or api-version. Malformed input throws the unchecked IllegalArgumentException,
 * where Bukkit throws its checked InvalidDescriptionException.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final PermissionDefault defaultPermission;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (!(loaded instanceof Map<?, ?> root)) throw new IllegalArgumentException("plugin.yml is not a map");
            map = root;
        } catch (YAMLException e) {
            throw new IllegalArgumentException("plugin.yml is not valid YAML: " + e.getMessage(), e);
        }
        this.name = validName(required(map, "name"));
        this.version = required(map, "version");
        // Any main class is accepted here, while Bukkit rejects one inside the org.bukkit package.
        this.main = required(map, "main");
        if (map.get("author") != null) authors.add(String.valueOf(map.get("author")));
        authors.addAll(stringList(map.get("authors")));
        this.depend = stringList(map.get("depend"));
        this.softDepend = stringList(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            commandMap.forEach((command, settings) -> {
                Map<String, Object> copy = new LinkedHashMap<>();
                if (settings instanceof Map<?, ?> settingsMap) settingsMap.forEach((k, v) -> copy.put(String.valueOf(k), v));
                commands.put(String.valueOf(command), Collections.unmodifiableMap(copy));
            });
        }
        PermissionDefault fallback = map.get("default-permission") == null ? null
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        this.defaultPermission = fallback == null ? Permission.DEFAULT_PERMISSION : fallback;
        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            permissionMap.forEach((permission, settings) ->
                    permissions.add(permission(String.valueOf(permission), settings)));
        }
    }

    // A descriptor built in code, for plugins that are not loaded from a jar.
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = validName(pluginName);
        this.version = pluginVersion;
        this.main = mainClass;
        this.depend = List.of();
        this.softDepend = List.of();
        this.defaultPermission = Permission.DEFAULT_PERMISSION;
    }

    private Permission permission(String permissionName, Object settings) {
        Map<?, ?> map = settings instanceof Map<?, ?> m ? m : Map.of();
        PermissionDefault value = map.get("default") == null ? null
                : PermissionDefault.getByName(String.valueOf(map.get("default")));
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object childSettings = map.get("children");
        if (childSettings instanceof Map<?, ?> childMap) {
            // A child value that is not a Boolean counts as granted here, whereas Bukkit's
            // permission loader rejects it with an IllegalArgumentException.
            childMap.forEach((child, granted) ->
                    children.put(String.valueOf(child), !(granted instanceof Boolean b) || b));
        } else {
            for (String child : stringList(childSettings)) children.put(child, true);
        }
        return new Permission(permissionName, optional(map, "description"),
                value == null ? defaultPermission : value, children);
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return String.valueOf(value);
    }

    private static String optional(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static String validName(String raw) {
        if (!raw.matches("[A-Za-z0-9 _.-]+")) throw new IllegalArgumentException("name '" + raw + "' contains invalid characters");
        return raw.replace(' ', '_');
    }

    // A YAML list, a single value, or nothing.
    private static List<String> stringList(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Iterable<?> items) {
            for (Object item : items) result.add(String.valueOf(item));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return Collections.unmodifiableList(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    // "Name vVersion".
    public String getFullName() {
        return name + " v" + version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public PermissionDefault getPermissionDefault() {
        return defaultPermission;
    }
}
