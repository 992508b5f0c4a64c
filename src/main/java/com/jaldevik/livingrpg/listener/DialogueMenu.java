/*
 * Gives each player short-lived random codes tied to one NPC and sends a chat line of clickable
 * buttons that run "/lrpg dialog <code> <action>". The command side later passes the typed code to
 * resolve to get back the player and NPC the code was issued for. All state sits in one map:
 * player, then code, then token. Expired tokens are removed lazily, when a player's codes are read
 * or written, and also by purge. forget clears all of one player's codes.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Short-lived state-token registry for chat-button commands.
 */
final class DialogueMenu {
    /**
     * Each action word is the last word of a button command, after the code and a space, for
     * example "/lrpg dialog abcd2345 food".
     */
    static final String ACTION_QUEST = "quest";
    static final String ACTION_RUMORS = "rumors";
    static final String ACTION_FOOD = "food";
    static final String ACTION_FOLLOW = "follow";
    static final String ACTION_BYE = "bye";

    /**
     * These are 31 characters, with no i, l, o, 0 or 1, so an 8-character code has 31^8, about
     * 8.5e11, possible values.
     */
    private static final String CODE_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";
    /**
     * When this many live tokens exist, the one with the earliest expiry is evicted before a new
     * one is added.
     */
    private static final int MAX_TOKENS_PER_PLAYER = 6;

    record Token(String code, UUID playerId, UUID npcId, long expiresAt) {}

    private final LanguageService languageService;
    private final SecureRandom random = new SecureRandom();
    /**
     * Codes only need to be unique within one player's inner map, because every lookup goes
     * through the player id first.
     */
    private final Map<UUID, Map<String, Token>> tokens = new HashMap<>();

    DialogueMenu(LanguageService languageService) {
        this.languageService = languageService;
    }

    void send(Player player, NpcData npc, long tokenLifetimeMillis,
              boolean deliveringToThisNpc, boolean questActionAvailable) {
        // One token serves every button in this message. Sending again for the same NPC reuses
        // that code and pushes its expiry forward.
        String base = "/lrpg dialog " + token(player.getUniqueId(), npc.id(), tokenLifetimeMillis) + " ";
        var npcName = npc.name();

        var message = ChatButtons.legacy(languageService.text(player, "dialogue_menu_label", "npc", npcName));
        // The quest button appears only on request, and deliveringToThisNpc switches both its
        // label and its hover text between the deliver and quest keys.
        if (questActionAvailable) {
            message = message
                    .append(ChatButtons.button(
                            languageService.text(player, deliveringToThisNpc
                                    ? "dialogue_btn_deliver" : "dialogue_btn_quest"),
                            NamedTextColor.GOLD,
                            base + ACTION_QUEST,
                            languageService.text(player, deliveringToThisNpc
                                    ? "dialogue_hover_deliver" : "dialogue_hover_quest", "npc", npcName)))
                    .append(Component.text(" "));
        }
        message = message
                .append(ChatButtons.button(
                        languageService.text(player, "dialogue_btn_rumors"), NamedTextColor.AQUA,
                        base + ACTION_RUMORS, languageService.text(player, "dialogue_hover_rumors", "npc", npcName)))
                .append(Component.text(" "))
                .append(ChatButtons.button(
                        languageService.text(player, "dialogue_btn_food"), NamedTextColor.GREEN,
                        base + ACTION_FOOD, languageService.text(player, "dialogue_hover_food", "npc", npcName)))
                .append(Component.text(" "))
                .append(ChatButtons.button(
                        languageService.text(player, "dialogue_btn_follow"), NamedTextColor.LIGHT_PURPLE,
                        base + ACTION_FOLLOW, languageService.text(player, "dialogue_hover_follow", "npc", npcName)))
                .append(Component.text(" "))
                .append(ChatButtons.button(
                        languageService.text(player, "dialogue_btn_bye"), NamedTextColor.GRAY,
                        base + ACTION_BYE, languageService.text(player, "dialogue_hover_bye", "npc", npcName)));

        player.sendMessage(message);
    }

    /**
     * Returns null for a null code, a player with no tokens, an unknown code or an expired token.
     * A token whose expiresAt equals now counts as expired and is removed. Lookup lowercases the
     * code to match the stored lowercase codes. A valid token is not consumed, so it can be used
     * again until it expires.
     */
    Token resolve(UUID playerId, String code, long now) {
        if (code == null) return null;
        var byPlayer = tokens.get(playerId);
        if (byPlayer == null) return null;
        var token = byPlayer.get(code.toLowerCase(Locale.ROOT));
        if (token == null) return null;
        if (token.expiresAt() <= now) {
            byPlayer.remove(token.code());
            return null;
        }
        return token;
    }

    void forget(UUID playerId) {
        tokens.remove(playerId);
    }

    void purge(long now) {
        // Removes expired tokens first, so that the next line can drop the player maps this leaves
        // empty.
        tokens.values().forEach(byPlayer -> byPlayer.values().removeIf(token -> token.expiresAt() <= now));
        tokens.values().removeIf(Map::isEmpty);
    }

    private String token(UUID playerId, UUID npcId, long lifetimeMillis) {
        long now = System.currentTimeMillis();
        var byPlayer = tokens.computeIfAbsent(playerId, ignored -> new HashMap<>());
        // Expired tokens are dropped before reuse and before the cap check, so they never count
        // toward the limit or get revived.
        byPlayer.values().removeIf(token -> token.expiresAt() <= now);

        for (var existing : byPlayer.values()) {
            if (existing.npcId().equals(npcId)) {
                // The same code is stored again with a fresh expiry, so buttons already in chat
                // stay valid.
                byPlayer.put(existing.code(), new Token(existing.code(), playerId, npcId, now + lifetimeMillis));
                return existing.code();
            }
        }
        // For example, with six live tokens for other NPCs, the token expiring soonest is removed,
        // and the map holds six again after the insert below.
        if (byPlayer.size() >= MAX_TOKENS_PER_PLAYER) {
            byPlayer.values().stream()
                    .min((left, right) -> Long.compare(left.expiresAt(), right.expiresAt()))
                    .ifPresent(oldest -> byPlayer.remove(oldest.code()));
        }

        String code;
        // Draws again until the code is not already among this player's tokens.
        do {
            var builder = new StringBuilder(8);
            for (int index = 0; index < 8; index++) {
                builder.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            code = builder.toString();
        } while (byPlayer.containsKey(code));

        byPlayer.put(code, new Token(code, playerId, npcId, now + lifetimeMillis));
        return code;
    }
}
