/*
 * Kinds of objective a quest can have, held in QuestData.objectiveType.
 */
package com.jaldevik.livingrpg.quest;

public enum ObjectiveType {
    COLLECT_ITEM,
    DELIVER_ITEM,
    CUSTOM_DROP,
    KILL_ENTITY,
    KILL_BOSS,
    FIND_ENTITY,
    TAME_ENTITY,
    INTERACT_WITH_NPC,
    REACH_LOCATION,
    ESCORT_ENTITY,
    PROTECT_ENTITY
}
