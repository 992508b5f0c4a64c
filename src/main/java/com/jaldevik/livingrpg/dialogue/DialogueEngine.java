/*
 * The contract for turning an NPC, a player and a context into one response.
 */
package com.jaldevik.livingrpg.dialogue;

import com.jaldevik.livingrpg.npc.NpcData;

import org.bukkit.entity.Player;

public interface DialogueEngine {
    DialogueResponse generateResponse(NpcData data, Player player, DialogueContext context);
}
