/*
 * Reads LivingRPG's settings from the plugin's config.yml and keeps that file current as new
 * options ship. migrate adds shipped default leaves that the server has never been offered, moves
 * the config-version stamp forward, backs up the file before any write, and then records every
 * shipped key in a hidden list so that removed keys stay removed. The cached config reference is
 * refreshed by reload and migrate, and every getter reads from it. Each getter supplies a default
 * for a missing key and clamps out-of-range numbers, so callers never see values below the floor.
 */
package com.jaldevik.livingrpg.config;

import com.jaldevik.livingrpg.LivingRPGPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The getters hold no state of their own beyond the cached configuration and the one-time max-npcs
 * warning flag.
 */
public final class ConfigManager {
    /** Schema version that ships with this build. */
    public static final int CONFIG_VERSION = 2;

    /** Internal file listing the config keys LivingRPG has already offered to this server. Keeps
     *  migrations one-shot: a key the server deleted on purpose stays deleted. Not a config file. */
    private static final String KNOWN_KEYS_FILE = ".config-keys";

    private final LivingRPGPlugin plugin;
    private FileConfiguration config;
    /**
     * Set the first time settlementMaxNpcs sees a value above 10, so that warning is logged once
     * per instance; reload does not clear it.
     */
    private boolean warnedMaxNpcs;

    public ConfigManager(LivingRPGPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public void reload() {
        this.config = plugin.getConfig();
    }

    /**
     * Merge options that newer versions of the plugin added into the server's existing config.yml.
     *
     * <p>It never overwrites anything the server set, never re-adds options that were removed on
     * purpose, and does not rewrite the file when there is nothing to add unless forced.</p>
     *
     * @param force resave the file even when there is nothing to add
     * @return true when config.yml was written
     */
    public boolean migrate(boolean force) {
        // The reference is fetched again because the plugin may have reloaded its configuration
        // since construction.
        this.config = plugin.getConfig();
        // Set only the missing leaves ourselves instead of copying all defaults.
        config.options().copyDefaults(false);
        Configuration defaults = config.getDefaults();
        File dataFolder = plugin.getDataFolder();

        File keysFile = new File(dataFolder, KNOWN_KEYS_FILE);
        Set<String> alreadyOffered = readKnownKeys(keysFile);
        // The known-keys file is absent on first run, so every missing leaf is added regardless of
        // the offered set.
        boolean firstRun = !keysFile.exists();
        // A config with no stamp counts as version 1, so an old file without the key is treated as
        // behind and gets stamped.
        int stamped = config.getInt("config-version", 1);

        List<String> added = new ArrayList<>();
        List<String> shippedKeys = new ArrayList<>();
        if (defaults != null) {
            // getKeys(true) also yields section paths such as "dialogue.ambient". Those are
            // skipped so only leaves are compared and copied. Setting a whole section would re-add
            // child keys the server had deleted.
            for (String key : defaults.getKeys(true)) {
                if (defaults.isConfigurationSection(key)) {
                    continue;
                }
                shippedKeys.add(key);
                // Example: "dialogue.ambient.enabled" is missing and not yet in .config-keys, so
                // it is added now. After a later start has recorded it, deleting it from
                // config.yml keeps it deleted.
                if (config.isSet(key) || (!firstRun && alreadyOffered.contains(key))) {
                    continue;
                }
                config.set(key, defaults.get(key));
                added.add(key);
            }
        }

        // Never downgrade. A stamp ahead of CONFIG_VERSION means the plugin JAR was downgraded;
        // warn instead and leave the stamp alone.
        boolean stampBehind = stamped != CONFIG_VERSION;
        if (stampBehind) {
            // Example: a stamp of 3 against CONFIG_VERSION 2 only logs a warning and does not
            // save. A stamp of 1 is rewritten to 2 and forces a save.
            if (stamped > CONFIG_VERSION) {
                plugin.getLogger().warning("config.yml has config-version " + stamped + " but this "
                        + "LivingRPG build uses " + CONFIG_VERSION + ". Was the plugin downgraded? "
                        + "Keeping your values.");
                stampBehind = false;
            } else {
                config.set("config-version", CONFIG_VERSION);
            }
        }

        // Write when an option was added, when the stamp moves forward, or when forced.
        // Otherwise the file is left alone entirely.
        boolean saved = force || stampBehind || !added.isEmpty();
        if (saved) {
            // The backup runs before saveConfig, so a failed or bad write still leaves the
            // previous file on disk. A failed backup only logs a warning and the save still goes
            // ahead.
            backupConfig(dataFolder);
            plugin.saveConfig();
            if (!added.isEmpty()) {
                // Key names are listed only for eight or fewer additions. With nine or more, only
                // the count is logged.
                plugin.getLogger().info("config.yml: added " + added.size() + " new option(s)"
                        + (added.size() <= 8 ? ": " + String.join(", ", added) : "") + ".");
            }
        }

        // This runs even when nothing was saved, so keys the server already had set are also
        // recorded as offered. If the server deletes one of them later, it is not re-added.
        writeKnownKeys(keysFile, alreadyOffered, shippedKeys);
        // The cached reference is refreshed after saving so that getters read the same object the
        // plugin now holds.
        this.config = plugin.getConfig();
        return saved;
    }

    public int configVersion() {
        // This uses the same fallback of 1 as migrate, so an unstamped file reports version 1.
        return config.getInt("config-version", 1);
    }

    /** Copy config.yml aside before LivingRPG modifies it, so a bad write is never the only copy. */
    private void backupConfig(File dataFolder) {
        File live = new File(dataFolder, "config.yml");
        if (!live.isFile()) {
            return;
        }
        // The timestamp has one-second precision. Two backups within the same second share a name,
        // and REPLACE_EXISTING lets the later one overwrite the earlier.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File backup = new File(dataFolder, "config.yml.bak-" + stamp);
        try {
            Files.copy(live.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("config.yml is being updated; previous version saved as "
                    + backup.getName());
        } catch (IOException error) {
            plugin.getLogger().warning("Could not back up config.yml before updating it: "
                    + error.getMessage());
        }
    }

    /** Keys LivingRPG has offered, one per line; blank lines and # comments are skipped. */
    private Set<String> readKnownKeys(File keysFile) {
        Set<String> keys = new HashSet<>();
        // A missing file, or a path that is not a regular file, yields an empty set. A read error
        // also returns whatever was collected before the failure.
        if (!keysFile.isFile()) {
            return keys;
        }
        try {
            for (String line : Files.readAllLines(keysFile.toPath(), StandardCharsets.UTF_8)) {
                String key = line.trim();
                // The header lines written by writeKnownKeys begin with "#", so they are skipped
                // here and never become keys.
                if (!key.isEmpty() && !key.startsWith("#")) {
                    keys.add(key);
                }
            }
        } catch (IOException error) {
            plugin.getLogger().warning("Could not read " + keysFile.getName() + ": " + error.getMessage());
        }
        return keys;
    }

    private void writeKnownKeys(File keysFile, Set<String> previous, List<String> shippedKeys) {
        // The TreeSet sorts the keys, so the file stays deterministic and changes only when a key
        // is new.
        Set<String> now = new TreeSet<>(previous);
        now.addAll(shippedKeys);
        // The write is skipped when no shipped key is new and the file already exists. A missing
        // file is always created.
        if (now.equals(new TreeSet<>(previous)) && keysFile.isFile()) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("# LivingRPG internal file: config.yml keys already offered to this server.");
        lines.add("# A key listed here and missing from config.yml was removed on purpose and is not re-added.");
        lines.add("# Delete this file to let LivingRPG add every missing option again on next start.");
        lines.addAll(now);
        try {
            Files.write(keysFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException error) {
            plugin.getLogger().warning("Could not write " + keysFile.getName() + ": " + error.getMessage());
        }
    }

    public boolean debug() {
        return config.getBoolean("debug.enabled", false);
    }

    public boolean auraSkillsEnabled() {
        return config.getBoolean("auraskills.enabled", true);
    }

    /** Farmer MVP quest settings, deprecated alongside mvp.farmer.quest. */
    @Deprecated
    public int farmerWheatAmount() {
        // Values are clamped to the floor, so a zero or negative amount becomes 1. The reward
        // getters below floor at 0.
        return Math.max(1, config.getInt("mvp.farmer.quest.wheat-amount", 16));
    }

    /** See farmerWheatAmount. */
    @Deprecated
    public int farmerEmeraldReward() {
        return Math.max(0, config.getInt("mvp.farmer.quest.emerald-reward", 8));
    }

    /** See farmerWheatAmount. */
    @Deprecated
    public int farmerExperienceReward() {
        return Math.max(0, config.getInt("mvp.farmer.quest.experience-reward", 250));
    }

    /** See farmerWheatAmount. */
    @Deprecated
    public int farmerRelationshipReward() {
        return Math.max(0, config.getInt("mvp.farmer.quest.relationship-reward", 10));
    }

    public int questCooldownMinutes() {
        return Math.max(0, config.getInt("quests.cooldown-after-complete-minutes", 30));
    }

    public int npcWanderRadius() {
        return Math.max(1, config.getInt("npc-movement.wander-radius", 30));
    }

    /** Seconds between wander decisions; at least 5. */
    public int npcWanderIntervalSeconds() {
        return Math.max(5, config.getInt("npc-movement.wander-interval-seconds", 12));
    }

    /** Block radius around a player within which an NPC pauses. Never negative. */
    public double npcPauseNearPlayerRadius() {
        return Math.max(0.0, config.getDouble("npc-movement.pause-near-player-radius", 5.0));
    }

    /** Distance within which a player looking at an NPC pauses it; at least 3. */
    public int npcLookPauseDistance() {
        return Math.max(3, config.getInt("npc-movement.pause-when-looked-at-distance", 18));
    }

    public boolean npcGenerationEnabled() {
        return config.getBoolean("npc-generation.enabled", true);
    }

    /** An empty list means all non-End worlds. */
    public boolean generationAllowedIn(World world) {
        if (world == null) {
            return false;
        }
        List<String> worlds = config.getStringList("npc-generation.worlds");
        if (worlds.isEmpty()) {
            return world.getEnvironment() != World.Environment.THE_END;
        }
        for (String name : worlds) {
            if (name != null && name.equalsIgnoreCase(world.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Global cap on generated NPCs; zero means no cap. */
    public int maxTotalNpcs() {
        return Math.max(0, config.getInt("npc-generation.max-total-npcs", 0));
    }

    /** Cap on loaded generated NPCs; zero means no cap. */
    public int maxLoadedNpcs() {
        return Math.max(0, config.getInt("npc-generation.max-loaded-npcs", 0));
    }

    /**
     * This simply returns the total cap, so it has the same zero-means-no-cap rule.
     */
    public int maxActiveNpcs() {
        return maxTotalNpcs();
    }

    public int minimumDistanceBetweenNpcs() {
        return Math.max(16, config.getInt("npc-generation.minimum-distance-between-npcs", 150));
    }

    public int npcSpawnRadius() {
        return Math.max(32, config.getInt("npc-generation.spawn-radius", 500));
    }

    public int npcSpawnIntervalSeconds() {
        return Math.max(15, config.getInt("npc-generation.spawn-interval-seconds", 90));
    }

    public int generationChunkScanRadius() {
        return Math.max(1, config.getInt("npc-generation.chunk-scan-radius", 6));
    }

    /** Chunks examined per generation cycle, clamped to 1..24. */
    public int generationChunksPerTick() {
        // Example: 30 becomes 24, and 0 or a negative value becomes 1.
        return Math.max(1, Math.min(24, config.getInt("npc-generation.chunks-per-cycle", 5)));
    }

    public int generationChunkCooldownMinutes() {
        return Math.max(1, config.getInt("npc-generation.generated-chunk-cooldown-minutes", 180));
    }

    public double travelerChance() {
        // The chance is clamped to 0..1, so 1.5 reads as 1.0 and -0.2 reads as 0.0.
        return Math.max(0.0, Math.min(1.0, config.getDouble("npc-generation.traveler.chance", 0.06)));
    }

    public boolean travelersEnabled() {
        return config.getBoolean("npc-generation.traveler.enabled", true);
    }

    public boolean settlementsEnabled() {
        return config.getBoolean("npc-generation.settlements.enabled", true);
    }

    public double settlementChance() {
        return Math.max(0.0, Math.min(1.0, config.getDouble("npc-generation.settlements.chance", 0.14)));
    }

    public int settlementMinNpcs() {
        return Math.max(2, config.getInt("npc-generation.settlements.min-npcs", 2));
    }

    /**
     * The value is capped at 10 and then raised to the minimum. Example: 15 with a minimum of 2
     * gives 10 and logs the warning once. A configured 1 with min-npcs of 3 gives 3.
     */
    public int settlementMaxNpcs() {
        int configured = config.getInt("npc-generation.settlements.max-npcs", 8);
        if (configured > 10 && !warnedMaxNpcs) {
            warnedMaxNpcs = true;
            plugin.getLogger().warning("npc-generation.settlements.max-npcs is " + configured
                    + " but settlements have at most 10 NPCs; using 10.");
        }
        return Math.max(settlementMinNpcs(), Math.min(10, configured));
    }

    public boolean structuresEnabled() {
        return config.getBoolean("structures.enabled", true);
    }

    public boolean requireStructuresForGeneratedNpcs() {
        return config.getBoolean("structures.require-for-generated-npcs", true);
    }

    public String npcAppearanceMode() {
        // The mode is trimmed and upper-cased with the root locale, so " auto" and "Auto" both
        // compare equal to "AUTO".
        return config.getString("npc-appearance.mode", "AUTO").trim().toUpperCase(Locale.ROOT);
    }

    public boolean citizensAppearanceEnabled() {
        return config.getBoolean("npc-appearance.citizens.enabled", true);
    }

    public boolean groqEnabled() {
        return config.getBoolean("ai.groq.enabled", false);
    }

    public String groqApiKey() {
        return config.getString("ai.groq.api-key", "");
    }

    public String groqModel() {
        String model = config.getString("ai.groq.model", "openai/gpt-oss-20b");
        // A blank or whitespace-only model falls back to the default. Any other value is trimmed.
        return model == null || model.isBlank() ? "openai/gpt-oss-20b" : model.trim();
    }

    public int groqTimeoutSeconds() {
        // The timeout floor of 12 seconds overrides any smaller configured value, even though the
        // default is 20.
        return Math.max(12, config.getInt("ai.groq.timeout-seconds", 20));
    }

    public int npcConversationTimeoutSeconds() {
        return Math.max(10, config.getInt("dialogue.conversation-timeout-seconds", 45));
    }

    /** True when dialogue.chat-address-mode is "legacy". */
    public boolean legacyChatAddressing() {
        // Any other value, including the default "prefix", returns false.
        return "legacy".equalsIgnoreCase(config.getString("dialogue.chat-address-mode", "prefix"));
    }

    public boolean ambientDialogueEnabled() {
        return config.getBoolean("dialogue.ambient.enabled", true);
    }

    public int ambientDialogueIntervalSeconds() {
        return Math.max(20, config.getInt("dialogue.ambient.interval-seconds", 50));
    }

    public double ambientDialoguePlayerRadius() {
        return Math.max(8.0, config.getDouble("dialogue.ambient.player-radius", 18.0));
    }

    public double ambientDialogueNpcRadius() {
        // The radius is clamped to 3..5 blocks. Example: 8.0 reads as 5.0 and 1.0 reads as 3.0.
        return Math.max(3.0, Math.min(5.0, config.getDouble("dialogue.ambient.npc-radius", 5.0)));
    }

    public int ambientDialoguePairCooldownSeconds() {
        // Values below 45 seconds are raised to 45. The default of 180 passes through unchanged.
        return Math.max(45, config.getInt("dialogue.ambient.pair-cooldown-seconds", 180));
    }

    public int foodGiftCooldownMinutes() {
        // At least one minute is always enforced, so a configured 0 still yields a 1-minute
        // cooldown.
        return Math.max(1, config.getInt("dialogue.aid.food-gift-cooldown-minutes", 10));
    }

}
