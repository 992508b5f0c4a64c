package com.jaldevik.livingrpg.memory;

import java.time.Instant;
import java.util.UUID;

/** A persisted event in the relationship between one player and one NPC. */
public record MemoryEntry(long id, UUID npcId, UUID playerId, MemoryEventType eventType,
                          String description, Instant createdAt) {
}
