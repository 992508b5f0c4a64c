/*
 * Spawns a short-lived witch next to a player on an NPC's behalf, tags it with the NPC's id and
 * the owner's id, and tracks it per player. summon enforces one live witch per player and a
 * 30-second cooldown, then schedules removal of the witch. handleDeath, onQuit and the timed
 * remove all drop the entry in witchByPlayer. purgeUntracked deletes tagged witches that no player
 * maps to, and purgeExpired trims lastSummonAt.
 */
package com.jaldevik.livingrpg.listener;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Witch;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataType;

final class WarningWitchService {
    /**
     * 1200 server ticks is one minute at the normal 20 ticks per second before the scheduled
     * remove runs.
     */
    private static final long LIFETIME_TICKS = 1200L;
    private static final long COOLDOWN_MS = 30_000L;

    private final LivingRPGPlugin plugin;
    private final NamespacedKey summonKey;
    private final NamespacedKey ownerKey;
    private final Map<UUID, UUID> witchByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSummonAt = new ConcurrentHashMap<>();

    WarningWitchService(LivingRPGPlugin plugin) {
        this.plugin = plugin;
        this.summonKey = new NamespacedKey(plugin, "npc_defense_summon");
        this.ownerKey = new NamespacedKey(plugin, "warning_witch_owner");
    }

    boolean summon(Player player, NpcData data) {
        UUID playerId = player.getUniqueId();
        long now = System.currentTimeMillis();

        UUID activeId = witchByPlayer.get(playerId);
        if (activeId != null) {
            Entity active = plugin.getServer().getEntity(activeId);
            if (active != null && active.isValid()) return false;
            // The tracked witch is gone or dead, so the stale entry is dropped; the two-argument
            // remove clears it only if it still points at that witch.
            witchByPlayer.remove(playerId, activeId);
        }

        Long lastSummon = lastSummonAt.get(playerId);
        // The cooldown counts from the previous summon: a summon at 0 ms blocks further summons
        // until 30 000 ms, so a call at 29 999 ms returns false.
        if (lastSummon != null && now - lastSummon < COOLDOWN_MS) return false;

        Location location = player.getLocation().add(2.0D, 0.0D, 2.0D);
        // This runs before the witch is added to the world, so it already carries both tags when
        // other code first sees it; being non-persistent keeps it out of chunk saves.
        Consumer<Witch> setup = created -> {
            created.getPersistentDataContainer().set(summonKey, PersistentDataType.STRING, data.id().toString());
            created.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, playerId.toString());
            created.setPersistent(false);
            created.setCanPickupItems(false);
        };
        Witch witch = player.getWorld().spawn(location, Witch.class, setup);

        UUID witchId = witch.getUniqueId();
        lastSummonAt.put(playerId, now);
        witchByPlayer.put(playerId, witchId);
        // remove clears the entry only if it still holds this witch's id, so a later witch for the
        // same player stays tracked if this one already died and was replaced.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> remove(playerId, witchId), LIFETIME_TICKS);
        return true;
    }

    boolean isWarningWitch(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(summonKey, PersistentDataType.STRING);
    }

    void handleDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();
        if (!isWarningWitch(entity)) return;
        event.getDrops().clear();
        event.setDroppedExp(0);
        witchByPlayer.values().remove(entity.getUniqueId());
    }

    void onQuit(UUID playerId) {
        UUID witchId = witchByPlayer.remove(playerId);
        if (witchId == null) return;
        Entity witch = plugin.getServer().getEntity(witchId);
        if (witch != null) witch.remove();
    }

    void purgeUntracked(Iterable<? extends Entity> entities) {
        for (Entity entity : entities) {
            if (isWarningWitch(entity) && !witchByPlayer.containsValue(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    void purgeExpired(long now) {
        // Only cooldowns that have fully elapsed are dropped, so this affects memory use and never
        // whether summon is allowed.
        lastSummonAt.values().removeIf(timestamp -> now - timestamp >= COOLDOWN_MS);
    }

    private void remove(UUID playerId, UUID witchId) {
        witchByPlayer.remove(playerId, witchId);
        Entity witch = plugin.getServer().getEntity(witchId);
        if (witch != null) witch.remove();
    }
}
