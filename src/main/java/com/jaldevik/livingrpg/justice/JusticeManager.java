/*
 * Tracks crimes players commit against settlement NPCs and runs each offender through a per-player
 * justice case that moves from DEMANDING to PAYING or HOSTILE and finally to CLOSED. Crimes arrive
 * through recordNpcAttack and recordVandalism, which dock settlement reputation, open or extend a
 * case, summon guard mobs near the player and announce item fines; handleChat then reads refusals,
 * option numbers or named materials and takes payment from the inventory. A one-second timer
 * drives deadlines, guard movement, summon back-off, settlement tracking, rogue-guard sweeps and
 * saving of changed cases through JusticeRepository. Bukkit listeners keep guards harmless unless
 * their owner's case is hostile, and pause, save or close cases on join, quit, world change and
 * death. start must run before crimes are recorded so persisted cases are loaded first, and stop
 * saves open cases and despawns every guard.
 */
package com.jaldevik.livingrpg.justice;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.command.JusticeCommands;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.persistence.JusticeRepository;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.ReputationTier;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.settlement.SettlementNameService;
import com.jaldevik.livingrpg.util.Perf;
import com.jaldevik.livingrpg.util.Text;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Settlement justice as a small state machine: crimes against settlement NPCs open a
 * case, guards demand a fine, and refusing or ignoring the demand turns them hostile.
 *
 * <p>Summoning skips Peaceful worlds for monster guards and backs off after failed
 * spawns instead of retrying every tick.
 */
public final class JusticeManager implements Listener {
    /**
     * Holders of this permission make opensCases return false, so their crimes still cost
     * settlement reputation but never open or extend a case.
     */
    public static final String BYPASS_PERMISSION = "livingrpg.justice.bypass";

    /**
     * Delay before guards reappear after a join, world change, restart or clearGuards, and also
     * the base step that backoff doubles after each failed summon.
     */
    private static final long RESUME_DELAY_MILLIS = 5_000L;
    /**
     * Used instead of RESUME_DELAY_MILLIS when justice.death-clears-case is false and the case
     * outlives the player's death.
     */
    private static final long DEATH_RESUME_DELAY_MILLIS = 10_000L;
    /**
     * A further crime on an existing case is announced again only when at least this long has
     * passed since lastAnnouncedAt; new cases and murders are always announced.
     */
    private static final long REANNOUNCE_MILLIS = 45_000L;
    /**
     * Fixed retry delay when safeSpotsNear finds no stand spot; unlike backoff it leaves
     * failedSummons unchanged.
     */
    private static final long SPOT_RETRY_MILLIS = 3_000L;
    /** Hard ceiling for spawn-retry back-off so guards always get another attempt. */
    private static final long MAX_BACKOFF_MILLIS = 300_000L;
    /** One hero greeting per settlement and player every ten minutes is plenty. */
    private static final long HERO_WELCOME_COOLDOWN_MILLIS = 600_000L;
    /**
     * A guard farther than this many blocks from its player is teleported to a fresh stand spot
     * next to them in moveGuards.
     */
    private static final double GUARD_LEASH = 48.0D;
    /**
     * Only an NPC within this many blocks can define the settlement of a location;
     * nearestSettlementId compares it squared, as 4096.
     */
    private static final double SETTLEMENT_RADIUS = 64.0D;
    /**
     * tick runs once per second, so 600 ticks put ten minutes between reputation recovery runs and
     * mission-block purges.
     */
    private static final int RECOVERY_INTERVAL_SECONDS = 600;
    /**
     * Caps distinct witnesses per case; a witness already recorded keeps adding to its tracked
     * loss once the cap is reached.
     */
    private static final int MAX_WITNESSES = 32;
    /**
     * Reputation cost of the blow that opens a fresh incident; a murder costs MURDER_PENALTY
     * instead.
     */
    private static final int ATTACK_PENALTY = 6;
    /**
     * Each further hit inside the same incident costs this much, up to MAX_EXTRA_HITS hits, so one
     * attack incident costs at most 6 + 4 = 10 reputation.
     */
    private static final int EXTRA_HIT_PENALTY = 1;
    private static final int MAX_EXTRA_HITS = 4;
    private static final int MURDER_PENALTY = 28;
    /**
     * Charged once when a case first turns hostile, and when a player dies with a case that was
     * not hostile yet while death-clears-case is on.
     */
    private static final int REFUSAL_PENALTY = 12;
    /**
     * Paying a fine returns min(8, reputationLost) to the case's settlement; a case that lost 3
     * gets 3 back, one that lost 28 gets 8.
     */
    private static final int MAX_PAYMENT_REFUND = 8;
    private static final int VICTIM_RELATIONSHIP_REFUND = 4;
    private static final int WITNESS_RELATIONSHIP_REFUND = 2;
    /**
     * Upper bound for the relationship loss stored per NPC, both when merging new losses and when
     * loading saved ones, so refunds work from a bounded figure.
     */
    private static final int MAX_TRACKED_RELATIONSHIP_LOSS = 200;
    /**
     * In tick counts, so rogue guards in every loaded world are swept every five minutes.
     */
    private static final int ROGUE_SWEEP_INTERVAL_SECONDS = 300;
    private static final int VANDALISM_PENALTY = 3;
    /**
     * Base fine values in the same units as FINE_VALUES; fineValue scales them by interest and the
     * configured multiplier.
     */
    private static final double ATTACK_FINE_VALUE = 12.0D;
    private static final double MURDER_FINE_VALUE = 40.0D;
    /**
     * Value of one item of each accepted material, filled by fine() in the static block; the
     * insertion order of the LinkedHashMap is the order paymentOptions scans and, since its sorts
     * are stable, the order that breaks ties.
     */
    private static final Map<Material, Double> FINE_VALUES = new LinkedHashMap<>();
    /**
     * Extra chat words per material, including Spanish ones, that materialAliases adds so players
     * can name an option in free text.
     */
    private static final Map<Material, List<String>> EXTRA_ALIASES = new HashMap<>();
    /**
     * Materials added in this order whenever fewer than three options come from the inventory, so
     * every case always offers three choices.
     */
    private static final List<Material> FALLBACK_FINES =
            List.of(Material.EMERALD, Material.IRON_INGOT, Material.GOLD_INGOT);

    /**
     * Matches an explicit refusal word in English or Spanish, or a negation followed by up to two
     * words and then a pay, accept or give verb, as in "i wont pay" or "no te pago". It runs on
     * normalized text, so accents are already gone and "jamás" arrives as "jamas". The lookarounds
     * stop matches inside longer words, treating letters, digits and the apostrophe as word
     * characters.
     */
    private static final Pattern REFUSAL = Pattern.compile(
            "(?<![\\p{L}\\p{N}'])(?:me niego|niego|rechazo|ni loco|ni de broma|ni hablar|"
                    + "de ninguna manera|refuse|refusing|refused|no way|never|nunca|jamas|nope|"
                    + "(?:no|not|dont|don't|do not|wont|won't|will not|cant|can't|cannot|tampoco)"
                    + "(?:\\s+[\\p{L}']+){0,2}?\\s+(?:pag\\p{L}*|acept\\p{L}*|doy|dare|dar|"
                    + "entrego|entregare|pay\\p{L}*|accept\\p{L}*|give|giving|hand))"
                    + "(?![\\p{L}\\p{N}])");
    /**
     * Used with matches(), so the whole message must be just a bare no with optional trailing
     * spaces or punctuation; "no, i pay" does not match here.
     */
    private static final Pattern BARE_NO = Pattern.compile("^(?:no|nop|nope|nah)[\\s.!¡]*$");

    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final RelationshipManager relationshipManager;
    private final SettlementReputationManager settlementReputationManager;
    private final MemoryManager memoryManager;
    private final LanguageService languageService;
    private final JusticeRepository repository;
    /**
     * Tag written into every guard's persistent data with the owner's UUID as a string; its
     * presence is what isJusticeGuard checks and its value is what guardOwner reads.
     */
    private final NamespacedKey guardKey;
    /**
     * One case per player UUID; closeCase removes the entry, so entries here are open cases in any
     * state except CLOSED.
     */
    private final Map<UUID, JusticeCase> cases = new ConcurrentHashMap<>();
    /**
     * Last normalized message per player with its time and result, letting handleChat answer an
     * identical message within 300 ms with the earlier result instead of processing it twice.
     */
    private final Map<UUID, ChatFingerprint> recentHandledChats = new ConcurrentHashMap<>();

    // <playerId:npcId, expiration>: NPC-specific refusal of good missions.
    private final Map<String, Long> guardKillMissionBlocks = new ConcurrentHashMap<>();
    // Players who killed settlement guards and still owe the next justice fine.
    private final Map<UUID, Integer> unpaidGuardKillRecords = new ConcurrentHashMap<>();

    /**
     * The player's current attack incident; whether a new attack continues it depends on the
     * incident's start time and justice.crime-cooldown-seconds.
     */
    private final Map<UUID, Incident> incidents = new ConcurrentHashMap<>();
    // Settlement the player was recently seen inside; feeds hero welcomes.
    private final Map<UUID, String> currentSettlement = new ConcurrentHashMap<>();
    // <playerId|settlementId, time> of the last hero welcome, to avoid spamming it.
    private final Map<String, Long> heroWelcomes = new ConcurrentHashMap<>();
    /**
     * Time of the player's last penalized vandalism; further damage within the crime cooldown is
     * cancelled without another penalty.
     */
    private final Map<UUID, Long> vandalismIncidents = new ConcurrentHashMap<>();
    // De-duplicates one-time warnings (peaceful difficulty, failed spawns) so logs stay readable.
    private final Set<String> warnedOnce = ConcurrentHashMap.newKeySet();

    // Per-phrase word-boundary patterns for chat matching, compiled once.
    private final Map<String, Pattern> wordPatterns = new ConcurrentHashMap<>();

    /**
     * Built on first use by commands().
     */
    private JusticeCommands commands;
    /**
     * Counts one-second ticks; the modulo checks in tick schedule the periodic work from it.
     */
    private int tickCounter;
    /**
     * Handle of the repeating timer, null while stopped so stop can be called more than once.
     */
    private BukkitTask task;

    public JusticeManager(LivingRPGPlugin plugin, NpcManager npcManager,
                          RelationshipManager relationshipManager,
                          SettlementReputationManager settlementReputationManager,
                          MemoryManager memoryManager, LanguageService languageService) {
        // Only stores collaborators and builds the repository over the reputation database;
        // nothing is loaded and no timer runs until start.
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.relationshipManager = relationshipManager;
        this.settlementReputationManager = settlementReputationManager;
        this.memoryManager = memoryManager;
        this.languageService = languageService;
        this.guardKey = new NamespacedKey(plugin, "justice_guard");
        this.repository = new JusticeRepository(
                settlementReputationManager.database(), plugin.getLogger());
    }

    public void start() {
        // Calling stop first cancels any running timer, so a repeated start never leaves two
        // timers ticking.
        stop();
        // Guards never survive a disable: clear any orphans left by an unclean shutdown
        // before the persisted cases summon fresh ones.
        removeAllJusticeGuards();
        // Loads cases, guard-kill records and mission blocks; every loaded case comes back without
        // guards and with resumePending set.
        loadPersistentState();
        long now = System.currentTimeMillis();
        // Players who are already online get the same delayed return of guards a joining player
        // would.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            JusticeCase jc = cases.get(player.getUniqueId());
            if (jc != null) {
                pauseForResume(jc, now, RESUME_DELAY_MILLIS);
            }
        }
        runRecovery();
        // A delay and period of 20 server ticks runs tick once per second, timed under the
        // "justice" label.
        task = plugin.getServer().getScheduler().runTaskTimer(
                plugin, Perf.timed("justice", this::tick), 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Cases stay in memory after stop; only their guards are despawned and the open ones
        // written out.
        for (JusticeCase jc : cases.values()) {
            removeGuards(jc);
            // Open cases are persisted; guards are not.
            if (jc.state != JusticeState.CLOSED) {
                repository.saveCase(toRow(jc));
            }
            // Clearing the flag keeps the next flush from writing the same data again.
            jc.dirty = false;
        }
    }

    public JusticeCommands commands() {
        if (commands == null) {
            commands = new JusticeCommands(plugin, this, settlementReputationManager, npcManager, languageService);
        }
        return commands;
    }

    public NpcManager npcManager() {
        return npcManager;
    }

    public boolean hasOpenCase(Player player) {
        // Reports false whenever justice is disabled in config, even for a player whose case still
        // exists.
        if (player == null || !justiceEnabled()) {
            return false;
        }
        JusticeCase jc = cases.get(player.getUniqueId());
        return jc != null && jc.state != JusticeState.CLOSED;
    }

    /**
     * Whether the player's last crime incident started within the configured crime cooldown.
     */
    public boolean isWithinCrimeCooldown(UUID uuid) {
        // A null UUID is never within the cooldown.
        return uuid != null && isWithinCrimeCooldown(uuid, System.currentTimeMillis());
    }

    public void ensureVisibleGuards(Player player) {
        // For an open case in the case world, drops ids of guards that are gone, then either tries
        // a summon, still subject to nextSummonAttemptAt, or walks the existing guards to the
        // player.
        JusticeCase jc = cases.get(player.getUniqueId());
        if (jc == null || jc.state == JusticeState.CLOSED) {
            return;
        }
        if (!inCaseWorld(player, jc)) {
            return;
        }
        long now = System.currentTimeMillis();
        removeInvalidGuards(jc);
        if (jc.guardIds.isEmpty()) {
            trySummon(player, jc, now);
            return;
        }
        moveGuards(player, jc);
    }

    public boolean refusesMissionAfterGuardKilling(Player player, NpcData data) {
        return missionRefusalRemainingMillis(player, data) > 0L;
    }

    public long missionRefusalRemainingMillis(Player player, NpcData data) {
        // Blocks are stored per player and NPC, so other NPCs of the same settlement are
        // unaffected.
        String key = missionBlockKey(player.getUniqueId(), data.id());
        Long blockedUntil = guardKillMissionBlocks.get(key);
        if (blockedUntil == null) {
            return 0L;
        }
        long remaining = blockedUntil - System.currentTimeMillis();
        // Expired entries are removed on read; tick also purges them every recovery interval.
        if (remaining <= 0L) {
            guardKillMissionBlocks.remove(key);
            return 0L;
        }
        return remaining;
    }

    public int reputation(UUID uuid, String settlementId) {
        // The raw score as kept by the reputation manager.
        return settlementReputationManager.get(settlementId, uuid);
    }

    /** The named tier for a player's standing with a settlement. */
    public ReputationTier reputationTier(UUID uuid, String settlementId) {
        // A null settlement is NEUTRAL without a reputation lookup.
        if (settlementId == null) {
            return ReputationTier.NEUTRAL;
        }
        return ReputationTier.of(reputation(uuid, settlementId), plugin.getConfig());
    }

    /** The player's reputation title with the named settlement, in their language. */
    public String reputationTitle(Player player, String settlementId) {
        return languageService.text(player, reputationTier(player.getUniqueId(), settlementId).languageKey());
    }

    /** The player's title in the settlement they are currently in, or an empty string. */
    public String reputationTitle(Player player) {
        // Uses the cache filled by updatePlayerSettlements, which refreshes every five seconds,
        // not the player's live location.
        String settlementId = currentSettlementId(player.getUniqueId()).orElse(null);
        return settlementId == null ? "" : reputationTitle(player, settlementId);
    }

    public boolean isOutlaw(UUID uuid, String settlementId) {
        return settlementId != null && reputationTier(uuid, settlementId) == ReputationTier.OUTLAW;
    }

    public boolean isOutlaw(Player player, NpcData data) {
        if (player == null || data == null) {
            return false;
        }
        // An NPC whose settlement cannot be resolved yields null, which makes the player not an
        // outlaw.
        return isOutlaw(player.getUniqueId(), npcManager.settlementId(data).orElse(null));
    }

    /**
     * The settlement of the nearest NPC within the settlement radius of the location,
     * or empty when no NPC is that close.
     */
    public Optional<String> nearestSettlementId(Location location) {
        // A missing world returns empty before any NPC is scanned.
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        String worldName = location.getWorld().getName();
        NpcData nearest = null;
        // Starting from the squared radius means only NPCs within 64 blocks can win; the <=
        // comparison hands equal distances to the later NPC. With NPCs 30 and 20 blocks away the
        // second wins with 400.
        double nearestDistanceSq = SETTLEMENT_RADIUS * SETTLEMENT_RADIUS;
        for (NpcData candidate : npcManager.all()) {
            if (!worldName.equals(candidate.world())) {
                continue;
            }
            double dx = candidate.x() - location.getX();
            double dy = candidate.y() - location.getY();
            double dz = candidate.z() - location.getZ();
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= nearestDistanceSq) {
                nearestDistanceSq = distSq;
                nearest = candidate;
            }
        }
        if (nearest == null) {
            return Optional.empty();
        }
        // A stored settlement id is used directly; a blank one falls through to resolution by the
        // NPC manager.
        if (nearest.settlementId() != null && !nearest.settlementId().isBlank()) {
            return Optional.of(nearest.settlementId());
        }
        // Resolving a missing settlement id is only done on the main thread.
        if (!plugin.getServer().isPrimaryThread()) {
            return Optional.empty();
        }
        return npcManager.settlementId(nearest);
    }

    public Optional<String> currentSettlementId(UUID uuid) {
        return uuid == null ? Optional.empty() : Optional.ofNullable(currentSettlement.get(uuid));
    }

    /**
     * A human label for a settlement id: the settlement name service's label when one
     * is available, otherwise the name of a resident NPC plus a short id.
     */
    public String settlementLabel(String settlementId, CommandSender sender) {
        if (settlementId == null) {
            // A null id gets a placeholder dash.
            return "-";
        }
        SettlementNameService namer = plugin.settlementNames();
        String named = namer == null ? null : namer.label(settlementId, sender);
        if (named != null) {
            return named;
        }
        // Without a name service label, the first NPC whose settlementId or structureId equals the
        // id supplies the label; the iteration order of npcManager.all decides which NPC that is.
        NpcData resident = npcManager.all().stream()
                .filter(npc -> settlementId.equals(npc.settlementId())
                        || settlementId.equals(npc.structureId()))
                .findFirst().orElse(null);
        // The short id goes into both labels so settlements with the same resident name can still
        // be told apart.
        String shortId = Text.shortId(settlementId);
        return resident == null
                ? languageService.text(sender, "rep_settlement_unknown", "id", shortId)
                : languageService.text(sender, "rep_settlement_label",
                        "npc", resident.name(), "id", shortId);
    }

    /**
     * Read-only snapshot of a justice case that is not closed.
     */
    public record CaseSummary(
            UUID playerId,
            String state,
            String settlementId,
            int crimePoints,
            int guards,
            boolean murder) {}

    public List<CaseSummary> openCases() {
        // Closed cases are skipped even though closeCase normally removes them from the map.
        List<CaseSummary> list = new ArrayList<>();
        for (JusticeCase jc : cases.values()) {
            if (jc.state == JusticeState.CLOSED) {
                continue;
            }
            list.add(new CaseSummary(
                    jc.playerId,
                    jc.state.name(),
                    jc.settlementId,
                    jc.crimePoints,
                    jc.guardIds.size(),
                    jc.murder));
        }
        // Sorted by the UUID text so the listing order stays the same between calls.
        list.sort(Comparator.comparing(s -> s.playerId().toString()));
        return list;
    }

    /**
     * Pardons the player's open case: closes it and removes the guards, leaving
     * reputation and relationships untouched.
     */
    public synchronized boolean pardon(UUID uuid) {
        // Synchronized with the crime and chat methods so a pardon cannot interleave with a case
        // being built or paid. Returns false when the player has no case.
        JusticeCase jc = cases.get(uuid);
        if (jc == null) {
            return false;
        }
        // closeCase also deletes the saved row, so the pardon survives a restart.
        closeCase(jc);
        Player player = plugin.getServer().getPlayer(uuid);
        if (player != null && player.isOnline()) {
            player.sendMessage(languageService.text(player, "justice_pardoned_player"));
        }
        return true;
    }

    /**
     * Administrative reset: despawns every justice guard in the loaded worlds and delays
     * re-summoning for the open cases. Returns the number of guards removed.
     */
    public int clearGuards() {
        // Scans every living entity in every loaded world, so guards not listed in any case are
        // removed too.
        int removed = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (isJusticeGuard(entity)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        long now = System.currentTimeMillis();
        // Each case gets a fresh back-off and a delay, but resumePending is not set, so returning
        // guards do not resend the payment options.
        for (JusticeCase jc : cases.values()) {
            jc.guardIds.clear();
            jc.failedSummons = 0;
            jc.nextSummonAttemptAt = now + RESUME_DELAY_MILLIS;
        }
        return removed;
    }

    public void recordNpcAttack(Player player, NpcData data, boolean murder) {
        // Without witness data no relationship loss is tracked beyond the victim, so a later
        // payment refunds nothing to witnesses.
        recordNpcAttack(player, data, murder, Map.of());
    }

    public synchronized void recordNpcAttack(Player player, NpcData data, boolean murder,
                                             Map<UUID, Integer> witnessLosses) {
        // Synchronized so concurrent crimes and chat on the same player update the incident and
        // case consistently.
        if (player == null || data == null) {
            return;
        }
        // The memory is written for every attack, including ones outside settlements and by
        // bypassing players.
        memoryManager.remember(
                data.id(),
                player.getUniqueId(),
                MemoryEventType.PLAYER_ATTACKED_NPC,
                player.getName() + (murder ? " murdered " : " attacked ") + data.name());
        // An attack is a settlement crime only when the victim has another NPC within 96 blocks.
        if (!isSettlementCrime(data)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        String settlementId = npcManager.settlementId(data).orElse(null);
        long now = System.currentTimeMillis();
        // A murder always opens a new incident; otherwise a hit is fresh when no incident started
        // within the cooldown. With the default 10 seconds, a hit at 0 s costs 6, hits at 2 s to 8
        // s cost 1 each up to four of them, a sixth hit costs nothing, and a hit at 11 s opens a
        // new incident costing 6 again. The window runs from the incident start, not the last hit.
        boolean fresh = murder || !isWithinCrimeCooldown(uuid, now);
        int penalty;
        if (fresh) {
            incidents.put(uuid, new Incident(now));
            penalty = murder ? MURDER_PENALTY : ATTACK_PENALTY;
        } else {
            // Repeated swings continue an existing incident and cost far less than the
            // blow that opened it.
            Incident incident = incidents.get(uuid);
            incident.hits++;
            incident.lastHitAt = now;
            // hits counts the opening blow as 1, so hits - 1 is the number of extra blows; blows 2
            // to 5 cost 1, later blows cost 0.
            penalty = incident.hits - 1 <= MAX_EXTRA_HITS ? EXTRA_HIT_PENALTY : 0;
        }
        // Reputation is docked even when no case opens, as long as the settlement resolves.
        if (settlementId != null && penalty > 0) {
            settlementReputationManager.add(
                    settlementId,
                    uuid,
                    -penalty,
                    data,
                    player.getName() + (murder ? " murdered " : " attacked ") + data.name(),
                    MemoryEventType.PLAYER_ATTACKED_NPC);
        }
        // Disabled justice, a world outside justice.worlds or the bypass permission end here,
        // after the reputation loss.
        if (!opensCases(player)) {
            return;
        }
        JusticeCase jc = cases.get(uuid);
        boolean newCase = jc == null;
        if (newCase) {
            jc = new JusticeCase(uuid);
            jc.createdAt = now;
            jc.world = player.getWorld().getName();
            cases.put(uuid, jc);
        }
        // A case keeps the first settlement it was opened for; reputationLost only grows from
        // penalties in that settlement, so the refund on payment goes back to where the loss was
        // counted.
        if (jc.settlementId == null) {
            jc.settlementId = settlementId;
        }
        if (settlementId != null && settlementId.equals(jc.settlementId)) {
            jc.reputationLost += penalty;
        }
        if (fresh) {
            // Crime points feed fineValue's interest: a fresh attack adds 1, a murder 4, continued
            // hits add nothing.
            jc.crimePoints += murder ? 4 : 1;
        }
        jc.lastVictimName = data.name();
        jc.murder = jc.murder || murder;
        jc.victims.add(data.id());
        // Each entry is one NPC's relationship loss from this attack; null ids and non-positive
        // losses are ignored.
        if (witnessLosses != null) {
            for (Map.Entry<UUID, Integer> entry : witnessLosses.entrySet()) {
                UUID witnessId = entry.getKey();
                int lost = entry.getValue() == null ? 0 : entry.getValue();
                if (witnessId == null || lost <= 0) {
                    continue;
                }
                // The victim and earlier victims bypass the witness cap and only get their loss
                // tracked; other NPCs are added as witnesses until MAX_WITNESSES, after which new
                // ones are dropped entirely.
                if (!witnessId.equals(data.id()) && !jc.victims.contains(witnessId)) {
                    if (jc.witnesses.contains(witnessId) || jc.witnesses.size() < MAX_WITNESSES) {
                        jc.witnesses.add(witnessId);
                    } else {
                        continue;
                    }
                }
                // Losses accumulate per NPC and stop at 200; an NPC at 190 that loses 15 more is
                // stored as 200.
                jc.relationshipLost.merge(
                        witnessId,
                        lost,
                        (oldLoss, addition) -> Math.min(MAX_TRACKED_RELATIONSHIP_LOSS, oldLoss + addition));
            }
        }
        // Options are rebuilt on every crime because crime points, and so the fine, may have
        // changed.
        jc.options = paymentOptions(player, jc);
        jc.dirty = true;
        // Stays quiet for an existing case when the crime is not a murder and either continues an
        // incident or comes within 45 seconds of the last announcement; the state and saved data
        // are still updated.
        if (!newCase && !murder && (!fresh || now - jc.lastAnnouncedAt < REANNOUNCE_MILLIS)) {
            return;
        }
        jc.lastAnnouncedAt = now;
        // Guards are summoned only in the case world, but the announcement and new deadline are
        // sent wherever the player is.
        if (inCaseWorld(player, jc)) {
            trySummon(player, jc, now);
        }
        announceCase(player, jc, now);
    }

    /**
     * A player damaged buildings near a settlement. Repeats within the crime cooldown
     * are absorbed without another penalty.
     *
     * @return {@code true} when the vandalism happened in a settlement or falls within
     *         the cooldown of an earlier one, so the caller can cancel the Bukkit event.
     */
    public synchronized boolean recordVandalism(Player player, Location location) {
        // Null player or location is not handled and the caller's event is left alone.
        if (player == null || location == null) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Negative config values clamp to 0, which only counts a repeat within the same
        // millisecond.
        long cooldown = Math.max(0L,
                plugin.getConfig().getLong("justice.crime-cooldown-seconds", 10L)) * 1000L;
        Long lastIncident = vandalismIncidents.get(uuid);
        // This check runs before the settlement lookup, so any block damage inside the window
        // after a settlement vandalism is cancelled wherever it happens.
        if (lastIncident != null && now - lastIncident <= cooldown) {
            // Still inside this crime window: cancel without stacking another penalty.
            return true;
        }
        String settlementId = nearestSettlementId(location).orElse(null);
        // Damage with no NPC within 64 blocks is not vandalism and is not cancelled.
        if (settlementId == null) {
            return false;
        }
        // The window only starts from a vandalism that was penalized.
        vandalismIncidents.put(uuid, now);
        settlementReputationManager.add(
                settlementId,
                uuid,
                -VANDALISM_PENALTY,
                null,
                player.getName() + " damaged settlement buildings",
                MemoryEventType.PLAYER_ATTACKED_NPC);
        if (!opensCases(player)) {
            return true;
        }
        JusticeCase jc = cases.get(uuid);
        // Here fresh means a new case; unlike repeated hits, every penalized vandalism adds a
        // crime point.
        boolean fresh = jc == null;
        if (fresh) {
            jc = new JusticeCase(uuid);
            jc.createdAt = now;
            jc.world = player.getWorld().getName();
            cases.put(uuid, jc);
        }
        if (jc.settlementId == null) {
            jc.settlementId = settlementId;
        }
        // Vandalism in another settlement than the case's still costs reputation there but is not
        // counted toward the refund.
        if (settlementId.equals(jc.settlementId)) {
            jc.reputationLost += VANDALISM_PENALTY;
        }
        jc.crimePoints += 1;
        jc.options = paymentOptions(player, jc);
        jc.dirty = true;
        // An existing case re-announces only after REANNOUNCE_MILLIS; the saved case is updated
        // either way.
        if (!fresh && now - jc.lastAnnouncedAt < REANNOUNCE_MILLIS) {
            return true;
        }
        jc.lastAnnouncedAt = now;
        if (inCaseWorld(player, jc)) {
            trySummon(player, jc, now);
        }
        announceCase(player, jc, now);
        return true;
    }

    public synchronized boolean handleChat(Player player, String message) {
        // Returns whether justice consumed the message; with no player or justice disabled nothing
        // is consumed.
        if (player == null || !justiceEnabled()) {
            return false;
        }
        UUID uuid = player.getUniqueId();
        String normalized = normalize(message);
        long now = System.currentTimeMillis();
        ChatFingerprint fingerprint = recentHandledChats.get(uuid);
        // An identical normalized message within 300 ms returns the earlier result without being
        // processed again.
        if (fingerprint != null
                && fingerprint.message().equals(normalized)
                && now - fingerprint.atMillis() < 300L) {
            return fingerprint.handled();
        }
        // Recorded as unhandled first so the early returns below still leave a fingerprint for a
        // quick repeat.
        recentHandledChats.put(uuid, new ChatFingerprint(normalized, now, false));

        JusticeCase jc = cases.get(uuid);
        // Only open cases react to chat, and a message that is blank after normalizing never
        // counts.
        if (jc == null || jc.state == JusticeState.CLOSED || normalized.isBlank()) {
            return false;
        }
        boolean handled = processChat(player, jc, message, normalized);
        recentHandledChats.put(uuid, new ChatFingerprint(normalized, now, handled));
        return handled;
    }

    private boolean processChat(Player player, JusticeCase jc, String message, String normalized) {
        // Cases loaded at start have no options until join or chat, so they are built here on
        // demand.
        if (jc.options.isEmpty()) {
            jc.options = paymentOptions(player, jc);
        }
        // Refusal is checked before agreement, so "no pagaré", normalized to "no pagare", turns
        // the case hostile although it contains an agreement word.
        if (isRefusal(normalized)) {
            echo(player, message);
            makeHostile(player, jc, "justice_force_response");
            return true;
        }

        // Three independent readings: an option number, a named option material, and a general
        // agreement word.
        Optional<Integer> selected = parseChoice(normalized);
        Optional<PaymentOption> named = optionMentioned(normalized, jc.options);
        boolean agrees = hasWord(normalized, "ok", "okay", "vale", "yes", "de acuerdo", "pago",
                "pagare", "pagar", "acepto", "aceptare", "pay", "accept", "i accept", "i'll pay");
        // Nothing recognised: during the demand the player is reminded of the options and the chat
        // is consumed.
        if (!agrees && selected.isEmpty() && named.isEmpty()) {
            if (jc.state == JusticeState.DEMANDING) {
                echo(player, message);
                player.sendMessage(languageService.text(
                        player, "justice_payment_prompt", "options", optionNames(player, jc.options)));
                return true;
            }
            // Outside the demand phase, unrelated chat passes through as normal chat.
            return false;
        }

        echo(player, message);
        // With no fine on offer there is nothing to accept, so agreement turns the case hostile.
        if (jc.options.isEmpty()) {
            makeHostile(player, jc, "justice_no_fair_fine");
            return true;
        }
        // A named material beats a number, so "2 emeralds" selects the emerald option wherever it
        // sits in the list.
        PaymentOption option = named.orElse(null);
        if (option == null && selected.isPresent()) {
            // Choices 1 to 3 map to indexes 0 to 2; a choice past the list size is rejected
            // without changing the case.
            int index = selected.get() - 1;
            if (index < 0 || index >= jc.options.size()) {
                player.sendMessage(languageService.text(player, "justice_invalid_option"));
                return true;
            }
            option = jc.options.get(index);
        }
        // A bare "ok" while paying retries the option chosen earlier.
        if (option == null && jc.state == JusticeState.PAYING && jc.selected != null) {
            option = jc.selected;
        }
        if (option == null) {
            player.sendMessage(languageService.text(player, "justice_invalid_option"));
            player.sendMessage(languageService.text(
                    player, "justice_payment_options_repeat", "options", optionNames(player, jc.options)));
            return true;
        }
        // Remember the chosen fine so it survives a restart.
        jc.selected = option;
        jc.dirty = true;
        // pay succeeds only when enough plain items of that material are in the inventory, and
        // then removes them all at once.
        if (pay(player, option)) {
            closePaidCase(player, jc, option);
            return true;
        }
        // A hostile case can still be settled by paying; it only skips the move to PAYING and the
        // new deadline.
        if (jc.state != JusticeState.HOSTILE) {
            jc.state = JusticeState.PAYING;
            // Every failed attempt restarts the full payment window, 120 seconds by default.
            jc.deadlineAt = System.currentTimeMillis() + paymentMillis();
            player.sendMessage(languageService.text(
                    player, "justice_not_enough_time", "seconds", paymentMillis() / 1000L));
        }
        player.sendMessage(languageService.text(
                player, "justice_payment_later", "item", option.amount + "x " + itemName(player, option.material)));
        return true;
    }

    private void echo(Player player, String message) {
        // Repeats the player's own line back to them so the conversation with the guards reads in
        // order.
        player.sendMessage(languageService.text(player, "justice_player_message", "message", message));
    }

    /**
     * LOWEST runs before other handlers and cancels any damage to a guard, from players, mobs or
     * the environment, unless the owner's case is hostile; guards of a hostile case can be hurt by
     * anything.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onGuardDamage(EntityDamageEvent event) {
        if (!isJusticeGuard(event.getEntity())) {
            return;
        }
        UUID owner = guardOwner(event.getEntity()).orElse(null);
        JusticeCase jc = owner == null ? null : cases.get(owner);
        if (jc == null || jc.state != JusticeState.HOSTILE) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGHEST runs late, and the explicit setCancelled(false) overrides earlier cancellations so a
     * player with a hostile case can fight back. The case looked up is the attacker's own, and
     * projectile shooters count as attackers.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerHitsGuard(EntityDamageByEntityEvent event) {
        if (!isJusticeGuard(event.getEntity())) {
            return;
        }
        Player player = attackingPlayer(event);
        if (player == null) {
            return;
        }
        JusticeCase jc = cases.get(player.getUniqueId());
        if (jc == null || jc.state != JusticeState.HOSTILE) {
            event.setCancelled(true);
            player.sendMessage(languageService.text(player, "justice_do_not_worsen"));
        } else {
            event.setCancelled(false);
        }
    }

    /**
     * A guard may target only its owner and only while the owner's case is hostile; every other
     * target change is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onGuardTarget(EntityTargetLivingEntityEvent event) {
        if (!isJusticeGuard(event.getEntity())) {
            return;
        }
        UUID owner = guardOwner(event.getEntity()).orElse(null);
        JusticeCase jc = owner == null ? null : cases.get(owner);
        if (jc == null || jc.state != JusticeState.HOSTILE) {
            event.setCancelled(true);
        } else if (!(event.getTarget() instanceof Player player) || !player.getUniqueId().equals(owner)) {
            event.setCancelled(true);
        }
    }

    /**
     * A guard that deals damage while its owner has no hostile case is removed outright, not just
     * stopped for this hit.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onGuardAttack(EntityDamageByEntityEvent event) {
        if (!isJusticeGuard(event.getDamager())) {
            return;
        }
        UUID owner = guardOwner(event.getDamager()).orElse(null);
        JusticeCase jc = owner == null ? null : cases.get(owner);
        if (jc == null || jc.state != JusticeState.HOSTILE) {
            // A guard without a hostile case must not fight; remove it.
            event.getDamager().remove();
            event.setCancelled(true);
        }
    }

    /**
     * Guards never drop items or experience. The case only closes when the last guard is gone and
     * the owner dealt the final blow; if someone else killed it, the case stays open and tick
     * summons new guards.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onGuardDeath(EntityDeathEvent event) {
        if (!isJusticeGuard(event.getEntity())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        UUID playerId = guardOwner(event.getEntity()).orElse(null);
        if (playerId == null) {
            return;
        }
        JusticeCase jc = cases.get(playerId);
        if (jc == null || jc.state == JusticeState.CLOSED) {
            return;
        }
        jc.guardIds.remove(event.getEntity().getUniqueId());
        // Also drops ids of guards that vanished some other way, so "last guard" means no valid
        // guard remains.
        removeInvalidGuards(jc);
        if (!jc.guardIds.isEmpty()) {
            return;
        }
        Player killer = event.getEntity().getKiller();
        if (killer == null || !killer.getUniqueId().equals(playerId)) {
            return;
        }
        closeCase(jc);
        // The kill record grows by one and is saved; while it is above zero fines carry a 20
        // percent surcharge, and each paid fine removes one.
        int killCount = unpaidGuardKillRecords.merge(playerId, 1, Integer::sum);
        repository.setGuardKills(playerId, killCount);
        if (jc.settlementId != null) {
            // The case's settlement loses 30 here, and punishGuardKillingWitnesses then docks
            // every settlement with an NPC near the killer by 20 more.
            settlementReputationManager.add(
                    jc.settlementId,
                    playerId,
                    -30,
                    null,
                    "Player killed settlement guards",
                    MemoryEventType.PLAYER_ATTACKED_NPC);
        }
        Location killLocation = killer.getLocation();
        killer.sendMessage(languageService.text(killer, "justice_guards_defeated"));
        punishGuardKillingWitnesses(playerId, killLocation);
    }

    /**
     * Entities loading with chunks can include guards whose case is gone or which are no longer
     * listed in it; those are removed as they appear.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (isRogueJusticeGuard(entity)) {
                entity.remove();
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        JusticeCase jc = cases.get(player.getUniqueId());
        if (jc == null || jc.state == JusticeState.CLOSED) {
            return;
        }
        long now = System.currentTimeMillis();
        // With death-clears-case off, the case, its state and its saved row survive; guards leave
        // and come back ten seconds later.
        if (!plugin.getConfig().getBoolean("justice.death-clears-case", true)) {
            // The case survives death; guards return after a delay.
            pauseForResume(jc, now, DEATH_RESUME_DELAY_MILLIS);
            player.sendMessage(languageService.text(player, "justice_death_wanted"));
            return;
        }
        // Hostile cases already paid REFUSAL_PENALTY in makeHostile, so only non-hostile cases are
        // charged for dying unpaid.
        boolean wasHostile = jc.state == JusticeState.HOSTILE;
        closeCase(jc);
        player.sendMessage(languageService.text(player, "justice_death_closed"));
        if (!wasHostile && jc.settlementId != null) {
            // add returns the new standing, which the message shows next to the change.
            int standing = settlementReputationManager.add(
                    jc.settlementId,
                    player.getUniqueId(),
                    -REFUSAL_PENALTY,
                    null,
                    player.getName() + " died without paying a justice fine",
                    MemoryEventType.PLAYER_ATTACKED_NPC);
            player.sendMessage(languageService.text(player, "justice_death_unpaid"));
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player,
                    "settlement_reputation_changed",
                    "delta", "-" + REFUSAL_PENALTY,
                    "reputation", standing));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        JusticeCase jc = cases.get(player.getUniqueId());
        if (jc == null || jc.state == JusticeState.CLOSED || !justiceEnabled()) {
            return;
        }
        // The pause pushes any demand or payment deadline past the return delay, so the player
        // gets the full window after guards reappear.
        pauseForResume(jc, System.currentTimeMillis(), RESUME_DELAY_MILLIS);
        // Rebuilt because the inventory may have changed while away and loaded cases start without
        // options.
        jc.options = paymentOptions(player, jc);
        player.sendMessage(languageService.text(player, "justice_wanted_rejoin"));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Per-session caches are dropped; clearing the incident makes the next attack after
        // rejoining a fresh one.
        UUID uuid = event.getPlayer().getUniqueId();
        recentHandledChats.remove(uuid);
        currentSettlement.remove(uuid);
        incidents.remove(uuid);
        vandalismIncidents.remove(uuid);
        // The case stays in memory and is saved, but its guards are despawned while the player is
        // away.
        JusticeCase jc = cases.get(uuid);
        if (jc == null) {
            return;
        }
        removeGuards(jc);
        if (jc.state != JusticeState.CLOSED) {
            repository.saveCase(toRow(jc));
            jc.dirty = false;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Guards cannot follow across worlds, so they are removed and deadlines pushed back even
        // when the player moves into the case world.
        Player player = event.getPlayer();
        JusticeCase jc = cases.get(player.getUniqueId());
        if (jc == null || jc.state == JusticeState.CLOSED || !justiceEnabled()) {
            return;
        }
        pauseForResume(jc, System.currentTimeMillis(), RESUME_DELAY_MILLIS);
        // The message only warns a player who left the case world; guards return once they are
        // back.
        if (!inCaseWorld(player, jc)) {
            player.sendMessage(languageService.text(player, "justice_wanted_left_world"));
        }
    }

    private void tick() {
        // Runs once per second from the timer set in start.
        tickCounter++;
        long now = System.currentTimeMillis();
        // Settlement tracking and hero welcomes every five seconds.
        if (tickCounter % 5 == 0) {
            updatePlayerSettlements(now);
        }
        if (tickCounter % ROGUE_SWEEP_INTERVAL_SECONDS == 0) {
            purgeRogueJusticeGuards();
        }
        // Welcome entries older than the cooldown are pruned once a minute.
        if (tickCounter % 60 == 0) {
            heroWelcomes.values().removeIf(at -> now - at >= HERO_WELCOME_COOLDOWN_MILLIS);
        }
        // Every ten minutes: reputation recovery and removal of expired mission blocks.
        if (tickCounter % RECOVERY_INTERVAL_SECONDS == 0) {
            runRecovery();
            guardKillMissionBlocks.values().removeIf(expires -> expires <= now);
        }
        boolean enabled = justiceEnabled();
        // Iterates a snapshot of the cases.
        for (JusticeCase jc : new ArrayList<>(cases.values())) {
            if (jc.state == JusticeState.CLOSED) {
                continue;
            }
            // While disabled, guards are removed every tick but cases, states and deadlines are
            // kept as they are.
            if (!enabled) {
                // While justice is disabled, guards are removed but the cases are kept.
                removeGuards(jc);
                continue;
            }
            Player player = plugin.getServer().getPlayer(jc.playerId);
            // Offline, missing and dead players get no guards and no deadline checks this tick.
            if (player == null || !player.isOnline() || player.isDead()) {
                continue;
            }
            // Outside the case world any remaining guards are cleared with a pause, which also
            // pushes the deadlines back.
            if (!inCaseWorld(player, jc)) {
                if (!jc.guardIds.isEmpty()) {
                    pauseForResume(jc, now, RESUME_DELAY_MILLIS);
                }
                continue;
            }
            removeInvalidGuards(jc);
            if (jc.guardIds.isEmpty()) {
                trySummon(player, jc, now);
            }
            // An expired payment window and an ignored demand both turn the case hostile, with
            // different messages.
            if (jc.state == JusticeState.PAYING && jc.deadlineAt <= now) {
                makeHostile(player, jc, "justice_time_up");
            } else if (jc.state == JusticeState.DEMANDING && jc.deadlineAt <= now) {
                makeHostile(player, jc, "justice_ignored");
            }
            moveGuards(player, jc);
        }
        // Every case changed this second is saved once, at the end of the tick.
        flushDirtyCases();
    }

    private void moveGuards(Player player, JusticeCase jc) {
        // Iterates a copy because guards in another world are removed from the list inside the
        // loop.
        for (UUID guardId : new ArrayList<>(jc.guardIds)) {
            Mob guard = guard(guardId).orElse(null);
            if (guard == null) {
                continue;
            }
            if (guard.getWorld() != player.getWorld()) {
                guard.remove();
                jc.guardIds.remove(guardId);
                continue;
            }
            double distance = guard.getLocation().distance(player.getLocation());
            // A guard beyond the leash is teleported to the first stand spot found near the
            // player; if none is found it stays where it is.
            if (distance > GUARD_LEASH) {
                Optional<Location> safeSpot = safeSpotsNear(player, 1).stream().findFirst();
                if (safeSpot.isPresent()) {
                    guard.teleport(safeSpot.get());
                    distance = guard.getLocation().distance(player.getLocation());
                }
            }
            // Hostile guards attack; the rest escort the player.
            if (jc.state == JusticeState.HOSTILE) {
                guard.setTarget(player);
                continue;
            }
            guard.setTarget(null);
            // Escorting guards walk toward the player while farther than 4 blocks and stop pathing
            // once within it.
            if (distance > 4.0D) {
                guard.getPathfinder().moveTo(player.getLocation());
            } else {
                guard.getPathfinder().stopPathfinding();
            }
        }
    }

    /**
     * Tracks which settlement each online player is currently in and, when they arrive
     * at one where they stand at Hero, welcomes them once per settlement and player per
     * cooldown.
     */
    private void updatePlayerSettlements(long now) {
        // Read every run, so toggling reputation.hero-welcome takes effect without a restart.
        boolean heroWelcome = plugin.getConfig().getBoolean("reputation.hero-welcome", true);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            String settlementId = nearestSettlementId(player.getLocation()).orElse(null);
            // put and remove both return the previous cached settlement, so a welcome fires only
            // on arriving at a settlement different from the cached one.
            String previous = settlementId == null
                    ? currentSettlement.remove(uuid)
                    : currentSettlement.put(uuid, settlementId);
            if (settlementId == null || settlementId.equals(previous) || !heroWelcome) {
                continue;
            }
            if (reputationTier(uuid, settlementId) != ReputationTier.HERO) {
                continue;
            }
            String key = uuid + "|" + settlementId;
            Long lastWelcome = heroWelcomes.get(key);
            // Leaving and returning to the same settlement re-triggers the check, but within ten
            // minutes of the last welcome it stays silent; coming back after five minutes sends
            // nothing.
            if (lastWelcome != null && now - lastWelcome < HERO_WELCOME_COOLDOWN_MILLIS) {
                continue;
            }
            heroWelcomes.put(key, now);
            player.sendMessage(languageService.text(
                    player, "rep_hero_welcome", "player", player.getName(),
                    "settlement", settlementLabel(settlementId, player)));
        }
    }

    private void runRecovery() {
        // Runs once at start and then every ten minutes; passes the configured per-hour amount to
        // recover, and zero or negative values skip recovery.
        double amount = plugin.getConfig().getDouble("reputation.recovery-per-hour", 1.0D);
        if (amount <= 0.0D) {
            return;
        }
        try {
            settlementReputationManager.recover(amount);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not apply settlement reputation recovery: "
                    + exception.getMessage());
        }
    }

    private boolean trySummon(Player player, JusticeCase jc, long now) {
        // Returns true when guards already exist, without spawning more.
        if (!jc.guardIds.isEmpty()) {
            return true;
        }
        // The back-off or resume delay blocks every attempt until it has passed.
        if (now < jc.nextSummonAttemptAt) {
            return false;
        }
        if (!inCaseWorld(player, jc)) {
            return false;
        }
        World world = player.getWorld();
        // Missing entity classes end the attempt without back-off, so it is tried again on the
        // next tick.
        EntityType guardType = guardType();
        Class<? extends Entity> guardClass = guardType.getEntityClass();
        if (guardClass == null) {
            return false;
        }
        if (Monster.class.isAssignableFrom(guardClass) && world.getDifficulty() == Difficulty.PEACEFUL) {
            // Hostile guards cannot spawn on Peaceful: warn once per world and back off
            // instead of retrying a doomed spawn every few seconds.
            backoff(jc, now);
            warnOnce("peaceful:" + world.getName(),
                    "Justice guards (" + guardType + ") cannot spawn in world '" + world.getName()
                            + "' because it is on Peaceful difficulty. Use a non-monster "
                            + "justice.guard-entity or disable justice there.");
            return false;
        }
        // justice.guard-count is clamped to 1 to 6 and a murder adds one more; the default 2
        // becomes 3 guards for a murder case.
        int wanted = Math.max(1, Math.min(6, plugin.getConfig().getInt("justice.guard-count", 2)))
                + (jc.murder ? 1 : 0);
        // May return fewer spots than wanted; as many guards as spots are spawned.
        List<Location> spots = safeSpotsNear(player, wanted);
        if (spots.isEmpty()) {
            // No spot found is treated as temporary, so the fixed three-second retry applies
            // instead of back-off.
            jc.nextSummonAttemptAt = now + SPOT_RETRY_MILLIS;
            return false;
        }
        List<Mob> spawned = new ArrayList<>();
        for (int index = 0; index < spots.size(); index++) {
            // Only the last guard of a murder case gets the stronger gear, and only when at least
            // two spots were found.
            Mob guard = spawnGuard(
                    spots.get(index), guardClass, player,
                    jc.murder && index == spots.size() - 1 && spots.size() > 1);
            // Summoning is all or nothing: one failed spawn removes the guards already spawned in
            // this attempt and backs off.
            if (guard == null) {
                for (Mob created : spawned) {
                    created.remove();
                }
                backoff(jc, now);
                warnOnce("spawn:" + world.getName(),
                        "Justice guards could not spawn in world '" + world.getName()
                                + "' (another plugin such as WorldGuard probably cancelled the "
                                + "spawn). Retrying with backoff.");
                return false;
            }
            spawned.add(guard);
        }
        for (Mob created : spawned) {
            jc.guardIds.add(created.getUniqueId());
        }
        jc.failedSummons = 0;
        jc.guardsSummoned = true;
        // After a pause the player is told they were found and, unless hostile, sees the options
        // again with amounts recomputed.
        if (jc.resumePending) {
            jc.resumePending = false;
            player.sendMessage(languageService.text(player, "justice_wanted_found"));
            if (jc.state != JusticeState.HOSTILE) {
                jc.options = paymentOptions(player, jc);
                sendPaymentOptions(player, jc);
            }
        }
        // Hostile cases get their new guards aimed at the player at once instead of waiting for
        // moveGuards.
        if (jc.state == JusticeState.HOSTILE) {
            for (Mob guard : spawned) {
                guard.setTarget(player);
            }
        }
        return true;
    }

    /**
     * Spawns one guard at the given spot and decorates it before it enters the world;
     * guards are not persistent, so none survive a restart.
     */
    private Mob spawnGuard(Location location, Class<? extends Entity> guardClass, Player owner,
                           boolean strong) {
        // The consumer runs before the entity is added to the world, so the owner tag and name are
        // already present when other spawn listeners see it.
        Consumer<Entity> decorate = guard -> {
            guard.getPersistentDataContainer().set(
                    guardKey, PersistentDataType.STRING, owner.getUniqueId().toString());
            guard.setCustomName(ChatColor.DARK_GRAY
                    + languageService.raw(languageService.language(owner.getUniqueId()),
                    "justice_guard_name"));
            guard.setCustomNameVisible(true);
            guard.setPersistent(false);
            if (guard instanceof LivingEntity living) {
                living.setRemoveWhenFarAway(false);
                living.setCanPickupItems(false);
                EntityEquipment equipment = living.getEquipment();
                if (equipment != null) {
                    equipment.setItemInMainHand(new ItemStack(
                            strong ? Material.DIAMOND_SWORD : Material.IRON_SWORD));
                    equipment.setHelmet(new ItemStack(
                            strong ? Material.IRON_HELMET : Material.CHAINMAIL_HELMET));
                    equipment.setChestplate(new ItemStack(
                            strong ? Material.IRON_CHESTPLATE : Material.CHAINMAIL_CHESTPLATE));
                    // Zero drop chances keep the gear from dropping if a guard dies in a way that
                    // bypasses onGuardDeath's drop clearing.
                    equipment.setItemInMainHandDropChance(0.0F);
                    equipment.setHelmetDropChance(0.0F);
                    equipment.setChestplateDropChance(0.0F);
                }
            }
        };
        try {
            Entity guard = location.getWorld().spawn(location, guardClass, decorate);
            // Only a valid Mob counts as a guard, since pathing and targeting need one.
            if (guard instanceof Mob mob && mob.isValid()) {
                return mob;
            }
            if (guard != null) {
                // A spawned entity that is not a valid mob is removed rather than orphaned.
                guard.remove();
            }
        } catch (RuntimeException exception) {
            // A failed spawn must never reach the caller.
            warnOnce("spawn-error:" + exception.getClass().getSimpleName(),
                    "Justice guard spawn failed: " + exception.getMessage());
        }
        return null;
    }

    private void backoff(JusticeCase jc, long now) {
        // Delay doubles with each failure from RESUME_DELAY_MILLIS: 5 s, 10 s, 20 s and so on; the
        // seventh failure would give 320 s and is clamped to 300 s. Capping the counter at 10
        // keeps the shift small.
        jc.failedSummons = Math.min(10, jc.failedSummons + 1);
        long delay = Math.min(MAX_BACKOFF_MILLIS,
                RESUME_DELAY_MILLIS * (1L << (jc.failedSummons - 1)));
        jc.nextSummonAttemptAt = now + delay;
    }

    private EntityType guardType() {
        // The configured name is read as a namespaced key after lowercasing, so WITHER_SKELETON
        // becomes the key for wither skeletons.
        String configured = plugin.getConfig().getString("justice.guard-entity", "WITHER_SKELETON");
        if (configured != null && !configured.isBlank()) {
            NamespacedKey key = NamespacedKey.fromString(configured.trim().toLowerCase(Locale.ROOT));
            EntityType type = key == null ? null : Registry.ENTITY_TYPE.get(key);
            if (type != null && type.isSpawnable() && type.getEntityClass() != null
                    && Mob.class.isAssignableFrom(type.getEntityClass())) {
                return type;
            }
            // Only spawnable mobs can path to and target the player.
            warnOnce("guard-entity:" + configured,
                    "justice.guard-entity '" + configured + "' is not a spawnable mob; using WITHER_SKELETON.");
        }
        return EntityType.WITHER_SKELETON;
    }

    /**
     * Loaded, solid, non-hazardous standing spots 3 to 7 blocks around the player that
     * can see the player's eyes. Outside the Nether the spot must also be above the
     * highest block of its column.
     */
    private List<Location> safeSpotsNear(Player player, int wanted) {
        // Candidates lie on rings of radius 3, 5 and 7 at twelve angles 30 degrees apart, starting
        // from a random angle so guards do not always appear in the same direction.
        List<Location> spots = new ArrayList<>();
        Location origin = player.getLocation();
        World world = origin.getWorld();
        if (world == null) {
            return spots;
        }
        Location eye = player.getEyeLocation();
        boolean requireOpenSky = world.getEnvironment() != World.Environment.NETHER;
        int startAngle = ThreadLocalRandom.current().nextInt(12);
        for (int radius = 3; radius <= 7 && spots.size() < wanted; radius += 2) {
            for (int step = 0; step < 12 && spots.size() < wanted; step++) {
                double angle = (step + startAngle) * (Math.PI / 6.0D);
                int x = (int) Math.floor(origin.getX() + Math.cos(angle) * radius);
                int z = (int) Math.floor(origin.getZ() + Math.sin(angle) * radius);
                // Each column tries the player's height first, then one and two blocks up and
                // down, and stops at the first height that passes every check.
                for (int dy : new int[] {0, 1, -1, 2, -2}) {
                    int y = origin.getBlockY() + dy;
                    if (!isSafeStand(world, x, y, z)) {
                        continue;
                    }
                    if (requireOpenSky && world.getHighestBlockYAt(x, z) >= y) {
                        continue;
                    }
                    Location spot = new Location(world, x + 0.5D, y, z + 0.5D);
                    if (!visible(world, spot, eye)) {
                        continue;
                    }
                    // Spots closer than 1.5 blocks (2.25 squared) to one already taken are
                    // skipped; the break still ends the column, so no other height is tried there.
                    boolean spread = spots.stream().noneMatch(other -> other.distanceSquared(spot) < 2.25D);
                    if (spread) {
                        spots.add(spot);
                    }
                    break;
                }
            }
        }
        return spots;
    }

    private boolean isSafeStand(World world, int x, int y, int z) {
        // The floor below and three blocks of body must fit inside the world's height limits.
        if (y <= world.getMinHeight() || y + 2 >= world.getMaxHeight()) {
            return false;
        }
        // Unloaded chunks are rejected so searching for spots never loads or generates terrain.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return false;
        }
        Block floor = world.getBlockAt(x, y - 1, z);
        if (!floor.getType().isSolid() || isHazard(floor.getType())) {
            return false;
        }
        // Three free blocks above the floor must be passable, dry and harmless, enough room for
        // tall guard mobs.
        for (int h = 0; h < 3; h++) {
            Block body = world.getBlockAt(x, y + h, z);
            if (!body.isPassable() || body.isLiquid() || isHazard(body.getType())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHazard(Material material) {
        // Blocks that would hurt, slow or trap a guard standing in or on them.
        return switch (material) {
            case LAVA, FIRE, SOUL_FIRE, MAGMA_BLOCK, CACTUS, CAMPFIRE, SOUL_CAMPFIRE,
                    SWEET_BERRY_BUSH, POWDER_SNOW, COBWEB, WITHER_ROSE, POINTED_DRIPSTONE -> true;
            default -> false;
        };
    }

    /**
     * Cheap line-of-sight between a candidate stand spot and the player's eyes: a guard
     * spawned on the far side of a wall never paths to its target and looks broken. The
     * ray starts at the guard's eye height so low barriers are tolerated.
     */
    private static boolean visible(World world, Location spot, Location eye) {
        // Fluids are ignored and passable blocks such as grass are skipped by the ray, so only
        // solid blocks break the line of sight.
        Location from = spot.clone().add(0, 1.6D, 0);
        Vector direction = eye.toVector().subtract(from.toVector());
        double distance = direction.length();
        // A spot almost at the eye counts as visible without a ray trace, since there is no
        // direction to cast.
        if (distance < 0.1D) {
            return true;
        }
        RayTraceResult result = world.rayTraceBlocks(
                from, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        return result == null || result.getHitBlock() == null;
    }

    private void announceCase(Player player, JusticeCase jc, long now) {
        // Announcing resets a demanding or paying case to a fresh demand window; a hostile case
        // keeps its state and gets no deadline.
        if (jc.state != JusticeState.HOSTILE) {
            jc.state = JusticeState.DEMANDING;
            jc.deadlineAt = now + demandMillis();
        }
        jc.dirty = true;
        // Murder wins over everything; a case without victims was opened by vandalism alone.
        String reasonKey = jc.murder
                ? "justice_reason_murder"
                : jc.victims.isEmpty() ? "justice_reason_vandalism" : "justice_reason_attack";
        String reason = languageService.text(player, reasonKey);
        player.sendMessage(languageService.text(player, "justice_case_start",
                "player", player.getName(), "reason", reason));
        // Players with unpaid guard kills are told their fine carries a surcharge.
        if (hasUnpaidGuardKillRecord(player.getUniqueId())) {
            player.sendMessage(languageService.text(player, "justice_surcharge"));
        }
        if (jc.murder) {
            player.sendMessage(languageService.text(player, "justice_murder_debt"));
        }
        if (jc.lastVictimName != null) {
            player.sendMessage(languageService.text(player, "justice_last_victim", "victim", jc.lastVictimName));
        }
        sendPaymentOptions(player, jc);
    }

    private void sendPaymentOptions(Player player, JusticeCase jc) {
        if (jc.options.isEmpty()) {
            player.sendMessage(languageService.text(player, "justice_no_items"));
            return;
        }
        player.sendMessage(languageService.text(player, "justice_options_header"));
        // Options are numbered from 1 so the numbers match what parseChoice accepts.
        for (int index = 0; index < jc.options.size(); index++) {
            PaymentOption option = jc.options.get(index);
            player.sendMessage(languageService.text(player, "justice_option_line",
                    "index", index + 1,
                    "amount", option.amount,
                    "item", itemName(player, option.material)));
        }
        player.sendMessage(languageService.text(player, "justice_free_reply"));
    }

    /**
     * Builds up to three choices from the fine value. Options the player can cover come
     * first, ordered to minimise overpayment while preferring more valuable items among
     * equal choices; then materials the player holds some of; then fallback materials
     * to fill the list. Only plain, undamageable items count as payment.
     */
    private List<PaymentOption> paymentOptions(Player player, JusticeCase jc) {
        // Attack fine 12 with one crime point and no surcharge: diamond and emerald need 1, gold
        // and iron need 2. A player holding 5 iron and 1 diamond can cover iron (overpay 0) and
        // diamond (overpay 24), so the list becomes 2 iron, 1 diamond, then 1 emerald from the
        // fallbacks.
        double fine = fineValue(player.getUniqueId(), jc);
        Map<Material, Integer> materialCounts = payableCounts(player);
        List<PaymentOption> coverable = new ArrayList<>();
        List<PaymentOption> partial = new ArrayList<>();
        for (Map.Entry<Material, Double> entry : FINE_VALUES.entrySet()) {
            // Amounts round up and never drop below one item, even for a fine smaller than the
            // item's value.
            int amount = Math.max(1, (int) Math.ceil(fine / entry.getValue()));
            int count = materialCounts.getOrDefault(entry.getKey(), 0);
            if (count >= amount) {
                coverable.add(new PaymentOption(entry.getKey(), amount));
            } else if (count > 0) {
                partial.add(new PaymentOption(entry.getKey(), amount));
            }
        }
        // Coverable options sort by how much they exceed the fine, and on equal overpayment by
        // higher item value.
        coverable.sort(Comparator
                .comparingDouble((PaymentOption option) -> option.amount
                        * FINE_VALUES.get(option.material) - fine)
                .thenComparingDouble(option -> -FINE_VALUES.get(option.material)));
        // Materials the player holds too few of sort by the total value held, highest first.
        partial.sort(Comparator.comparingDouble(
                option -> -materialCounts.getOrDefault(option.material, 0)
                        * FINE_VALUES.get(option.material)));

        List<PaymentOption> options = new ArrayList<>();
        for (PaymentOption option : coverable) {
            if (options.size() < 3) {
                options.add(option);
            }
        }
        for (PaymentOption option : partial) {
            if (options.size() < 3) {
                options.add(option);
            }
        }
        for (Material material : FALLBACK_FINES) {
            if (options.size() >= 3) {
                break;
            }
            if (options.stream().noneMatch(option -> option.material == material)) {
                options.add(new PaymentOption(material,
                        Math.max(1, (int) Math.ceil(fine / FINE_VALUES.get(material)))));
            }
        }
        // The result is immutable and replaced whole whenever options are rebuilt.
        return List.copyOf(options);
    }

    private double fineValue(UUID uuid, JusticeCase jc) {
        // Interest starts at 1.0 for one crime point and adds 0.06 per extra point, capped at 1.75
        // from 14 points on. A murder gives 4 points, 1.18 interest and a fine of 47.2; with
        // unpaid guard kills it becomes 1.38 and 55.2.
        double interest = 1.0D + Math.min(0.75D, Math.max(0, jc.crimePoints - 1) * 0.06D);
        if (hasUnpaidGuardKillRecord(uuid)) {
            interest += 0.20D;
        }
        // The multiplier cannot go below 0.1, so fines never reach zero.
        double configured = plugin.getConfig().getDouble("justice.fine-multiplier", 1.0D);
        return (jc.murder ? MURDER_FINE_VALUE : ATTACK_FINE_VALUE)
                * interest * Math.max(0.1D, configured);
    }

    private Map<Material, Integer> payableCounts(Player player) {
        Map<Material, Integer> counts = new HashMap<>();
        // Only main storage is counted; armour and off-hand slots are neither counted nor taken.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (!isPayable(stack)) {
                continue;
            }
            counts.merge(stack.getType(), stack.getAmount(), Integer::sum);
        }
        return counts;
    }

    private static boolean isPayable(ItemStack stack) {
        // Empty slots and air are never payable.
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
            return false;
        }
        Material material = stack.getType();
        // Only materials with a fine value count, and anything with durability is excluded.
        if (!FINE_VALUES.containsKey(material) || material.getMaxDurability() > 0) {
            return false;
        }
        if (!stack.hasItemMeta()) {
            return true;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return true;
        }
        // Named, enchanted, tagged or otherwise customised items are never counted or taken, even
        // if their material is accepted.
        return !meta.hasDisplayName()
                && !meta.hasLore()
                && !meta.hasEnchants()
                && !meta.hasCustomModelData()
                && !meta.isUnbreakable()
                && !(meta instanceof EnchantmentStorageMeta)
                && !(meta instanceof BlockStateMeta)
                && meta.getPersistentDataContainer().isEmpty();
    }

    private boolean pay(Player player, PaymentOption option) {
        // Counts first so an inventory that falls short is left untouched instead of being partly
        // emptied.
        if (countValid(player, option.material) < option.amount) {
            return false;
        }
        int remaining = option.amount;
        ItemStack[] contents = player.getInventory().getStorageContents();
        // Takes from the earliest slots first; needing 5 from stacks of 3 and 4 empties the first
        // and leaves 2 in the second.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null || stack.getType() != option.material || !isPayable(stack)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - removed);
            remaining -= removed;
            if (stack.getAmount() <= 0) {
                contents[i] = null;
            }
        }
        // The changed copy is written back in one call.
        player.getInventory().setStorageContents(contents);
        return true;
    }

    private int countValid(Player player, Material material) {
        int amount = 0;
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack != null && stack.getType() == material && isPayable(stack)) {
                amount += stack.getAmount();
            }
        }
        return amount;
    }

    private void closePaidCase(Player player, JusticeCase jc, PaymentOption option) {
        UUID uuid = player.getUniqueId();
        // The case is closed before refunds; the object is still read afterwards for its
        // settlement, losses, victims and witnesses.
        closeCase(jc);
        player.sendMessage(languageService.text(player, "justice_paid",
                "amount", option.amount, "item", itemName(player, option.material)));
        int refund = Math.min(MAX_PAYMENT_REFUND, jc.reputationLost);
        if (jc.settlementId != null && refund > 0) {
            int standing = settlementReputationManager.add(
                    jc.settlementId,
                    uuid,
                    refund,
                    null,
                    player.getName() + " paid a justice fine",
                    MemoryEventType.PLAYER_HELPED_NPC);
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player,
                    "settlement_reputation_changed",
                    "delta", "+" + refund,
                    "reputation", standing));
        }
        // Victims get back up to 4 relationship each and other witnesses up to 2, never more than
        // the loss tracked for that NPC.
        for (UUID victim : jc.victims) {
            refundRelationship(player, jc, victim, VICTIM_RELATIONSHIP_REFUND);
        }
        for (UUID witness : jc.witnesses) {
            if (!jc.victims.contains(witness)) {
                refundRelationship(player, jc, witness, WITNESS_RELATIONSHIP_REFUND);
            }
        }
        // Each paid fine settles one unpaid guard kill; a record of 2 drops to 1 and is saved, a
        // record of 1 is removed.
        Integer killRecord = unpaidGuardKillRecords.get(uuid);
        if (killRecord != null && killRecord > 0) {
            int remaining = killRecord - 1;
            if (remaining <= 0) {
                unpaidGuardKillRecords.remove(uuid);
            } else {
                unpaidGuardKillRecords.put(uuid, remaining);
            }
            repository.setGuardKills(uuid, remaining);
        }
    }

    private void refundRelationship(Player player, JusticeCase jc, UUID npcId, int maximum) {
        int lost = jc.relationshipLost.getOrDefault(npcId, 0);
        int refund = Math.min(maximum, lost);
        // NPCs that no longer exist, or with no tracked loss, get no refund.
        if (refund <= 0 || npcManager.find(npcId).isEmpty()) {
            return;
        }
        relationshipManager.add(npcId, player.getUniqueId(), refund,
                player.getName() + " paid a justice fine", MemoryEventType.PLAYER_HELPED_NPC);
    }

    private void makeHostile(Player player, JusticeCase jc, String reasonKey) {
        // The reputation penalty applies only on the first move to hostile, so repeated refusals
        // or expiries cost nothing more.
        boolean wasAlreadyHostile = jc.state == JusticeState.HOSTILE;
        jc.state = JusticeState.HOSTILE;
        jc.dirty = true;
        player.sendMessage(languageService.text(player, reasonKey));
        if (!wasAlreadyHostile && jc.settlementId != null) {
            settlementReputationManager.add(
                    jc.settlementId,
                    player.getUniqueId(),
                    -REFUSAL_PENALTY,
                    null,
                    player.getName() + " refused or ignored settlement justice",
                    MemoryEventType.PLAYER_ATTACKED_NPC);
        }
        // Guards are retargeted at once instead of on the next tick.
        for (UUID guardId : jc.guardIds) {
            guard(guardId).ifPresent(guard -> guard.setTarget(player));
        }
    }

    private void closeCase(JusticeCase jc) {
        jc.state = JusticeState.CLOSED;
        // Clearing dirty and deleting the row keeps a later flush from saving the closed case
        // again.
        jc.dirty = false;
        cases.remove(jc.playerId);
        removeGuards(jc);
        repository.deleteCase(jc.playerId);
    }

    /**
     * Guards leave now and come back after the delay; any deadline is pushed past the delay by a
     * full window. With the default 120-second payment window a demand lasts 60 seconds, so a
     * 5-second pause sets it to now + 65 s.
     */
    private void pauseForResume(JusticeCase jc, long now, long delay) {
        removeGuards(jc);
        jc.resumePending = true;
        jc.failedSummons = 0;
        jc.nextSummonAttemptAt = now + delay;
        if (jc.state == JusticeState.DEMANDING) {
            jc.deadlineAt = now + delay + demandMillis();
        }
        if (jc.state == JusticeState.PAYING) {
            jc.deadlineAt = now + delay + paymentMillis();
        }
        jc.dirty = true;
    }

    private void punishGuardKillingWitnesses(UUID playerId, Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        // nextLong's upper bound is exclusive, so blocks last 5 to 10 whole minutes, one duration
        // shared by all witnesses.
        long blockedMinutes = ThreadLocalRandom.current().nextLong(5L, 11L);
        long expiresAt = System.currentTimeMillis() + blockedMinutes * 60_000L;
        List<String> settlements = new ArrayList<>();
        // Every NPC within 96 blocks of where the killer stood counts as a witness and loses 18
        // relationship.
        for (NpcData witness : npcManager.nearby(location, 96.0D, null)) {
            guardKillMissionBlocks.put(missionBlockKey(playerId, witness.id()), expiresAt);
            repository.putMissionBlock(playerId, witness.id(), expiresAt);
            relationshipManager.add(
                    witness.id(),
                    playerId,
                    -18,
                    "Player killed settlement guards after refusing justice",
                    MemoryEventType.PLAYER_ATTACKED_NPC);
            String settlementId = npcManager.settlementId(witness).orElse(null);
            // Each settlement among the witnesses loses 20 once, however many of its NPCs saw the
            // kill.
            if (settlementId != null && !settlements.contains(settlementId)) {
                settlements.add(settlementId);
                settlementReputationManager.add(
                        settlementId,
                        playerId,
                        -20,
                        witness,
                        "Player killed guards witnessed by this settlement",
                        MemoryEventType.PLAYER_ATTACKED_NPC);
            }
            memoryManager.remember(
                    witness.id(),
                    playerId,
                    MemoryEventType.PLAYER_ATTACKED_NPC,
                    "Player killed settlement guards; NPC is afraid to offer good missions for a while");
        }
    }

    private boolean hasUnpaidGuardKillRecord(UUID playerId) {
        return unpaidGuardKillRecords.getOrDefault(playerId, 0) > 0;
    }

    private void loadPersistentState() {
        // In-memory state is replaced, not merged, with what the repository holds.
        cases.clear();
        unpaidGuardKillRecords.clear();
        guardKillMissionBlocks.clear();
        long now = System.currentTimeMillis();
        for (JusticeRepository.CaseRow row : repository.loadCases()) {
            JusticeCase jc = new JusticeCase(row.playerId());
            jc.settlementId = row.settlementId();
            jc.world = row.world();
            jc.state = parseState(row.state());
            // Closed rows should not exist; any found are deleted instead of loaded.
            if (jc.state == JusticeState.CLOSED) {
                repository.deleteCase(row.playerId());
                continue;
            }
            jc.crimePoints = row.crimePoints();
            jc.murder = row.murder();
            jc.lastVictimName = row.lastVictim();
            jc.reputationLost = row.reputationLost();
            // Victim and witness strings carry "id=loss" tokens; ids and losses are read from the
            // same text.
            jc.victims.addAll(parseIds(row.victims()));
            jc.witnesses.addAll(parseIds(row.witnesses()));
            parseLosses(row.victims(), jc.relationshipLost);
            parseLosses(row.witnesses(), jc.relationshipLost);
            // A saved selection is kept only for an accepted fine material with a positive amount.
            Material material = row.selectedMaterial() == null
                    ? null
                    : Material.matchMaterial(row.selectedMaterial());
            if (material != null && FINE_VALUES.containsKey(material) && row.selectedAmount() > 0) {
                jc.selected = new PaymentOption(material, row.selectedAmount());
            }
            jc.createdAt = row.createdAt();
            // The saved state is kept, but every loaded case gets a fresh demand deadline and
            // waits for its player to be found before guards return.
            jc.lastAnnouncedAt = now;
            jc.resumePending = true;
            jc.deadlineAt = now + demandMillis();
            cases.put(row.playerId(), jc);
        }
        unpaidGuardKillRecords.putAll(repository.loadGuardKills());
        guardKillMissionBlocks.putAll(repository.loadMissionBlocks(now));
    }

    private void flushDirtyCases() {
        // Called at the end of every tick.
        for (JusticeCase jc : cases.values()) {
            if (jc.dirty && jc.state != JusticeState.CLOSED) {
                jc.dirty = false;
                repository.saveCase(toRow(jc));
            }
        }
    }

    private JusticeRepository.CaseRow toRow(JusticeCase jc) {
        // Guards and payment options are not part of the row; only the chosen option is stored.
        return new JusticeRepository.CaseRow(
                jc.playerId,
                jc.settlementId,
                jc.world,
                jc.state.name(),
                jc.crimePoints,
                jc.murder,
                jc.lastVictimName,
                jc.reputationLost,
                joinIds(jc.victims, jc.relationshipLost),
                joinIds(jc.witnesses, jc.relationshipLost),
                jc.selected == null ? null : jc.selected.material.name(),
                jc.selected == null ? 0 : jc.selected.amount,
                jc.createdAt);
    }

    private static JusticeState parseState(String name) {
        try {
            // A missing or unknown state name loads as DEMANDING.
            return name == null ? JusticeState.DEMANDING : JusticeState.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return JusticeState.DEMANDING;
        }
    }

    /**
     * Produces text such as "a=6,b": ids joined by commas, with "=loss" only when the tracked loss
     * is above zero.
     */
    private static String joinIds(Set<UUID> ids, Map<UUID, Integer> losses) {
        StringBuilder builder = new StringBuilder();
        for (UUID id : ids) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(id);
            int loss = losses.getOrDefault(id, 0);
            if (loss > 0) {
                builder.append('=').append(loss);
            }
        }
        return builder.toString();
    }

    private static void parseLosses(String text, Map<UUID, Integer> losses) {
        if (text == null || text.isBlank()) {
            return;
        }
        for (String token : text.split(",")) {
            int separator = token.indexOf('=');
            // Tokens without a loss, or starting with '=', carry nothing to restore.
            if (separator <= 0) {
                continue;
            }
            try {
                UUID id = UUID.fromString(token.substring(0, separator).trim());
                int loss = Integer.parseInt(token.substring(separator + 1).trim());
                if (loss > 0) {
                    // Loaded losses are capped and merged with max, so an NPC saved both as victim
                    // and witness keeps the larger figure.
                    losses.merge(id, Math.min(MAX_TRACKED_RELATIONSHIP_LOSS, loss), Math::max);
                }
            } catch (IllegalArgumentException ignored) {
                // Corrupt entries are skipped.
            }
        }
    }

    private static List<UUID> parseIds(String text) {
        List<UUID> result = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return result;
        }
        for (String token : text.split(",")) {
            int separator = token.indexOf('=');
            // Drops the "=loss" part so only the id is parsed.
            if (separator >= 0) {
                token = token.substring(0, separator);
            }
            try {
                result.add(UUID.fromString(token.trim()));
            } catch (IllegalArgumentException ignored) {
                // Corrupt entries are skipped.
            }
        }
        return result;
    }

    private boolean isRefusal(String message) {
        // A bare no anywhere as the whole message, or a refusal phrase anywhere inside it.
        return BARE_NO.matcher(message).matches() || REFUSAL.matcher(message).find();
    }

    private Optional<PaymentOption> optionMentioned(String message, List<PaymentOption> options) {
        // Every alias of every offered option is searched and each match recorded with its
        // position.
        List<Mention> mentions = new ArrayList<>();
        for (PaymentOption option : options) {
            for (String alias : materialAliases(option.material)) {
                Matcher matcher = wordPattern(alias).matcher(message);
                while (matcher.find()) {
                    mentions.add(new Mention(option, matcher.start(), matcher.end()));
                }
            }
        }
        // The last mention in the message wins, ignoring aliases inside a longer one.
        Mention selected = null;
        // A match inside a strictly longer match is ignored: with both gold ingots and gold
        // nuggets on offer, "gold" inside "gold nugget" does not pick the ingots. Among the rest
        // the latest start wins, and on equal starts the first one found is kept.
        for (Mention mention : mentions) {
            boolean longerContainingAlias = mentions.stream().anyMatch(other ->
                    other != mention
                            && other.start() <= mention.start()
                            && other.end() >= mention.end()
                            && other.end() - other.start() > mention.end() - mention.start());
            if (longerContainingAlias
                    || selected != null && mention.start() <= selected.start()) {
                continue;
            }
            selected = mention;
        }
        return selected == null ? Optional.empty() : Optional.of(selected.option());
    }

    private List<String> materialAliases(Material material) {
        Set<String> aliases = new LinkedHashSet<>();
        // The enum name lowercased with spaces, plus a plain "s" plural, so GOLD_INGOT gives "gold
        // ingot" and "gold ingots".
        String name = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        aliases.add(name);
        aliases.add(name + "s");
        // The Spanish material name and extra aliases are normalized the same way chat is, so
        // accents never stop a match.
        String spanish = normalize(languageService.materialName(material, "es"));
        if (!spanish.isBlank()) {
            aliases.add(spanish);
        }
        for (String extra : EXTRA_ALIASES.getOrDefault(material, List.of())) {
            aliases.add(normalize(extra));
        }
        aliases.removeIf(String::isBlank);
        return new ArrayList<>(aliases);
    }

    private String optionNames(Player player, List<PaymentOption> options) {
        return options.stream()
                .map(option -> option.amount + "x " + itemName(player, option.material))
                .reduce((left, right) -> left + "&7, &e" + right)
                .orElse(languageService.text(player, "justice_no_options"));
    }

    private Optional<Integer> parseChoice(String message) {
        // Checked in order, so a message naming both "1" and "3" selects 1; whole-word matching
        // keeps "12" from counting as "1".
        if (hasWord(message, "1", "uno", "one", "first", "primera", "primero")) {
            return Optional.of(1);
        }
        if (hasWord(message, "2", "dos", "two", "second", "segunda", "segundo")) {
            return Optional.of(2);
        }
        if (hasWord(message, "3", "tres", "three", "third", "tercera", "tercero")) {
            return Optional.of(3);
        }
        return Optional.empty();
    }

    private boolean hasWord(String message, String... words) {
        for (String word : words) {
            if (wordPattern(word).matcher(message).find()) {
                return true;
            }
        }
        return false;
    }

    private Pattern wordPattern(String word) {
        // Each phrase is compiled once and cached. It must not touch a letter or digit on either
        // side, so "ok" does not match "okay" but does match "ok!".
        return wordPatterns.computeIfAbsent(
                word,
                value -> Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(value)
                        + "(?![\\p{L}\\p{N}])"));
    }

    private static String normalize(String value) {
        // NFD splits accented letters and removing the marks strips the accents, so "pagaré"
        // becomes "pagare". Curly apostrophes become straight ones, whitespace runs collapse to
        // one space, and null becomes an empty string.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('’', '\'')
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }

    private String itemName(Player player, Material material) {
        return languageService.materialName(material, languageService.language(player));
    }

    private boolean justiceEnabled() {
        // Read from config on every call, so a config reload takes effect at once.
        return plugin.getConfig().getBoolean("justice.enabled", true);
    }

    private boolean worldAllowed(World world) {
        if (world == null) {
            return false;
        }
        List<String> configured = plugin.getConfig().getStringList("justice.worlds");
        // An empty list allows every world; names are compared without case.
        if (configured.isEmpty()) {
            return true;
        }
        for (String name : configured) {
            if (name != null && name.equalsIgnoreCase(world.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean opensCases(Player player) {
        return justiceEnabled()
                && worldAllowed(player.getWorld())
                && !player.hasPermission(BYPASS_PERMISSION);
    }

    /**
     * A world outside justice.worlds is never the case world, even if its name matches.
     */
    private boolean inCaseWorld(Player player, JusticeCase jc) {
        World world = player.getWorld();
        if (!worldAllowed(world)) {
            return false;
        }
        if (jc.world == null) {
            // A case without a recorded world adopts the player's current one.
            jc.world = world.getName();
            jc.dirty = true;
        }
        return jc.world.equals(world.getName());
    }

    private long paymentMillis() {
        // At least 15 seconds, 120 by default.
        return Math.max(15L, plugin.getConfig().getLong("justice.payment-seconds", 120L)) * 1_000L;
    }

    private long demandMillis() {
        // Half the payment window, at least 10 seconds: 120 gives 60 seconds, 15 gives 10 instead
        // of 7.5.
        return Math.max(10_000L, paymentMillis() / 2L);
    }

    private boolean isWithinCrimeCooldown(UUID uuid, long now) {
        Incident incident = incidents.get(uuid);
        long cooldown = Math.max(0L,
                plugin.getConfig().getLong("justice.crime-cooldown-seconds", 10L)) * 1_000L;
        // The window runs from the incident's start and includes its last millisecond.
        return incident != null && now - incident.startedAt <= cooldown;
    }

    /** Logs a warning only the first time its key is seen. */
    private void warnOnce(String key, String message) {
        // Keys name the kind of warning and its world or value, so each problem is logged once per
        // server run.
        if (warnedOnce.add(key)) {
            plugin.getLogger().warning(message);
        }
    }

    private String missionBlockKey(UUID playerId, UUID npcId) {
        // Same "player:npc" text for every lookup and purge of mission blocks.
        return playerId + ":" + npcId;
    }

    private Optional<UUID> guardOwner(Entity entity) {
        // A tag that is not a valid UUID yields empty, which makes the entity a rogue guard.
        String value = entity.getPersistentDataContainer().get(guardKey, PersistentDataType.STRING);
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private Optional<Mob> guard(UUID entityId) {
        // Only loaded entities are found; unloaded, dead or non-mob entities count as missing.
        if (plugin.getServer().getEntity(entityId) instanceof Mob mob && mob.isValid()) {
            return Optional.of(mob);
        }
        return Optional.empty();
    }

    private void removeInvalidGuards(JusticeCase jc) {
        // Drops ids of guards that died, unloaded or were removed elsewhere.
        jc.guardIds.removeIf(id -> guard(id).isEmpty());
    }

    private void removeGuards(JusticeCase jc) {
        // guardIds is a CopyOnWriteArrayList, so iterating it while entities are removed is fine;
        // the list is cleared afterwards.
        for (UUID id : jc.guardIds) {
            guard(id).ifPresent(Entity::remove);
        }
        jc.guardIds.clear();
    }

    /**
     * Runs only at start, before loading cases, so no guard from before survives.
     */
    private void removeAllJusticeGuards() {
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (isJusticeGuard(entity)) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * Unlike removeAllJusticeGuards, this keeps guards that are still listed in an open case.
     */
    private void purgeRogueJusticeGuards() {
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (isRogueJusticeGuard(entity)) {
                    entity.remove();
                }
            }
        }
    }

    private boolean isJusticeGuard(Entity entity) {
        // The tag's presence decides, whatever its value.
        return entity instanceof LivingEntity
                && entity.getPersistentDataContainer().has(guardKey, PersistentDataType.STRING);
    }

    private boolean isRogueJusticeGuard(Entity entity) {
        if (!isJusticeGuard(entity)) {
            return false;
        }
        UUID owner = guardOwner(entity).orElse(null);
        if (owner == null) {
            return true;
        }
        JusticeCase jc = cases.get(owner);
        // A guard is rogue when its owner is unreadable, the owner has no open case, or the case
        // no longer lists it, such as duplicates left after a failed summon or clearGuards.
        return jc == null || jc.state == JusticeState.CLOSED || !jc.guardIds.contains(entity.getUniqueId());
    }

    private boolean isSettlementCrime(NpcData npc) {
        // NPCs without a location never count as settlement crimes.
        Location location = npc.location();
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // The victim itself is excluded, so a lone NPC with no neighbour within 96 blocks is not a
        // settlement.
        return !npcManager.nearby(location, 96.0D, npc.id()).isEmpty();
    }

    private Player attackingPlayer(EntityDamageByEntityEvent event) {
        // Direct hits and projectiles shot by a player count; any other damager returns null.
        if (event.getDamager() instanceof Player player) {
            return player;
        }
        if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    private static void fine(Material material, double value, String... aliases) {
        // Fills both maps for one material; the call order below defines FINE_VALUES' order.
        FINE_VALUES.put(material, value);
        EXTRA_ALIASES.put(material, List.of(aliases));
    }

    static {
        // Values share the base fines' units: an attack fine of 12 is one emerald or two iron
        // ingots, and a murder fine of 40 is just over one diamond.
        fine(Material.DIAMOND, 36.0D, "diamante", "diamantes");
        fine(Material.EMERALD, 12.0D, "esmeralda", "esmeraldas");
        fine(Material.GOLD_INGOT, 8.0D, "oro", "lingote de oro", "lingotes de oro", "gold", "gold ingot", "gold ingots");
        fine(Material.IRON_INGOT, 6.0D, "hierro", "lingote de hierro", "lingotes de hierro", "iron", "iron ingot", "iron ingots");
        fine(Material.COPPER_INGOT, 1.5D, "cobre", "lingote de cobre", "lingotes de cobre", "copper");
        fine(Material.LAPIS_LAZULI, 2.0D, "lapis", "lapis lazuli", "lapislazuli", "lapiz lazuli");
        fine(Material.REDSTONE, 1.0D, "redstone", "piedra roja");
        fine(Material.COAL, 1.5D, "carbon", "coal");
        fine(Material.CHARCOAL, 1.5D, "carbon vegetal", "charcoal");
        fine(Material.QUARTZ, 2.0D, "cuarzo", "quartz");
        fine(Material.AMETHYST_SHARD, 2.0D, "amatista", "amatistas", "fragmento de amatista",
                "fragmentos de amatista", "amethyst");
        fine(Material.GOLD_NUGGET, 0.9D, "pepita de oro", "pepitas de oro", "gold nugget", "gold nuggets");
        fine(Material.IRON_NUGGET, 0.7D, "pepita de hierro", "pepitas de hierro", "iron nugget", "iron nuggets");
        fine(Material.BREAD, 1.5D, "pan", "panes");
        fine(Material.WHEAT, 0.5D, "trigo");
        fine(Material.CARROT, 0.5D, "zanahoria", "zanahorias");
        fine(Material.POTATO, 0.5D, "patata", "patatas", "papa", "papas");
        fine(Material.BAKED_POTATO, 1.0D, "patata asada", "patatas asadas", "papa asada", "papas asadas");
        fine(Material.APPLE, 1.0D, "manzana", "manzanas");
        fine(Material.COOKED_BEEF, 2.0D, "filete", "filetes", "carne", "steak", "steaks");
        fine(Material.COOKED_PORKCHOP, 2.0D, "chuleta", "chuletas", "chuleta de cerdo", "porkchop", "porkchops");
        fine(Material.COOKED_CHICKEN, 1.5D, "pollo", "pollo asado", "pollos");
        fine(Material.COOKED_MUTTON, 1.5D, "cordero", "mutton");
        fine(Material.COOKED_COD, 1.0D, "bacalao", "cod");
        fine(Material.COOKED_SALMON, 1.5D, "salmon");
        fine(Material.LEATHER, 1.5D, "cuero");
        fine(Material.STRING, 0.5D, "cuerda", "cuerdas", "hilo");
        fine(Material.BONE, 0.5D, "hueso", "huesos");
        fine(Material.FEATHER, 0.5D, "pluma", "plumas");
        fine(Material.SUGAR_CANE, 0.5D, "cana de azucar", "canas de azucar");
        fine(Material.PAPER, 0.5D, "papel");
    }

    /**
     * DEMANDING after an announcement, PAYING after a failed payment attempt, HOSTILE after
     * refusal or an expired deadline, and CLOSED once closeCase has run. Saved and loaded by name.
     */
    private enum JusticeState {
        DEMANDING,
        PAYING,
        HOSTILE,
        CLOSED
    }

    /**
     * Mutable per-player case whose fields the manager reads and writes directly.
     */
    private static final class JusticeCase {
        private final UUID playerId;
        /**
         * A copy-on-write list, so moveGuards and removeGuards can iterate it while guards are
         * removed.
         */
        private final List<UUID> guardIds = new CopyOnWriteArrayList<>();
        private final Set<UUID> victims = new LinkedHashSet<>();
        private final Set<UUID> witnesses = new LinkedHashSet<>();
        /**
         * Relationship loss per NPC, capped at MAX_TRACKED_RELATIONSHIP_LOSS; the base for refunds
         * when the fine is paid.
         */
        private final Map<UUID, Integer> relationshipLost = new HashMap<>();
        /**
         * Empty until paymentOptions runs; loaded cases start empty.
         */
        private List<PaymentOption> options = List.of();
        /**
         * Chosen option, saved with the case so a bare "ok" after a restart still retries it.
         */
        private PaymentOption selected;
        private String lastVictimName;
        private String settlementId;
        private String world;
        private int crimePoints;
        /**
         * Reputation lost in the case's own settlement; caps the refund on payment.
         */
        private int reputationLost;
        /**
         * Consecutive failed summons, capped at 10; reset by a success, a pause or clearGuards.
         */
        private int failedSummons;
        private boolean murder;
        private boolean guardsSummoned;
        /**
         * Set by pauses and loading; the next successful summon clears it and tells the player
         * they were found.
         */
        private boolean resumePending;
        /**
         * Marks the case for flushDirtyCases to save at the end of the tick.
         */
        private boolean dirty;
        /**
         * When a demand or payment window ends; ignored while the case is hostile.
         */
        private long deadlineAt;
        private long createdAt;
        private long lastAnnouncedAt;
        /**
         * Earliest time trySummon may spawn guards.
         */
        private long nextSummonAttemptAt;
        private volatile JusticeState state = JusticeState.DEMANDING;

        private JusticeCase(UUID playerId) {
            this.playerId = playerId;
        }
    }

    /**
     * startedAt anchors the crime cooldown; hits counts blows in the incident, starting at 1 for
     * the opening one.
     */
    private static final class Incident {
        private final long startedAt;
        private long lastHitAt;
        private int hits = 1;

        private Incident(long startedAt) {
            this.startedAt = startedAt;
            this.lastHitAt = startedAt;
        }
    }

    /**
     * Amount of a material that settles the fine.
     */
    private record PaymentOption(Material material, int amount) {}

    /**
     * The result of the last handled message, replayed for a duplicate within 300 ms.
     */
    private record ChatFingerprint(String message, long atMillis, boolean handled) {}

    /**
     * Character span of one alias match in a chat message.
     */
    private record Mention(PaymentOption option, int start, int end) {}
}
