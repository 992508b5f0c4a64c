/*
 * Every timer run picks two NPCs standing near a permitted player and asks the dialogue service
 * for one overheard line between them, once per language spoken by the players within earshot.
 * tick purges expired cooldowns and picks a random pair with findCandidate. It then sets the pair
 * and per-NPC cooldowns, pauses and turns both NPCs, and registers one shared
 * ActiveAmbientConversation under both NPC ids. Response callbacks deliver text only while that
 * exact conversation is still registered. interruptIfActive cancels it when a player clicks either
 * NPC, and stop cancels the timer, drops every conversation and shuts down the bubbles.
 */
package com.jaldevik.livingrpg.dialogue;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.util.Perf;
import com.jaldevik.livingrpg.util.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class NpcAmbientDialogueManager {
    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final GroqDialogueService groqDialogueService;
    private final LanguageService languageService;
    /**
     * Keys come from pairKey, so both orders of a pair share one entry; values are epoch millis
     * until which the pair may not talk again.
     */
    private final Map<String, Long> pairCooldowns = new HashMap<>();
    private final Map<UUID, Long> npcCooldowns = new HashMap<>();
    /**
     * Each conversation is stored twice, under the speaker id and the listener id, as the same
     * instance, so clearActive can remove both entries by identity.
     */
    private final Map<UUID, ActiveAmbientConversation> activeConversations = new ConcurrentHashMap<>();
    private BukkitTask task;

    public NpcAmbientDialogueManager(
            LivingRPGPlugin plugin,
            NpcManager npcManager,
            GroqDialogueService groqDialogueService,
            LanguageService languageService
    ) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.groqDialogueService = groqDialogueService;
        this.languageService = languageService;
        // A bubble service is created only when none is attached, so an existing one is reused
        // rather than replaced.
        if (groqDialogueService.speechBubbles() == null) {
            groqDialogueService.attachSpeechBubbles(new SpeechBubbleService(plugin, npcManager));
        }
    }

    public void start() {
        // Stopping first means a repeated start never leaves two timers running, and it also
        // resets conversations and bubbles.
        stop();
        if (!plugin.configManager().ambientDialogueEnabled()) {
            return;
        }
        // Seconds become ticks at 20 per second (30 s gives 600 ticks), used as both the first
        // delay and the period.
        long intervalTicks = plugin.configManager().ambientDialogueIntervalSeconds() * 20L;
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("ambient_dialogue", this::tick), intervalTicks, intervalTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        activeConversations.clear();
        SpeechBubbleService bubbles = groqDialogueService.speechBubbles();
        if (bubbles != null) {
            bubbles.shutdown();
        }
    }

    private void tick() {
        if (!plugin.configManager().ambientDialogueEnabled() || !groqDialogueService.isReady()) {
            return;
        }
        long now = System.currentTimeMillis();
        purgeCooldowns(now);
        Candidate candidate = findCandidate();
        if (candidate == null) {
            return;
        }

        long cooldownMillis = plugin.configManager().ambientDialoguePairCooldownSeconds() * 1000L;
        // The pair waits the full cooldown but each NPC only half, so with 120 s the same two NPCs
        // wait 120 s while either may join a different pair after 60 s.
        pairCooldowns.put(pairKey(candidate.speaker().id(), candidate.listener().id()), now + cooldownMillis);
        npcCooldowns.put(candidate.speaker().id(), now + (cooldownMillis / 2L));
        npcCooldowns.put(candidate.listener().id(), now + (cooldownMillis / 2L));
        npcManager.pauseMovement(candidate.speaker().id(), now + 5_000L);
        npcManager.pauseMovement(candidate.listener().id(), now + 5_000L);
        npcManager.faceEachOther(candidate.speaker().id(), candidate.listener().id());
        // The random token tells this conversation apart from a later one registered for the same
        // NPC; isStillActive compares it.
        UUID token = UUID.randomUUID();
        // The hard expiry is 15 s after the start, matching the 300-tick cleanup below at 20 ticks
        // per second.
        ActiveAmbientConversation active = new ActiveAmbientConversation(
                token,
                candidate.speaker().id(),
                candidate.listener().id(),
                candidate.speaker().name(),
                candidate.listener().name(),
                now + 15_000L
        );
        activeConversations.put(candidate.speaker().id(), active);
        activeConversations.put(candidate.listener().id(), active);
        // This cleanup runs even if no response ever arrives, so the NPCs are never left marked as
        // talking.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> clearActive(active), 300L);

        double speechRadius = plugin.configManager().ambientDialoguePlayerRadius();
        Map<UUID, String> languageByViewer = new HashMap<>();
        // The LinkedHashMap serves as an ordered set, so each distinct language gets exactly one
        // request, in first-seen order.
        Map<String, Boolean> languages = new LinkedHashMap<>();
        for (Player viewer : nearbyViewers(candidate.midpoint(), speechRadius)) {
            String language = languageService.language(viewer);
            languageByViewer.put(viewer.getUniqueId(), language);
            languages.put(language, Boolean.TRUE);
        }
        // With nobody in earshot the NPCs are released at once, but their cooldowns and movement
        // pause stay in place.
        if (languages.isEmpty()) {
            clearActive(active);
            return;
        }

        String context = ambientContext(candidate);
        for (String language : languages.keySet()) {
            groqDialogueService.sendAmbientDialogue(candidate.speaker(), candidate.listener(), language, context, response -> {
                // Responses that arrive after an interruption, after expiry, or after either NPC
                // joined a newer conversation are dropped.
                if (!isStillActive(active)) {
                    return;
                }
                if (response == null || response.isBlank()) {
                    return;
                }
                // Viewers are recomputed because players may have moved while waiting; a
                // newcomer's language is looked up and cached, and only players whose language
                // matches this response receive it.
                List<Player> viewers = nearbyViewers(candidate.midpoint(), speechRadius).stream()
                        .filter(viewer -> language.equals(languageByViewer.computeIfAbsent(viewer.getUniqueId(), id -> languageService.language(viewer))))
                        .toList();
                if (viewers.isEmpty()) {
                    return;
                }
                SpeechBubbleService bubbles = groqDialogueService.speechBubbles();
                // The bubble counts as shown only when the service exists and tryShow succeeds;
                // otherwise, or when alsoChat is on, the line is sent as chat.
                boolean visible = bubbles != null && bubbles.tryShow(candidate.speaker(), response, viewers);
                if (!visible || bubbles.alsoChat()) {
                    // Only the name prefix goes through Text.color; the response is appended after
                    // it unchanged.
                    String line = Text.color("&8" + candidate.speaker().name() + " -> " + candidate.listener().name() + ": &7") + response;
                    for (Player viewer : viewers) {
                        viewer.sendMessage(line);
                    }
                }
                // Six seconds after a line is delivered the conversation ends, which can be well
                // before the 15 s limit; with several languages the first delivered line already
                // ends it for later ones.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> clearActive(active), 120L);
            });
        }
    }

    private void purgeCooldowns(long now) {
        // Purging only keeps the maps small; isCoolingDown compares times itself, so an entry that
        // is not yet purged is still judged correctly.
        pairCooldowns.values().removeIf(time -> time <= now);
        npcCooldowns.values().removeIf(time -> time <= now);
    }

    public boolean interruptIfActive(Player player, NpcData clickedNpc) {
        // Clicking either participant finds the conversation, because it is registered under both
        // ids.
        ActiveAmbientConversation active = activeConversations.get(clickedNpc.id());
        long now = System.currentTimeMillis();
        if (active == null) {
            return false;
        }
        // An expired conversation that was not yet cleared is removed and treated as absent, so
        // the click is not consumed.
        if (active.expiresAtMillis() <= now) {
            clearActive(active);
            return false;
        }
        clearActive(active);
        // The other name is the listener's when the speaker was clicked and the speaker's
        // otherwise.
        String otherName = clickedNpc.id().equals(active.speakerId()) ? active.listenerName() : active.speakerName();
        player.sendMessage(languageService.text(player, "ambient_interrupted", "npc", clickedNpc.name(), "other", otherName));
        return true;
    }

    private boolean isStillActive(ActiveAmbientConversation active) {
        // Both entries must still carry this token; if either NPC was cleared or re-registered in
        // a newer conversation, this one counts as over.
        ActiveAmbientConversation speaker = activeConversations.get(active.speakerId());
        ActiveAmbientConversation listener = activeConversations.get(active.listenerId());
        return speaker != null
                && listener != null
                && speaker.token().equals(active.token())
                && listener.token().equals(active.token())
                && active.expiresAtMillis() > System.currentTimeMillis();
    }

    private void clearActive(ActiveAmbientConversation active) {
        // The two-argument remove only deletes an entry still mapped to this instance, so clearing
        // an old conversation never removes a newer one for the same NPC.
        activeConversations.remove(active.speakerId(), active);
        activeConversations.remove(active.listenerId(), active);
    }

    /**
     * Candidates are built per permitted player in a loaded chunk, so a pair near two such players
     * is listed twice and is twice as likely to be picked.
     */
    private Candidate findCandidate() {
        List<Player> players = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (!player.hasPermission("livingrpg.player")) {
                continue;
            }
            if (!player.getWorld().isChunkLoaded(player.getLocation().getBlockX() >> 4, player.getLocation().getBlockZ() >> 4)) {
                continue;
            }
            players.add(player);
        }
        // Sorting by name fixes the list order, so the only randomness is the coin flips and the
        // final pick.
        players.sort(Comparator.comparing(Player::getName));
        if (players.isEmpty()) {
            return null;
        }
        double playerRadius = plugin.configManager().ambientDialoguePlayerRadius();
        double npcRadius = plugin.configManager().ambientDialogueNpcRadius();
        long now = System.currentTimeMillis();

        List<Candidate> candidates = new ArrayList<>();
        for (Player player : players) {
            List<NpcData> nearby = npcManager.all().stream()
                    .filter(npc -> canAmbientUse(npc, player.getWorld()))
                    .filter(npc -> npcManager.currentLocation(npc).distanceSquared(player.getLocation()) <= playerRadius * playerRadius)
                    .toList();
            // The i < j loops visit each unordered pair once per player: four nearby NPCs give six
            // pairs.
            for (int i = 0; i < nearby.size(); i++) {
                for (int j = i + 1; j < nearby.size(); j++) {
                    NpcData first = nearby.get(i);
                    NpcData second = nearby.get(j);
                    Location firstLoc = npcManager.currentLocation(first);
                    Location secondLoc = npcManager.currentLocation(second);
                    if (firstLoc.distanceSquared(secondLoc) > npcRadius * npcRadius) {
                        continue;
                    }
                    if (isCoolingDown(first, second, now)) {
                        continue;
                    }
                    Location midpoint = midpoint(firstLoc, secondLoc);
                    if (nearbyViewers(midpoint, playerRadius).isEmpty()) {
                        continue;
                    }
                    // A coin flip decides which NPC of the pair speaks.
                    if (ThreadLocalRandom.current().nextBoolean()) {
                        candidates.add(new Candidate(first, second, player, midpoint));
                    } else {
                        candidates.add(new Candidate(second, first, player, midpoint));
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    private boolean canAmbientUse(NpcData npc, World world) {
        if (npc.isDead()) {
            return false;
        }
        Location loc = npcManager.currentLocation(npc);
        // Worlds are compared by reference, and NPCs in unloaded chunks are skipped so no chunk is
        // loaded just for ambient talk.
        return loc != null && loc.getWorld() == world && world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    private boolean isCoolingDown(NpcData first, NpcData second, long now) {
        Long pairUntil = pairCooldowns.get(pairKey(first.id(), second.id()));
        if (pairUntil != null && pairUntil > now) {
            return true;
        }
        Long firstUntil = npcCooldowns.get(first.id());
        if (firstUntil != null && firstUntil > now) {
            return true;
        }
        Long secondUntil = npcCooldowns.get(second.id());
        return secondUntil != null && secondUntil > now;
    }

    private String pairKey(UUID first, UUID second) {
        String a = first.toString();
        String b = second.toString();
        // Ordering the two id strings makes the key the same whichever NPC comes first.
        return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
    }

    private Location midpoint(Location a, Location b) {
        // The midpoint takes a's world; both NPCs passed canAmbientUse for the same player's
        // world.
        return new Location(a.getWorld(), (a.getX() + b.getX()) / 2.0, (a.getY() + b.getY()) / 2.0, (a.getZ() + b.getZ()) / 2.0);
    }

    private List<Player> nearbyViewers(Location location, double radius) {
        // A null or worldless location yields an empty list instead of failing.
        if (location == null || location.getWorld() == null) {
            return List.of();
        }
        double distanceSquared = radius * radius;
        return location.getWorld().getPlayers().stream()
                .filter(player -> player.hasPermission("livingrpg.player"))
                .filter(player -> player.getLocation().distanceSquared(location) <= distanceSquared)
                .toList();
    }

    /**
     * Builds the prompt context from fixed guidance plus up to six NPCs within 35 blocks of the
     * pair's midpoint, each with its lowercased profession.
     */
    private String ambientContext(Candidate candidate) {
        StringBuilder builder = new StringBuilder();
        builder.append("A player is close enough to see these NPCs talking. Make this feel like an overheard village moment.");
        builder.append("\nNearby NPCs:");
        npcManager.nearby(candidate.midpoint(), 35.0, null).stream().limit(6).forEach(npc ->
                builder.append("\n- ").append(npc.name()).append(" (").append(npc.profession().name().toLowerCase(Locale.ROOT)).append(")"));
        builder.append("\nDo not address the player directly unless it sounds like a casual aside.");
        return builder.toString();
    }

    private record Candidate(NpcData speaker, NpcData listener, Player audience, Location midpoint) {
    }

    /**
     * The names are kept so the interruption message can be built without looking the NPCs up
     * again.
     */
    private record ActiveAmbientConversation(
            UUID token,
            UUID speakerId,
            UUID listenerId,
            String speakerName,
            String listenerName,
            long expiresAtMillis
    ) {
    }
}
