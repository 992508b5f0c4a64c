/*
 * Lifecycle states of an NPC; NpcData.isDead tests for DEAD.
 */
package com.jaldevik.livingrpg.npc;

public enum NpcState {
    GENERATED,
    SPAWNED,
    ACTIVE,
    TRAVELLING,
    QUESTING,
    IDLE,
    DESPAWNED,
    DEAD
}
