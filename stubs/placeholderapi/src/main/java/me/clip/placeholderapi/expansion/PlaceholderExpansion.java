/*
 * Stand-in of PlaceholderAPI's expansion base class for the stand-in server. register() puts the
 * expansion into the stand-in plugin's registry under its identifier (refused when canRegister()
 * is false or the identifier is taken); unregister() takes it out again.
 */
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return canRegister() && PlaceholderAPIPlugin.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPIPlugin.unregister(this);
    }
}
