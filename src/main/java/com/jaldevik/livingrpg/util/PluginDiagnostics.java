/*
 * Gathers a point-in-time health report of the server, this plugin and its optional integrations,
 * then turns it into translated text sections for a command sender. collect reads server info,
 * looks up each known integration by plugin name, and asks the AI service, AuraSkills hook,
 * database and NPC manager for their state, substituting fallback values when any of them is null.
 * The result is an immutable Snapshot, so reading and presenting are separate steps. render maps
 * that Snapshot onto fixed section ids in a fixed order, choosing message keys from the flags and
 * formatting numbers with formatBytes and count.
 */
package com.jaldevik.livingrpg.util;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.dialogue.GroqDialogueService;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.integration.AuraSkillsHook;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.persistence.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public final class PluginDiagnostics {

    /**
     * Each entry is looked up by its exact registered plugin name, so the spelling must match what
     * that plugin declares.
     */
    public static final List<String> INTEGRATIONS = List.of(
            "Citizens",
            "AuraSkills",
            "PlaceholderAPI",
            "WorldGuard",
            "GriefPrevention",
            "Lands",
            "Towny",
            "Residence",
            "PlotSquared",
            "Multiverse-Core");

    private PluginDiagnostics() { }

    /**
     * Detects Paper by whether a Paper-only event class can be loaded, rather than by parsing the
     * server name.
     */
    public static boolean isPaper() {
        return classExists("io.papermc.paper.event.player.AsyncChatEvent");
    }

    private static boolean classExists(String name) {
        try {
            // Passing false for initialize loads the class without running its static
            // initialisers.
            Class.forName(name, false, PluginDiagnostics.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /**
     * present means the plugin is installed; enabled additionally requires it to be active, and
     * version is empty when it is missing.
     */
    public record IntegrationStatus(String name, String version, boolean present, boolean enabled) { }

    /**
     * Schema versions use -1 and row counts use -1 when no database is available, so render can
     * show "-" instead of a misleading zero.
     */
    public record Snapshot(
            String serverName,
            String serverVersion,
            String bukkitVersion,
            boolean paper,
            String pluginVersion,
            int configVersion,
            int schemaVersion,
            int latestSchemaVersion,
            List<IntegrationStatus> integrations,
            boolean aiEnabled,
            boolean aiKeySaved,
            String aiModel,
            String aiProvider,
            boolean aiReady,
            boolean auraConfigEnabled,
            boolean auraPresent,
            boolean auraActive,
            long databaseBytes,
            long npcRows,
            long questRows,
            long memoryRows,
            long generatedBlockRows,
            int npcsRegistered,
            int npcEntitiesLoaded,
            boolean autoGeneration,
            NpcManager.DoctorReport report) { }

    public record Section(String id, List<String> lines) { }

    /**
     * Every dependency taken from the plugin may be null, for example during startup or after a
     * failed load; each is checked before use so collection does not throw.
     */
    public static Snapshot collect(LivingRPGPlugin plugin) {
        List<IntegrationStatus> integrations = new ArrayList<>();
        for (String name : INTEGRATIONS) {
            Plugin hooked = Bukkit.getPluginManager().getPlugin(name);
            integrations.add(new IntegrationStatus(
                    name,
                    hooked == null ? "" : hooked.getDescription().getVersion(),
                    hooked != null,
                    hooked != null && hooked.isEnabled()));
        }

        GroqDialogueService service = plugin.groqDialogueService();
        GroqDialogueService.AiStatus ai = service == null ? null : service.aiStatus();
        AuraSkillsHook aura = plugin.auraSkillsHook();
        DatabaseManager db = plugin.databaseManager();
        NpcManager npcs = plugin.npcManager();
        NpcManager.DoctorReport report = npcs == null ? null : npcs.diagnose();

        return new Snapshot(
                Bukkit.getName(),
                Bukkit.getVersion(),
                Bukkit.getBukkitVersion(),
                isPaper(),
                plugin.getDescription().getVersion(),
                plugin.getConfig().getInt("config-version", 1),
                db == null ? -1 : db.schemaVersion(),
                db == null ? -1 : db.latestSchemaVersion(),
                integrations,
                ai != null && ai.enabled(),
                ai != null && ai.keySaved(),
                ai == null ? "" : ai.model(),
                ai == null ? "groq" : ai.provider(),
                ai != null && ai.ready(),
                plugin.getConfig().getBoolean("auraskills.enabled", true),
                AuraSkillsHook.isPluginPresent(),
                aura != null && aura.isInstalled(),
                db == null ? 0L : db.databaseSizeBytes(),
                db == null ? -1L : db.countRows("npcs"),
                db == null ? -1L : db.countRows("quests"),
                db == null ? -1L : db.countRows("memories"),
                db == null ? -1L : db.countRows("generated_blocks"),
                report == null ? 0 : report.registeredNpcs(),
                report == null ? 0 : report.loadedNpcEntities(),
                plugin.npcGenerationManager() != null && plugin.npcGenerationManager().running(),
                report);
    }

    /**
     * Each language.text call passes a message key followed by placeholder name and value pairs,
     * and every string is translated for the given sender.
     */
    public static List<Section> render(Snapshot snapshot, LanguageService language, CommandSender sender) {
        List<Section> sections = new ArrayList<>();

        sections.add(new Section("server", List.of(
                language.text(sender, "diag_server",
                        "server", snapshot.serverName(), "version", snapshot.bukkitVersion()),
                language.text(sender, "diag_paper",
                        "paper", yesNo(language, sender, snapshot.paper())))));

        sections.add(new Section("plugin", List.of(
                language.text(sender, "diag_plugin",
                        "version", snapshot.pluginVersion(), "config", snapshot.configVersion()),
                language.text(sender, "diag_schema",
                        "schema", count(snapshot.schemaVersion()), "latest", count(snapshot.latestSchemaVersion())))));

        List<String> hookLines = new ArrayList<>();
        for (IntegrationStatus hook : snapshot.integrations()) {
            // Missing takes precedence; an installed plugin is then shown as on or disabled by its
            // enabled flag.
            String key = !hook.present() ? "diag_integration_missing"
                    : hook.enabled() ? "diag_integration_on" : "diag_integration_disabled";
            hookLines.add(language.text(sender, key, "name", hook.name(), "version", hook.version()));
        }
        sections.add(new Section("integrations", hookLines));

        // A saved key always wins; otherwise a missing key is flagged only for the "groq" provider
        // and shown as optional for any other.
        String keyState = snapshot.aiKeySaved() ? "diag_key_saved"
                : "groq".equals(snapshot.aiProvider()) ? "diag_key_missing" : "diag_key_optional";
        sections.add(new Section("ai", List.of(
                language.text(sender, "diag_ai",
                        "status", onOff(language, sender, snapshot.aiEnabled()),
                        "key", language.text(sender, keyState),
                        "model", snapshot.aiModel().isBlank() ? "-" : snapshot.aiModel(),
                        "provider", snapshot.aiProvider(),
                        "ready", yesNo(language, sender, snapshot.aiReady())))));

        // Checked in order: active wins, then disabled in config, then installed but not active is
        // shown as an error, and otherwise the plugin is missing.
        String auraKey = snapshot.auraActive() ? "diag_aura_active"
                : !snapshot.auraConfigEnabled() ? "diag_aura_disabled"
                : snapshot.auraPresent() ? "diag_aura_error" : "diag_aura_missing";
        sections.add(new Section("auraskills", List.of(
                language.text(sender, "diag_auraskills", "status", language.text(sender, auraKey)))));

        sections.add(new Section("database", List.of(
                language.text(sender, "diag_db_size", "size", formatBytes(snapshot.databaseBytes())),
                language.text(sender, "diag_db_tables",
                        "quests", count(snapshot.questRows()),
                        "memories", count(snapshot.memoryRows()),
                        "blocks", count(snapshot.generatedBlockRows())))));

        List<String> npcLines = new ArrayList<>();
        // The saved NPC row count appears here rather than in the database section, next to
        // registered and loaded counts.
        npcLines.add(language.text(sender, "diag_npcs",
                "registered", snapshot.npcsRegistered(),
                "saved", count(snapshot.npcRows()),
                "loaded", snapshot.npcEntitiesLoaded()));
        npcLines.add(language.text(sender, "diag_autogen", "status",
                onOff(language, sender, snapshot.autoGeneration())));
        NpcManager.DoctorReport report = snapshot.report();
        // With no report the issue line is left out entirely.
        if (report != null) {
            npcLines.add(language.text(sender,
                    report.healthy() ? "diag_issues_none" : "diag_issues",
                    "issues", report.totalIssues()));
        }
        sections.add(new Section("npcs", npcLines));

        return sections;
    }

    /**
     * Locale.ROOT keeps a dot as decimal separator on any server locale: 512 gives "512 B", 1536
     * gives "1.5 KB", 1048576 gives "1.0 MB", and gigabytes use two decimals.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    private static String count(long value) {
        // Any negative value, the -1 used for unknown counts, prints as "-".
        return value < 0 ? "-" : String.valueOf(value);
    }

    private static String yesNo(LanguageService language, CommandSender sender, boolean value) {
        return language.text(sender, value ? "diag_yes" : "diag_no");
    }

    private static String onOff(LanguageService language, CommandSender sender, boolean value) {
        return language.text(sender, value ? "diag_on" : "diag_off");
    }
}
