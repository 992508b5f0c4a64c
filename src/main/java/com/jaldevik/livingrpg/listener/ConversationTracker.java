/*
 * Keeps a per-player scan of nearby NPCs and at most one conversation Session per player, both in
 * concurrent maps keyed by player id. tick is meant to run periodically with the online players:
 * it reloads settings, rescans, and ends sessions whose player quit, that expired, whose NPC is
 * gone, or whose NPC drifted out of radius, returning each as an Ended record. Between ticks,
 * addressed and capturing answer from the last scan, so a scan must exist before chat can find or
 * keep an NPC. open and end change sessions directly, and forget clears both maps when a player
 * leaves.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Decides which nearby NPC a player's chat is addressed to, and keeps who is
 * currently "in conversation" with whom.
 */
final class ConversationTracker {

    /** Scan range around a player for nearby NPCs. */
    static final double ADDRESS_RANGE = 30.0;

    /**
     * The distance is kept squared so it can be compared with radius * radius without a square
     * root.
     */
    record NearbyNpc(UUID id, String name, double distanceSquared) {
    }

    /**
     * expiresAt is a System.currentTimeMillis instant; the session lapses once the current time
     * passes it.
     */
    record Session(UUID npcId, String npcName, long expiresAt) {
    }

    enum EndReason {FAR, TIMEOUT, MISSING, QUIT}

    /** A session that {@link #tick} ended, with the reason. */
    record Ended(Player player, Session session, EndReason reason) {
    }

    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final NamespacedKey npcKey;

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /** Latest scan per player; cleared on disconnect. */
    private final Map<UUID, List<NearbyNpc>> nearby = new ConcurrentHashMap<>();

    /**
     * These defaults are replaced by reloadSettings in the constructor. The fields are volatile so
     * readers on other threads see the latest reload.
     */
    private volatile double radius = 8.0;
    private volatile long timeoutMillis = 25_000L;
    private volatile boolean legacyAddressing;

    ConversationTracker(LivingRPGPlugin plugin, NpcManager npcManager, NamespacedKey npcKey) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.npcKey = npcKey;
        reloadSettings();
    }

    void reloadSettings() {
        // Clamped to 2..32 blocks, so a configured 50 becomes 32. Scans stop at ADDRESS_RANGE, 30
        // blocks, so an NPC beyond 30 blocks is never within radius, even with a larger setting.
        radius = Math.max(2.0, Math.min(32.0, plugin.getConfig().getDouble("dialogue.conversation-radius", 8.0)));
        // Seconds are floored at 10 before conversion: a configured 3 yields 10,000 ms, and the
        // default 25 yields 25,000 ms.
        timeoutMillis = Math.max(10, plugin.getConfig().getInt("dialogue.conversation-timeout-seconds", 25)) * 1000L;
        legacyAddressing = plugin.configManager().legacyChatAddressing();
    }

    double radius() {
        return radius;
    }

    long timeoutMillis() {
        return timeoutMillis;
    }

    boolean legacyAddressing() {
        return legacyAddressing;
    }

    /** Nearby living entities that are LivingRPG NPCs within range, closest first. */
    List<NearbyNpc> scan(Player player) {
        List<NearbyNpc> found = new ArrayList<>();
        Location location = player.getLocation();
        double maximum = ADDRESS_RANGE * ADDRESS_RANGE;
        // getNearbyEntities searches a box, so the squared-distance check below trims the corners
        // down to a 30-block sphere.
        for (Entity entity : player.getNearbyEntities(ADDRESS_RANGE, ADDRESS_RANGE, ADDRESS_RANGE)) {
            if (!(entity instanceof LivingEntity)) {
                continue;
            }
            // A cheap pre-filter before the manager lookup: only entities tagged with the plugin's
            // key or carrying "NPC" metadata are resolved.
            if (!entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)
                    && !entity.hasMetadata("NPC")) {
                continue;
            }
            NpcData data = npcManager.fromEntity(entity).orElse(null);
            if (data == null) {
                continue;
            }
            double distance = entity.getLocation().distanceSquared(location);
            if (distance <= maximum) {
                found.add(new NearbyNpc(data.id(), data.name(), distance));
            }
        }
        // Sorted nearest first, so callers that walk the list, such as addressed, pick the closest
        // matching NPC.
        found.sort(Comparator.comparingDouble(NearbyNpc::distanceSquared));
        List<NearbyNpc> snapshot = List.copyOf(found);
        // Replaces the previous scan wholesale; cached, withinRadius and addressed all read this
        // stored list.
        nearby.put(player.getUniqueId(), snapshot);
        return snapshot;
    }

    NearbyNpc cached(UUID player, UUID npcId) {
        for (NearbyNpc npc : nearby.getOrDefault(player, List.of())) {
            if (npc.id().equals(npcId)) {
                return npc;
            }
        }
        return null;
    }

    boolean withinRadius(UUID player, UUID npcId) {
        NearbyNpc npc = cached(player, npcId);
        // False when the NPC was absent from the latest scan. That covers NPCs beyond
        // ADDRESS_RANGE and players who have no scan.
        return npc != null && npc.distanceSquared() <= radius * radius;
    }

    /** The active session if it has not expired and its NPC is within the conversation radius. */
    Session capturing(UUID player, long now) {
        Session session = sessions.get(player);
        if (session == null || session.expiresAt() < now) {
            return null;
        }
        // An expired session or an out-of-radius NPC gives null here, but the map entry is left in
        // place for tick to end with a reason.
        return withinRadius(player, session.npcId()) ? session : null;
    }

    /** The raw captured session, even if its NPC has since walked out of earshot. */
    Session session(UUID player) {
        return sessions.get(player);
    }

    /** Nearest nearby NPC whose name the message addresses. */
    NearbyNpc addressed(UUID player, String message) {
        List<NearbyNpc> candidates = nearby.getOrDefault(player, List.of());
        if (candidates.isEmpty()) {
            return null;
        }
        String normalized = ChatWords.normalize(message);
        String compact = ChatWords.compact(message);
        boolean legacy = legacyAddressing;
        for (NearbyNpc npc : candidates) {
            // Strict mode uses addressesNpc and legacy mode uses mentionsNpc. Both receive the
            // normalized text, so accents and case are already gone.
            if (legacy ? ChatWords.mentionsNpc(normalized, compact, npc.name())
                    : ChatWords.addressesNpc(normalized, npc.name())) {
                return npc;
            }
        }
        // Legacy mode only: with a single NPC in range, a first word that
        // prefixes its name (or vice versa) addresses it.
        if (legacy && candidates.size() == 1 && !normalized.isEmpty()) {
            // Only the first whitespace-separated word is tested, and its compacted form must have
            // at least three characters.
            String firstWord = ChatWords.compact(normalized.split("\\s+")[0]);
            String nickname = ChatWords.compact(candidates.get(0).name());
            if (firstWord.length() >= 3
                    && (nickname.startsWith(firstWord) || firstWord.startsWith(nickname))) {
                return candidates.get(0);
            }
        }
        return null;
    }

    /** Captures the player to the NPC; returns whether the conversation partner changed. */
    boolean open(UUID player, NpcData npc, long expiresAt) {
        Session previous = sessions.put(player, new Session(npc.id(), npc.name(), expiresAt));
        // True for a first session or a different NPC. Reopening with the same NPC only extends
        // expiresAt and returns false.
        return previous == null || !previous.npcId().equals(npc.id());
    }

    Session end(UUID player) {
        return sessions.remove(player);
    }

    /** Quit cleanup: never leak scans or sessions for offline players. */
    void forget(UUID player) {
        sessions.remove(player);
        nearby.remove(player);
    }

    /**
     * Advances conversations each cycle: reloads settings, refreshes scans for
     * players with the player permission, and ends sessions whose player quit,
     * that timed out, whose NPC is missing or dead, or whose NPC is out of
     * range. A player who walks away never chats again, so this cannot be done
     * from chat handling.
     */
    List<Ended> tick(Collection<? extends Player> online) {
        reloadSettings();
        long now = System.currentTimeMillis();
        Set<UUID> eligible = new HashSet<>();
        Map<UUID, Player> onlineById = new HashMap<>();
        for (Player player : online) {
            eligible.add(player.getUniqueId());
            onlineById.put(player.getUniqueId(), player);
            if (player.hasPermission("livingrpg.player")) {
                scan(player);
            } else {
                nearby.remove(player.getUniqueId());
            }
        }
        // Drops scans for players who are no longer online. Online players without the permission
        // were already removed above.
        nearby.keySet().retainAll(eligible);

        List<Ended> ended = new ArrayList<>();
        // Iterates over a copy so sessions can be removed during the loop. The checks run in
        // priority order, so a player who quit is reported as QUIT even if the session had also
        // expired.
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(sessions.entrySet())) {
            Session session = entry.getValue();
            Player player = onlineById.get(entry.getKey());
            EndReason reason = null;
            if (player == null) {
                reason = EndReason.QUIT;
            } else if (session.expiresAt() < now) {
                reason = EndReason.TIMEOUT;
            } else if (npcManager.find(session.npcId()).filter(data -> !data.isDead()).isEmpty()) {
                reason = EndReason.MISSING;
            } else if (!withinRadius(entry.getKey(), session.npcId())) {
                reason = EndReason.FAR;
            }
            // The two-argument remove succeeds only if the entry still holds this exact session,
            // so a session replaced by open in the meantime is kept. QUIT sessions are removed but
            // not reported, because there is no Player to pass.
            if (reason != null && sessions.remove(entry.getKey(), session) && player != null) {
                ended.add(new Ended(player, session, reason));
            }
        }
        return ended;
    }
}
