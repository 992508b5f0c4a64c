/*
 * States a quest can be in; QuestData itself sets ACTIVE, COMPLETED and ABANDONED.
 */
package com.jaldevik.livingrpg.quest;

public enum QuestState {
    AVAILABLE,
    ACTIVE,
    COMPLETED,
    FAILED,
    EXPIRED,
    ABANDONED
}
