/*
 * Ties an offered quest to a player and an NPC; the offer counts as expired from sealedUntil
 * onward, including at sealedUntil itself.
 */
package com.jaldevik.livingrpg.quest;

import java.util.UUID;

public record QuestOffer(UUID playerId, UUID npcId, QuestData quest, long sealedUntil) {
    public boolean expired(long now) {
        return now >= sealedUntil;
    }
}
