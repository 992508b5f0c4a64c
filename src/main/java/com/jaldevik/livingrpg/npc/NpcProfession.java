/*
 * Professions an NPC can have, with lenient parsing of configured names.
 */
package com.jaldevik.livingrpg.npc;

import java.util.Locale;

public enum NpcProfession {
    FARMER,
    BLACKSMITH,
    MERCHANT,
    FISHERMAN,
    ADVENTURER,
    MINER,
    ALCHEMIST,
    LIBRARIAN,
    GUARD,
    HUNTER,
    TRAVELER;

    /**
     * Null or blank gives FARMER; otherwise the trimmed text is matched case-insensitively, e.g. '
     * miner ' gives MINER, and an unknown name throws IllegalArgumentException.
     */
    public static NpcProfession parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return FARMER;
        }
        return NpcProfession.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    }
}
