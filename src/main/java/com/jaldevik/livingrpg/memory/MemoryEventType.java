/*
 * The names are stored as text in event_type and read back with valueOf, so rows with a renamed
 * constant are skipped on load.
 */
package com.jaldevik.livingrpg.memory;

/** Relationship events an NPC can remember about a player. */
public enum MemoryEventType {
    PLAYER_ACCEPTED_QUEST,
    PLAYER_COMPLETED_QUEST,
    PLAYER_FAILED_QUEST,
    PLAYER_HELPED_NPC,
    PLAYER_REFUSED_HELP,
    PLAYER_GAVE_ITEM,
    PLAYER_TALKED_TO_NPC,
    PLAYER_ATTACKED_NPC
}
