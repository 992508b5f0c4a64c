/*
 * Answers livingrpg placeholder suffixes from a per-player Snapshot of quest titles, progress
 * text, language and settlement reputation. value lowercases the suffix and gets a snapshot
 * through snapshot(). It then matches either a fixed key or the quest_<n>_field pattern. Snapshots
 * stay in a concurrent map for two seconds. On the main thread a stale snapshot is rebuilt inline
 * by compute; other threads get the old or empty snapshot and queue at most one main-thread
 * rebuild per player. The class must be registered as a Bukkit listener so that onQuit drops a
 * departing player's entries.
 */
package com.jaldevik.livingrpg.integration.papi;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.gui.QuestText;
import com.jaldevik.livingrpg.gui.QuestTracker;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.reputation.ReputationTier;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Builds PlaceholderAPI values from the quest, tracker and settlement
 * reputation accessors. This class has no PlaceholderAPI reference anywhere in
 * it, so it is safe to load unconditionally; everything that touches
 * PlaceholderAPI is confined to {@link LivingRpgExpansion} and
 * {@link PapiRegistrar}.
 *
 * Placeholder requests may arrive off the main thread, so values for a player
 * are captured on the main thread and every request answers from that
 * snapshot instead. Requests for a player we have never seen return blank
 * values immediately and schedule a capture.
 */
public final class PlaceholderValues implements Listener {

    /**
     * Age in milliseconds up to which a snapshot is served. A request made 2,001 ms after
     * createdAt counts as stale.
     */
    private static final long SNAPSHOT_TTL_MS = 2_000L;
    /**
     * Block radius passed to npcManager.nearby when choosing the settlement for the reputation
     * placeholders.
     */
    private static final double SETTLEMENT_RADIUS = 96.0;

    private final LivingRPGPlugin plugin;
    private final QuestManager questManager;
    private final NpcManager npcManager;
    private final SettlementReputationManager reputationManager;
    private final QuestTracker tracker;
    private final QuestText text;
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Holds the ids of players with a rebuild task queued. Adding on schedule and removing in the
     * task keeps concurrent off-thread requests from queuing duplicate tasks.
     */
    private final Set<UUID> pendingRefresh = ConcurrentHashMap.newKeySet();

    public PlaceholderValues(LivingRPGPlugin plugin, QuestManager questManager, NpcManager npcManager,
                             SettlementReputationManager reputationManager, LanguageService language,
                             QuestTracker tracker) {
        this.plugin = plugin;
        this.questManager = questManager;
        this.npcManager = npcManager;
        this.reputationManager = reputationManager;
        this.tracker = tracker;
        this.text = new QuestText(language);
    }

    /**
     * @param suffix the part after {@code %livingrpg_}. Returns {@code null} for
     *               placeholders this expansion does not own, which PlaceholderAPI
     *               treats as "leave it unresolved".
     */
    public String value(Player player, String suffix) {
        if (player == null || suffix == null) {
            return "";
        }
        // Lowercased with Locale.ROOT, so "Quest_1_Title" resolves like "quest_1_title" whatever
        // the server locale.
        String key = suffix.toLowerCase(Locale.ROOT);
        Snapshot snapshot = snapshot(player);
        switch (key) {
            case "quests_active" -> {
                return String.valueOf(snapshot.titles().size());
            }
            case "quest_tracked" -> {
                // Read from the tracker at request time, not from the snapshot. With no tracker or
                // no tracked quest, the localized "none" text stored in the snapshot is returned.
                String tracked = tracker == null ? null : tracker.trackedTitle(player.getUniqueId()).orElse(null);
                return tracked == null ? snapshot.noneText() : tracked;
            }
            case "language" -> {
                return snapshot.language();
            }
            case "rep_nearest" -> {
                return snapshot.reputation();
            }
            case "rep_title" -> {
                return snapshot.reputationTitle();
            }
            default -> {
            }
        }
        // quest_<n>_title / quest_<n>_progress, 1-based
        if (key.startsWith("quest_")) {
            String rest = key.substring("quest_".length());
            int separator = rest.indexOf('_');
            // separator > 0 needs at least one character before the underscore, so "quest__title"
            // falls through to null.
            if (separator > 0) {
                try {
                    int index = Integer.parseInt(rest.substring(0, separator)) - 1;
                    String field = rest.substring(separator + 1);
                    if (index < 0 || index >= snapshot.titles().size()) {
                        return "";
                    }
                    return switch (field) {
                        case "title" -> snapshot.titles().get(index);
                        case "progress" -> snapshot.progress().get(index);
                        default -> null;
                    };
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private Snapshot snapshot(Player player) {
        UUID id = player.getUniqueId();
        Snapshot cached = snapshots.get(id);
        long now = System.currentTimeMillis();
        // A fresh snapshot is served on any thread. The test uses <=, so a snapshot exactly
        // SNAPSHOT_TTL_MS old still counts as fresh.
        if (cached != null && now - cached.createdAt() <= SNAPSHOT_TTL_MS) {
            return cached;
        }
        if (plugin.getServer().isPrimaryThread()) {
            Snapshot fresh = compute(player);
            snapshots.put(id, fresh);
            return fresh;
        }
        // Off the main thread: serve whatever is cached and refresh on the main
        // thread, at most once per player at a time.
        if (pendingRefresh.add(id) && plugin.isEnabled()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The id is cleared before computing so a later stale request can queue another
                // rebuild. The player is looked up again because they may have left before the
                // task ran.
                pendingRefresh.remove(id);
                Player online = plugin.getServer().getPlayer(id);
                if (online != null && online.isOnline()) {
                    snapshots.put(id, compute(online));
                }
            });
        }
        // The first off-thread request for a player returns EMPTY, so the placeholders render
        // blank, or "0" for quests_active, until the scheduled rebuild lands.
        return cached != null ? cached : Snapshot.EMPTY;
    }

    private Snapshot compute(Player player) {
        String language = text.languageService().language(player);
        List<String> titles = new ArrayList<>();
        List<String> progress = new ArrayList<>();
        // titles and progress are filled in the same loop, so index n of both lists describes the
        // same quest; value relies on this pairing.
        for (QuestData quest : questManager.activeQuests(player)) {
            titles.add(strip(questManager.questTitle(player, quest)));
            progress.add(strip(questManager.questProgressText(player, quest)));
        }
        String reputation = "";
        // These defaults, a blank score and the localized "papi_rep_none" title, remain when no
        // settlement is found or there is no reputation manager.
        String reputationTitle = text.plain(language, "papi_rep_none");
        String settlementId = nearestSettlement(player);
        if (settlementId != null && reputationManager != null) {
            int score = reputationManager.get(settlementId, player.getUniqueId());
            reputation = String.valueOf(score);
            // The tier is picked from the raw score using thresholds in the plugin config, and its
            // language key is localized in the player's language.
            reputationTitle = text.plain(language, ReputationTier.of(score,
                    plugin.getConfig()).languageKey());
        }
        // List.copyOf makes both lists unmodifiable, so a snapshot shared across threads cannot
        // change after it is stored.
        return new Snapshot(System.currentTimeMillis(), language,
                List.copyOf(titles), List.copyOf(progress),
                text.plain(language, "papi_none"), reputation, reputationTitle);
    }

    private String nearestSettlement(Player player) {
        if (npcManager == null) {
            return null;
        }
        // Only the first qualifying entry of this list is used, so its order decides which
        // settlement wins.
        List<NpcData> nearby = npcManager.nearby(player.getLocation(), SETTLEMENT_RADIUS, null);
        for (NpcData npc : nearby) {
            // The first nearby NPC with an explicit settlement id wins.
            if (npc.settlementId() != null && !npc.settlementId().isBlank()) {
                return npc.settlementId();
            }
        }
        // Otherwise derive the settlement from the first nearby NPC.
        return nearby.isEmpty() ? null
                : npcManager.settlementId(nearby.get(0)).orElse(null);
    }

    /**
     * Strips Bukkit color codes so placeholders carry plain text. A null input or a null result
     * both become an empty string.
     */
    private static String strip(String value) {
        if (value == null) {
            return "";
        }
        String stripped = ChatColor.stripColor(value);
        return stripped == null ? "" : stripped;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing both entries keeps the maps limited to online players. A task already queued
        // still checks that the player is online before it stores anything.
        snapshots.remove(event.getPlayer().getUniqueId());
        pendingRefresh.remove(event.getPlayer().getUniqueId());
    }

    private record Snapshot(long createdAt, String language,
                            List<String> titles, List<String> progress,
                            String noneText,
                            String reputation, String reputationTitle) {
        /**
         * Returned when no snapshot exists yet, but never put in the map, so the next request
         * still attempts a rebuild.
         */
        private static final Snapshot EMPTY = new Snapshot(0L, "", List.of(), List.of(), "", "", "");
    }
}
