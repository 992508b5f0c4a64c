/*
 * Handles the /lrpg command and its tab completion. onCommand lowercases the first argument,
 * checks the permission tied to that subcommand, and then hands off to a private handler here or
 * to a helper: the quest, justice and database handlers, the interaction listener or the
 * generation manager. Every reply goes through LanguageService, so message keys and their named
 * parameters are resolved in each sender's language. Generation and AI-test results arrive through
 * callbacks that can run after the command has returned, so those callbacks check again that the
 * player is still online. NPC removal is a two-step preview and confirm, held per sender in
 * pendingRemovals, and onTabComplete repeats the same permission checks so it only suggests
 * commands that would pass them.
 */
package com.jaldevik.livingrpg.command;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.dialogue.GroqDialogueService;
import com.jaldevik.livingrpg.generation.NpcGenerationManager;
import com.jaldevik.livingrpg.gui.AdminGui;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.listener.NpcInteractionListener;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.npc.NpcProfession;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.util.Perf;
import com.jaldevik.livingrpg.util.Permissions;
import com.jaldevik.livingrpg.util.PluginDiagnostics;
import com.jaldevik.livingrpg.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves every sender. Apart from the injected services, its only mutable state is
 * the pending-removal map, which is a concurrent map.
 */
public final class LivingRpgCommand implements CommandExecutor, TabCompleter {

    /** Una entrada del menú de ayuda: permiso, uso, clave de descripción y ejemplo opcional. */
    private record HelpEntry(String permission, String usage, String descriptionKey, String example) {}

    /**
     * The order here is the order help prints. Each entry is shown only to senders holding its
     * permission, and a null example prints no example line. There are thirty entries, so a sender
     * who can see all of them gets (30 + 6) / 7 = 5 pages.
     */
    private static final List<HelpEntry> HELP = List.of(
            new HelpEntry("livingrpg.player", "help [page]", "help_help", null),
            new HelpEntry("livingrpg.player", "lang <es|en|auto>", "help_lang", "/lrpg lang en"),
            new HelpEntry("livingrpg.player", "talk", "help_talk", null),
            new HelpEntry("livingrpg.player", "cancel", "help_cancel", null),
            new HelpEntry("livingrpg.quests", "quests", "help_quests", null),
            new HelpEntry("livingrpg.quests", "quest [list|abandon|track|untrack|accept|decline]", "help_quest_journal",
                    "/lrpg quest track 1"),
            new HelpEntry("livingrpg.player", "rep", "help_rep_self", null),
            new HelpEntry("livingrpg.admin", "rep <player> [settlement] get|set <n>|reset", "help_rep", "/lrpg rep Steve set 80"),
            new HelpEntry("livingrpg.admin", "justice <list|pardon|clear>", "help_justice", "/lrpg justice pardon Steve"),
            new HelpEntry("livingrpg.admin", "admin", "help_admin", null),
            new HelpEntry("livingrpg.admin", "status", "help_status", null),
            new HelpEntry("livingrpg.admin", "doctor [fix]", "help_doctor", "/lrpg doctor fix"),
            new HelpEntry("livingrpg.admin.generate", "npc spawn <profession>", "help_npc_spawn", "/lrpg npc spawn blacksmith"),
            new HelpEntry("livingrpg.admin.generate", "npc generate", "help_npc_generate", null),
            new HelpEntry("livingrpg.admin.generate", "npc settlement", "help_npc_settlement", null),
            new HelpEntry("livingrpg.admin.generate", "npc auto <on|off>", "help_npc_auto", "/lrpg npc auto off"),
            new HelpEntry("livingrpg.admin.npc", "npc list [page]", "help_npc_list", "/lrpg npc list 2"),
            new HelpEntry("livingrpg.admin.npc", "npc info <id>", "help_npc_info", "/lrpg npc info 1a2b3c4d"),
            new HelpEntry("livingrpg.admin.npc", "npc remove <id> [confirm]", "help_npc_remove", "/lrpg npc remove 1a2b3c4d"),
            new HelpEntry("livingrpg.admin.npc", "npc revive <id>", "help_npc_revive", null),
            new HelpEntry("livingrpg.admin.npc", "npc purgeorphan", "help_npc_purge", null),
            new HelpEntry("livingrpg.admin.clear", "npc clear confirm", "help_npc_clear", null),
            new HelpEntry("livingrpg.admin.npc", "test <profession|all>", "help_test", "/lrpg test all"),
            new HelpEntry("livingrpg.admin", "quest admin <list|abandon|all>", "help_quest_admin", "/lrpg quest admin list Steve"),
            new HelpEntry("livingrpg.admin", "lang global <es|en>", "help_lang_global", "/lrpg lang global en"),
            new HelpEntry("livingrpg.admin.groq", "apigroq|ai <status|test|on|off|model>", "help_groq", "/lrpg ai status"),
            new HelpEntry("livingrpg.admin", "perf", "help_perf", null),
            new HelpEntry("livingrpg.admin.repair", "repair [player]", "help_repair", "/lrpg repair Steve"),
            new HelpEntry("livingrpg.admin.reload", "reload", "help_reload", null),
            new HelpEntry("livingrpg.admin.database", "db <backup|stats|prune>", "help_db", "/lrpg db backup")
    );

    /** Entradas por página de ayuda. */
    private static final int HELP_PAGE_SIZE = 7;
    /**
     * Rows per page in npc list. The page count uses the same ceiling division as help, so 23 NPCs
     * give (23 + 9) / 10 = 3 pages.
     */
    private static final int NPC_LIST_PAGE_SIZE = 10;
    /** Motivos con mensaje {@code settlement_fail_*} propio; cualquier otro cae a no_space. */
    private static final java.util.Set<String> SETTLEMENT_FAILURES = java.util.Set.of(
            "area_full", "max_npcs", "structures_disabled", "invalid_amount");
    /**
     * Shortest prefix that resolveNpcId accepts. An input such as "1a2" is refused with
     * cmd_npc_id_too_short before any search, while "1a2b" is matched against every registered id.
     */
    private static final int MIN_NPC_ID_PREFIX = 4;
    /** Ventana para confirmar un borrado tras previsualizar su alcance. */
    private static final long REMOVE_CONFIRM_MILLIS = 30_000L;

    /**
     * These services are set once in the constructor and never reassigned. The quest and justice
     * handlers are instead fetched from the plugin each time they are used, because either may be
     * null.
     */
    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final QuestManager questManager;
    private final RelationshipManager relationshipManager;
    private final SettlementReputationManager settlementReputationManager;
    private final LanguageService languageService;
    private final NpcGenerationManager npcGenerationManager;
    private final GroqDialogueService groqDialogueService;
    private final NpcInteractionListener interactionListener;
    private final AdminGui adminGui;
    /**
     * Built in the constructor rather than injected. It shares the language service and
     * relationship manager, and it also prints the last line of the plain doctor report.
     */
    private final DatabaseCommands databaseCommands;
    /** Clave: UUID del jugador, o {@code console:nombre} si el confirmante es la consola. */
    private final Map<String, PendingRemoval> pendingRemovals = new ConcurrentHashMap<>();

    /**
     * Holds the NPC the sender last previewed for removal and the epoch millisecond after which a
     * confirm for it no longer counts.
     */
    private record PendingRemoval(UUID npcId, long expiresAt) {}

    /**
     * Stores the collaborators exactly as given, with no null checks. Only pendingRemovals changes
     * after construction.
     */
    public LivingRpgCommand(
            LivingRPGPlugin plugin,
            NpcManager npcManager,
            QuestManager questManager,
            RelationshipManager relationshipManager,
            SettlementReputationManager settlementReputationManager,
            LanguageService languageService,
            NpcGenerationManager npcGenerationManager,
            GroqDialogueService groqDialogueService,
            NpcInteractionListener interactionListener,
            AdminGui adminGui
    ) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.questManager = questManager;
        this.relationshipManager = relationshipManager;
        this.settlementReputationManager = settlementReputationManager;
        this.languageService = languageService;
        this.npcGenerationManager = npcGenerationManager;
        this.groqDialogueService = groqDialogueService;
        this.interactionListener = interactionListener;
        this.adminGui = adminGui;
        this.databaseCommands = new DatabaseCommands(plugin, languageService, relationshipManager);
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the plugin.yml usage text. Every
     * error, including an unknown word, is reported here through a localized message. Spanish
     * aliases share a branch with their English word.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command behaves like help. Lowercasing with Locale.ROOT makes
        // alias matching independent of the server locale, so "HELP" and "help" reach the same
        // branch.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "help", "ayuda", "?" -> {
                // Help is open to players and to anyone who holds any admin permission. An admin
                // without livingrpg.player can therefore still list the commands.
                if (!sender.hasPermission("livingrpg.player") && !Permissions.hasAnyAdmin(sender)) {
                    noPermission(sender);
                    return true;
                }
                // A page argument that is not a number, such as "abc", falls back to 1. Values out
                // of range are clamped inside help.
                int page = args.length > 1 ? parseInt(args[1], 1) : 1;
                help(sender, page);
            }

            case "lang", "language", "idioma" -> {
                if (!require(sender, "livingrpg.player")) return true;
                language(sender, args);
            }

            case "cancel", "cancelar" -> {
                if (!require(sender, "livingrpg.player")) return true;
                cancel(sender);
            }

            case "talk", "hablar" -> {
                if (!require(sender, "livingrpg.player")) return true;
                talk(sender);
            }

            case "dialog", "dialogo", "diálogo" -> {
                if (!require(sender, "livingrpg.player")) return true;
                // Passes the second and third arguments, or null where they are absent. How they
                // are interpreted is left entirely to the interaction listener.
                interactionListener.handleDialogCommand(
                        sender,
                        args.length > 1 ? args[1] : null,
                        args.length > 2 ? args[2] : null
                );
            }

            case "quests", "misiones", "quest", "mision", "misión" -> {
                // Offer replies are checked before anything else. As a result, "quest accept 2"
                // always reaches the pending-offer handler, even when a quest journal handler
                // exists.
                if (args.length >= 2 && java.util.Set.of("accept", "aceptar", "decline", "rechazar")
                        .contains(args[1].toLowerCase(Locale.ROOT))) {
                    if (!require(sender, "livingrpg.quests")) return true;
                    interactionListener.handleQuestOfferCommand(sender, args[1], args.length >= 3 ? args[2] : null);
                    return true;
                }
                // Fetched on every call because it may be null. When it is present, it receives
                // everything after the first argument, which is the same slice that tab completion
                // passes to it.
                QuestCommands questCommands = plugin.questCommands();
                if (questCommands != null) {
                    if (!require(sender, "livingrpg.quests")) return true;
                    String[] tail = java.util.Arrays.copyOfRange(args, 1, args.length);
                    questCommands.handle(sender, tail);
                    return true;
                }
                // This fallback runs only when no quest handler exists. "quest list" (but not
                // "quests list") shows the server-wide listing and needs livingrpg.admin. Every
                // other form shows the sender's own active quests.
                if (!"quests".equals(sub) && !"misiones".equals(sub)
                        && args.length >= 2 && "list".equalsIgnoreCase(args[1])) {
                    if (!require(sender, "livingrpg.admin")) return true;
                    questList(sender);
                    return true;
                }
                if (!require(sender, "livingrpg.quests")) return true;
                activeQuests(sender);
            }

            case "justice", "justicia", "rep", "reputation", "reputacion", "reputación" -> {
                JusticeCommands justiceCommands = plugin.justiceCommands();
                // Any alias starting with "just" selects the justice section, and every other
                // alias selects rep. For example, "justicia" maps to justice and "reputación" maps
                // to rep. The handler does its own permission checks. A missing handler and a
                // false return both lead to the generic unknown-subcommand reply.
                String section = sub.startsWith("just") ? "justice" : "rep";
                if (justiceCommands == null || !justiceCommands.handle(sender, section, Arrays.copyOfRange(args, 1, args.length))) {
                    unknownSubcommand(sender);
                }
            }

            case "reload" -> {
                if (!require(sender, "livingrpg.admin.reload")) return true;
                // If the config file currently fails to parse, the reload is skipped and the parse
                // error is reported instead, so the running configuration stays as it was.
                String configError = plugin.configFileError();
                if (configError != null) {
                    send(sender, "config_file_invalid", "error", configError);
                    return true;
                }
                plugin.reloadLivingRpgConfig();
                send(sender, "cmd_reloaded");
                sender.sendMessage(languageService.text(sender, "cmd_reloaded_note"));
            }

            case "test" -> {
                if (!require(sender, "livingrpg.admin.npc")) return true;
                test(sender, args);
            }

            case "admin", "gui" -> {
                if (!require(sender, "livingrpg.admin")) return true;
                admin(sender);
            }

            // No permission check happens here; npc chooses the permission from its own second
            // argument.
            case "npc" -> npc(sender, args);

            case "repair", "reparar" -> {
                if (!require(sender, "livingrpg.admin.repair")) return true;
                repair(sender, args);
            }

            case "doctor", "health", "check" -> {
                if (!require(sender, "livingrpg.admin")) return true;
                doctor(sender, args);
            }

            case "status", "estado" -> {
                if (!require(sender, "livingrpg.admin")) return true;
                status(sender);
            }

            case "structure", "structures", "estructura", "estructuras" -> {
                if (!require(sender, "livingrpg.admin")) return true;
                send(sender, "cmd_structure_info");
                sender.sendMessage(languageService.text(sender, "cmd_structure_info_detail"));
            }

            case "apigroq", "groq", "ai", "ia" -> {
                if (!require(sender, "livingrpg.admin.groq")) return true;
                groq(sender, args);
            }

            case "db", "database", "bd" -> {
                if (!require(sender, "livingrpg.admin.database")) return true;
                databaseCommands.handle(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
            }

            case "perf", "rendimiento" -> {
                if (!require(sender, "livingrpg.admin")) return true;
                perf(sender);
            }

            case "debug" -> {
                if (!require(sender, "livingrpg.admin")) return true;
                // Prints only two raw totals: the registered NPC count and the count of all
                // quests.
                send(sender, "cmd_debug", "npcs", npcManager.count(), "quests", questManager.countAll());
            }

            default -> unknownSubcommand(sender);
        }
        return true;
    }

    /**
     * Every chat reply goes through here with the localized prefix. The parameters are passed to
     * LanguageService.text unchanged; every call in this class uses them as alternating name and
     * value, as in "npcs", 4, "quests", 2.
     */
    private void send(CommandSender sender, String key, Object... parameters) {
        sender.sendMessage(languageService.text(sender, "prefix") + languageService.text(sender, key, parameters));
    }

    private void noPermission(CommandSender sender) {
        send(sender, "no_permission");
    }

    /**
     * Sends the no-permission message itself when the check fails, so callers only need to stop,
     * as in if (!require(...)) return true.
     */
    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        noPermission(sender);
        return false;
    }

    /**
     * Unlike send, this adds no prefix. It is usually followed by extra unprefixed lines.
     */
    private void usage(CommandSender sender, String usage) {
        sender.sendMessage(languageService.text(sender, "cmd_usage", "usage", usage));
    }

    /** Devuelve el jugador emisor, o avisa de que el comando solo se usa en el juego. */
    private Player requirePlayer(CommandSender sender) {
        // On a non-player sender the message has already been sent, so a caller that gets null
        // must return immediately.
        if (sender instanceof Player player) {
            return player;
        }
        send(sender, "cmd_ingame_only");
        return null;
    }

    private void unknownSubcommand(CommandSender sender) {
        // Senders with neither the player permission nor any admin permission get no_permission
        // instead of cmd_unknown, the same gate that help uses.
        if (!sender.hasPermission("livingrpg.player") && !Permissions.hasAnyAdmin(sender)) {
            noPermission(sender);
            return;
        }
        send(sender, "cmd_unknown");
    }

    /** Solo muestra los sub-comandos que el emisor puede usar, en páginas cortas; /lrpg help abre la primera. */
    private void help(CommandSender sender, int requestedPage) {
        // Entries the sender cannot use are dropped before paging, so page numbers and counts
        // differ from one sender to another.
        List<HelpEntry> entries = HELP.stream()
                .filter(entry -> sender.hasPermission(entry.permission()))
                .toList();
        // Ceiling division with a minimum of one page. Zero visible entries still give page 1 of
        // 1, which shows only the header.
        int pages = Math.max(1, (entries.size() + HELP_PAGE_SIZE - 1) / HELP_PAGE_SIZE);
        // Clamps in both directions: a requested page of 0 or -3 shows page 1, and page 9 out of 5
        // shows page 5.
        int page = Math.max(1, Math.min(pages, requestedPage));
        sender.sendMessage(languageService.text(sender, "help_header", "page", page, "pages", pages));
        // On page 5 of 30 entries, from is 28 and the sublist runs from 28 to 30, so the last page
        // shows two entries.
        int from = (page - 1) * HELP_PAGE_SIZE;
        for (HelpEntry entry : entries.subList(from, Math.min(entries.size(), from + HELP_PAGE_SIZE))) {
            sender.sendMessage(languageService.text(sender, "help_line",
                    "usage", entry.usage(),
                    "description", languageService.text(sender, entry.descriptionKey())));
            if (entry.example() != null) {
                sender.sendMessage(languageService.text(sender, "help_example", "example", entry.example()));
            }
        }
        // The next-page hint appears only while more pages remain, so the last page ends without
        // it.
        if (page < pages) {
            sender.sendMessage(languageService.text(sender, "help_next", "next", page + 1));
        }
    }

    /**
     * Creates NPCs directly through NpcManager at the player's position, unlike npc spawn, which
     * goes through the generation manager and its callback. With no profession argument it
     * defaults to farmer.
     */
    private void test(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) return;

        String target = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "farmer";
        if ("all".equals(target)) {
            int n = 0;
            for (NpcProfession profession : NpcProfession.values()) {
                // The location is cloned before add because Location.add changes the object it is
                // called on. Each profession is placed n blocks further along both x and z, so the
                // first three land at offsets 0, 3 and 6.
                NpcData created = npcManager.createNpc(profession, player.getLocation().clone().add(n, 0, n));
                send(sender, "cmd_test_created",
                        "npc", created.name(),
                        "profession", languageService.professionName(sender, created.profession()),
                        "id", Text.shortId(created.id()));
                n += 3;
            }
            return;
        }

        // An unknown name gets a reply listing the valid professions, without the "all" option.
        NpcProfession profession = parseProfession(target);
        if (profession == null) {
            unknownProfession(sender, target);
            return;
        }
        NpcData created = npcManager.createNpc(profession, player.getLocation());
        send(sender, "cmd_test_created",
                "npc", created.name(),
                "profession", languageService.professionName(sender, created.profession()),
                "id", Text.shortId(created.id()));
        // The hint follows only a single creation; the "all" branch returned earlier without it.
        sender.sendMessage(languageService.text(sender, "cmd_test_hint"));
    }

    private void language(CommandSender sender, String[] args) {
        // Antes de pedir jugador: la consola debe poder cambiar el global.
        if (args.length >= 2 && "global".equalsIgnoreCase(args[1])) {
            if (!require(sender, "livingrpg.admin")) return;
            if (args.length < 3 || !LanguageService.isSupportedLanguage(args[2])) {
                usage(sender, "/lrpg lang global <es|en>");
                return;
            }
            // Stored under settings.language only after isSupportedLanguage has accepted the
            // argument.
            String lang = LanguageService.normalizeLanguage(args[2], "es");
            // Persistir primero para no avisar de un cambio que no se guardó.
            if (!updateConfig(sender, Map.of("settings.language", lang))) return;
            send(sender, "global_lang_set", "language", lang);
            return;
        }

        // A personal language is stored under the player's UUID, so from here on a console sender
        // gets the in-game-only message.
        Player player = requirePlayer(sender);
        if (player == null) return;

        if (args.length < 2) {
            usage(sender, "/lrpg lang <es|en|auto>");
            return;
        }
        // "auto" clears the stored choice so that the player follows the global language, which
        // the reply then names.
        if ("auto".equalsIgnoreCase(args[1])) {
            languageService.clearLanguage(player.getUniqueId());
            send(player, "lang_reset", "language", languageService.globalLanguage());
            return;
        }
        if (!LanguageService.isSupportedLanguage(args[1])) {
            usage(sender, "/lrpg lang <es|en|auto>");
            return;
        }
        // Unlike the global branch, the fallback used during normalization is the current global
        // language rather than "es".
        String language = LanguageService.normalizeLanguage(args[1], languageService.globalLanguage());
        languageService.setLanguage(player.getUniqueId(), language);
        send(player, "lang_set", "language", language);
    }

    private void cancel(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return;
        // The reply depends only on whether the listener actually had a conversation to cancel.
        send(player, interactionListener.cancelConversation(player)
                ? "conversation_cancelled" : "conversation_none");
    }

    private void talk(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return;
        // Finding a nearby NPC and all feedback from it are left to the listener.
        interactionListener.startConversationNear(player);
    }

    private void activeQuests(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return;
        // The summaries are sent exactly as returned, one chat line each, without the prefix.
        List<String> summaries = questManager.activeQuestSummaries(player);
        if (summaries.isEmpty()) {
            send(player, "cmd_quests_none");
            return;
        }
        send(player, "cmd_quests_header");
        summaries.forEach(player::sendMessage);
    }

    /**
     * No argument, or "status", shows the status. The other keywords are checked in order, and any
     * word that is not "set" at that point prints the usage.
     */
    private void groq(CommandSender sender, String[] args) {
        if (args.length < 2 || "status".equalsIgnoreCase(args[1])) {
            sendGroqStatus(sender);
            return;
        }
        if ("test".equalsIgnoreCase(args[1])) {
            send(sender, "groq_test_start");
            // The reply comes through the callback, after the test has finished, rather than from
            // this method. The test runs in the sender's language.
            groqDialogueService.testDialogue(languageService.language(sender), result -> {
                if (result.success()) {
                    send(sender, "groq_test_ok", "reply", result.reply());
                } else {
                    send(sender, "groq_test_fail", "error", result.error());
                }
            });
            return;
        }
        // The config section comes from the current status, so on, off and model change whichever
        // provider is active, which is not necessarily Groq.
        GroqDialogueService.AiStatus status = groqDialogueService.aiStatus();
        if ("off".equalsIgnoreCase(args[1]) || "disable".equalsIgnoreCase(args[1])) {
            if (!updateConfig(sender, Map.of(status.configSection() + ".enabled", false))) return;
            send(sender, "ai_off", "provider", status.provider());
            return;
        }
        if ("on".equalsIgnoreCase(args[1]) || "enable".equalsIgnoreCase(args[1])) {
            if (!updateConfig(sender, Map.of(status.configSection() + ".enabled", true))) return;
            sendGroqStatus(sender);
            return;
        }
        if ("model".equalsIgnoreCase(args[1])) {
            if (args.length < 3 || args[2].isBlank()) {
                usage(sender, "/lrpg apigroq model <model>");
                return;
            }
            // The model name is stored exactly as typed; it is not checked against the provider.
            if (!updateConfig(sender, Map.of(status.configSection() + ".model", args[2]))) return;
            send(sender, "ai_model_set", "provider", status.provider(), "model", args[2]);
            return;
        }
        if (!"set".equalsIgnoreCase(args[1])) {
            send(sender, "groq_usage");
            return;
        }
        // Only the console may store a key; players are refused before the key argument is even
        // read.
        if (sender instanceof Player) {
            send(sender, "groq_set_console_only");
            return;
        }
        if (args.length < 3 || args[2].isBlank()) {
            send(sender, "groq_usage");
            return;
        }
        // The key is trimmed before the format check and before it is stored.
        String key = args[2].trim();
        // Formato mínimo de una clave de Groq.
        if (!key.startsWith("gsk_") || key.length() < 20) {
            send(sender, "groq_key_invalid");
            return;
        }
        // Guardar la clave también activa Groq.
        if (!updateConfig(sender, Map.of("ai.groq.api-key", key, "ai.groq.enabled", true))) return;
        send(sender, "groq_set");
        if (!"groq".equals(status.provider())) {
            // La clave queda guardada, pero el proveedor activo es otro.
            send(sender, "ai_groq_key_inactive", "provider", status.provider());
        }
    }

    /** Guarda los valores en la configuración; si falla, avisa con el error del fichero. */
    private boolean updateConfig(CommandSender sender, Map<String, ?> values) {
        // String.valueOf turns a missing error text into "null" rather than throwing, so the
        // failure message is always sent.
        if (plugin.updateConfig(values)) return true;
        send(sender, "config_file_invalid", "error", String.valueOf(plugin.configFileError()));
        return false;
    }

    private void sendGroqStatus(CommandSender sender) {
        // Según el proveedor, la clave puede ser opcional.
        GroqDialogueService.AiStatus status = groqDialogueService.aiStatus();
        // A three-way choice: a saved key wins; otherwise a provider that requires a key reports
        // it missing, and any other provider reports it optional.
        String keyKey = status.keySaved()
                ? "diag_key_saved"
                : status.keyRequired() ? "diag_key_missing" : "diag_key_optional";
        send(sender, "ai_status",
                "provider", status.provider(),
                "status", languageService.text(sender, status.enabled() ? "diag_on" : "diag_off"),
                "ready", languageService.text(sender, status.ready() ? "diag_yes" : "diag_no"),
                "model", status.model().isBlank() ? "-" : status.model(),
                "key", languageService.text(sender, keyKey));
    }

    /** Coste del plugin por subsistema, con datos de 1 y 5 minutos. */
    private void perf(CommandSender sender) {
        // The header, which includes the number of pending builds, is sent even when no subsystem
        // has data yet.
        List<Perf.Line> lines = Perf.snapshot();
        send(sender, "perf_header", "builds", npcGenerationManager.pendingBuilds());
        if (lines.isEmpty()) {
            sender.sendMessage(languageService.text(sender, "perf_empty"));
            return;
        }
        // Como máximo 15 líneas.
        int shown = 0;
        for (Perf.Line line : lines) {
            // The check uses the count from before the increment. The sixteenth line finds shown
            // at 15 and breaks, so lines one to fifteen are printed.
            if (shown++ >= 15) break;
            sender.sendMessage(languageService.text(sender, "perf_line",
                    "name", line.name(),
                    "load1", ms(line.oneMinute().msPerSecond()),
                    "avg1", ms(line.oneMinute().avgMs()),
                    "peak1", ms(line.oneMinute().peakMs()),
                    "calls1", line.oneMinute().calls(),
                    "avg5", ms(line.fiveMinutes().avgMs()),
                    "peak5", ms(line.fiveMinutes().peakMs())));
        }
        sender.sendMessage(languageService.text(sender, "perf_footer"));
    }

    /**
     * For example, 3.456 becomes "3.46" and 12.34 becomes "12.3". Locale.ROOT keeps a dot as the
     * decimal separator whatever the server locale is.
     */
    private static String ms(double value) {
        // Dos decimales por debajo de 10, uno a partir de ahí.
        return String.format(Locale.ROOT, value >= 10 ? "%.1f" : "%.2f", value);
    }

    private void admin(CommandSender sender) {
        Player player = requirePlayer(sender);
        if (player == null) return;
        // The GUI needs a player to open an inventory for, so the console gets the in-game-only
        // message.
        adminGui.openMain(player);
    }

    // El permiso del comando depende del sub-comando: npc list necesita livingrpg.admin.npc y
    // clear/clearall livingrpg.admin.clear, separables de la generación.
    private void npc(CommandSender sender, String[] args) {
        // sub is empty when there is no second argument, and that case is handled separately
        // below.
        String sub = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        // Any word not listed, such as "foo" or "info", needs livingrpg.admin.npc. An unknown word
        // therefore still needs that permission before the usage line appears.
        String permission = switch (sub) {
            case "spawn", "create", "generate", "random", "settlement", "town", "village", "auto" ->
                "livingrpg.admin.generate";
            // El borrado masivo tiene un permiso propio.
            case "clear", "clearall", "removeall" -> "livingrpg.admin.clear";
            default -> "livingrpg.admin.npc";
        };
        if (sub.isEmpty()) {
            // Sin sub-comando basta cualquiera de los permisos de npc para ver el uso.
            if (!sender.hasPermission("livingrpg.admin.npc")
                    && !sender.hasPermission("livingrpg.admin.generate")
                    && !sender.hasPermission("livingrpg.admin.clear")) {
                noPermission(sender);
                return;
            }
            usage(sender, "/lrpg npc <spawn|generate|settlement|auto|list|info|remove|revive|clear|purgeorphan>");
            return;
        }
        // Only the one permission chosen for this sub is checked; holding generate does not open
        // list, and the reverse is also true.
        if (!require(sender, permission)) return;
        switch (sub) {
            case "list" -> npcList(sender, args.length > 2 ? parseInt(args[2], 1) : 1);
            case "info" -> {
                // resolveNpcId has already reported every failure, so a null here simply ends
                // without another message.
                UUID id = resolveNpcId(sender, args.length > 2 ? args[2] : "");
                NpcData npc = id == null ? null : npcManager.find(id).orElse(null);
                if (npc == null) return;
                sender.sendMessage(languageService.text(sender, "cmd_npc_info_name", "npc", npc.name(), "id", npc.id()));
                sender.sendMessage(languageService.text(sender, "cmd_npc_info_profession",
                        "profession", languageService.professionName(sender, npc.profession()),
                        "personality", npc.personality()));
                sender.sendMessage(languageService.text(sender, "cmd_npc_info_location",
                        "world", npc.world(), "x", (int) npc.x(), "y", (int) npc.y(), "z", (int) npc.z()));
                if (npc.isDead()) {
                    sender.sendMessage(languageService.text(sender, "cmd_npc_info_dead",
                            "minutes", npcManager.minutesUntilRespawn(npc), "id", Text.shortId(npc.id())));
                }
                // Relationship and reputation are stored per viewer, so a console sender sees
                // neither line.
                if (sender instanceof Player viewer) {
                    sender.sendMessage(languageService.text(sender, "cmd_npc_info_relationship",
                            "value", relationshipManager.get(npc.id(), viewer.getUniqueId())));
                    npcManager.settlementId(npc).ifPresentOrElse(
                            settlementId -> sender.sendMessage(languageService.text(sender, "cmd_npc_info_reputation",
                                    "value", settlementReputationManager.get(settlementId, viewer.getUniqueId()),
                                    "settlement", Text.shortId(settlementId))),
                            () -> sender.sendMessage(languageService.text(sender, "cmd_npc_info_no_settlement")));
                }
            }
            case "spawn", "create" -> {
                Player player = requirePlayer(sender);
                if (player == null) return;
                String profArg = args.length > 2 ? args[2] : "";
                NpcProfession profession = parseProfession(profArg);
                if (profession == null) {
                    unknownProfession(sender, profArg);
                    return;
                }
                // The same callback serves a completed generation and a refusal, so both paths
                // produce identical messages.
                Consumer<Optional<NpcData>> respond = optional -> {
                    // El resultado puede llegar más tarde: el jugador pudo desconectarse entretanto.
                    if (!player.isOnline()) return;
                    NpcData npcData = optional.orElse(null);
                    if (npcData == null) {
                        // The reason is read when the callback runs. For example, "busy" maps to
                        // generation_busy, and an unknown or null reason maps to
                        // cmd_npc_spawn_failed.
                        send(player, generationFailureKey(npcGenerationManager.lastFailureReason(), "cmd_npc_spawn_failed"));
                        return;
                    }
                    send(player, "cmd_npc_spawned",
                            "npc", npcData.name(),
                            "profession", languageService.professionName(player, npcData.profession()),
                            "id", Text.shortId(npcData.id()));
                };
                // A false return means the manager will not call respond. Calling it here with an
                // empty Optional makes sure the player still gets a reply, right away.
                if (!npcGenerationManager.generateAt(player.getLocation(), profession, respond)) {
                    // Si generateAt rehúsa, se informa del fallo igualmente.
                    respond.accept(Optional.empty());
                }
            }
            case "generate", "random" -> {
                Player player = requirePlayer(sender);
                if (player == null) return;
                npcGenerationManager.generateNear(player, optional -> {
                    // Pudo desconectarse mientras se generaba.
                    if (!player.isOnline()) return;
                    NpcData npcData = optional.orElse(null);
                    if (npcData == null) {
                        send(player, generationFailureKey(npcGenerationManager.lastFailureReason(), "cmd_npc_generate_failed"));
                        return;
                    }
                    send(player, "cmd_npc_generated",
                            "npc", npcData.name(),
                            "profession", languageService.professionName(player, npcData.profession()),
                            "id", Text.shortId(npcData.id()));
                });
            }
            case "settlement", "town", "village" -> {
                Player player = requirePlayer(sender);
                if (player == null) return;
                // Checked before the searching message, so a sender who is told the generator is
                // busy never sees "searching" first.
                if (npcGenerationManager.manualBusy()) {
                    send(sender, "generation_busy");
                    return;
                }
                send(sender, "generation_settlement_searching");
                npcGenerationManager.generateSettlementNear(player, true, result -> {
                    // Pudo desconectarse mientras se generaba.
                    if (!player.isOnline()) return;
                    if (!result.success()) {
                        // The result's reason goes through settlementFailureKey, so any
                        // unrecognized reason reads as a lack of space.
                        send(player, settlementFailureKey(result.reason()));
                        return;
                    }
                    send(player, "cmd_settlement_created",
                            "count", result.npcs().size(),
                            "location", formatLocation(result.center()));
                });
            }
            case "auto" -> {
                if (args.length < 3 || !("on".equalsIgnoreCase(args[2]) || "off".equalsIgnoreCase(args[2]))) {
                    usage(sender, "/lrpg npc auto <on|off>");
                    return;
                }
                boolean enabled = "on".equalsIgnoreCase(args[2]);
                // Solo se confirma el cambio si se pudo guardar.
                if (!npcGenerationManager.setEnabled(enabled)) {
                    send(sender, "config_file_invalid", "error", String.valueOf(plugin.configFileError()));
                    return;
                }
                send(sender, enabled ? "cmd_autogen_on" : "cmd_autogen_off");
            }
            case "remove" -> {
                UUID id = resolveNpcId(sender, args.length > 2 ? args[2] : "");
                NpcData npc = id == null ? null : npcManager.find(id).orElse(null);
                if (npc == null) return;
                // "confirm" counts only as the fourth argument. Without a matching earlier
                // preview, this call just shows the preview and stops.
                if (!confirmRemoval(sender, npc, args.length > 3 && "confirm".equalsIgnoreCase(args[3]))) {
                    return;
                }
                // The NPC was read before it is removed, so the reply can still show its name next
                // to the number of blocks removed.
                int blocks = npcManager.removeWithGeneratedStructure(id);
                send(sender, "cmd_npc_removed", "npc", npc.name(), "blocks", blocks);
            }
            case "revive", "respawn" -> {
                UUID id = resolveNpcId(sender, args.length > 2 ? args[2] : "");
                NpcData npc = id == null ? null : npcManager.find(id).orElse(null);
                if (npc == null) return;
                // A false result is reported as "not dead", which is the only failure this branch
                // reports.
                if (npcManager.revive(id)) {
                    send(sender, "cmd_npc_revived", "npc", npc.name());
                } else {
                    send(sender, "cmd_npc_not_dead", "npc", npc.name());
                }
            }
            case "clear", "clearall", "removeall" -> {
                // Unlike remove, the literal "confirm" argument is enough, with no preview or time
                // window. Without it, the command shows the usage and a warning and removes
                // nothing.
                if (args.length < 3 || !"confirm".equalsIgnoreCase(args[2])) {
                    usage(sender, "/lrpg npc clear confirm");
                    sender.sendMessage(languageService.text(sender, "cmd_clear_warning"));
                    return;
                }
                NpcManager.RemovalSummary summary = npcManager.removeAllWithGeneratedStructures();
                send(sender, "cmd_clear_done",
                        "npcs", summary.npcs(), "blocks", summary.blocks(), "orphans", summary.orphans());
            }
            case "purgeorphan", "purgeorphans" -> {
                // Reports how many orphan runtime entities were purged; NPC registrations are not
                // listed here.
                int removed = npcManager.purgeOrphanRuntimeEntities();
                send(sender, "cmd_purge_done", "count", removed);
            }
            default -> usage(sender, "/lrpg npc <spawn|generate|settlement|auto|list|info|remove|revive|clear|purgeorphan>");
        }
    }

    /** Lista registrada con el código corto y la ubicación que necesita info, remove y revive. */
    private void npcList(CommandSender sender, int requestedPage) {
        // Sorting by creation time keeps page contents stable between calls as long as no NPCs are
        // added or removed.
        List<NpcData> all = npcManager.all().stream()
                .sorted(Comparator.comparing(NpcData::createdAt))
                .toList();
        if (all.isEmpty()) {
            send(sender, "cmd_npc_list_empty");
            return;
        }
        int pages = Math.max(1, (all.size() + NPC_LIST_PAGE_SIZE - 1) / NPC_LIST_PAGE_SIZE);
        int page = Math.max(1, Math.min(pages, requestedPage));
        sender.sendMessage(languageService.text(sender, "cmd_npc_list_header",
                "count", all.size(), "page", page, "pages", pages));
        // With 23 NPCs, page 3 starts at index 20 and shows the last three.
        int from = (page - 1) * NPC_LIST_PAGE_SIZE;
        for (NpcData npc : all.subList(from, Math.min(all.size(), from + NPC_LIST_PAGE_SIZE))) {
            sender.sendMessage(languageService.text(sender, "cmd_npc_list_line",
                    "npc", npc.name(),
                    "id", Text.shortId(npc.id()),
                    "profession", languageService.professionName(sender, npc.profession()),
                    "state", npc.state(),
                    "world", npc.world(),
                    "x", (int) npc.x(), "y", (int) npc.y(), "z", (int) npc.z()));
        }
        if (page < pages) {
            sender.sendMessage(languageService.text(sender, "cmd_npc_list_next", "next", page + 1));
        }
    }

    private void questList(CommandSender sender) {
        // The header shows the total count of all quests, while the lines come only from
        // questManager.page(1, 50), so the two numbers can differ.
        send(sender, "cmd_quest_list_header", "count", questManager.countAll());
        for (QuestData quest : questManager.page(1, 50)) {
            sender.sendMessage(languageService.text(sender, "cmd_quest_list_line",
                    "title", quest.title(),
                    "id", Text.shortId(quest.id()),
                    "state", quest.state(),
                    "npc", Text.shortId(quest.npcId())));
        }
    }

    private void repair(CommandSender sender, String[] args) {
        Player target;
        if (args.length >= 2) {
            // A name argument always selects another player, even when the sender is a player. An
            // offline or unknown name stops the command before anything is repaired.
            target = plugin.getServer().getPlayerExact(args[1]);
            if (target == null) {
                send(sender, "cmd_player_not_found");
                return;
            }
        } else {
            // The console has no inventory of its own, so it must name a player.
            if (!(sender instanceof Player self)) {
                usage(sender, "/lrpg repair <player>");
                return;
            }
            target = self;
        }

        int repaired = 0;
        // getContents includes empty slots as null, and repairItem skips them. The count covers
        // only items whose damage was actually reset.
        for (ItemStack itemStack : target.getInventory().getContents()) {
            if (repairItem(itemStack)) {
                repaired++;
            }
        }
        // Sends the changed items to the target's client so the repaired durability shows right
        // away.
        target.updateInventory();
        send(sender, "cmd_repair_done", "count", repaired, "player", target.getName());
        // The target gets a notice only when someone else ran the repair.
        if (!sender.equals(target)) {
            send(target, "cmd_repair_notice");
        }
    }

    private void status(CommandSender sender) {
        NpcManager.DoctorReport report = npcManager.diagnose();
        send(sender, "status_header");
        sender.sendMessage(languageService.text(sender, "status_line_version",
                "version", plugin.getDescription().getVersion(),
                "autogen", languageService.text(sender, npcGenerationManager.running() ? "diag_on" : "diag_off"),
                "groq", languageService.text(sender, groqDialogueService.aiStatus().ready() ? "diag_on" : "diag_off")
                        + languageService.text(sender, "status_ai_provider", "provider", groqDialogueService.providerName())));
        sender.sendMessage(languageService.text(sender, "status_line_counts",
                "npcs", report.registeredNpcs(),
                "loaded", report.loadedNpcEntities(),
                "quests", questManager.countAll()));
        // Distingue una integración ausente de un interruptor apagado en la configuración.
        boolean settingOn = plugin.configManager().auraSkillsEnabled();
        boolean connected = plugin.auraSkillsHook() != null && plugin.auraSkillsHook().isInstalled();
        // If the hook is installed, the status is active; otherwise the config switch decides
        // between missing and disabled.
        String auraStatus = connected ? "diag_aura_active"
                : settingOn ? "diag_aura_missing" : "diag_aura_disabled";
        sender.sendMessage(languageService.text(sender, "status_line_aura",
                "status", languageService.text(sender, auraStatus),
                "farmer", plugin.getConfig().getString("auraskills.mapping.profession.farmer", "-"),
                "miner", plugin.getConfig().getString("auraskills.mapping.profession.miner", "-")));
        // The summary line shows either the all-clear message or the total issue count from the
        // same report.
        sender.sendMessage(report.healthy()
                ? languageService.text(sender, "status_ok")
                : languageService.text(sender, "status_issues", "issues", report.totalIssues()));
    }

    /** Diagnóstico del plugin; con {@code fix} repara las entidades de NPC y muestra el antes y el después. */
    private void doctor(CommandSender sender, String[] args) {
        // Three aliases trigger the repair mode; any other second argument falls through to the
        // read-only report.
        if (args.length >= 2 && ("fix".equalsIgnoreCase(args[1]) || "repair".equalsIgnoreCase(args[1])
                || "reparar".equalsIgnoreCase(args[1]))) {
            // The caller has already required livingrpg.admin; fixing also needs
            // livingrpg.admin.npc, which the tab completer checks before it suggests "fix".
            if (!require(sender, "livingrpg.admin.npc")) return;
            // The result contains reports from before and after the fix, plus the counts of
            // removed and respawned entities, so one call yields the full comparison.
            NpcManager.DoctorFixResult result = npcManager.doctorFix();
            sender.sendMessage(languageService.text(sender, "doctor_fix_header"));
            sender.sendMessage(languageService.text(sender, "doctor_fix_before",
                    "summary", doctorSummary(sender, result.before())));
            sender.sendMessage(languageService.text(sender, "doctor_fix_action",
                    "removed", result.removedEntities(), "respawned", result.respawnedNpcs()));
            sender.sendMessage(languageService.text(sender, "doctor_fix_after",
                    "summary", doctorSummary(sender, result.after())));
            return;
        }
        // The read-only path collects a diagnostics snapshot instead of running
        // NpcManager.diagnose directly.
        PluginDiagnostics.Snapshot snapshot = PluginDiagnostics.collect(plugin);
        NpcManager.DoctorReport report = snapshot.report();
        sender.sendMessage(languageService.text(sender, "doctor_header"));
        for (PluginDiagnostics.Section section : PluginDiagnostics.render(snapshot, languageService, sender)) {
            // The integrations section is joined onto a single line with the "&7, " separator;
            // every other section is sent line by line.
            if ("integrations".equals(section.id())) {
                sender.sendMessage(languageService.text(sender, "diag_integrations",
                        "list", String.join("&7, ", section.lines())));
            } else {
                section.lines().forEach(sender::sendMessage);
            }
        }
        // A null report ends the output here, so the entity lines and the database line are
        // skipped.
        if (report == null) return;
        sender.sendMessage(languageService.text(sender, "doctor_entities_line1",
                "orphans", report.orphanEntities(),
                "duplicates", report.duplicateEntities(),
                "missing", report.missingLoadedEntities()));
        sender.sendMessage(languageService.text(sender, "doctor_entities_line2",
                "far", report.farFromHomeEntities(),
                "homes", report.invalidHomes()));
        sender.sendMessage(report.healthy()
                ? languageService.text(sender, "doctor_ok")
                : languageService.text(sender, "doctor_hint_fix"));
        databaseCommands.sendDoctorLine(sender);
    }

    /**
     * Used only for the doctor fix before and after lines, so both sides show the same fields.
     */
    private String doctorSummary(CommandSender sender, NpcManager.DoctorReport report) {
        return languageService.text(sender, "doctor_summary",
                "issues", report.totalIssues(),
                "registered", report.registeredNpcs(),
                "loaded", report.loadedNpcEntities(),
                "orphans", report.orphanEntities(),
                "duplicates", report.duplicateEntities(),
                "missing", report.missingLoadedEntities(),
                "far", report.farFromHomeEntities());
    }

    /** Quita el daño de un objeto; devuelve si había algo que reparar. */
    private boolean repairItem(ItemStack item) {
        // Null slots and air count as nothing to repair.
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Only meta that is Damageable and currently has damage is changed. Because getItemMeta
        // returns a copy, the change takes effect only when it is written back with setItemMeta.
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            damageable.setDamage(0);
            item.setItemMeta(meta);
            return true;
        }
        return false;
    }

    /**
     * Package-private and static. An IllegalArgumentException from NpcProfession.parse becomes
     * null, and callers treat null as an unknown profession. Any other exception still propagates.
     */
    static NpcProfession parseProfession(String value) {
        try {
            return NpcProfession.parse(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void unknownProfession(CommandSender sender, String given) {
        // Lists the lowercased profession names joined with ", ", without "all".
        String valid = professionOptions(false).stream().collect(Collectors.joining(", "));
        send(sender, "cmd_unknown_profession", "input", given, "valid", valid);
    }

    /** Clave del mensaje para un fallo de generación. */
    public static String generationFailureKey(String reason, String whenNothingFound) {
        // A null reason is treated as an empty string and so falls to the caller's fallback. For
        // example, "cancelled" maps to generation_cancelled, and any unlisted reason maps to
        // whenNothingFound.
        return switch (reason == null ? "" : reason) {
            case "busy" -> "generation_busy";
            case "cancelled" -> "generation_cancelled";
            case "world_not_allowed" -> "generation_world_not_allowed";
            case "end_blocked" -> "generation_end_blocked";
            case "structures_disabled" -> "generation_structures_disabled";
            default -> whenNothingFound;
        };
    }

    /** Clave del mensaje para un fallo del asentamiento. */
    public static String settlementFailureKey(String reason) {
        // For example, "area_full" maps to settlement_fail_area_full, while null or an unlisted
        // reason such as "other" maps to settlement_fail_no_space.
        return switch (reason == null ? "" : reason) {
            case "busy" -> "generation_busy";
            case "cancelled" -> "generation_cancelled";
            case "world_not_allowed" -> "generation_world_not_allowed";
            case "end_blocked" -> "generation_end_blocked";
            // The explicit null check is needed because an immutable Set.of set throws
            // NullPointerException on contains(null).
            default -> reason != null && SETTLEMENT_FAILURES.contains(reason)
                    ? "settlement_fail_" + reason : "settlement_fail_no_space";
        };
    }

    /**
     * Trims first, so " 2 " parses as 2. Null or non-numeric input returns the fallback, and
     * negative numbers pass through for the caller to clamp.
     */
    private int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    /**
     * Uses block coordinates, for example "world 10 64 -3", and "-" when either the location or
     * its world is missing.
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "-";
        }
        return location.getWorld().getName() + " " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ();
    }

    /** La UUID completa o un prefijo del id, como el que muestra npc list. */
    private UUID resolveNpcId(CommandSender sender, String given) {
        // Every failure path sends its own message and returns null, so callers only need to stop.
        if (given == null || given.isBlank()) {
            send(sender, "cmd_npc_not_found");
            return null;
        }
        try {
            // A valid UUID is looked up exactly. If it is not registered, it is reported as not
            // found without any prefix search.
            UUID full = UUID.fromString(given);
            if (npcManager.find(full).isPresent()) {
                return full;
            }
            send(sender, "cmd_npc_not_found");
            return null;
        } catch (IllegalArgumentException ignored) {
            // No era una UUID: se trata como un prefijo del id mostrado.
        }
        if (given.length() < MIN_NPC_ID_PREFIX) {
            send(sender, "cmd_npc_id_too_short", "min", MIN_NPC_ID_PREFIX);
            return null;
        }
        // Both sides are lowercased, so "1A2B" matches an id that starts with "1a2b".
        String prefix = given.toLowerCase(Locale.ROOT);
        List<NpcData> matches = npcManager.all().stream()
                .filter(npc -> npc.id().toString().toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
        if (matches.isEmpty()) {
            send(sender, "cmd_npc_not_found");
            return null;
        }
        // Several matches are never narrowed down. The total count is reported and up to five
        // candidates are listed with their full ids, so the sender can retype an exact one.
        if (matches.size() > 1) {
            // Una coincidencia ambigua podría apuntar a otro NPC: se listan las opciones en vez de elegir.
            send(sender, "cmd_npc_id_ambiguous", "count", matches.size(), "input", given);
            for (NpcData npc : matches.subList(0, Math.min(5, matches.size()))) {
                sender.sendMessage(languageService.text(sender, "cmd_npc_id_ambiguous_line",
                        "npc", npc.name(),
                        "id", npc.id(),
                        "world", npc.world(),
                        "x", (int) npc.x(), "y", (int) npc.y(), "z", (int) npc.z()));
            }
            return null;
        }
        return matches.get(0).id();
    }

    /**
     * El primer comando previsualiza el alcance del borrado; solo se borra al confirmar el mismo
     * NPC antes de que caduque la vista previa.
     */
    private boolean confirmRemoval(CommandSender sender, NpcData npc, boolean confirmed) {
        // Players are keyed by UUID and other senders by "console:" plus their name, so each
        // sender has at most one pending removal.
        String actor = sender instanceof Player player
                ? player.getUniqueId().toString() : "console:" + sender.getName();
        long now = System.currentTimeMillis();
        PendingRemoval pending = pendingRemovals.get(actor);
        // All four conditions must hold: confirm was given, a preview exists, it names this same
        // NPC, and it has not expired.
        if (confirmed && pending != null
                && pending.npcId().equals(npc.id()) && pending.expiresAt() >= now) {
            // The entry is removed at once, so the same confirm cannot be used again.
            pendingRemovals.remove(actor);
            return true;
        }
        // A confirm with no matching preview (none, a different NPC, or an expired one) is
        // reported as expired, and then a fresh preview follows.
        if (confirmed) {
            send(sender, "cmd_npc_remove_expired");
        }
        // Every preview replaces the sender's earlier one, so only the most recently previewed NPC
        // can be confirmed, for the next 30 seconds.
        pendingRemovals.put(actor, new PendingRemoval(npc.id(), now + REMOVE_CONFIRM_MILLIS));
        send(sender, "cmd_npc_remove_confirm",
                "npc", npc.name(), "id", Text.shortId(npc.id()),
                "world", npc.world(), "x", (int) npc.x(), "y", (int) npc.y(), "z", (int) npc.z(),
                "blocks", npcManager.removalBlockCount(npc.id()));
        // Sugerir el id completo si el corto coincide con más de un NPC.
        String shortId = Text.shortId(npc.id());
        // Compares case-sensitively against UUID.toString, which is lowercase. If more than one
        // NPC shares the short id, the hint gives the full UUID instead.
        boolean unique = npcManager.all().stream()
                .filter(other -> other.id().toString().startsWith(shortId))
                .count() == 1;
        sender.sendMessage(languageService.text(sender, "cmd_npc_remove_confirm_hint",
                "command", "/lrpg npc remove " + (unique ? shortId : npc.id()) + " confirm",
                "seconds", REMOVE_CONFIRM_MILLIS / 1000));
        // The preview path always returns false, so the caller removes nothing on this call.
        return false;
    }

    /**
     * Suggestions go through the same permission checks as onCommand, and every branch that offers
     * nothing returns an empty list rather than null.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return filter(args[0], firstLevelOptions(sender));
        }

        String root = args[0].toLowerCase(Locale.ROOT);
        // The quest and justice handlers receive the arguments after the first one, the same slice
        // that onCommand gives them.
        String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);

        // Se delega en el submódulo con los args que recibiría su propio onCommand.
        if ((java.util.Set.of("quest", "quests", "misiones", "mision", "misión").contains(root))
                && plugin.questCommands() != null && sender.hasPermission("livingrpg.quests")) {
            return plugin.questCommands().tab(sender, rest);
        }
        if (java.util.Set.of("justice", "justicia", "rep", "reputation", "reputacion", "reputación")
                .contains(root)
                && plugin.justiceCommands() != null) {
            // The section is chosen by the same "just" prefix rule that onCommand uses.
            return plugin.justiceCommands().tab(sender, root.startsWith("just") ? "justice" : "rep", rest);
        }

        if (args.length == 2 && ("help".equals(root) || "ayuda".equals(root))) {
            // Recomputes the help page count the same way help does, so the suggested numbers
            // match the pages this sender can actually open.
            int pages = Math.max(1, ((int) HELP.stream().filter(e -> sender.hasPermission(e.permission())).count()
                    + HELP_PAGE_SIZE - 1) / HELP_PAGE_SIZE);
            List<String> pageNumbers = new java.util.ArrayList<>();
            for (int page = 1; page <= pages; page++) {
                pageNumbers.add(String.valueOf(page));
            }
            return filter(args[1], pageNumbers);
        }
        if ("lang".equals(root) || "language".equals(root) || "idioma".equals(root)) {
            if (!sender.hasPermission("livingrpg.player")) return List.of();
            if (args.length == 2) {
                // "global" is offered only to admins, because the global branch requires
                // livingrpg.admin.
                return filter(args[1], sender.hasPermission("livingrpg.admin")
                        ? List.of("es", "en", "auto", "global") : List.of("es", "en", "auto"));
            }
            if (args.length == 3 && "global".equalsIgnoreCase(args[1]) && sender.hasPermission("livingrpg.admin")) {
                return filter(args[2], List.of("es", "en"));
            }
            return List.of();
        }
        // Arrow cases do not fall through, so a case whose condition fails ends at the empty list
        // below.
        switch (root) {
            case "npc" -> {
                return npcTab(sender, args);
            }
            case "test" -> {
                if (args.length == 2 && sender.hasPermission("livingrpg.admin.npc")) {
                    return filter(args[1], professionOptions(true));
                }
            }
            case "repair", "reparar" -> {
                if (args.length == 2 && sender.hasPermission("livingrpg.admin.repair")) {
                    return filter(args[1], plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList());
                }
            }
            case "db", "database", "bd" -> {
                if (sender.hasPermission("livingrpg.admin.database")) {
                    return databaseCommands.tab(sender, rest);
                }
            }
            case "apigroq", "groq", "ai", "ia" -> {
                if (args.length == 2 && sender.hasPermission("livingrpg.admin.groq")) {
                    return filter(args[1], List.of("status", "test", "off", "on", "model", "set"));
                }
            }
            case "doctor", "health", "check" -> {
                if (args.length == 2 && sender.hasPermission("livingrpg.admin.npc")) {
                    return filter(args[1], List.of("fix"));
                }
            }
            // Reached only when the quest delegation above did not apply. It suggests "list" to
            // admins, matching the fallback in onCommand.
            case "quest", "mision", "misión" -> {
                if (args.length == 2 && sender.hasPermission("livingrpg.admin")) {
                    return filter(args[1], List.of("list"));
                }
            }
            default -> {
            }
        }
        return List.of();
    }

    /**
     * Lists mostly the canonical names, plus "hablar" and "misiones". Each one is guarded by the
     * same check onCommand applies, so a suggested word never leads straight to no_permission.
     */
    private List<String> firstLevelOptions(CommandSender sender) {
        List<String> all = new java.util.ArrayList<>();
        if (sender.hasPermission("livingrpg.player") || Permissions.hasAnyAdmin(sender)) {
            all.add("help");
        }
        if (sender.hasPermission("livingrpg.player")) {
            all.addAll(List.of("lang", "talk", "hablar", "cancel"));
        }
        if (sender.hasPermission("livingrpg.quests")) {
            all.addAll(List.of("quests", "misiones"));
        }
        if (plugin.questCommands() != null && sender.hasPermission("livingrpg.quests")) {
            all.add("quest");
        }
        // rep is offered to players and justice only to admins, and both only while the justice
        // handler exists.
        if (plugin.justiceCommands() != null && sender.hasPermission("livingrpg.player")) {
            all.add("rep");
        }
        if (plugin.justiceCommands() != null && sender.hasPermission("livingrpg.admin")) {
            all.add("justice");
        }
        if (sender.hasPermission("livingrpg.admin")) {
            all.addAll(List.of("admin", "status", "doctor", "debug", "perf"));
        }
        if (sender.hasPermission("livingrpg.admin.npc")
                || sender.hasPermission("livingrpg.admin.generate")
                || sender.hasPermission("livingrpg.admin.clear")) {
            all.add("npc");
        }
        if (sender.hasPermission("livingrpg.admin.npc")) {
            all.add("test");
        }
        if (sender.hasPermission("livingrpg.admin.groq")) {
            all.addAll(List.of("apigroq", "ai"));
        }
        if (sender.hasPermission("livingrpg.admin.repair")) {
            all.add("repair");
        }
        if (sender.hasPermission("livingrpg.admin.reload")) {
            all.add("reload");
        }
        if (sender.hasPermission("livingrpg.admin.database")) {
            all.add("db");
        }
        return all;
    }

    /** Sugerencias de {@code /lrpg npc}, filtradas por el permiso de cada sub-comando. */
    private List<String> npcTab(CommandSender sender, String[] args) {
        // At the second position, the sub names are grouped by the three npc permissions, as in
        // the permission switch in npc.
        if (args.length == 2) {
            List<String> subs = new java.util.ArrayList<>();
            if (sender.hasPermission("livingrpg.admin.generate")) {
                subs.addAll(List.of("spawn", "generate", "settlement", "auto"));
            }
            if (sender.hasPermission("livingrpg.admin.npc")) {
                subs.addAll(List.of("list", "info", "remove", "revive", "purgeorphan"));
            }
            if (sender.hasPermission("livingrpg.admin.clear")) {
                subs.add("clear");
            }
            return filter(args[1], subs);
        }
        // "confirm" is suggested as the fourth argument only for remove, where confirmRemoval
        // reads it.
        if (args.length == 4 && "remove".equalsIgnoreCase(args[1])
                && sender.hasPermission("livingrpg.admin.npc")) {
            return filter(args[3], List.of("confirm"));
        }
        if (args.length != 3) {
            return List.of();
        }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "spawn", "create" -> sender.hasPermission("livingrpg.admin.generate")
                    ? filter(args[2], professionOptions(false)) : List.of();
            case "auto" -> sender.hasPermission("livingrpg.admin.generate")
                    ? filter(args[2], List.of("on", "off")) : List.of();
            case "clear", "clearall", "removeall" -> sender.hasPermission("livingrpg.admin.clear")
                    ? filter(args[2], List.of("confirm")) : List.of();
            // Suggests the short ids that npc list shows, which resolveNpcId accepts as prefixes.
            case "info", "remove" -> sender.hasPermission("livingrpg.admin.npc")
                    ? filter(args[2], npcManager.all().stream().map(npc -> Text.shortId(npc.id())).toList())
                    : List.of();
            // Only dead NPCs are suggested for revive, since reviving a live one only produces
            // cmd_npc_not_dead.
            case "revive", "respawn" -> sender.hasPermission("livingrpg.admin.npc")
                    ? filter(args[2], npcManager.all().stream()
                            .filter(NpcData::isDead).map(npc -> Text.shortId(npc.id())).toList())
                    : List.of();
            default -> List.of();
        };
    }

    /**
     * Uses enum constant names lowercased with Locale.ROOT. includeAll adds "all", which only the
     * test command accepts.
     */
    private List<String> professionOptions(boolean includeAll) {
        List<String> options = new java.util.ArrayList<>();
        for (NpcProfession profession : NpcProfession.values()) {
            options.add(profession.name().toLowerCase(Locale.ROOT));
        }
        if (includeAll) {
            options.add("all");
        }
        return options;
    }

    /**
     * A case-insensitive prefix match that keeps each value's original case. Null or empty input
     * returns every value, and "Ge" keeps "generate".
     */
    private List<String> filter(String typed, List<String> values) {
        String lowered = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> out = new java.util.ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lowered)) {
                out.add(value);
            }
        }
        return out;
    }
}
