/*
 * Awards AuraSkills skill XP for LivingRPG quest progress, depending on config and on whether the
 * AuraSkills plugin is enabled. initialize, or reload, which also clears the warning set, must run
 * before awardQuestXp does anything, because it sets the shared api and installed fields that
 * every award checks. An award picks a skill id from config by objective type, then by NPC
 * profession, then a default. It resolves that id against the AuraSkills registry and scales a
 * configured XP amount by the completed fraction. Errors from the external API are logged and
 * swallowed so quest handling carries on.
 */
package com.jaldevik.livingrpg.integration;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.quest.ObjectiveType;
import com.jaldevik.livingrpg.quest.QuestData;

import dev.aurelium.auraskills.api.AuraSkillsApi;
import dev.aurelium.auraskills.api.event.skill.SkillsLoadEvent;
import dev.aurelium.auraskills.api.registry.NamespacedId;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.user.SkillsUser;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class AuraSkillsHook implements Listener {

    private final LivingRPGPlugin plugin;
    /**
     * Skill inputs already warned about, so a bad or unknown config value is logged once per input
     * until reload clears the set.
     */
    private final Set<String> warnedSkills = new HashSet<>();

    private AuraSkillsApi api;
    private boolean installed;

    public AuraSkillsHook(LivingRPGPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * State is reset first, so a re-run after AuraSkills was disabled or the config switch was
     * turned off leaves the hook inactive; previouslyInstalled only decides whether a transition
     * gets logged.
     */
    public void initialize() {
        boolean previouslyInstalled = installed;
        installed = false;
        api = null;

        if (!plugin.getConfig().getBoolean("auraskills.enabled", true)) {
            if (previouslyInstalled) {
                plugin.getLogger().info("AuraSkills integration disabled by config (auraskills.enabled: false).");
            }
            return;
        }

        Plugin auraSkills = Bukkit.getPluginManager().getPlugin("AuraSkills");
        if (auraSkills == null || !auraSkills.isEnabled()) {
            return;
        }

        // LinkageError is caught as well, because the API classes may be missing or incompatible
        // at run time; in either case the hook stays uninstalled.
        try {
            api = AuraSkillsApi.get();
            installed = api != null;
            if (installed && !previouslyInstalled) {
                plugin.getLogger().info("AuraSkills detected; LivingRPG skill rewards enabled.");
            }
        } catch (RuntimeException | LinkageError exception) {
            api = null;
            installed = false;
            plugin.getLogger().warning("AuraSkills was detected but its API could not be initialized: " + exception.getMessage());
        }
    }

    public void reload() {
        warnedSkills.clear();
        initialize();
    }

    public static boolean isPluginPresent() {
        Plugin auraSkills = Bukkit.getPluginManager().getPlugin("AuraSkills");
        return auraSkills != null && auraSkills.isEnabled();
    }

    @EventHandler
    public void onSkillsLoad(SkillsLoadEvent event) {
        // Intentionally empty; skills are resolved when XP is awarded.
    }

    public boolean isInstalled() {
        return installed;
    }

    public void awardQuestXp(Player player, NpcData npcData, QuestData questData, double completedFraction) {
        if (!installed || api == null || player == null || npcData == null || questData == null || !player.isOnline()) {
            return;
        }

        // Example: 1.5 is clamped to 1.0, while -0.2 becomes 0.0 and returns without an award.
        double progress = Math.max(0.0, Math.min(1.0, completedFraction));
        if (progress <= 0.0) {
            return;
        }

        Skill skill = resolveSkill(skillId(questData.objectiveType(), npcData.profession()));
        if (skill == null || !skill.isEnabled()) {
            return;
        }

        String objectiveKey = questData.objectiveType().name().toLowerCase(Locale.ROOT);
        // Falls back from the per-objective reward to auraskills.default-xp, then to 25. Example:
        // 25 at progress 0.4 gives 10 XP; the product is capped at 10000.
        double configuredXp = plugin.getConfig().getDouble("auraskills.rewards." + objectiveKey,
                plugin.getConfig().getDouble("auraskills.default-xp", 25.0));
        double xp = Math.max(0.0, Math.min(10000.0, configuredXp * progress));
        if (xp <= 0.0) {
            return;
        }

        try {
            SkillsUser user = api.getUser(player.getUniqueId());
            // A user whose AuraSkills data is not loaded is skipped silently, and the award is not
            // retried.
            if (user != null && user.isLoaded()) {
                user.addSkillXp(skill, xp);
            }
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("Could not award AuraSkills XP for quest " + questData.id() + ": " + exception.getMessage());
        }
    }

    /**
     * Each mapped value is trimmed; an empty result makes resolveSkill return null, so no XP is
     * given.
     */
    private String skillId(ObjectiveType objectiveType, NpcProfession profession) {
        String objectiveKey = objectiveType.name().toLowerCase(Locale.ROOT);
        String mapped = plugin.getConfig().getString("auraskills.mapping.objective." + objectiveKey, "");
        if (mapped != null && !mapped.isBlank()) {
            return mapped.trim();
        }
        mapped = plugin.getConfig().getString("auraskills.mapping.profession." + profession.name().toLowerCase(Locale.ROOT), "");
        if (mapped != null && !mapped.isBlank()) {
            return mapped.trim();
        }
        String fallback = plugin.getConfig().getString("auraskills.default-skill", "");
        return fallback == null ? "" : fallback.trim();
    }

    private Skill resolveSkill(String input) {
        if (input == null || input.isBlank() || api == null) {
            return null;
        }
        try {
            // A colon is treated like a slash, so "auraskills:mining" and "auraskills/mining" both
            // go through fromString; input with neither is lowercased for the default namespace,
            // e.g. "Mining" becomes fromDefault("mining").
            String normalized = input.replace(':', '/');
            NamespacedId id = normalized.contains("/") ? NamespacedId.fromString(normalized) : NamespacedId.fromDefault(input.toLowerCase(Locale.ROOT));
            Skill skill = api.getGlobalRegistry().getSkill(id);
            if (skill == null && warnedSkills.add(input)) {
                plugin.getLogger().warning("AuraSkills skill not found for LivingRPG: " + input);
            }
            return skill;
        } catch (RuntimeException | LinkageError exception) {
            // A parse error is handled like an unknown skill: it returns null, with a one-time
            // warning keyed on the raw input.
            if (warnedSkills.add(input)) {
                plugin.getLogger().warning("Invalid AuraSkills skill configured for LivingRPG: " + input);
            }
            return null;
        }
    }
}
