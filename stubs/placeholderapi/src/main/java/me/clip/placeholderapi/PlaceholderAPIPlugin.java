/*
 * Stand-in of the PlaceholderAPI plugin for the stand-in server. It keeps the registered
 * expansions by identifier and answers "papi parse <player> <text>" for an online player or one
 * the server knows offline, replacing each %identifier_params% through the matching expansion's
 * onRequest; unknown ones stay as written.
 * Registering and unregistering an expansion are logged.
 */
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    /**
     * Only letters and digits may come before the underscore, so a placeholder whose identifier
     * has other characters stays unreplaced; PlaceholderAPI itself takes any text up to the first
     * underscore.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    public static boolean register(PlaceholderExpansion expansion) {
        boolean added = EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
        if (added) getPlugin(PlaceholderAPIPlugin.class).getLogger().info("Registered expansion: " + expansion.getIdentifier());
        return added;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        boolean removed = EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(), expansion);
        if (removed) getPlugin(PlaceholderAPIPlugin.class).getLogger().info("Unregistered expansion: " + expansion.getIdentifier());
        return removed;
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Override
    public void onDisable() {
        EXPANSIONS.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player> <text>");
            return true;
        }
        OfflinePlayer player = Bukkit.getServer().getOfflinePlayerIfCached(args[1]);
        if (player == null) {
            sender.sendMessage("Unknown player: " + args[1]);
            return true;
        }
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
