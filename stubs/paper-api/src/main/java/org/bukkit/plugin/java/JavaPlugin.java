/*
 * Stand-in of Bukkit's JavaPlugin for the stand-in server: the base class of a plugin's main
 * class. The loader creates it with the public no-argument constructor and then calls init once
 * with the server, the parsed plugin.yml, the data folder, the jar file and the class loader that
 * loaded the plugin; setEnabled then runs onEnable/onDisable. Plugins are remembered by class
 * loader so getPlugin/getProvidingPlugin can find the plugin that provides a class.
 * The config is dataFolder/config.yml, loaded on first use, with the jar's config.yml as its
 * defaults; resources are read through the plugin's class loader.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin extends PluginBase {

    private static final Map<ClassLoader, JavaPlugin> BY_LOADER = new ConcurrentHashMap<>();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private File configFile;
    private FileConfiguration config;
    private Logger logger;
    private boolean enabled;

    public JavaPlugin() {
    }

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file,
                           ClassLoader classLoader) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(this);
        BY_LOADER.put(classLoader, this);
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    protected final File getFile() {
        return file;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    // Runs onEnable or onDisable when the state changes.
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    // Commands of this plugin that have no executor of their own end up here; false sends the usage.
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    // Reads config.yml again (an empty configuration when it is missing or invalid) with the
    // jar's config.yml as its defaults.
    @Override
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not read the default config.yml", e);
            }
        }
        config = loaded;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    // Copies the jar's config.yml into the data folder unless a config.yml is already there.
    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    // Copies a jar resource to the same relative path under the data folder, creating folders.
    // An existing file is only overwritten with replace; otherwise a warning is logged.
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
        }
        File outFile = new File(dataFolder, path);
        try (in) {
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    // The resource from the plugin's class loader, or null when absent. Caching is off so a
    // replaced jar is read afresh.
    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    // The command this plugin declared in plugin.yml, as registered on the server, or null.
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(description.getName().toLowerCase(Locale.ROOT) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public String toString() {
        return description.getFullName();
    }

    // The plugin whose class loader loaded the class, which must be of the given type.
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = getProvidingPlugin(clazz);
        if (!clazz.isInstance(plugin)) {
            throw new IllegalArgumentException(clazz + " is not provided by " + plugin.getClass());
        }
        return clazz.cast(plugin);
    }

    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        JavaPlugin plugin = clazz.getClassLoader() == null ? null : BY_LOADER.get(clazz.getClassLoader());
        if (plugin == null) throw new IllegalArgumentException(clazz + " is not provided by a plugin class loader");
        return plugin;
    }
}
