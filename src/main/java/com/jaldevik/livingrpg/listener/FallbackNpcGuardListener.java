/*
 * Keeps the plain villager and piglin entities that stand in for NPCs when Citizens is not used
 * from being changed by vanilla mechanics that no other listener handles: losing or changing a
 * villager's profession, turning into a witch, zombie villager or zombified piglin, learning new
 * trades, breeding, changing blocks (farmers harvesting settlement fields) and travelling through
 * portals. Each handler only cancels the event when NpcManager.isNpcEntity reports an NPC.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.npc.NpcManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.entity.VillagerCareerChangeEvent;

public final class FallbackNpcGuardListener implements Listener {
    private final NpcManager npcManager;

    public FallbackNpcGuardListener(NpcManager npcManager) {
        this.npcManager = npcManager;
    }

    /** The profession set at spawn matches the NPC's job and must not follow workstations. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCareerChange(VillagerCareerChangeEvent event) {
        if (npcManager.isNpcEntity(event.getEntity())) event.setCancelled(true);
    }

    /** Lightning, zombies and the overworld would otherwise replace the NPC's entity. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (npcManager.isNpcEntity(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAcquireTrade(VillagerAcquireTradeEvent event) {
        if (npcManager.isNpcEntity(event.getEntity())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (npcManager.isNpcEntity(event.getMother()) || npcManager.isNpcEntity(event.getFather())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        if (npcManager.isNpcEntity(event.getEntity())) event.setCancelled(true);
    }

    /** An NPC belongs to its home; NpcManager brings strays back only within the same world. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(EntityPortalEvent event) {
        if (npcManager.isNpcEntity(event.getEntity())) event.setCancelled(true);
    }
}
