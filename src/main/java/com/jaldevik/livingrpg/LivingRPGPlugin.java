/*
 * Starts the plugin on a Paper server. It checks the platform, prepares the config, opens the
 * database and builds one repository per table. It then creates the managers in dependency order,
 * starts their scheduled tasks, and registers listeners and the lrpg command. The plugin instance
 * is the shared hub: other components reach managers through its accessors, which return null
 * until onEnable has built them. onDisable stops services roughly in reverse order. updateConfig
 * and reloadLivingRpgConfig write runtime config changes and reapply them by restarting the
 * config-driven tasks.
 */
package com.jaldevik.livingrpg;

import com.jaldevik.livingrpg.command.JusticeCommands;
import com.jaldevik.livingrpg.command.LivingRpgCommand;
import com.jaldevik.livingrpg.command.QuestCommands;
import com.jaldevik.livingrpg.config.ConfigManager;
import com.jaldevik.livingrpg.dialogue.BasicDialogueEngine;
import com.jaldevik.livingrpg.dialogue.GroqDialogueService;
import com.jaldevik.livingrpg.dialogue.NpcAmbientDialogueManager;
import com.jaldevik.livingrpg.dialogue.SpeechBubbleService;
import com.jaldevik.livingrpg.generation.NpcGenerationManager;
import com.jaldevik.livingrpg.gui.AdminGui;
import com.jaldevik.livingrpg.gui.QuestJournalGui;
import com.jaldevik.livingrpg.gui.QuestTracker;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.integration.AuraSkillsHook;
import com.jaldevik.livingrpg.integration.PlaceholderHook;
import com.jaldevik.livingrpg.justice.JusticeManager;
import com.jaldevik.livingrpg.listener.FallbackNpcGuardListener;
import com.jaldevik.livingrpg.listener.NpcInteractionListener;
import com.jaldevik.livingrpg.listener.QuestProgressListener;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.persistence.DatabaseManager;
import com.jaldevik.livingrpg.persistence.GeneratedBlockRepository;
import com.jaldevik.livingrpg.persistence.MemoryRepository;
import com.jaldevik.livingrpg.persistence.NpcRepository;
import com.jaldevik.livingrpg.persistence.PlayerSettingsRepository;
import com.jaldevik.livingrpg.persistence.QuestRepository;
import com.jaldevik.livingrpg.persistence.RelationshipRepository;
import com.jaldevik.livingrpg.persistence.SettlementNameRepository;
import com.jaldevik.livingrpg.persistence.SettlementReputationRepository;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.reward.RewardEngine;
import com.jaldevik.livingrpg.settlement.SettlementNameService;
import com.jaldevik.livingrpg.structure.GeneratedBlockProtection;
import com.jaldevik.livingrpg.telemetry.TelemetryService;
import com.jaldevik.livingrpg.util.Perf;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public final class LivingRPGPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private NpcManager npcManager;
    private QuestManager questManager;
    private RelationshipManager relationshipManager;
    private SettlementReputationManager settlementReputationManager;
    private MemoryManager memoryManager;
    private RewardEngine rewardEngine;
    private BasicDialogueEngine dialogueEngine;
    private GroqDialogueService groqDialogueService;
    private LanguageService languageService;
    private NpcGenerationManager npcGenerationManager;
    private AdminGui adminGui;
    private JusticeManager justiceManager;
    private TelemetryService telemetryService;
    private NpcAmbientDialogueManager ambientDialogueManager;
    private AuraSkillsHook auraSkillsHook;
    /**
     * Namespaced key "npc_id", created in onEnable and passed to NpcManager and
     * NpcInteractionListener; it is null until then.
     */
    private NamespacedKey npcKey;
    private QuestTracker questTracker;
    private QuestJournalGui questJournalGui;
    private QuestCommands questCommands;
    private JusticeCommands justiceCommands;
    private SpeechBubbleService speechBubbleService;
    private SettlementNameService settlementNameService;

    @Override
    public void onEnable() {
        // On a non-Paper server this returns before any field is assigned. onDisable's null checks
        // then skip every service, but PlaceholderHook.unregister and Perf.reset still run
        // unconditionally.
        if (!com.jaldevik.livingrpg.util.PluginDiagnostics.isPaper()) {
            getLogger().severe("==========================================================");
            getLogger().severe(" LivingRPG requires Paper or a fork (Purpur, Pufferfish...).");
            getLogger().severe(" This server runs " + getServer().getName() + " " + getServer().getBukkitVersion() + ".");
            getLogger().severe(" Download Paper from https://papermc.io/ - disabling LivingRPG.");
            getLogger().severe("==========================================================");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // saveDefaultConfig writes the bundled config.yml only when no file exists yet, so an
        // existing admin file is kept as is.
        saveDefaultConfig();
        boolean removedLegacyModel = false;
        // The legacy model id is replaced only in the in-memory config. The boolean tells
        // ConfigManager.migrate that a value was changed before it ran.
        if ("groq/compound-mini".equalsIgnoreCase(getConfig().getString("ai.groq.model", ""))) {
            getConfig().set("ai.groq.model", "openai/gpt-oss-20b");
            removedLegacyModel = true;
        }
        configManager = new ConfigManager(this);
        configManager.migrate(removedLegacyModel);

        // Bundled skins are copied after the config step and before any NPC is created.
        saveBundledSkins();

        npcKey = new NamespacedKey(this, "npc_id");

        // The database must be initialised before the repositories below, because each of them is
        // built on this same DatabaseManager.
        databaseManager = new DatabaseManager(this);
        databaseManager.init();

        GeneratedBlockRepository generatedBlockRepository = new GeneratedBlockRepository(databaseManager);
        NpcRepository npcRepository = new NpcRepository(databaseManager);
        QuestRepository questRepository = new QuestRepository(databaseManager);
        RelationshipRepository relationshipRepository = new RelationshipRepository(databaseManager);
        SettlementReputationRepository settlementReputationRepository = new SettlementReputationRepository(databaseManager);
        MemoryRepository memoryRepository = new MemoryRepository(databaseManager);
        PlayerSettingsRepository playerSettingsRepository = new PlayerSettingsRepository(databaseManager);

        languageService = new LanguageService(this, playerSettingsRepository);
        getServer().getPluginManager().registerEvents(languageService, this);

        // The hook is only attempted when the AuraSkills plugin is loaded. LinkageError is caught
        // so that missing or mismatched API classes disable the integration instead of failing
        // enable. When that happens, auraSkillsHook stays null, RewardEngine receives null, and
        // reloadLivingRpgConfig skips it.
        if (getServer().getPluginManager().getPlugin("AuraSkills") != null) {
            try {
                AuraSkillsHook createdHook = new AuraSkillsHook(this);
                getServer().getPluginManager().registerEvents(createdHook, this);
                createdHook.initialize();
                auraSkillsHook = createdHook;
            } catch (LinkageError | RuntimeException e) {
                auraSkillsHook = null;
                getLogger().warning("AuraSkills compatibility was disabled because its API could not be linked: " + e.getMessage());
            }
        }

        memoryManager = new MemoryManager(memoryRepository);
        relationshipManager = new RelationshipManager(relationshipRepository, memoryManager);
        settlementReputationManager = new SettlementReputationManager(settlementReputationRepository, memoryManager);
        rewardEngine = new RewardEngine(this, relationshipManager, memoryManager, languageService, auraSkillsHook);
        dialogueEngine = new BasicDialogueEngine(languageService);
        groqDialogueService = new GroqDialogueService(this, languageService, dialogueEngine);

        // QuestManager needs NpcManager, and NpcManager needs QuestManager, so a supplier breaks
        // the cycle. The lambda reads the field when it is called, so any call before NpcManager
        // is assigned just below would return null.
        questManager = new QuestManager(this, questRepository, rewardEngine, relationshipManager, settlementReputationManager,
                memoryManager, languageService, () -> npcManager);

        npcManager = new NpcManager(this, npcRepository, generatedBlockRepository, questManager, groqDialogueService, npcKey);
        // The language service is injected after construction rather than through the constructor.
        npcManager.setLanguageService(languageService);
        speechBubbleService = new SpeechBubbleService(this, npcManager);
        // Speech bubbles need npcManager, which needs groqDialogueService, so the bubble service
        // is attached to the dialogue service only after both exist.
        groqDialogueService.attachSpeechBubbles(speechBubbleService);
        npcGenerationManager = new NpcGenerationManager(this, npcManager, generatedBlockRepository);
        adminGui = new AdminGui(this, npcManager, npcGenerationManager, questManager);
        justiceManager = new JusticeManager(this, npcManager, relationshipManager, settlementReputationManager, memoryManager, languageService);

        ambientDialogueManager = new NpcAmbientDialogueManager(this, npcManager, groqDialogueService, languageService);
        telemetryService = new TelemetryService(this);
        // Persisted NPC entities are restored first, and then the periodic tasks start. The same
        // start methods are called again by reloadLivingRpgConfig.
        npcManager.respawnPersistedNpcs();
        npcManager.startMovementTask();
        npcGenerationManager.start();
        justiceManager.start();
        ambientDialogueManager.start();
        telemetryService.start();

        // The interaction listener is created before the command handler because LivingRpgCommand
        // takes it as a constructor argument.
        NpcInteractionListener interactionListener = new NpcInteractionListener(this, npcManager, questManager,
                relationshipManager, settlementReputationManager, memoryManager, groqDialogueService,
                ambientDialogueManager, languageService, npcKey, justiceManager);

        LivingRpgCommand commandHandler = new LivingRpgCommand(this, npcManager, questManager, relationshipManager,
                settlementReputationManager, languageService, npcGenerationManager, groqDialogueService, interactionListener, adminGui);
        // getCommand returns null when lrpg is not declared in the plugin descriptor.
        // requireNonNull then throws with a named message, and enable fails at this point.
        org.bukkit.command.PluginCommand livingRpgCommand = java.util.Objects.requireNonNull(getCommand("lrpg"), "Missing command: lrpg");
        livingRpgCommand.setExecutor(commandHandler);
        livingRpgCommand.setTabCompleter(commandHandler);

        getServer().getPluginManager().registerEvents(interactionListener, this);
        getServer().getPluginManager().registerEvents(new QuestProgressListener(questManager), this);
        getServer().getPluginManager().registerEvents(justiceManager, this);
        getServer().getPluginManager().registerEvents(new FallbackNpcGuardListener(npcManager), this);
        getServer().getPluginManager().registerEvents(new GeneratedBlockProtection(this, generatedBlockRepository, justiceManager), this);
        getServer().getPluginManager().registerEvents(adminGui, this);

        questTracker = new QuestTracker(this, questManager, languageService);
        getServer().getPluginManager().registerEvents(questTracker, this);
        questTracker.start();

        questJournalGui = new QuestJournalGui(this, questManager, npcManager, languageService, questTracker);
        getServer().getPluginManager().registerEvents(questJournalGui, this);
        questCommands = new QuestCommands(this, questManager, npcManager, languageService, questJournalGui);

        // Justice commands are obtained from JusticeManager, not constructed here, and are only
        // exposed through justiceCommands().
        justiceCommands = justiceManager.commands();

        // Whether placeholders get registered is decided inside PlaceholderHook; the quest tracker
        // is passed so placeholders can use it.
        PlaceholderHook.registerIfPresent(this, questManager, npcManager, settlementReputationManager, languageService, questTracker);

        // The settlement name service is built last among the listeners. onDisable and
        // reloadLivingRpgConfig both null-check it.
        settlementNameService = new SettlementNameService(this, new SettlementNameRepository(databaseManager), npcManager, languageService);
        getServer().getPluginManager().registerEvents(settlementNameService, this);
        settlementNameService.start();

        // The setting defaults to true. This runs after every registerEvents call in onEnable, and
        // any failure only logs a warning so enable still completes.
        if (getConfig().getBoolean("performance.track-event-handlers", true)) {
            try {
                Perf.instrumentListeners(this);
            } catch (RuntimeException | LinkageError e) {
                getLogger().warning("Could not measure event handlers for /lrpg perf: " + e.getMessage());
            }
        }

        // The count reflects the NPCs restored by respawnPersistedNpcs above.
        getLogger().info("LivingRPG v" + getDescription().getVersion() + " enabled. NPCs loaded: " + npcManager.count());
    }

    @Override
    public void onDisable() {
        PlaceholderHook.unregister();
        if (questTracker != null) questTracker.stop();
        if (speechBubbleService != null) speechBubbleService.shutdown();
        // Runtime NPC entities are despawned before the generation, justice and ambient tasks
        // stop.
        if (npcManager != null) npcManager.despawnAllRuntimeEntities();
        if (settlementNameService != null) settlementNameService.stop();
        if (npcGenerationManager != null) npcGenerationManager.shutdown();
        if (justiceManager != null) justiceManager.stop();
        if (ambientDialogueManager != null) ambientDialogueManager.stop();
        if (telemetryService != null) {
            // The shutdown event is sent before the telemetry service is stopped.
            telemetryService.sendShutdown();
            telemetryService.stop();
        }
        // The memory manager is shut down before the database closes, because its repository was
        // built on databaseManager.
        if (memoryManager != null) memoryManager.shutdown();
        if (databaseManager != null) databaseManager.close();
        Perf.reset();
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public NamespacedKey npcKey() {
        return npcKey;
    }

    public AuraSkillsHook auraSkillsHook() {
        return auraSkillsHook;
    }

    public DatabaseManager databaseManager() {
        return databaseManager;
    }

    public NpcManager npcManager() {
        return npcManager;
    }

    public QuestManager questManager() {
        return questManager;
    }

    public NpcGenerationManager npcGenerationManager() {
        return npcGenerationManager;
    }

    public LanguageService languageService() {
        return languageService;
    }

    public JusticeManager justiceManager() {
        return justiceManager;
    }

    public com.jaldevik.livingrpg.command.QuestCommands questCommands() {
        return questCommands;
    }

    public com.jaldevik.livingrpg.command.JusticeCommands justiceCommands() {
        return justiceCommands;
    }

    public com.jaldevik.livingrpg.gui.QuestTracker questTracker() {
        return questTracker;
    }

    public com.jaldevik.livingrpg.gui.QuestJournalGui questJournalGui() {
        return questJournalGui;
    }

    public com.jaldevik.livingrpg.settlement.SettlementNameService settlementNames() {
        return settlementNameService;
    }

    public GroqDialogueService groqDialogueService() {
        return groqDialogueService;
    }

    /**
     * The method is synchronized so two callers cannot interleave their set and save steps on the
     * shared config. It returns false without touching anything when the file on disk has YAML
     * errors, so a broken hand edit is never overwritten. For example, with values
     * {"ai.groq.model": "m"}, the file is reloaded, that path is set, the old file is copied to
     * config.yml.bak, and the new file is saved and reapplied.
     */
    public synchronized boolean updateConfig(java.util.Map<String, ?> values) {
        java.io.File configFile = new java.io.File(getDataFolder(), "config.yml");
        // A missing file is first recreated from the bundled default, so the validation and backup
        // below have a file to work on.
        if (!configFile.isFile()) {
            saveDefaultConfig();
        }
        String error = configFileError();
        if (error != null) {
            getLogger().warning("config.yml was not changed because it has errors: " + error);
            return false;
        }
        // Reloading first applies the changes on top of the file's current contents instead of
        // possibly stale in-memory values. With copyDefaults turned off, saveConfig writes only
        // keys present in the file or set here.
        reloadConfig();
        getConfig().options().copyDefaults(false);
        values.forEach((path, value) -> getConfig().set(path, value));
        // The backup is taken before saveConfig overwrites the file. If the copy fails, the method
        // only logs a warning and still saves and returns true.
        try {
            java.nio.file.Files.copy(configFile.toPath(), new java.io.File(getDataFolder(), "config.yml.bak").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            getLogger().warning("Could not back up config.yml to config.yml.bak: " + e.getMessage());
        }
        saveConfig();
        reloadLivingRpgConfig();
        return true;
    }

    /**
     * This parses config.yml into a throwaway configuration so the live config is left alone. It
     * returns null when the file is absent or valid, and otherwise a one-line error.
     */
    public String configFileError() {
        java.io.File file = new java.io.File(getDataFolder(), "config.yml");
        if (!file.isFile()) return null;
        try {
            new org.bukkit.configuration.file.YamlConfiguration().load(file);
            return null;
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException e) {
            // A null message falls back to the exception's simple class name, for example
            // "InvalidConfigurationException". Only the first line is kept; a message that starts
            // with a newline (index 0) is returned whole.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            int newline = message.indexOf('\n');
            return newline > 0 ? message.substring(0, newline) : message;
        }
    }

    /**
     * This assumes onEnable has completed, because most managers are dereferenced without null
     * checks. The start methods are called on managers that may already be running, so restart
     * behaviour is up to those classes.
     */
    public void reloadLivingRpgConfig() {
        reloadConfig();
        // copyDefaults is turned off again after reloadConfig, so a later saveConfig does not
        // write the defaults out.
        getConfig().options().copyDefaults(false);
        configManager.reload();
        languageService.reload();
        if (auraSkillsHook != null) auraSkillsHook.reload();
        npcGenerationManager.start();
        ambientDialogueManager.start();
        npcManager.startMovementTask();
        // The relationship cache is invalidated so cached values are not kept across the reload.
        relationshipManager.invalidateCache();
        if (settlementNameService != null) settlementNameService.start();
        telemetryService.restart();
    }

    /**
     * Each listed skin is copied from the plugin resources only when the file is absent, so skins
     * edited on disk survive restarts. Adding a skin needs both a name in this list and a matching
     * resource under skins/.
     */
    private void saveBundledSkins() {
        for (String skin : java.util.List.of("adventurer.png", "alchemist.png", "blacksmith.png", "farmer.png",
                "fisherman.png", "guard.png", "hunter.png", "librarian.png", "merchant.png", "miner.png", "traveler.png")) {
            if (!new java.io.File(getDataFolder(), "skins/" + skin).exists()) saveResource("skins/" + skin, false);
        }
    }
}
