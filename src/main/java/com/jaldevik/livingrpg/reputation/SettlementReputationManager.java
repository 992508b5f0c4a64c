/*
 * Passes per-settlement player reputation reads and writes on to the repository. Changes made
 * through add also leave a memory on the NPC that caused them. It also turns a stored score into a
 * tier using the thresholds in ReputationTier.
 */
package com.jaldevik.livingrpg.reputation;

import com.jaldevik.livingrpg.memory.MemoryEventType;
import com.jaldevik.livingrpg.memory.MemoryManager;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.persistence.DatabaseManager;
import com.jaldevik.livingrpg.persistence.SettlementReputationRepository;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

public final class SettlementReputationManager {
    private final SettlementReputationRepository repository;
    private final MemoryManager memoryManager;

    public SettlementReputationManager(SettlementReputationRepository repository, MemoryManager memoryManager) {
        this.repository = repository;
        this.memoryManager = memoryManager;
    }

    public int get(String sid, UUID player) { return repository.get(sid, player); }

    /**
     * The memory is written only when an NPC is given and the settlement id is non-null and not
     * blank. Its text states the requested amount, not the difference in the stored value.
     */
    public int add(String sid, UUID player, int amount, NpcData npc, String reason, MemoryEventType type) {
        int value = repository.add(sid, player, amount);
        if (npc != null && sid != null && !sid.isBlank()) {
            memoryManager.remember(npc.id(), player, type, "Settlement reputation changed by " + amount + ": " + reason);
        }
        return value;
    }

    public int set(String sid, UUID player, int value) { return repository.set(sid, player, value); }
    public Map<String, Integer> all(UUID player) { return repository.all(player); }
    public List<String> knownSettlementIds() { return repository.knownSettlementIds(); }
    /**
     * Passes the current wall-clock time in milliseconds so the repository can work out how much
     * time has passed for the hourly recovery rate.
     */
    public int recover(double percentPerHour) { return repository.recover(percentPerHour, System.currentTimeMillis()); }
    /**
     * Reads the score through get and applies ReputationTier.of, so a null config falls back to
     * the default thresholds.
     */
    public ReputationTier tier(String sid, UUID player, FileConfiguration config) { return ReputationTier.of(get(sid, player), config); }
    public DatabaseManager database() { return repository.database(); }
}
