/*
 * Registers LivingRPG's PlaceholderAPI expansion at most once and keeps the handle in a static
 * field, which isRegistered reports and unregister clears. registerIfPresent tries at once and, if
 * PlaceholderAPI is loaded but not yet enabled, schedules one more attempt on the next server
 * tick. Registration goes through PapiRegistrar, and the PlaceholderValues object is also
 * registered as an event listener once the expansion is accepted.
 */
package com.jaldevik.livingrpg.integration;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.gui.QuestTracker;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.integration.papi.PapiRegistrar;
import com.jaldevik.livingrpg.integration.papi.PlaceholderValues;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;

import org.bukkit.plugin.Plugin;

public final class PlaceholderHook {

    /**
     * Non-null only after a successful registration; it also makes later tryRegister calls return
     * early.
     */
    private static Object expansionHandle;

    private PlaceholderHook() {
    }

    public static void registerIfPresent(
            LivingRPGPlugin plugin,
            QuestManager quests,
            NpcManager npcs,
            SettlementReputationManager reputation,
            LanguageService languages,
            QuestTracker tracker
    ) {
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }

        if (tryRegister(plugin, quests, npcs, reputation, languages, tracker)) {
            return;
        }

        // This is the only retry and its result is ignored, so if PlaceholderAPI is still disabled
        // at that point, nothing gets registered.
        plugin.getServer().getScheduler().runTask(plugin, () ->
                tryRegister(plugin, quests, npcs, reputation, languages, tracker));
    }

    public static void unregister() {
        // The field is cleared before unregistering, so a failure inside PapiRegistrar still
        // leaves the hook marked as unregistered; such errors are dropped.
        Object handle = expansionHandle;
        expansionHandle = null;
        if (handle == null) {
            return;
        }
        try {
            PapiRegistrar.unregister(handle);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    public static boolean isRegistered() {
        return expansionHandle != null;
    }

    /**
     * Returns false only when PlaceholderAPI is missing or disabled, the one case a retry can
     * change; a refusal or a linkage error returns true so the caller does not retry.
     */
    private static boolean tryRegister(
            LivingRPGPlugin plugin,
            QuestManager quests,
            NpcManager npcs,
            SettlementReputationManager reputation,
            LanguageService languages,
            QuestTracker tracker
    ) {
        if (expansionHandle != null) {
            return true;
        }

        Plugin placeholderApi = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (placeholderApi == null || !placeholderApi.isEnabled()) {
            return false;
        }

        try {
            PlaceholderValues values = new PlaceholderValues(plugin, quests, npcs, reputation, languages, tracker);
            Object handle = PapiRegistrar.register(plugin, values);
            // A null handle counts as a refusal; the listener is not registered and no retry is
            // scheduled.
            if (handle == null) {
                plugin.getLogger().warning("PlaceholderAPI refused the livingrpg expansion.");
                return true;
            }
            plugin.getServer().getPluginManager().registerEvents(values, plugin);
            expansionHandle = handle;
            plugin.getLogger().info("PlaceholderAPI detected: %livingrpg_*% placeholders registered.");
        } catch (LinkageError | RuntimeException exception) {
            plugin.getLogger().warning("PlaceholderAPI support was disabled because its API could not be linked: "
                    + exception.getMessage());
        }
        return true;
    }
}
