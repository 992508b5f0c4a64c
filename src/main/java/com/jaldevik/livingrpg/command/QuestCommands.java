/*
 * Routes the player and admin quest command and its tab completion. `handle` checks permissions,
 * lowercases the subcommand, and dispatches to list, abandon, track or the admin branch. Players
 * pick a quest by the 1-based number shown in their list or by a UUID prefix; `resolve` turns
 * either form into one of the player's active quests. The tracker comes from the journal, so the
 * command and the GUI work on the same tracking state.
 */
package com.jaldevik.livingrpg.command;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.gui.QuestJournalGui;
import com.jaldevik.livingrpg.gui.QuestText;
import com.jaldevik.livingrpg.gui.QuestTracker;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.quest.QuestState;
import com.jaldevik.livingrpg.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds no per-call state; every handler reads live data from the quest manager, NPC manager and
 * tracker each time it runs.
 */
public final class QuestCommands {

    /**
     * Basic gate for the command. `canUseQuests` also requires the quests permission before any
     * player-only action.
     */
    private static final String PLAYER_PERMISSION = "livingrpg.player";
    private static final String QUESTS_PERMISSION = "livingrpg.quests";
    private static final String ADMIN_PERMISSION = "livingrpg.admin";

    /**
     * Rows per page for `admin all`. The page count and `questManager.page` both use it, so they
     * always agree.
     */
    private static final int ADMIN_ALL_PAGE_SIZE = 15;

    private final LivingRPGPlugin plugin;
    private final QuestManager questManager;
    private final NpcManager npcManager;
    private final QuestText text;
    private final QuestJournalGui journal;
    private final QuestTracker tracker;

    public QuestCommands(LivingRPGPlugin plugin, QuestManager questManager, NpcManager npcManager,
            LanguageService languageService, QuestJournalGui journal) {
        this.plugin = plugin;
        this.questManager = questManager;
        this.npcManager = npcManager;
        this.text = new QuestText(languageService);
        this.journal = journal;
        // The tracker is taken from the journal instead of being built here, so tracking changes
        // made by this command and by the GUI stay consistent.
        this.tracker = journal.tracker();
    }

    /**
     * Always returns true, so the platform never prints its own usage line. Bad input is answered
     * with this plugin's own messages instead.
     */
    public boolean handle(CommandSender sender, String[] args) {
        String language = text.languageService().language(sender);
        // A sender holding only the admin permission passes this check. Player subcommands still
        // need both player permissions, which `requirePlayer` checks.
        if (!sender.hasPermission(PLAYER_PERMISSION) && !sender.hasPermission(ADMIN_PERMISSION)) {
            send(sender, language, "no_permission");
            return true;
        }

        // An empty subcommand opens the journal. `Locale.ROOT` makes the lowercasing independent
        // of the server's locale.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "", "journal", "diario", "gui", "menu" -> {
                Player player = requirePlayer(sender, language);
                if (player != null) {
                    journal.open(player);
                }
            }
            case "list", "lista", "active", "activas" -> {
                Player player = requirePlayer(sender, language);
                if (player != null) {
                    list(sender, language, player, false);
                }
            }
            case "abandon", "abandonar" -> {
                Player player = requirePlayer(sender, language);
                if (player == null) {
                    break;
                }
                // The `break` calls exit the arrow-switch block early. Arrow cases never fall
                // through, so nothing runs after them.
                if (args.length < 2) {
                    send(sender, language, "questcmd_usage_abandon");
                    break;
                }
                // Passing false means this method sends no success message. Only the admin path
                // prints an abandonment confirmation.
                abandon(sender, language, player, args[1], false);
            }
            case "track", "rastrear", "seguir" -> {
                Player player = requirePlayer(sender, language);
                if (player == null) {
                    break;
                }
                if (args.length < 2) {
                    send(sender, language, "questcmd_usage_track");
                    break;
                }
                track(player, language, args[1]);
            }
            case "untrack", "dejar", "norastrear" -> {
                Player player = requirePlayer(sender, language);
                if (player == null) {
                    break;
                }
                // `untrack` reports whether anything was being tracked, and that result picks the
                // message.
                boolean had = tracker.untrack(player);
                send(sender, language, had ? "journal_track_stopped" : "questcmd_not_tracking");
            }
            case "admin" -> admin(sender, language, args);
            default -> usage(sender, language);
        }
        return true;
    }

    /**
     * Completion first applies the same permission gate as `handle`. Quest numbers are offered
     * only to players who could use them.
     */
    public List<String> tab(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PLAYER_PERMISSION) && !sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }
        boolean admin = sender.hasPermission(ADMIN_PERMISSION);
        if (args.length <= 1) {
            List<String> base = new ArrayList<>(List.of("list", "abandon", "track", "untrack",
                    "accept", "decline"));
            if (admin) {
                base.add("admin");
            }
            // With no arguments yet, the whole base list is returned, because the empty prefix
            // matches everything.
            return filter(args.length == 0 ? "" : args[0], base);
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && sender instanceof Player player && canUseQuests(sender)
                && List.of("abandon", "abandonar", "track", "rastrear", "seguir").contains(subcommand)) {
            // Suggests the numbers 1 to N for the player's N active quests, the same form
            // `resolve` accepts.
            return filter(args[1], indexes(player));
        }
        if (admin && "admin".equals(subcommand)) {
            if (args.length == 2) {
                return filter(args[1], List.of("list", "abandon", "all"));
            }
            String action = args[1].toLowerCase(Locale.ROOT);
            if (args.length == 3 && ("list".equals(action) || "abandon".equals(action))) {
                return filter(args[2], plugin.getServer().getOnlinePlayers().stream()
                        .map(Player::getName).toList());
            }
            if (args.length == 4 && "abandon".equals(action)) {
                Player target = plugin.getServer().getPlayerExact(args[2]);
                // Quest numbers are suggested only for a target found by exact name. An unknown
                // name yields no suggestions.
                return target == null ? List.of() : filter(args[3], indexes(target));
            }
        }
        return List.of();
    }

    /**
     * Shows the player's active quests, or another player's quests when called by an admin.
     * `adminView` swaps the header and empty-list messages and drops the player footer.
     */
    private void list(CommandSender sender, String language, Player player, boolean adminView) {
        List<QuestData> quests = questManager.activeQuests(player);
        if (quests.isEmpty()) {
            send(sender, language, adminView ? "questcmd_admin_none" : "questcmd_none",
                    "player", player.getName());
            return;
        }
        send(sender, language, adminView ? "questcmd_admin_header" : "questcmd_header",
                "player", player.getName(), "count", quests.size());
        // The displayed number is i + 1, which is the index `resolve` expects. Entry 1 is
        // `active.get(0)`.
        for (int i = 0; i < quests.size(); i++) {
            QuestData quest = quests.get(i);
            // A quest whose NPC no longer exists shows the localized unknown-NPC text instead of
            // failing.
            String giver = npcManager.find(quest.npcId()).map(NpcData::name)
                    .orElse(text.message(language, "journal_unknown_npc"));
            String direction = text.distanceHint(language, player,
                    questManager.questTarget(player, quest));
            boolean tracked = tracker.isTracking(player, quest.id());
            // Quest lines are sent without the prefix that `send` adds. The marker argument is an
            // empty string for untracked quests.
            sender.sendMessage(text.message(language, "questcmd_line",
                    "number", i + 1, "quest", questManager.questTitle(player, quest),
                    "progress", questManager.questProgressText(player, quest),
                    "npc", giver, "hint", direction, "id", Text.shortId(quest.id()),
                    "tracked", tracked ? text.message(language, "questcmd_tracked_marker") : ""));
        }
        if (!adminView) {
            send(sender, language, "questcmd_footer");
        }
    }

    /**
     * Shared by the player and admin paths. `administrativeAction` only controls whether the
     * sender gets a confirmation.
     */
    private void abandon(CommandSender sender, String language, Player player,
                         String reference, boolean administrativeAction) {
        QuestData quest = resolve(player, reference);
        if (quest == null) {
            send(sender, language, "questcmd_not_found", "ref", reference);
            return;
        }
        // The title is read before the quest's state changes, so both the failure and success
        // messages can still name it.
        String title = questManager.questTitle(player, quest);
        if (!questManager.abandonQuest(player, quest.id())) {
            send(sender, language, "journal_abandon_failed", "quest", title);
            return;
        }
        // Clears tracking only after a successful abandon, so the tracker is not left pointing at
        // a dropped quest.
        tracker.untrackIfTracking(player, quest.id());
        if (administrativeAction) {
            send(sender, language, "questcmd_admin_abandoned", "quest", title,
                    "player", player.getName());
        }
    }

    private void track(Player player, String language, String reference) {
        QuestData quest = resolve(player, reference);
        if (quest == null) {
            send(player, language, "questcmd_not_found", "ref", reference);
            return;
        }
        tracker.track(player, quest);
    }

    private void admin(CommandSender sender, String language, String[] args) {
        // Checked again here because `handle` also admits senders with only the player permission.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            send(sender, language, "no_permission");
            return;
        }
        switch (args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                if (args.length < 3) {
                    send(sender, language, "questcmd_usage_admin");
                    return;
                }
                Player target = onlinePlayer(sender, language, args[2]);
                if (target != null) {
                    list(sender, language, target, true);
                }
            }
            case "abandon" -> {
                if (args.length < 4) {
                    send(sender, language, "questcmd_usage_admin");
                    return;
                }
                Player target = onlinePlayer(sender, language, args[2]);
                if (target != null) {
                    abandon(sender, language, target, args[3], true);
                }
            }
            case "all" -> {
                // The page defaults to 1. Text that is not a number falls back to 1, and zero or
                // negative values are raised to 1.
                int requested = 1;
                if (args.length >= 3) {
                    try {
                        requested = Math.max(1, Integer.parseInt(args[2].trim()));
                    } catch (NumberFormatException ignored) {
                        requested = 1;
                    }
                }
                Map<QuestState, Long> counts = questManager.countByState();
                long total = counts.values().stream().mapToLong(Long::longValue).sum();
                long active = counts.getOrDefault(QuestState.ACTIVE, 0L);
                long completed = counts.getOrDefault(QuestState.COMPLETED, 0L);
                long abandoned = counts.getOrDefault(QuestState.ABANDONED, 0L);
                // Ceiling division with a floor of one. For example, 31 quests give (31 + 14) / 15
                // = 3 pages, and 0 quests still give 1 page.
                int pages = (int) Math.max(1L, (total + ADMIN_ALL_PAGE_SIZE - 1L) / ADMIN_ALL_PAGE_SIZE);
                // A requested page past the end shows the last page. For example, asking for 9 out
                // of 3 pages shows page 3.
                int page = Math.min(requested, pages);
                List<QuestData> quests = questManager.page(page, ADMIN_ALL_PAGE_SIZE);
                send(sender, language, "questcmd_admin_all_header", "count", total);
                sender.sendMessage(text.message(language, "questcmd_admin_all_states",
                        "active", active, "completed", completed, "abandoned", abandoned,
                        "other", Math.max(0L, total - active - completed - abandoned)));
                for (QuestData quest : quests) {
                    sender.sendMessage(text.message(language, "questcmd_admin_all_line",
                            "quest", quest.title(), "id", Text.shortId(quest.id()),
                            "state", quest.state(), "npc", Text.shortId(quest.npcId()),
                            "player", quest.playerId() == null ? "-" : Text.shortId(quest.playerId())));
                }
                // The next-page hint appears only when a later page exists.
                if (page < pages) {
                    sender.sendMessage(text.message(language, "questcmd_admin_all_page",
                            "page", page, "pages", pages, "next", page + 1));
                }
            }
            default -> send(sender, language, "questcmd_usage_admin");
        }
    }

    /**
     * Returns one of the player's active quests, or null when the reference matches nothing.
     */
    private QuestData resolve(Player player, String reference) {
        List<QuestData> active = questManager.activeQuests(player);
        try {
            // Any integer is taken as a list number. "0003" means quest 3, and an out-of-range
            // number such as 0 or 7 of 5 returns null without trying ID matching.
            int number = Integer.parseInt(reference.trim());
            return number >= 1 && number <= active.size() ? active.get(number - 1) : null;
        } catch (NumberFormatException ignored) {
            // It was not an index; try the quest's UUID prefix or full UUID.
        }

        // Matching is case-insensitive because `UUID.toString` produces lowercase hex.
        String normalized = reference.trim().toLowerCase(Locale.ROOT);
        // Prefixes shorter than four characters are rejected, so very short inputs cannot match by
        // chance.
        if (normalized.length() < 4) {
            return null;
        }
        for (QuestData quest : active) {
            String id = quest.id().toString();
            // The first active quest whose ID starts with the text wins. A prefix shared by two
            // quests picks the earlier one in list order.
            if (id.equals(normalized) || id.startsWith(normalized)) {
                return quest;
            }
        }
        try {
            // The final attempt parses the text as a UUID. `UUID.fromString` accepts some
            // non-canonical spellings, which would not match the string comparison above.
            UUID fullId = UUID.fromString(normalized);
            return active.stream().filter(quest -> quest.id().equals(fullId)).findFirst().orElse(null);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Builds the strings "1" to "N" for completion. A player with no active quests gets an empty
     * list.
     */
    private List<String> indexes(Player player) {
        int size = questManager.activeQuests(player).size();
        List<String> numbers = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            numbers.add(String.valueOf(i));
        }
        return numbers;
    }

    private Player onlinePlayer(CommandSender sender, String language, String name) {
        // Tries an exact name first, then falls back to `getPlayer`. The offline message is sent
        // only when both lookups fail.
        Player player = plugin.getServer().getPlayerExact(name);
        if (player == null) {
            player = plugin.getServer().getPlayer(name);
        }
        if (player == null) {
            send(sender, language, "questcmd_player_offline", "player", name);
        }
        return player;
    }

    /**
     * Returns null after telling the sender why: console senders get players_only, and players
     * lacking either permission get no_permission.
     */
    private Player requirePlayer(CommandSender sender, String language) {
        if (sender instanceof Player player) {
            if (!canUseQuests(sender)) {
                send(sender, language, "no_permission");
                return null;
            }
            return player;
        }
        send(sender, language, "questcmd_players_only");
        return null;
    }

    /**
     * Requires both permissions, so holding the admin permission alone does not grant player
     * actions.
     */
    private static boolean canUseQuests(CommandSender sender) {
        return sender.hasPermission(PLAYER_PERMISSION) && sender.hasPermission(QUESTS_PERMISSION);
    }

    private void usage(CommandSender sender, String language) {
        send(sender, language, "questcmd_usage");
        if (sender.hasPermission(ADMIN_PERMISSION)) {
            send(sender, language, "questcmd_usage_admin");
        }
    }

    /**
     * Every message sent this way is preceded by the localized prefix text.
     */
    private void send(CommandSender sender, String language, String key, Object... replacements) {
        sender.sendMessage(text.message(language, "prefix") + text.message(language, key, replacements));
    }

    /**
     * Matches prefixes case-insensitively and keeps the original casing of suggestions. A null
     * input matches every value.
     */
    private static List<String> filter(String input, List<String> values) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
