/*
 * Manages pending quest offers, at most one per player and NPC pair. Each offer holds a
 * 6-character code, the prepared quest and a lock time taken from config. offer creates or reuses
 * the pair's offer and sends accept and decline buttons that carry the code. accept and decline
 * find the offer by that code, or by the player's newest offer when no code is given. Two maps are
 * shared: offers, keyed "player:npc", and lastOffer, which points from a player to an offer key.
 * purge, forgetNpc and drop remove lastOffer entries whose offer is gone, so lookups through it
 * resolve to a live offer or to none.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.quest.QuestData;
import com.jaldevik.livingrpg.quest.QuestManager;
import com.jaldevik.livingrpg.quest.QuestState;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Quest offers locked per player and NPC for a configured time, answered through
 * accept/decline buttons that carry a one-time code.
 */
final class QuestOfferPrompts {
    private static final String CODE_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";

    private final LivingRPGPlugin plugin;
    private final QuestManager questManager;
    private final NpcManager npcManager;
    private final LanguageService languageService;
    /**
     * Tested only when accepting, so a player can see an offer at one spot and must be near the
     * NPC when clicking accept.
     */
    private final BiPredicate<Player, NpcData> nearNpc;
    /** True when the player is refused by the NPC. */
    private final BiPredicate<Player, NpcData> refused;
    private final SecureRandom random = new SecureRandom();
    /** pair key (player:npc) -> live offer. */
    private final Map<String, Offer> offers = new HashMap<>();
    /** player -> pair key of their newest offer, used when no code is given. */
    private final Map<UUID, String> lastOffer = new HashMap<>();

    /**
     * lockedUntil is the absolute time in milliseconds after which the offer is stale and a fresh
     * quest may be prepared for the pair.
     */
    private record Offer(String code, UUID playerId, UUID npcId, QuestData quest, long lockedUntil) {}

    QuestOfferPrompts(LivingRPGPlugin plugin, QuestManager questManager, NpcManager npcManager,
                      LanguageService languageService,
                      BiPredicate<Player, NpcData> nearNpc,
                      BiPredicate<Player, NpcData> refused) {
        this.plugin = plugin;
        this.questManager = questManager;
        this.npcManager = npcManager;
        this.languageService = languageService;
        this.nearNpc = nearNpc;
        this.refused = refused;
    }

    void offer(Player player, NpcData npc) {
        long now = System.currentTimeMillis();
        var key = pair(player.getUniqueId(), npc.id());
        var existing = offers.get(key);
        // A stored offer is thrown away once its lock has passed or its quest has left the
        // AVAILABLE state, for example after being accepted.
        if (existing != null
                && (existing.lockedUntil() <= now || existing.quest().state() != QuestState.AVAILABLE)) {
            offers.remove(key);
            existing = null;
        }
        if (existing == null) {
            QuestData quest = questManager.prepareOffer(player, npc);
            // If no quest can be prepared, nothing is stored, sent or pointed to by lastOffer.
            if (quest == null) return;
            existing = new Offer(newCode(), player.getUniqueId(), npc.id(), quest,
                    now + lockMillis());
            offers.put(key, existing);
        } else if (!questManager.canReceiveQuest(player, npc)) {
            return;
        }
        // Makes this pair the target of accept or decline commands typed without a code.
        lastOffer.put(player.getUniqueId(), key);
        questManager.previewOffer(player, npc, existing.quest());
        // A still-locked offer is shown again with its existing code.
        sendButtons(player, existing);
    }

    /**
     * When the NPC no longer exists, the offer is dropped. When the player is too far away or
     * refused, the offer is kept so a later click can still work. The offer is dropped only after
     * acceptOffer returns true.
     */
    void accept(Player player, String code) {
        var offer = find(player, code);
        if (offer == null) return;
        var npc = npcManager.find(offer.npcId()).orElse(null);
        if (npc == null) {
            drop(offer);
            send(player, "quest_offer_none");
            return;
        }
        if (!nearNpc.test(player, npc)) {
            send(player, "quest_offer_too_far", "npc", npc.name());
            return;
        }
        if (refused.test(player, npc)) return;
        if (questManager.acceptOffer(player, npc, offer.quest())) drop(offer);
    }

    void decline(Player player, String code) {
        var offer = find(player, code);
        if (offer == null) return;
        // The two-argument remove clears lastOffer only when it still points at this pair. The
        // offer itself stays in offers until its lock ends, so offering again in the meantime
        // shows the same quest.
        lastOffer.remove(player.getUniqueId(), pair(offer.playerId(), offer.npcId()));
        // offers stay locked out until they expire — no respinning a declined quest.
        var npc = npcManager.find(offer.npcId()).orElse(null);
        player.sendMessage(languageService.text(player, "quest_offer_declined",
                "npc", npc == null ? "NPC" : npc.name()));
    }

    void purge(long now) {
        // Offers are pruned first, so the next line can remove lastOffer entries that now point at
        // a missing key.
        offers.values().removeIf(offer -> offer.lockedUntil() <= now
                || offer.quest().state() != QuestState.AVAILABLE);
        lastOffer.values().removeIf(key -> !offers.containsKey(key));
    }

    /** Drops every pending offer tied to a removed NPC. */
    void forgetNpc(UUID npcId) {
        // Keys are "player:npc", so a suffix of ":" plus the NPC id matches every pair for that
        // NPC.
        var suffix = ":" + npcId;
        offers.keySet().removeIf(key -> key.endsWith(suffix));
        lastOffer.values().removeIf(key -> !offers.containsKey(key));
    }

    private Offer find(Player player, String code) {
        long now = System.currentTimeMillis();
        Offer offer = null;
        // A null or blank code falls back to the player's newest offer. Otherwise the offers are
        // scanned for this player's offer whose code matches in lowercase, and the first match
        // wins.
        if (code == null || code.isBlank()) {
            var key = lastOffer.get(player.getUniqueId());
            if (key != null) offer = offers.get(key);
        } else {
            var wanted = code.toLowerCase(Locale.ROOT);
            for (var candidate : offers.values()) {
                if (candidate.playerId().equals(player.getUniqueId())
                        && candidate.code().equals(wanted)) {
                    offer = candidate;
                    break;
                }
            }
        }
        // Both failure paths message the player themselves, so callers can just return on null.
        if (offer == null) {
            send(player, "quest_offer_none");
            return null;
        }
        if (offer.lockedUntil() <= now || offer.quest().state() != QuestState.AVAILABLE) {
            drop(offer);
            send(player, "quest_offer_expired");
            return null;
        }
        return offer;
    }

    private void drop(Offer offer) {
        var key = pair(offer.playerId(), offer.npcId());
        // The two-argument forms remove only entries still mapped to this offer, so a newer offer
        // for the same pair is left alone.
        offers.remove(key, offer);
        lastOffer.remove(offer.playerId(), key);
    }

    private void sendButtons(Player player, Offer offer) {
        player.sendMessage(ChatButtons.legacy(languageService.text(player, "quest_offer_question"))
                .append(ChatButtons.button(
                        languageService.text(player, "dialogue_btn_accept"), NamedTextColor.GREEN,
                        "/lrpg quest accept " + offer.code(),
                        languageService.text(player, "dialogue_hover_accept")))
                .append(Component.text(" "))
                .append(ChatButtons.button(
                        languageService.text(player, "dialogue_btn_decline"), NamedTextColor.RED,
                        "/lrpg quest decline " + offer.code(),
                        languageService.text(player, "dialogue_hover_decline",
                                "minutes", lockMinutes()))));
    }

    private void send(Player player, String key, Object... placeholders) {
        player.sendMessage(languageService.text(player, "prefix")
                + languageService.text(player, key, placeholders));
    }

    private int lockMinutes() {
        // The lock is never below one minute, and defaults to ten. For example, a config value of
        // 0 gives 1 minute, or 60,000 ms.
        return Math.max(1, plugin.getConfig().getInt("quests.offer-lock-minutes", 10));
    }

    private long lockMillis() {
        // The long literal makes the product a long; 10 minutes gives 600,000 ms.
        return lockMinutes() * 60_000L;
    }

    /**
     * Six characters from 31 give about 8.9e8 codes. Uniqueness is not checked here, and lookups
     * are filtered by player.
     */
    private String newCode() {
        var builder = new StringBuilder(6);
        for (int index = 0; index < 6; index++) {
            builder.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return builder.toString();
    }

    private static String pair(UUID playerId, UUID npcId) {
        return playerId + ":" + npcId;
    }
}
