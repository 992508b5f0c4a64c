/*
 * Adapts PlaceholderAPI requests to PlaceholderValues. PapiRegistrar builds and registers this
 * expansion. PlaceholderAPI then calls onRequest with the text after the "livingrpg_" prefix, and
 * the request is forwarded only for players who are connected. Author and version come from the
 * plugin description, and persist keeps the registration alive across PlaceholderAPI reloads.
 */
package com.jaldevik.livingrpg.integration.papi;

import com.jaldevik.livingrpg.LivingRPGPlugin;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Thin registered expansion. All lookups delegate to {@link PlaceholderValues},
 * so this class stays free of plugin logic. It is only ever created via
 * {@link PapiRegistrar}.
 */
final class LivingRpgExpansion extends PlaceholderExpansion {

    private final LivingRPGPlugin plugin;
    private final PlaceholderValues values;

    LivingRpgExpansion(LivingRPGPlugin plugin, PlaceholderValues values) {
        this.plugin = plugin;
        this.values = values;
    }

    @Override
    public String getIdentifier() {
        return "livingrpg";
    }

    @Override
    public String getAuthor() {
        var authors = plugin.getDescription().getAuthors();
        // Several declared authors are joined with commas. An empty author list falls back to a
        // fixed author string, so the metadata is never blank.
        return authors.isEmpty() ? "ExampleAuthor" : String.join(", ", authors);
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Must survive PlaceholderAPI's /papi reload without re-registering, or
        // every visible placeholder instantly renders raw.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // This list only feeds PlaceholderAPI's listing. <n> is not a literal token: it is a
        // 1-based quest index that PlaceholderValues.value parses.
        return List.of(
                "%livingrpg_quests_active%",
                "%livingrpg_quest_<n>_title%",
                "%livingrpg_quest_<n>_progress%",
                "%livingrpg_quest_tracked%",
                "%livingrpg_language%",
                "%livingrpg_rep_nearest%",
                "%livingrpg_rep_title%");
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) {
            return "";
        }
        // getPlayer returns null when the OfflinePlayer is not connected, so both checks guard the
        // Player-only API used below.
        Player online = player.getPlayer();
        if (online == null || !online.isOnline()) {
            // Offline players have no quests or cached state; return blank
            // rather than throwing or forcing a lookup.
            return "";
        }
        return values.value(online, params);
    }
}
