/*
 * Fixed personality types an NPC can be assigned.
 */
package com.jaldevik.livingrpg.npc;

public enum NpcPersonality {
    FRIENDLY,
    GRUMPY,
    NERVOUS,
    CHEERFUL
}
