/*
 * Handles the /rep (also /reputation) and /justice command families and their tab completion. It
 * reads and writes per-settlement reputation through the reputation manager, and lists, pardons
 * and clears justice cases through the justice manager. handle lower-cases the command name and
 * routes to handleRep or handleJustice, which always return true once routed, so only an unknown
 * name yields false. Player arguments go through resolvePlayer, and settlement arguments through
 * resolveSettlement, which matches against stored reputation ids plus NPC home settlements. All
 * output is built by the language service from message keys, and the class keeps no mutable state
 * of its own.
 */
package com.jaldevik.livingrpg.command;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.justice.JusticeManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.reputation.ReputationTier;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Verwaltungs-Befehle fuer das Reputations- und Recht-System.
 *
 * <ul>
 *   <li>{@code /rep} &mdash; ohne Argument: eigenes Ansehen bei der naechsten Siedlung
 *       und in allen bekannten Siedlungen (fuer Spieler mit Permission
 *       {@code livingrpg.player}); mit Spielername (Admin): die Werte dieses
 *       Spielers ablesen.</li>
 *   <li>{@code /rep <Spieler> [Siedlung] <get|set|reset> [Wert]} fuer die
 *       administrative Pflege der Reputation einzelner Spieler pro Siedlung.</li>
 *   <li>{@code /justice list|pardon|clear} zum Ueberblick ueber offene Faelle,
 *       zum Begnadigen und zum Entfernen der Stadtwachen.</li>
 * </ul>
 */
public final class JusticeCommands {

    /**
     * The admin permission gates every /justice call, every /rep call with arguments, and all tab
     * completion. The player permission only unlocks the bare /rep that shows the caller's own
     * standing.
     */
    private static final String ADMIN_PERMISSION = "livingrpg.admin";
    private static final String PLAYER_PERMISSION = "livingrpg.player";

    /**
     * Besides naming the valid actions, this list decides whether the second /rep argument is an
     * action or a settlement name.
     */
    private static final List<String> REP_ACTIONS = List.of("get", "set", "reset");
    private static final List<String> JUSTICE_ACTIONS = List.of("list", "pardon", "clear");

    private final LivingRPGPlugin plugin;
    private final JusticeManager justiceManager;
    private final SettlementReputationManager reputationManager;
    private final NpcManager npcManager;
    private final LanguageService languageService;

    public JusticeCommands(final LivingRPGPlugin plugin, final JusticeManager justiceManager,
                           final SettlementReputationManager reputationManager, final NpcManager npcManager,
                           final LanguageService languageService) {
        this.plugin = plugin;
        this.justiceManager = justiceManager;
        this.reputationManager = reputationManager;
        this.npcManager = npcManager;
        this.languageService = languageService;
    }

    /**
     * Takes the NPC manager from justiceManager.npcManager(), so settlement candidates come from
     * that manager's NPC list.
     */
    public JusticeCommands(final LivingRPGPlugin plugin, final JusticeManager justiceManager,
                           final SettlementReputationManager reputationManager, final LanguageService languageService) {
        this(plugin, justiceManager, reputationManager, justiceManager.npcManager(), languageService);
    }

    public boolean handle(final CommandSender sender, final String name, final String[] args) {
        // A null name becomes the empty string and falls through to false, and null args are
        // treated as no arguments at all.
        final String cmd = name == null ? "" : name.toLowerCase(Locale.ROOT);
        final String[] a = args == null ? new String[0] : args;
        return switch (cmd) {
            case "rep", "reputation" -> this.handleRep(sender, a);
            case "justice" -> this.handleJustice(sender, a);
            default -> false;
        };
    }

    public List<String> tab(final CommandSender sender, final String name, final String[] args) {
        final String cmd = name == null ? "" : name.toLowerCase(Locale.ROOT);
        final String[] a = args == null ? new String[0] : args;
        // Without the admin permission completion is always empty, even for the bare /rep that
        // players may run.
        if (a.length == 0 || !sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }
        // Only the argument currently being typed filters the options; earlier arguments just pick
        // which option set applies.
        final String last = a[a.length - 1];
        final List<String> options = new ArrayList<>();
        if ("rep".equals(cmd) || "reputation".equals(cmd)) {
            if (a.length == 1) {
                this.plugin.getServer().getOnlinePlayers().forEach(p -> options.add(p.getName()));
            } else if (a.length == 2) {
                options.addAll(REP_ACTIONS);
                for (final String settlementId : this.settlementCandidates()) {
                    options.add(Text.shortId(settlementId));
                }
            } else if (a.length == 3 && !REP_ACTIONS.contains(a[1].toLowerCase(Locale.ROOT))) {
                options.addAll(REP_ACTIONS);
            }
        } else if ("justice".equals(cmd)) {
            if (a.length == 1) {
                options.addAll(JUSTICE_ACTIONS);
            } else if (a.length == 2 && "pardon".equalsIgnoreCase(a[0])) {
                for (final JusticeManager.CaseSummary summary : this.justiceManager.openCases()) {
                    options.add(this.playerName(summary.playerId()));
                }
            }
        }
        // Matching is a case-insensitive prefix test: typing "Se" keeps "set" and any settlement
        // starting with "se". distinct drops repeats such as a player who has two open cases.
        final String prefix = last.toLowerCase(Locale.ROOT);
        return options.stream()
                .distinct()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }

    // -------------------------------------------------- /rep

    private boolean handleRep(final CommandSender sender, final String[] args) {
        // A bare /rep shows the player's own standing; the console, having no location or own
        // reputation, only gets the usage text.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission(PLAYER_PERMISSION) && !player.hasPermission(ADMIN_PERMISSION)) {
                    sender.sendMessage(this.languageService.text(sender, "no_permission"));
                    return true;
                }
                this.showOwn(player);
                return true;
            }
            sender.sendMessage(this.languageService.text(sender, "rep_usage"));
            return true;
        }
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(this.languageService.text(sender, "no_permission"));
            return true;
        }
        final OfflinePlayer target = this.resolvePlayer(args[0]);
        if (target == null) {
            sender.sendMessage(this.languageService.text(sender, "rep_player_not_found", "player", args[0]));
            return true;
        }

        // Ohne Siedlungsargument dient fuer Aenderungen die naechste Siedlung
        // des Zielspielers bzw. ersatzweise des Befehlsgebers.
        String action;
        // settlementArgIndex stays -1 when no settlement was named, and valueIndex is where set
        // expects its number. "/rep Alex set 50" gives action set with valueIndex 2, and "/rep
        // Alex north set 50" gives settlementArgIndex 1 with valueIndex 3.
        int settlementArgIndex = -1;
        int valueIndex;
        if (args.length == 1) {
            action = "get";
            valueIndex = 1;
        } else if (REP_ACTIONS.contains(args[1].toLowerCase(Locale.ROOT))) {
            action = args[1].toLowerCase(Locale.ROOT);
            valueIndex = 2;
        } else {
            // Here args[1] is taken as a settlement, and a missing action defaults to get, so
            // "/rep Alex north" shows only that settlement. An unknown word in third position is
            // rejected before any lookup.
            settlementArgIndex = 1;
            action = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "get";
            valueIndex = 3;
            if (!REP_ACTIONS.contains(action)) {
                sender.sendMessage(this.languageService.text(sender, "rep_usage"));
                return true;
            }
        }

        // settlementId stays null only for get without a named settlement, which then lists every
        // stored value.
        String settlementId = null;
        if (settlementArgIndex >= 0) {
            settlementId = this.resolveSettlement(args[settlementArgIndex]);
            if (settlementId == null) {
                sender.sendMessage(this.languageService.text(sender, "rep_settlement_not_found"));
                return true;
            }
        } else if (!"get".equals(action)) {
            // Set and reset need one concrete settlement, so the nearest one is used when none was
            // named. If none can be found, nothing is changed.
            settlementId = this.defaultSettlement(sender, target);
            if (settlementId == null) {
                sender.sendMessage(this.languageService.text(sender, "rep_settlement_not_found"));
                return true;
            }
        }

        // Players the server never stored a name for are shown by a shortened UUID.
        final String who = target.getName() == null ? Text.shortId(target.getUniqueId()) : target.getName();
        switch (action) {
            case "get" -> {
                if (settlementId == null) {
                    sender.sendMessage(this.languageService.text(sender, "rep_other_header", "player", who));
                    final Map<String, Integer> all = this.reputationManager.all(target.getUniqueId());
                    // The header is always sent first. With no stored values, rep_none follows and
                    // the forEach sends nothing.
                    if (all.isEmpty()) {
                        sender.sendMessage(this.languageService.text(sender, "rep_none"));
                    }
                    all.forEach((id, value) -> this.sendEntry(sender, id, value));
                } else {
                    sender.sendMessage(this.languageService.text(sender, "rep_other_header", "player", who));
                    this.sendEntry(sender, settlementId, this.reputationManager.get(settlementId, target.getUniqueId()));
                }
            }
            case "set" -> {
                // A missing value, a non-number or a value outside -100..100 all end here. The raw
                // argument, or "?" when absent, is echoed back.
                final Integer value = args.length > valueIndex
                        ? this.parseReputation(args[valueIndex]) : null;
                if (value == null) {
                    sender.sendMessage(this.languageService.text(sender, "rep_invalid_number", "value",
                            args.length > valueIndex ? args[valueIndex] : "?"));
                    return true;
                }
                // The confirmation shows the value returned by set, not the parsed input.
                final int now = this.reputationManager.set(settlementId, target.getUniqueId(), value);
                sender.sendMessage(this.languageService.text(sender, "rep_set_done", "player", who,
                        "settlement", this.justiceManager.settlementLabel(settlementId, sender), "value", now));
            }
            case "reset" -> {
                // Reset writes 0 through the same set call rather than removing the entry.
                this.reputationManager.set(settlementId, target.getUniqueId(), 0);
                sender.sendMessage(this.languageService.text(sender, "rep_reset_done", "player", who,
                        "settlement", this.justiceManager.settlementLabel(settlementId, sender)));
            }
            default -> sender.sendMessage(this.languageService.text(sender, "rep_usage"));
        }
        return true;
    }

    /**
     * Shows the nearest settlement with its tier title first, then every settlement with a stored
     * value for this player.
     */
    private void showOwn(final Player player) {
        final UUID id = player.getUniqueId();
        player.sendMessage(this.languageService.text(player, "rep_header"));
        final Optional<String> nearest = this.justiceManager.nearestSettlementId(player.getLocation());
        if (nearest.isPresent()) {
            final int value = this.reputationManager.get(nearest.get(), id);
            player.sendMessage(this.languageService.text(player, "rep_nearest", "settlement",
                    this.justiceManager.settlementLabel(nearest.get(), player), "value", value,
                    "title", this.title(player, value)));
        } else {
            player.sendMessage(this.languageService.text(player, "rep_no_nearest"));
        }
        final Map<String, Integer> all = this.reputationManager.all(id);
        if (all.isEmpty()) {
            // rep_none is only sent when there is neither a nearest settlement nor any stored
            // value; otherwise the nearest line already gave an answer.
            if (nearest.isEmpty()) {
                player.sendMessage(this.languageService.text(player, "rep_none"));
            }
            return;
        }
        all.forEach((settlementId, value) -> this.sendEntry(player, settlementId, value));
    }

    private void sendEntry(final CommandSender sender, final String settlementId, final int value) {
        sender.sendMessage(this.languageService.text(sender, "rep_entry", "settlement",
                this.justiceManager.settlementLabel(settlementId, sender), "value", value,
                "title", this.title(sender, value)));
    }

    /**
     * The tier comes from the value and the plugin config, and its language key is translated for
     * the receiving sender.
     */
    private String title(final CommandSender sender, final int value) {
        return this.languageService.text(sender,
                ReputationTier.of(value, this.plugin.getConfig()).languageKey());
    }

    /** Liefert einen Reputationswert zwischen -100 und +100, sonst {@code null}. */
    private Integer parseReputation(final String arg) {
        try {
            // Surrounding spaces are allowed and both bounds are inclusive: " 100" gives 100,
            // while "101" and "abc" give null.
            final int value = Integer.parseInt(arg.trim());
            return value < -100 || value > 100 ? null : value;
        } catch (final NumberFormatException ex) {
            return null;
        }
    }

    /** Standard-Siedlung fuer Reputations-Aenderungen: Naehe des geaenderten Spielers, Fallback Befehlsgeber. */
    private String defaultSettlement(final CommandSender sender, final OfflinePlayer target) {
        // The target's surroundings are only used while the target is online. Otherwise the
        // sender's nearest settlement is used, and a console sender with an offline target gets
        // null.
        final Player online = target.getPlayer();
        if (online != null && online.isOnline()) {
            final Optional<String> nearest = this.justiceManager.nearestSettlementId(online.getLocation());
            if (nearest.isPresent()) {
                return nearest.get();
            }
        }
        if (sender instanceof Player senderPlayer) {
            return this.justiceManager.nearestSettlementId(senderPlayer.getLocation()).orElse(null);
        }
        return null;
    }

    /** Loest eine Siedlungs-Angabe (volle Kennung oder eindeutiger Anfang) auf. */
    private String resolveSettlement(final String arg) {
        // An argument that is blank after trimming never matches anything.
        final String needle = arg.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return null;
        }
        final Set<String> candidates = this.settlementCandidates();
        // An exact case-insensitive match is tried first, so an id that is a prefix of another
        // still resolves. With "north" and "northgate", "north" returns "north" instead of
        // counting as ambiguous.
        for (final String id : candidates) {
            if (id.equalsIgnoreCase(needle)) {
                return id;
            }
        }
        String hit = null;
        // Prefix pass: a second hit returns null at once, so an ambiguous prefix gets the same
        // not-found message as no match. Since needle is lower-cased, input "NO" also finds
        // "North".
        for (final String id : candidates) {
            if (id.toLowerCase(Locale.ROOT).startsWith(needle)) {
                if (hit != null) {
                    return null; // mehrdeutig
                }
                hit = id;
            }
        }
        return hit;
    }

    /** Alle bekannten Siedlungs-Kennungen: gespeicherte Ansehen plus NPC-Heimatsiedlungen. */
    private Set<String> settlementCandidates() {
        // The LinkedHashSet keeps stored reputation ids first in their given order, drops
        // duplicates, and then appends NPC settlements. This order is what tab completion shows.
        final Set<String> ids = new LinkedHashSet<>(this.reputationManager.knownSettlementIds());
        for (final NpcData data : this.npcManager.all()) {
            if (data.settlementId() != null && !data.settlementId().isBlank()) {
                ids.add(data.settlementId());
            }
        }
        return ids;
    }

    // -------------------------------------------------- /justice

    private boolean handleJustice(final CommandSender sender, final String[] args) {
        // Every /justice subcommand is admin-only, including list.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(this.languageService.text(sender, "no_permission"));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(this.languageService.text(sender, "justice_usage"));
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                final List<JusticeManager.CaseSummary> cases = this.justiceManager.openCases();
                sender.sendMessage(this.languageService.text(sender, "justice_list_header", "count", cases.size()));
                for (final JusticeManager.CaseSummary summary : cases) {
                    // The online check only chooses the extra note; offline players are still
                    // listed.
                    final Player onlinePlayer = this.plugin.getServer().getPlayer(summary.playerId());
                    // Any state other than PAYING or HOSTILE, including an unexpected one, is
                    // shown as demanding.
                    final String state = switch (summary.state()) {
                        case "PAYING" -> this.languageService.text(sender, "justice_state_paying");
                        case "HOSTILE" -> this.languageService.text(sender, "justice_state_hostile");
                        default -> this.languageService.text(sender, "justice_state_demanding");
                    };
                    // The offline note takes precedence; an online player with zero guards gets
                    // the wanted note, and otherwise the note is empty.
                    final String extra = onlinePlayer == null
                            ? this.languageService.text(sender, "justice_list_offline")
                            : summary.guards() == 0 ? this.languageService.text(sender, "justice_list_wanted") : "";
                    sender.sendMessage(this.languageService.text(sender, "justice_list_entry",
                            "player", this.playerName(summary.playerId()), "state", state,
                            "settlement", summary.settlementId() == null ? "-"
                                    : this.justiceManager.settlementLabel(summary.settlementId(), sender),
                            "points", summary.crimePoints(), "guards", summary.guards(), "extra", extra));
                }
            }
            case "pardon" -> {
                if (args.length < 2) {
                    sender.sendMessage(this.languageService.text(sender, "justice_usage"));
                    return true;
                }
                final OfflinePlayer target = this.resolvePlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(this.languageService.text(sender, "rep_player_not_found", "player", args[1]));
                    return true;
                }
                // Unlike /rep, a missing stored name falls back to the text the admin typed, not
                // to a short id.
                final String who = target.getName() == null ? args[1] : target.getName();
                // pardon's boolean picks the message: true confirms the pardon, and false reports
                // that the player had nothing to pardon.
                if (this.justiceManager.pardon(target.getUniqueId())) {
                    sender.sendMessage(this.languageService.text(sender, "justice_pardon_done", "player", who));
                } else {
                    sender.sendMessage(this.languageService.text(sender, "justice_pardon_none", "player", who));
                }
            }
            // The number returned by clearGuards is passed straight into the confirmation as the
            // count.
            case "clear" -> sender.sendMessage(this.languageService.text(sender, "justice_clear_done",
                    "count", this.justiceManager.clearGuards()));
            default -> sender.sendMessage(this.languageService.text(sender, "justice_usage"));
        }
        return true;
    }

    /** Loest einen Spielernamen (online, Offline-Cache) oder eine UUID auf. */
    private OfflinePlayer resolvePlayer(final String nameOrId) {
        if (nameOrId == null || nameOrId.isBlank()) {
            return null;
        }
        final Player online = this.plugin.getServer().getPlayerExact(nameOrId);
        if (online != null) {
            return online;
        }
        try {
            // getOfflinePlayer(UUID) returns an object even for unseen ids, so the played-before
            // or online check below decides whether a UUID counts.
            final OfflinePlayer byId = this.plugin.getServer().getOfflinePlayer(UUID.fromString(nameOrId));
            if (byId.hasPlayedBefore() || byId.isOnline()) {
                return byId;
            }
        } catch (final IllegalArgumentException ignored) {
            // kein UUID-Format
        }
        final OfflinePlayer cached = this.plugin.getServer().getOfflinePlayerIfCached(nameOrId);
        if (cached != null) {
            return cached;
        }
        // The last fallback compares every offline player's stored name case-insensitively, so
        // "alex" still finds "Alex" when it is not cached.
        for (final OfflinePlayer offline : this.plugin.getServer().getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(nameOrId)) {
                return offline;
            }
        }
        return null;
    }

    /**
     * Shows a stored name when there is one, else the same short-UUID form used elsewhere in this
     * class.
     */
    private String playerName(final UUID playerId) {
        final OfflinePlayer offline = this.plugin.getServer().getOfflinePlayer(playerId);
        return offline.getName() == null ? Text.shortId(playerId) : offline.getName();
    }
}
