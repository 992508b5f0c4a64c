/*
 * Routes every way a player can reach an NPC entity (right-clicks, look-clicks, chat, hits and
 * kills) into conversations, quests, small services and justice records. Clicks and addressed chat
 * lead into startConversation or handleConversationMessage. That method picks exactly one outcome
 * per line: exit, quest, rumor, stop, follow, food or generated dialogue. Most outcomes end in
 * finishTurn, which refreshes the tracker session and resends the clickable menu. Chat is decided
 * on the async chat thread, and all NPC work is then moved to the server thread. Per-player
 * cooldown maps are shared across these paths and trimmed by the per-second tick and on quit.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.dialogue.DialogueContext;
import com.jaldevik.livingrpg.dialogue.GroqDialogueService;
import com.jaldevik.livingrpg.dialogue.NpcAmbientDialogueManager;
import com.jaldevik.livingrpg.dialogue.SpeechBubbleService;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.justice.JusticeManager;
import com.jaldevik.livingrpg.memory.MemoryEntry;
import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.relationship.RelationshipManager;
import com.jaldevik.livingrpg.reputation.SettlementReputationManager;
import com.jaldevik.livingrpg.util.Perf;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import net.kyori.adventure.text.TextReplacementConfig;

import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Each instance starts its own per-second timer in the constructor. That timer keeps running until
 * the scheduler cancels it, independent of whether this listener is registered.
 */
public final class NpcInteractionListener implements Listener {
    private static final String JUSTICE_BYPASS_PERMISSION = "livingrpg.justice.bypass";
    /**
     * Longest time the async chat thread blocks waiting for the server-thread justice handler
     * before it decides whether that handler ever ran.
     */
    private static final long JUSTICE_CHAT_WAIT_MS = 3_000L;
    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    private final QuestManager questManager;
    private final RelationshipManager relationshipManager;
    private final SettlementReputationManager settlementReputationManager;
    private final MemoryManager memoryManager;
    private final GroqDialogueService dialogueService;
    private final NpcAmbientDialogueManager ambientDialogueManager;
    private final LanguageService languageService;
    private final NamespacedKey npcKey;
    private final JusticeManager justiceManager;
    private final ConversationTracker tracker;
    private final WarningWitchService witchService;
    /**
     * Keyed by "playerUuid:npcId" with an absolute expiry in epoch milliseconds.
     * isConversationClickCoolingDown writes a 5 second window here.
     */
    private final Map<String, Long> conversationClickCooldowns = new ConcurrentHashMap<>();
    /**
     * Same "playerUuid:npcId" key format as the click cooldowns. The expiry comes from the
     * configured food gift cooldown in minutes.
     */
    private final Map<String, Long> foodGiftCooldowns = new ConcurrentHashMap<>();
    /**
     * Deadline until which this player's next chat event bypasses NPC routing. resendToPublicChat
     * sets it, and onModernChat removes it on the first chat event that follows.
     */
    private final Map<UUID, Long> chatBypassUntil = new ConcurrentHashMap<>();
    /**
     * Both the entity right-click and the look-click paths pass through claimInteraction. A single
     * physical click that fires both events therefore starts at most one conversation or quest
     * step.
     */
    private static final long INTERACT_DEBOUNCE_MS = 350L;
    /**
     * Time of the last click attempt per player, accepted or not.
     */
    private final Map<UUID, Long> lastNpcInteraction = new ConcurrentHashMap<>();
    // Counts engine ticks (1s) so the cleanup sweep can run every ~60s.
    private int purgeCountdown;

    private static final String QUESTS_PERMISSION = "livingrpg.quests";
    /**
     * Applies per player across all NPCs, not per NPC pair.
     */
    private static final long RUMOR_COOLDOWN_MS = 4_000L;

    private final DialogueMenu dialogueMenu;
    private final QuestOfferPrompts questOffers;
    private final SettlementRumors settlementRumors;

    /**
     * Marks items given by foodGift with a byte flag in their persistent data.
     */
    private final NamespacedKey giftFoodKey;
    /**
     * Per-player expiry that blocks gifts from every NPC. It is only written when the configured
     * global cooldown is above zero.
     */
    private final Map<UUID, Long> foodGiftGlobalCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> rumorCooldowns = new ConcurrentHashMap<>();

    public NpcInteractionListener(
            LivingRPGPlugin plugin,
            NpcManager npcManager,
            QuestManager questManager,
            RelationshipManager relationshipManager,
            SettlementReputationManager settlementReputationManager,
            MemoryManager memoryManager,
            GroqDialogueService dialogueService,
            NpcAmbientDialogueManager ambientDialogueManager,
            LanguageService languageService,
            NamespacedKey npcKey,
            JusticeManager justiceManager
    ) {
        this.plugin = plugin;
        this.npcManager = npcManager;
        this.questManager = questManager;
        this.relationshipManager = relationshipManager;
        this.settlementReputationManager = settlementReputationManager;
        this.memoryManager = memoryManager;
        this.dialogueService = dialogueService;
        this.ambientDialogueManager = ambientDialogueManager;
        this.languageService = languageService;
        this.npcKey = npcKey;
        this.justiceManager = justiceManager;
        // The tracker owns sessions, nearby-NPC scans, the conversation radius and the timeout
        // used throughout this class.
        this.tracker = new ConversationTracker(plugin, npcManager, npcKey);
        this.witchService = new WarningWitchService(plugin);
        this.dialogueMenu = new DialogueMenu(languageService);
        // The offer prompts get the menu distance check and questRefused as callbacks. This lets
        // offers apply the same proximity rule and the same justice refusals as the chat and menu
        // paths.
        this.questOffers = new QuestOfferPrompts(
                plugin,
                questManager,
                npcManager,
                languageService,
                this::nearNpcForMenu,
                this::questRefused
        );
        this.settlementRumors = new SettlementRumors(npcManager);
        this.giftFoodKey = new NamespacedKey(plugin, "npc_gift_food");
        // Per-second conversation tick.
        plugin.getServer().getScheduler().runTaskTimer(plugin, Perf.timed("conversations", this::tick), 20L, 20L);
    }

    /**
     * Right-clicking an NPC entity runs the active quest step if there is one, otherwise it opens
     * a conversation.
     */
    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        Entity entity = event.getRightClicked();
        if (!npcManager.isNpcEntity(entity)) return;
        // Cancelled as soon as the entity is known to be an NPC, before the permission, hand and
        // debounce checks. The default interaction is suppressed even when the click is then
        // ignored.
        event.setCancelled(true);
        if (!player.hasPermission("livingrpg.player")) return;
        // This event fires once per hand, so only the main-hand copy continues.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!claimInteraction(player)) return;
        NpcData npc = npcManager.fromEntity(entity).orElse(null);
        // An entity tagged as an NPC but without data is treated as an orphan and removed.
        if (npc == null) {
            entity.remove();
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "npc_missing"));
            return;
        }
        // An active quest with this NPC takes precedence over opening a conversation.
        if (questManager.hasActiveQuest(player, npc)) {
            questManager.handleInteraction(player, npc);
        } else {
            startConversation(player, npc, "interact");
        }
    }

    /**
     * The put always stores the current time, even when the click is rejected, so continuous
     * clicking keeps extending the window. For clicks at 0, 300 and 600 ms, only the first passes:
     * 300 - 0 and 600 - 300 are both under 350.
     */
    private boolean claimInteraction(Player player) {
        long now = System.currentTimeMillis();
        Long previous = lastNpcInteraction.put(player.getUniqueId(), now);
        return previous == null || now - previous >= INTERACT_DEBOUNCE_MS;
    }

    /**
     * Runs first among handlers and cancels all NPC damage unless a permitted player caused it
     * directly or through a projectile. onDamage ignores cancelled events, so it only sees the
     * hits allowed through here.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onAnyNpcDamage(EntityDamageEvent event) {
        Entity npcEntity = event.getEntity();
        if (!npcManager.isNpcEntity(npcEntity)) return;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Player attacker = attackingPlayer(byEntity);
            if (attacker != null && attacker.hasPermission("livingrpg.player")) return;
        }
        event.setCancelled(true);
    }

    // Stop mobs from targeting any NPC, and NPCs from targeting anything.
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onNpcTarget(EntityTargetLivingEntityEvent event) {
        if (!npcManager.isNpcEntity(event.getTarget()) && !npcManager.isNpcEntity(event.getEntity())) return;
        event.setCancelled(true);
    }

    /**
     * Turns a real player hit on an NPC into a relationship penalty, a movement freeze, witness
     * anger, a justice record and possibly a warning witch.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Player damager = attackingPlayer(event);
        if (damager == null) return;
        Entity entity = event.getEntity();
        if (!damager.hasPermission("livingrpg.player")) {
            return;
        }
        if (!npcManager.isNpcEntity(entity)) return;

        NpcData npc = npcManager.fromEntity(entity).orElse(null);
        if (npc == null) {
            entity.remove();
            damager.sendMessage(languageService.text(damager, "prefix") + languageService.text(damager, "npc_missing"));
            return;
        }
        // Accidental or exempt hits return without any penalty. This handler leaves the damage
        // itself as it is.
        if (isAccidentalHit(event, damager)) {
            return;
        }
        // While the attacker is still inside the crime cooldown, the victim loses only 1 point and
        // witnesses are not angered. Repeated hits in a short burst therefore do not stack the
        // full penalties.
        boolean justicePending = justiceManager.isWithinCrimeCooldown(damager.getUniqueId());
        // Collects the actual relationship drop per NPC id. If add stops at a bound, the drop can
        // be smaller than the requested amount or zero. For example, 10 falling to 5 records 5,
        // and an unchanged value records nothing.
        Map<UUID, Integer> localPenalties = new HashMap<>();
        int previous = relationshipManager.get(npc.id(), damager.getUniqueId());
        int updated = relationshipManager.add(
                npc.id(),
                damager.getUniqueId(),
                justicePending ? -1 : -5,
                damager.getName() + " hit this NPC",
                MemoryEventType.PLAYER_ATTACKED_NPC
        );
        if (previous > updated) localPenalties.put(npc.id(), previous - updated);
        // The NPC stands still for the conversation timeout after being hit.
        long frozenUntil = System.currentTimeMillis() + tracker.timeoutMillis();
        npcManager.pauseMovement(npc.id(), frozenUntil);
        damager.sendMessage(languageService.text(damager, "npc_hit_warning", "npc", npc.name(), "relationship", updated));
        if (!justicePending) {
            angerWitnesses(damager, npc, -2, false, localPenalties);
        }
        justiceManager.recordNpcAttack(damager, npc, false, localPenalties);
        // Uses the relationship value after the penalty, so the hit that brings it to -25 or lower
        // is the one that can summon the witch.
        if (updated <= -25) summonWarningWitch(damager, npc, updated);
    }

    /**
     * Exempt players count as accidental so they never create crimes. Sweep attacks and
     * projectiles that deal zero damage are also ignored.
     */
    private boolean isAccidentalHit(EntityDamageByEntityEvent event, Player player) {
        if (isCrimeExempt(player)) return true;
        return event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK
                || (event.getDamager() instanceof Projectile && event.getDamage() <= 0D);
    }

    private boolean isCrimeExempt(Player player) {
        GameMode mode = player.getGameMode();
        return mode == GameMode.CREATIVE
                || mode == GameMode.SPECTATOR
                || player.hasPermission(JUSTICE_BYPASS_PERMISSION);
    }

    /**
     * Resolves the responsible player for melee hits and for projectiles shot by a player. Any
     * other damager yields null.
     */
    private Player attackingPlayer(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) return player;
        if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    // NPCs never drop loot or experience; a player kill is recorded as a crime.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onNpcDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!npcManager.isNpcEntity(entity)) return;
        NpcData npc = npcManager.fromEntity(entity).orElse(null);
        // Deaths of NPC entities without data return here, before drops are cleared, so those
        // entities keep their normal drops.
        if (npc == null) return;
        Player killer = event.getEntity().getKiller();
        event.getDrops().clear();
        event.setDroppedExp(0);
        if (killer != null) {
            // Exempt killers skip witness anger and the justice record. They still get the kill
            // message, and the NPC is still marked dead.
            if (!isCrimeExempt(killer)) {
                Map<UUID, Integer> localPenalties = new HashMap<>();
                angerWitnesses(killer, npc, -25, true, localPenalties);
                justiceManager.recordNpcAttack(killer, npc, true, localPenalties);
            }
            killer.sendMessage(languageService.text(killer, "npc_killed", "npc", npc.name()));
        }
        npcManager.markDead(npc.id());
    }

    /**
     * Called for every entity death; the witch service decides whether the entity is one of its
     * witches.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onWarningWitchDeath(EntityDeathEvent event) {
        witchService.handleDeath(event);
    }

    // Clicking while looking at an NPC starts or resumes a conversation. A block click
    // only counts when the NPC is closer than the clicked block; air clicks use a
    // slightly widened ray so a near miss still reaches the NPC.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLookClick(PlayerInteractEvent event) {
        Action action = event.getAction();
        boolean block = action == Action.LEFT_CLICK_BLOCK || action == Action.RIGHT_CLICK_BLOCK;
        boolean air = action == Action.LEFT_CLICK_AIR || action == Action.RIGHT_CLICK_AIR;
        if (!block && !air) return;
        // Skip clicks whose block or held item use was already denied.
        if (block && event.useInteractedBlock() == Event.Result.DENY) return;
        if (air && event.useItemInHand() == Event.Result.DENY) return;

        Player player = event.getPlayer();

        // Spectators never start conversations or quests by clicking.
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        if (!player.hasPermission("livingrpg.player")) return;

        NpcData npc;
        // Block clicks use a zero-width ray, so the NPC must be exactly under the crosshair.
        if (block) {
            // The clicked block wins when it is not farther away than the NPC.
            NpcHit npcHit = lookedNpcHit(player, 6.0, 0.0);
            if (npcHit == null) return;
            Block clicked = event.getClickedBlock();
            // For example, with the NPC hit at 3.2 blocks and the block face at 2.5, the block is
            // nearer. The method returns without cancelling, so the block interaction happens
            // normally.
            if (clicked != null && npcHit.distance() >= distanceToBlock(player, clicked)) return;
            npc = npcHit.npc();
        } else {
            boolean leftClick = action == Action.LEFT_CLICK_AIR;
            // Left clicks in the air reach 4.5 blocks with a 0.35 ray width. Right clicks reach
            // 6.0 blocks with a 0.7 width.
            NpcHit npcHit = lookedNpcHit(player, leftClick ? 4.5 : 6.0, leftClick ? 0.35 : 0.7);
            if (npcHit == null) return;
            npc = npcHit.npc();
        }
        // Cancelled before the hand and debounce checks, so the off-hand copy and rapid repeat
        // clicks are also suppressed, not just ignored.
        event.setCancelled(true);

        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!claimInteraction(player)) return;

        if (questManager.hasActiveQuest(player, npc)) {
            questManager.handleInteraction(player, npc);
        } else {
            startConversation(player, npc, "chat");
        }
    }

    // Routes chat addressed to a nearby NPC, or typed during an open conversation, into dialogue.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onModernChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The bypass entry is removed by any chat event, so it allows exactly one line through. An
        // expired entry is simply dropped, and the line is then routed normally.
        Long bypassUntil = chatBypassUntil.remove(id);
        if (bypassUntil != null && bypassUntil >= now) return;

        if (event.isCancelled()) return;

        // Uses the plain signed text rather than the rendered component, so addressing and keyword
        // checks see what the player typed.
        String plain = event.signedMessage().message();
        if (plain == null || plain.isBlank()) return;

        // Explicit public-chat override while a dialogue session is open.
        if (plain.startsWith("!")) {
            // The leading "!" is only stripped when a session is open. Without a session the line
            // goes to public chat unchanged, including the "!".
            if (tracker.session(id) != null) {
                event.message(event.message().replaceText(TextReplacementConfig.builder()
                        .match("^!\\s*")
                        .once()
                        .replacement("")
                        .build()));
            }
            return;
        }

        // Only players with an open justice case reach the handler. A true result means the
        // justice system consumed the line.
        if (justiceManager.hasOpenCase(player) && handleJusticeChat(event, player, plain)) {
            event.setCancelled(true);
            return;
        }

        // An open session receives the line unless another NPC is addressed and
        // legacy addressing is off; otherwise only an addressed NPC gets it.
        ConversationTracker.Session session = tracker.capturing(id, now);
        ConversationTracker.NearbyNpc addressed = tracker.addressed(id, plain);
        final UUID targetNpcId;
        final boolean continuing;
        // For example, during a session with NPC A, a line naming NPC B goes to B as a new address
        // when legacy addressing is off. With legacy addressing on, it continues the session with
        // A.
        if (session != null && (addressed == null || tracker.legacyAddressing())) {
            targetNpcId = session.npcId();
            continuing = true;
        } else {
            if (addressed == null) return;
            targetNpcId = addressed.id();
            continuing = false;
        }
        // Cancelled on the async thread. If processChat later decides the NPC is gone or too far,
        // it re-emits the line through resendToPublicChat.
        event.setCancelled(true);
        // NPC handling runs on the server thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> processChat(player, targetNpcId, plain, continuing));
    }

    /**
     * When already on the server thread, the handler is called directly. Otherwise the chat thread
     * waits up to JUSTICE_CHAT_WAIT_MS for a server-thread call. A disabled plugin returns false
     * without scheduling anything.
     */
    private boolean handleJusticeChat(AsyncChatEvent event, Player player, String text) {
        if (!event.isAsynchronous()) {
            return justiceManager.handleChat(player, text);
        }
        if (!plugin.isEnabled()) return false;
        Future<Boolean> outcome = plugin.getServer().getScheduler().callSyncMethod(
                plugin,
                () -> player.isOnline() && justiceManager.handleChat(player, text)
        );
        try {
            // TRUE.equals treats a null result as not handled.
            return Boolean.TRUE.equals(outcome.get(JUSTICE_CHAT_WAIT_MS, TimeUnit.MILLISECONDS));
        } catch (TimeoutException exception) {
            // If the task can still be cancelled it never ran; otherwise wait for its answer.
            if (outcome.cancel(false)) return false;
            return waitJusticeResult(outcome);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // A successful cancel means the handler never ran, so the line is not consumed.
            // Otherwise it already started or finished, and the line is treated as handled so it
            // is not also published.
            return !outcome.cancel(false);
        } catch (ExecutionException exception) {
            plugin.getLogger().log(Level.WARNING, "Justice chat handling failed", exception.getCause());
            return false;
        }
    }

    /**
     * Blocks without a timeout once the task can no longer be cancelled. An interrupt is answered
     * with true for the same reason as above: the handler may already have acted.
     */
    private boolean waitJusticeResult(Future<Boolean> outcome) {
        try {
            return Boolean.TRUE.equals(outcome.get());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return true;
        } catch (ExecutionException | CancellationException exception) {
            return false;
        }
    }

    /**
     * Runs on the server thread after onModernChat has cancelled the original chat event, so every
     * path here must either answer as the NPC or re-send the line.
     */
    private void processChat(Player player, UUID npcId, String plain, boolean continuing) {
        if (!player.isOnline()) return;
        NpcData exact = npcManager.find(npcId).orElse(null);
        if (exact == null) {
            if (tracker.end(player.getUniqueId()) != null) {
                player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "npc_missing"));
            }
            // Hand the message back to public chat.
            resendToPublicChat(player, plain);
            return;
        }
        // Continuations stay within the conversation radius; new addresses reach up to 30 blocks.
        double maxDistance = continuing ? tracker.radius() + 2.0 : ConversationTracker.ADDRESS_RANGE;
        // Refreshes the tracker's nearby-NPC cache before the distance lookup just below.
        tracker.scan(player);
        ConversationTracker.NearbyNpc cached = tracker.cached(player.getUniqueId(), npcId);
        // For example, with a conversation radius of 8, a continuation must be within 10 blocks
        // (100 squared). A cached distanceSquared of 81 passes.
        if (cached != null && cached.distanceSquared() <= maxDistance * maxDistance) {
            handleConversationMessage(player, exact, plain);
        } else {
            ConversationTracker.Session ended = tracker.end(player.getUniqueId());
            if (ended != null) {
                player.sendMessage(languageService.text(player, "prefix")
                        + languageService.text(player, "conversation_end_far", "npc", ended.npcName()));
            }
            resendToPublicChat(player, plain);
        }
    }

    /**
     * Commands are never re-sent. The 2 second bypass makes onModernChat publish the re-sent line
     * instead of routing it back into NPC dialogue.
     */
    private void resendToPublicChat(Player player, String message) {
        if (!player.isOnline() || message.startsWith("/")) return;
        chatBypassUntil.put(player.getUniqueId(), System.currentTimeMillis() + 2_000L);
        player.chat(message);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        tracker.forget(id);
        lastNpcInteraction.remove(id);
        chatBypassUntil.remove(id);
        witchService.onQuit(id);
        // Clean the per-player cooldown maps so they cannot grow unbounded over a server lifetime.
        String playerKey = id + ":";
        conversationClickCooldowns.keySet().removeIf(key -> key.startsWith(playerKey));
        dialogueMenu.forget(id);
        rumorCooldowns.remove(id);
        long now = System.currentTimeMillis();
        // Food cooldowns are removed on quit only once expired, so leaving and rejoining cannot
        // reset an active gift cooldown.
        foodGiftCooldowns.entrySet().removeIf(entry ->
                entry.getKey().startsWith(playerKey) && entry.getValue() <= now);
        Long globalCooldown = foodGiftGlobalCooldowns.get(id);
        if (globalCooldown != null && globalCooldown <= now) {
            // The conditional remove only deletes the entry if it still holds the value just read,
            // so a concurrent new cooldown is kept.
            foodGiftGlobalCooldowns.remove(id, globalCooldown);
        }
    }

    /**
     * Collects warning witches restored from saved chunks so the witch service can remove ones it
     * no longer tracks.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        List<Entity> persistedWitches = new ArrayList<>();
        for (Entity entity : event.getEntities()) {
            if (witchService.isWarningWitch(entity)) persistedWitches.add(entity);
        }
        if (persistedWitches.isEmpty()) return;
        // Reconcile on the next tick, after the load event has finished.
        plugin.getServer().getScheduler().runTask(plugin, () -> witchService.purgeUntracked(persistedWitches));
    }

    // ------------------------------------------------------------------
    // Dialogue engine
    // ------------------------------------------------------------------

    /**
     * Runs once per second: reports conversations that ended and, every 60 runs,
     * purges expired state.
     */
    private void tick() {
        for (ConversationTracker.Ended ended : tracker.tick(plugin.getServer().getOnlinePlayers())) {
            Player player = ended.player();
            // QUIT yields no key because the player is gone. The other reasons map to their end
            // message.
            String key = switch (ended.reason()) {
                case FAR -> "conversation_end_far";
                case TIMEOUT -> "conversation_end_timeout";
                case MISSING -> "npc_missing";
                case QUIT -> null; // nobody to message
            };
            if (key != null && player.isOnline()) {
                player.sendMessage(languageService.text(player, "prefix")
                        + languageService.text(player, key, "npc", ended.session().npcName()));
            }
        }
        // With the 20-tick timer period, 60 runs come to about one minute between sweeps.
        if (++purgeCountdown >= 60) {
            purgeCountdown = 0;
            purgeExpiredState();
        }
    }

    /**
     * Occasional housekeeping: expired cooldowns, remembered clicks and deadlines should
     * not linger forever on a busy server with many transient players.
     */
    private void purgeExpiredState() {
        long now = System.currentTimeMillis();
        conversationClickCooldowns.values().removeIf(expiresAt -> expiresAt <= now);
        foodGiftCooldowns.values().removeIf(expiresAt -> expiresAt <= now);
        // An entry older than the debounce window gives the same answer in claimInteraction as a
        // missing one, so dropping it changes nothing.
        lastNpcInteraction.values().removeIf(at -> now - at >= INTERACT_DEBOUNCE_MS);
        // Uses a strict comparison so an entry equal to now is kept, matching the inclusive check
        // in onModernChat.
        chatBypassUntil.values().removeIf(until -> until < now);
        witchService.purgeExpired(now);
        foodGiftGlobalCooldowns.values().removeIf(expiresAt -> expiresAt <= now);
        rumorCooldowns.values().removeIf(expiresAt -> expiresAt <= now);
        dialogueMenu.purge(now);
        questOffers.purge(now);
    }

    /**
     * Shared entry point for entity right-clicks, look-clicks and the near-NPC command.
     */
    private void startConversation(Player player, NpcData npc, String trigger) {
        if (npc == null) {
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "npc_missing"));
            return;
        }
        // A second start with the same NPC within 5 seconds does nothing, without any message.
        if (isConversationClickCoolingDown(player, npc)) return;

        ambientDialogueManager.interruptIfActive(player, npc);

        tracker.scan(player);
        // The session state is captured before the dialogue is sent. The callback then shows the
        // hint plus menu if a session opened, or just the menu if the player was outside the
        // radius.
        boolean ready = keepTalking(player, npc, true);
        sendDialogueWithMemories(player, npc, trigger, "", () -> {
            if (ready) sendStartHint(player, npc);
            else sendMenu(player, npc);
        });
    }

    /**
     * Optionally pauses the NPC for the conversation timeout, then opens or refreshes
     * the session if the player is within the conversation radius.
     */
    private boolean keepTalking(Player player, NpcData npc, boolean freezeNow) {
        long pauseUntil = System.currentTimeMillis() + tracker.timeoutMillis();
        if (freezeNow) npcManager.pauseMovement(npc.id(), pauseUntil);
        // Outside the radius no session opens, but a freeze requested above stays in place.
        if (!tracker.withinRadius(player.getUniqueId(), npc.id())) return false;
        return tracker.open(player.getUniqueId(), npc, pauseUntil);
    }

    private void sendStartHint(Player player, NpcData npc) {
        if (!player.isOnline()) return;
        player.sendMessage(languageService.text(player, "prefix")
                + languageService.text(player, "conversation_start", "npc", npc.name()));
        // Follow the hint with the clickable menu.
        sendMenu(player, npc);
    }

    /**
     * Check-and-set: a false result also starts a new 5 second window for this player and NPC
     * pair.
     */
    private boolean isConversationClickCoolingDown(Player player, NpcData npc) {
        long now = System.currentTimeMillis();
        String key = player.getUniqueId() + ":" + npc.id();
        Long expiresAt = conversationClickCooldowns.get(key);
        if (expiresAt != null && expiresAt > now) return true;
        conversationClickCooldowns.put(key, now + 5_000L);
        return false;
    }

    public boolean cancelConversation(Player player) {
        return tracker.end(player.getUniqueId()) != null;
    }

    /**
     * Looks along the crosshair for up to 10 blocks with a 1.0 ray width, then falls back to the
     * nearest NPC within max(10, radius).
     */
    public boolean startConversationNear(Player player) {
        // Prefer the NPC the player is looking at, otherwise the nearest one in range.
        NpcData target = lookedNpc(player, 10.0, 1.0);
        if (target == null) target = nearestNpc(player, Math.max(10.0, tracker.radius()));
        if (target == null) {
            player.sendMessage(languageService.text(player, "prefix") + languageService.text(player, "talk_no_npc_near"));
            return false;
        }
        tracker.scan(player);
        // The fallback search can reach beyond the conversation radius, so the radius is checked
        // again here.
        if (!tracker.withinRadius(player.getUniqueId(), target.id())) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "conversation_too_far", "npc", target.name()));
            return false;
        }
        startConversation(player, target, "chat");
        return true;
    }

    /**
     * Handles one line of an open or newly addressed conversation. The outcome is tried in order:
     * exit, quest refusal, rumor, quest or delivery, stop, follow, food and finally generated
     * dialogue. Each step returns, so only one applies per line.
     */
    private void handleConversationMessage(Player player, NpcData npc, String message) {
        // Removes the NPC's name from the line so keywords and the generated reply see only the
        // content.
        String cleaned = ChatWords.stripAddress(message, npc.name(), tracker.legacyAddressing());
        ChatWords words = ChatWords.of(cleaned);

        if (words.isExit()) {
            tracker.end(player.getUniqueId());
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "conversation_end_bye", "npc", npc.name()));
            return;
        }

        ambientDialogueManager.interruptIfActive(player, npc);

        // Echoes the original text, including any address, not the cleaned version.
        player.sendMessage(languageService.text(player, "player_to_npc", "npc", npc.name(), "message", message));
        memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_TALKED_TO_NPC, player.getName() + " said: " + message);

        boolean asksForQuest = wantsQuest(words);

        // A refused quest request ends the turn before anything else is handled.
        if (asksForQuest && !questManager.hasActiveQuest(player, npc)
                && questRefused(player, npc)) {
            return;
        }

        // Rumors are tried before quests, but handleRumorRequest declines lines with quest or food
        // words, so those still reach their own branches.
        if (handleRumorRequest(player, npc, words)) {
            finishTurn(player, npc, true);
            return;
        }
        // Delivery phrases only matter while a quest with this NPC is active.
        if (asksForQuest || (questManager.hasActiveQuest(player, npc) && wantsDelivery(words))) {
            if (questManager.hasActiveQuest(player, npc)) questManager.handleInteraction(player, npc);
            else questOffers.offer(player, npc);
            finishTurn(player, npc, true);
            return;
        }
        // Stop is checked before follow. A line containing both a stop word and a follow word
        // therefore makes the NPC stop.
        if (wantsStop(words)) {
            npcManager.stopFollowing(npc.id());
            player.sendMessage(languageService.text(player, "npc_stop_following", "npc", npc.name()));
            finishTurn(player, npc, false);
            return;
        }
        if (wantsFollow(words)) {
            npcManager.follow(npc.id(), player, System.currentTimeMillis() + 180_000L);
            player.sendMessage(languageService.text(player, "npc_following", "npc", npc.name()));
            finishTurn(player, npc, false);
            return;
        }
        if (handleFoodRequest(player, npc, words)) {
            finishTurn(player, npc, true);
            return;
        }

        // When the session is live, the hint (which also sends the menu) follows the reply.
        // Otherwise nothing follows.
        boolean ready = keepTalking(player, npc, true);
        sendDialogueWithMemories(player, npc, "chat", cleaned, () -> {
            if (ready) sendStartHint(player, npc);
        });
    }

    /**
     * Refuses quests to players with an open justice case, guard killers and outlaws,
     * each with its own message.
     */
    private boolean questRefused(Player player, NpcData npc) {
        if (justiceManager.hasOpenCase(player)) {
            justiceManager.ensureVisibleGuards(player);
            player.sendMessage(languageService.text(player, "npc_justice_open", "npc", npc.name()));
            // Unlike the other refusals, this one passes false, so the NPC is not frozen again.
            finishTurn(player, npc, false);
            return true;
        }
        if (justiceManager.refusesMissionAfterGuardKilling(player, npc)) {
            long remaining = justiceManager.missionRefusalRemainingMillis(player, npc);
            player.sendMessage(languageService.text(
                    player,
                    "npc_guard_killer_refusal",
                    "npc",
                    npc.name(),
                    "time",
                    formatShortRemaining(player, remaining)
            ));
            finishTurn(player, npc, true);
            return true;
        }
        if (justiceManager.isOutlaw(player, npc)) {
            player.sendMessage(languageService.text(player, "rep_outlaw_no_missions", "npc", npc.name()));
            finishTurn(player, npc, true);
            return true;
        }
        return false;
    }

    /**
     * When the dialogue service is not ready, memories are skipped and the context is empty.
     * Otherwise the six most recent memories are loaded asynchronously. The callback rechecks that
     * the player is online and the NPC still exists, and builds the prompt from the current NPC
     * data. If either check fails, afterSend never runs.
     */
    private void sendDialogueWithMemories(
            Player player,
            NpcData npc,
            String trigger,
            String playerMessage,
            Runnable afterSend
    ) {
        if (!dialogueService.isReady()) {
            dialogueService.sendDialogue(player, npc, new DialogueContext(trigger, playerMessage, ""), afterSend);
            return;
        }
        memoryManager.recentAsync(npc.id(), player.getUniqueId(), 6, memories -> {
            if (!player.isOnline()) return;
            NpcData current = npcManager.find(npc.id()).orElse(null);
            if (current == null) return;
            dialogueService.sendDialogue(
                    player,
                    current,
                    new DialogueContext(trigger, playerMessage, memoryContext(player, current, playerMessage, memories)),
                    afterSend
            );
        });
    }

    /**
     * Sends the clickable dialogue menu, or a plain hint when the menu is disabled.
     */
    private void sendMenu(Player player, NpcData npc) {
        if (!player.isOnline()) return;
        if (!plugin.getConfig().getBoolean("dialogue.menu.enabled", true)) {
            player.sendMessage(languageService.text(player, "dialogue_menu_hint"));
            return;
        }
        // The token lifetime is never below 15 seconds. For example, a configured 10 gives 15,000
        // ms, and the default 120 gives 120,000 ms.
        long ttlMillis = Math.max(15, plugin.getConfig().getInt("dialogue.menu.token-seconds", 120)) * 1000L;
        dialogueMenu.send(
                player,
                npc,
                ttlMillis,
                questManager.hasActiveQuest(player, npc),
                player.hasPermission(QUESTS_PERMISSION)
        );
    }

    /**
     * Uses a looser radius than conversations so menu clicks keep working slightly out of range.
     * For example, a radius of 8 allows 12 blocks. An NPC in another world always fails.
     */
    private boolean nearNpcForMenu(Player player, NpcData npc) {
        Location location = npcManager.currentLocation(npc);
        if (location == null || location.getWorld() != player.getWorld()) return false;
        double radius = Math.max(10.0, tracker.radius() + 4.0);
        return location.distanceSquared(player.getLocation()) <= radius * radius;
    }

    /**
     * Handles a clicked dialogue menu action, revalidating the token, the NPC and the
     * player's distance before acting.
     */
    public void handleDialogCommand(CommandSender to, String token, String action) {
        if (!(to instanceof Player player)) {
            return;
        }
        // A null match covers unknown or expired tokens. These get the same expired message as a
        // missing NPC or a null action.
        DialogueMenu.Token match = dialogueMenu.resolve(player.getUniqueId(), token, System.currentTimeMillis());
        NpcData npc = match == null ? null : npcManager.find(match.npcId()).orElse(null);
        if (npc == null || action == null) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "dialogue_menu_expired"));
            return;
        }
        if (!nearNpcForMenu(player, npc)) {
            player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "dialogue_menu_too_far", "npc", npc.name()));
            return;
        }

        ambientDialogueManager.interruptIfActive(player, npc);
        switch (action.toLowerCase(Locale.ROOT)) {
            case "quest" -> {
                if (!player.hasPermission(QUESTS_PERMISSION)) {
                    player.sendMessage(languageService.text(player, "no_permission"));
                    return;
                }
                if (questManager.hasActiveQuest(player, npc)) {
                    questManager.handleInteraction(player, npc);
                } else {
                    if (questRefused(player, npc)) return;
                    questOffers.offer(player, npc);
                }
                finishTurn(player, npc, true);
            }
            case "rumors" -> {
                // Picks one of three keywords at random: one each for the village, danger and mine
                // branches of handleRumorRequest. The keyword is fed in as if the player had typed
                // it.
                String question = switch (ThreadLocalRandom.current().nextInt(3)) {
                    case 0 -> "aldea";
                    case 1 -> "peligro";
                    default -> "mina";
                };
                handleRumorRequest(player, npc, ChatWords.of(question));
                finishTurn(player, npc, true);
            }
            case "food" -> {
                // The keyword guarantees asksForFood matches, so the menu always reaches the food
                // checks.
                handleFoodRequest(player, npc, ChatWords.of("comida"));
                finishTurn(player, npc, true);
            }
            case "follow" -> {
                npcManager.follow(npc.id(), player, System.currentTimeMillis() + 180_000L);
                player.sendMessage(languageService.text(player, "npc_following", "npc", npc.name()));
                finishTurn(player, npc, false);
            }
            // Ends the session without finishTurn, so no hint or menu follows.
            case "bye" -> {
                tracker.end(player.getUniqueId());
                player.sendMessage(languageService.text(player, "prefix")
                        + languageService.text(player, "conversation_end_bye", "npc", npc.name()));
            }
            default -> player.sendMessage(languageService.text(player, "prefix")
                    + languageService.text(player, "dialogue_menu_expired"));
        }
    }

    /**
     * Accepts or declines a pending quest offer by its code.
     */
    public void handleQuestOfferCommand(CommandSender to, String action, String offerCode) {
        if (!(to instanceof Player player)) {
            to.sendMessage(languageService.text(to, "prefix") + languageService.text(to, "quest_offer_none"));
            return;
        }
        // A null action becomes empty. Any value other than the two accept words declines the
        // offer.
        String normalized = action == null ? "" : action.toLowerCase(Locale.ROOT);
        if (normalized.equals("accept") || normalized.equals("aceptar")) {
            questOffers.accept(player, offerCode);
        } else {
            questOffers.decline(player, offerCode);
        }
    }

    /**
     * Refreshes the conversation and, if it continues, shows the hint and menu again.
     */
    private void finishTurn(Player player, NpcData npc, boolean sessionAlreadyOpen) {
        if (keepTalking(player, npc, sessionAlreadyOpen)) {
            sendStartHint(player, npc);
        }
    }

    /**
     * Prepends the "npc" name pair to the given parameters, sends the localized line, and shows it
     * as a speech bubble to this player only.
     */
    private void npcSays(Player player, NpcData npc, String key, Object... params) {
        Object[] allParams = new Object[params.length + 2];
        allParams[0] = "npc"; allParams[1] = npc.name(); System.arraycopy(params, 0, allParams, 2, params.length);
        String text = languageService.text(player, key, allParams); player.sendMessage(text);
        SpeechBubbleService bubbles = dialogueService.speechBubbles();
        if (bubbles == null || !bubbles.enabled()) return;
        String plain = ChatColor.stripColor(text), prefix = npc.name() + ":";
        // Strips a leading "Name:" only when it starts within the first four characters. For
        // example, "> Guard: Hello" becomes "Hello" in the bubble. A name appearing later in the
        // text is left in place.
        int index = plain.indexOf(prefix); if (index >= 0 && index < 4) plain = plain.substring(index + prefix.length()).trim();
        bubbles.show(npc, plain, List.of(player));
    }

    /**
     * Builds the context prompt: relationship, settlement reputation, recent memories,
     * nearby NPCs and local hints.
     */
    private String memoryContext(
            Player player,
            NpcData npc,
            String playerMessage,
            List<MemoryEntry> recentMemories
    ) {
        StringBuilder context = new StringBuilder();
        int relationship = relationshipManager.get(npc.id(), player.getUniqueId());
        context.append("Relationship with this player: ").append(relationship).append("/100.");
        npcManager.settlementId(npc).ifPresent(settlement -> {
            int settlementRelationship = settlementReputationManager.get(settlement, player.getUniqueId());
            context.append("\nSettlement reputation with this player: ")
                    .append(settlementRelationship)
                    .append("/100.");
            // Reputation at or below -35, or at or above 35, adds a tone hint. Values in between
            // add none.
            if (settlementRelationship <= -35) {
                context.append(" The village is afraid or angry and should sound cautious.");
            } else if (settlementRelationship >= 35) {
                context.append(" The village generally trusts this player.");
            }
        });
        if (recentMemories != null && !recentMemories.isEmpty()) {
            context.append("\nRecent memories:");
            for (MemoryEntry entry : recentMemories) {
                context.append("\n- ").append(entry.eventType()).append(": ").append(entry.description());
            }
        }
        Location sourceLocation = npcManager.currentLocation(npc);
        if (sourceLocation != null) {
            // Lists up to six other NPCs within 80 blocks of this NPC, in the order nearby returns
            // them.
            List<NpcData> neighbors = npcManager.nearby(sourceLocation, 80, npc.id());
            if (!neighbors.isEmpty()) {
                context.append("\nNearby NPCs the player can be referred to:");
                neighbors.stream().limit(6).forEach(neighbor ->
                        context.append("\n- ").append(neighbor.name())
                                .append(" (")
                                .append(neighbor.profession().name().toLowerCase(Locale.ROOT))
                                .append(")")
                );
            }
        }
        String local = worldHintContext(player, npc, playerMessage);
        if (!local.isBlank()) context.append("\nUseful local hints:\n").append(local);
        return context.toString();
    }

    /**
     * Returns true for every food request, even refused ones, so the caller treats the line as
     * answered. Refusals are checked in order: the player already carries at least 4 food items,
     * food is lying within 8 blocks horizontally and 3 vertically, the per-NPC cooldown is active,
     * or the global cooldown is active.
     */
    private boolean handleFoodRequest(Player player, NpcData npc, ChatWords words) {
        if (!asksForFood(words)) return false;
        int food = countFood(player);
        if (food >= 4) {
            npcSays(player, npc, "npc_food_has_food");
            return true;
        }
        Item drop = nearbyDroppedFood(player.getLocation(), 8.0);
        if (drop != null) {
            npcSays(player, npc, "npc_food_on_ground");
            return true;
        }
        String key = player.getUniqueId() + ":" + npc.id();
        long now = System.currentTimeMillis();
        Long expiresAt = foodGiftCooldowns.get(key);
        if (expiresAt != null && expiresAt > now) {
            npcSays(player, npc, "npc_food_cooldown");
            return true;
        }
        Long globalExpiresAt = foodGiftGlobalCooldowns.get(player.getUniqueId());
        if (globalExpiresAt != null && globalExpiresAt > now) {
            npcSays(player, npc, "npc_food_cooldown_global");
            return true;
        }

        ItemStack gift = foodGift(npc);
        // Anything that does not fit in the inventory is dropped at the player's feet.
        player.getInventory().addItem(gift).values().forEach(remaining -> player.getWorld().dropItemNaturally(player.getLocation(), remaining));
        foodGiftCooldowns.put(key, now + plugin.configManager().foodGiftCooldownMinutes() * 60_000L);
        int globalMinutes = Math.max(0, plugin.getConfig().getInt(
                "dialogue.aid.food-gift-global-cooldown-minutes",
                10
        ));
        // A configured value of 0 or less disables the global cooldown. The per-NPC cooldown still
        // applies.
        if (globalMinutes > 0) {
            foodGiftGlobalCooldowns.put(player.getUniqueId(), now + globalMinutes * 60_000L);
        }
        memoryManager.remember(npc.id(), player.getUniqueId(), MemoryEventType.PLAYER_TALKED_TO_NPC,
                player.getName() + " asked for food and received " + gift.getAmount() + " " + gift.getType());
        npcSays(player, npc, "npc_food_gift");
        return true;
    }

    /**
     * Several mine words checked later ("diamond", "cave", "mines" and others) are not in this
     * trigger list. Those words alone do not start a rumor; they only pick the mine branch when a
     * trigger word is also present.
     */
    private boolean handleRumorRequest(Player player, NpcData npc, ChatWords words) {
        if (!words.any("rumor", "rumores", "rumors", "rumour", "rumours",
                "pista", "pistas", "hint", "hints", "aldea", "aldeas", "pueblo",
                "pueblos", "jefe", "boss", "mina", "minas", "diamante", "diamantes",
                "peligro", "danger", "village", "villages", "settlement")) return false;
        if (wantsQuest(words) || asksForFood(words)) return false;
        long now = System.currentTimeMillis();
        Long expiresAt = rumorCooldowns.get(player.getUniqueId());
        if (expiresAt != null && expiresAt > now) {
            npcSays(player, npc, "npc_rumor_wait");
            return true;
        }
        // The cooldown is set before any branch runs, so even the "nothing to tell" answer uses it
        // up.
        rumorCooldowns.put(player.getUniqueId(), now + RUMOR_COOLDOWN_MS);

        if (words.any("aldea", "aldeas", "pueblo", "pueblos", "village", "villages", "settlement")) {
            // With no other settlement within 1,200 blocks, the line falls through to the later
            // branches.
            SettlementRumors.Settlement other = settlementRumors.nearestOther(player.getLocation(), npc, 1_200.0);
            if (other != null) {
                npcSays(player, npc, "npc_rumor_village",
                        "x", roundTo((int) Math.round(other.x()), 25),
                        "z", roundTo((int) Math.round(other.z()), 25),
                        "other", other.representative().name());
                return true;
            }
        }

        if (words.any("jefe", "boss", "peligro", "danger")) {
            // The halving applies only to settlement reputation. For example, relationship 20 plus
            // reputation 40 gives 20 + 20 = 40, which reaches the 35 threshold.
            int trust = relationshipManager.get(npc.id(), player.getUniqueId())
                    + npcManager.settlementId(npc)
                    .map(settlement -> settlementReputationManager.get(settlement, player.getUniqueId()))
                    .orElse(0) / 2;
            if (trust >= 35) {
                // The point is a random spot within 180 blocks of the NPC, at the player's height,
                // reported rounded to 25.
                Location approximate = approximateOffset(npcManager.currentLocation(npc), 180, player.getLocation().getBlockY());
                npcSays(player, npc, "npc_rumor_boss",
                        "x", roundTo(approximate.getBlockX(), 25),
                        "z", roundTo(approximate.getBlockZ(), 25));
            } else {
                npcSays(player, npc, "npc_rumor_boss_refused");
            }
            return true;
        }

        if (words.any("mina", "minas", "diamante", "diamantes", "diamond", "diamonds",
                "mines", "mining", "cueva", "cuevas", "cave", "caves")) {
            // The depth is 35 below the player, but never lower than 12 above the world's minimum
            // height.
            Location mine = approximateOffset(player.getLocation(), 140, Math.max(
                    player.getWorld().getMinHeight() + 12,
                    player.getLocation().getBlockY() - 35
            ));
            npcSays(player, npc, "npc_rumor_mine",
                    "x", roundTo(mine.getBlockX(), 25),
                    "z", roundTo(mine.getBlockZ(), 25));
            return true;
        }

        // Falls back to pointing at the first other NPC within 80 blocks, in the order nearby
        // returns them.
        List<NpcData> nearby = npcManager.nearby(npcManager.currentLocation(npc), 80, npc.id());
        if (!nearby.isEmpty()) {
            npcSays(player, npc, "npc_rumor_ask_other", "other", nearby.get(0).name());
            return true;
        }
        npcSays(player, npc, "npc_rumor_nothing");
        return true;
    }

    private boolean asksForFood(ChatWords words) {
        return words.any("comida", "comidas", "hambre", "comer", "food", "hungry", "bread", "pan", "panes");
    }

    /**
     * Counts items, not stacks, so a single stack of 4 bread already reaches the "has food" limit.
     */
    private int countFood(Player player) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && isFood(item.getType())) count += item.getAmount();
        }
        return count;
    }

    /**
     * The search box is radius blocks wide in each horizontal direction and 3 blocks vertically.
     * The first matching item found is returned.
     */
    private Item nearbyDroppedFood(Location center, double radius) {
        if (center == null || center.getWorld() == null) return null;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Item item && isFood(item.getItemStack().getType())) return item;
        }
        return null;
    }

    /**
     * Besides edible materials, wheat and hay blocks count as food.
     */
    private boolean isFood(Material material) {
        if (material == null) return false;
        return material.isEdible()
                || material == Material.WHEAT
                || material == Material.HAY_BLOCK
                || material == Material.SWEET_BERRIES;
    }

    /**
     * Farmers give 3 bread, fishermen 2 cooked cod, hunters 2 cooked beef, merchants and travelers
     * 2 bread, and every other profession 2 carrots.
     */
    private ItemStack foodGift(NpcData npc) {
        Material material = switch (npc.profession()) {
            case FARMER -> Material.BREAD;
            case FISHERMAN -> Material.COOKED_COD;
            case HUNTER -> Material.COOKED_BEEF;
            case MERCHANT, TRAVELER -> Material.BREAD;
            default -> Material.CARROT;
        };
        int amount = switch (npc.profession()) {
            case FARMER -> 3;
            case FISHERMAN, HUNTER -> 2;
            default -> 2;
        };
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(giftFoodKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds hints for the generated reply from the same topics as the rumor branches, using exact
     * coordinates plus wording instructions. Diamonds use a fixed depth of -54, and caves use 25
     * below the player instead of 35.
     */
    private String worldHintContext(Player player, NpcData npc, String message) {
        if (message == null || message.isBlank()) return "";
        ChatWords words = ChatWords.of(message);
        StringBuilder context = new StringBuilder();
        if (words.any("diamante", "diamantes", "diamond", "diamonds")) {
            Location diamondArea = approximateOffset(player.getLocation(), 90, -54);
            context.append("- Approximate diamond/mining clue near X ")
                    .append(diamondArea.getBlockX()).append(", Y ")
                    .append(diamondArea.getBlockY()).append(", Z ")
                    .append(diamondArea.getBlockZ())
                    .append(". Present it as an approximate deep mining area, not a guaranteed exact ore block.\n");
        }
        if (words.any("mina", "minas", "cueva", "cuevas", "mines", "mining", "cave", "caves")) {
            Location mine = approximateOffset(player.getLocation(), 140, Math.max(player.getWorld().getMinHeight() + 12, player.getLocation().getBlockY() - 25));
            context.append("- Approximate cave/mining direction around X ")
                    .append(mine.getBlockX()).append(", Z ")
                    .append(mine.getBlockZ())
                    .append(". Tell the player to prepare torches, food and a marked exit.\n");
        }
        if (words.any("aldea", "aldeas", "pueblo", "pueblos", "village", "villages", "settlement", "ciudad", "city")) {
            SettlementRumors.Settlement village = settlementRumors.nearestOther(player.getLocation(), npc, 1_200.0);
            if (village != null) {
                context.append("- Known nearby LivingRPG settlement/NPC activity roughly around X ")
                        .append(roundTo((int) Math.round(village.x()), 25)).append(", Z ")
                        .append(roundTo((int) Math.round(village.z()), 25))
                        .append(". Mention it as a rough direction, not exact GPS.\n");
            } else {
                context.append("- No known LivingRPG settlement is close enough to recommend confidently.\n");
            }
        }
        return context.toString().trim();
    }

    /**
     * dx and dz are each drawn uniformly from -radius to radius inclusive. Y is clamped to two
     * blocks inside the world's limits; for example, with a minimum of -64, a requested -70
     * becomes -62. Without a usable base, the first online player's location is used, or the first
     * world's 0, 64, 0 with no offset.
     */
    private Location approximateOffset(Location base, int radius, int y) {
        if (base == null || base.getWorld() == null) {
            Player online = plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
            if (online == null) return new Location(plugin.getServer().getWorlds().get(0), 0, 64, 0);
            base = online.getLocation();
        }
        int dx = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        int dz = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        int safeY = Math.max(base.getWorld().getMinHeight() + 2, Math.min(base.getWorld().getMaxHeight() - 2, y));
        return new Location(base.getWorld(), base.getBlockX() + dx, safeY, base.getBlockZ() + dz);
    }

    /**
     * Rounds to the nearest multiple. For example, 137 becomes 5.48 steps, which rounds to 125.
     * -38 becomes -1.52, which rounds to -2, giving -50.
     */
    private int roundTo(int value, int granularity) {
        return Math.round(value / (float) granularity) * granularity;
    }

    /**
     * Rounds up to whole minutes with a minimum of one. For example, 90,000 ms is 90 s, or 1.5
     * minutes, which rounds up to 2. Both 30,000 ms and 0 give the singular "one minute" text.
     */
    private String formatShortRemaining(Player player, long millis) {
        long minutes = Math.max(1, (long) Math.ceil(Math.max(1, millis / 1000L) / 60.0));
        return minutes == 1
                ? languageService.text(player, "time_minute")
                : languageService.text(player, "time_minutes", "minutes", minutes);
    }

    /**
     * Distance runs from the player's eye to the point where the ray hit the NPC.
     */
    private record NpcHit(NpcData npc, double distance) {
    }

    private NpcData lookedNpc(Player player, double range, double raySize) {
        NpcHit hit = lookedNpcHit(player, range, raySize);
        return hit == null ? null : hit.npc();
    }

    /**
     * Blocks stop the ray, so NPCs behind walls are not found. The filter skips the player,
     * non-living entities, spectators and players this player cannot see. Any other living entity
     * in front still blocks the ray and yields null.
     */
    private NpcHit lookedNpcHit(Player player, double range, double raySize) {
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection();
        RayTraceResult result = player.getWorld().rayTrace(eye, direction, range, FluidCollisionMode.NEVER,
                true, raySize, e -> e != player && e instanceof LivingEntity
                        && (!(e instanceof Player other)
                        || (other.getGameMode() != GameMode.SPECTATOR && player.canSee(other))));
        if (result == null || result.getHitEntity() == null) return null;
        if (!npcManager.isNpcEntity(result.getHitEntity())) return null;
        NpcData npc = npcManager.fromEntity(result.getHitEntity()).orElse(null);
        if (npc == null) return null;
        // Compared with distanceToBlock so block clicks only count when the NPC is nearer.
        return new NpcHit(npc, result.getHitPosition().distance(eye.toVector()));
    }

    /**
     * Traces the block's bounding box up to 8 blocks. If the box has no volume or the ray misses
     * it, the distance to the block centre minus half a block, floored at zero, is used instead.
     */
    private double distanceToBlock(Player player, Block block) {
        Location eye = player.getEyeLocation();
        BoundingBox bounds = block.getBoundingBox();
        if (bounds.getVolume() > 0) {
            RayTraceResult result = bounds.rayTrace(eye.toVector(), eye.getDirection(), 8.0);
            if (result != null) {
                return result.getHitPosition().distance(eye.toVector());
            }
        }
        return Math.max(0.0, block.getLocation().add(0.5, 0.5, 0.5).distance(eye) - 0.5);
    }

    /**
     * Ignores dead NPCs, NPCs without a location and NPCs in other worlds. Returns null when none
     * is in range.
     */
    private NpcData nearestNpc(Player player, double range) {
        double rangeSquared = range * range;
        return npcManager.all().stream()
                .filter(npc -> !npc.isDead() && npcManager.currentLocation(npc) != null)
                .filter(npc -> npcManager.currentLocation(npc).getWorld() == player.getWorld())
                .filter(npc -> npcManager.currentLocation(npc).distanceSquared(player.getLocation()) <= rangeSquared)
                .min(Comparator.comparingDouble(npc -> npcManager.currentLocation(npc).distanceSquared(player.getLocation())))
                .orElse(null);
    }

    /**
     * Every NPC within 32 blocks (for a kill) or 18 (for a hit) loses the amount, but only the
     * first two witnesses send a message. Actual drops are merged into localPenalties by summing,
     * so existing entries add up rather than being replaced.
     */
    private void angerWitnesses(Player player, NpcData target, int amount, boolean death, Map<UUID, Integer> localPenalties) {
        Location center = npcManager.currentLocation(target);
        List<NpcData> witnesses = npcManager.nearby(center, death ? 32 : 18, target.id());
        int messages = 0;
        for (NpcData witness : witnesses) {
            int previous = relationshipManager.get(witness.id(), player.getUniqueId());
            int updated = relationshipManager.add(witness.id(), player.getUniqueId(), amount,
                    player.getName() + (death ? " killed " : " hit ") + target.name() + " nearby", MemoryEventType.PLAYER_ATTACKED_NPC);
            if (localPenalties != null && previous > updated) {
                localPenalties.merge(witness.id(), previous - updated, Integer::sum);
            }
            if (messages < 2) {
                String key = death ? "npc_witness_murder" : "npc_witness_hit";
                player.sendMessage(languageService.text(player, key,
                        "witness", witness.name(), "victim", target.name()));
                messages++;
            }
        }
    }

    private boolean wantsQuest(ChatWords words) {
        return words.anyAffirmed("mision", "misiones", "tarea", "tareas",
                "encargo", "encargos",
                "quest", "quests", "mission", "missions", "task", "tasks");
    }

    private boolean wantsFollow(ChatWords words) {
        return words.any("sigueme", "follow", "follow me", "ven conmigo",
                "ven", "vente");
    }

    /**
     * Only consulted while a quest with this NPC is active.
     */
    private boolean wantsDelivery(ChatWords words) {
        return words.any("toma", "te doy", "te las doy", "te los doy",
                "ya tengo", "tengo las", "tengo los", "tengo la", "tengo el",
                "las tengo", "los tengo", "aqui estan", "aqui tienes",
                "entregar", "entrego", "listo", "deliver", "here you go");
    }

    private boolean wantsStop(ChatWords words) {
        return words.any("deja de seguir", "deja de seguirme", "quieto", "quieta",
                "stop", "no me sigas", "stay");
    }

    /** Summons a warning witch and, if it appeared, tells the player why. */
    private void summonWarningWitch(Player player, NpcData npc, int relationship) {
        // When the witch service does not spawn a witch, the player gets no warning message.
        if (!witchService.summon(player, npc)) return;
        player.sendMessage(languageService.text(player, "npc_witch_warning",
                "npc", npc.name(), "relationship", relationship));
    }
}
