/*
 * Holds one quest: the NPC it came from, the player who holds it, its objective, progress and
 * state, rewards, an optional custom item name, an optional zone sphere, an optional return point,
 * and its timestamps. The two shorter constructors pass everything on to the full one, filling in
 * a null world and zero coordinates for the zone or return point they lack. After construction
 * only the holder, progress, state and completion time can change, through assignTo, complete,
 * abandon, revertTo and addProgress.
 */
package com.jaldevik.livingrpg.quest;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public final class QuestData {
    private final UUID id;
    private final UUID npcId;
    /**
     * Not final, because assignTo replaces it.
     */
    private UUID playerId;
    private final String title;
    private final String description;
    private final ObjectiveType objectiveType;
    private final Material objectiveMaterial;
    private final EntityType objectiveEntity;
    private final int objectiveAmount;
    /**
     * Capped at objectiveAmount by addProgress and set to it by complete; the constructor and
     * revertTo store any value as given.
     */
    private int progress;
    private QuestState state;
    private final Material rewardMaterial;
    private final int rewardAmount;
    private final int rewardExperience;
    private final int rewardRelationship;
    /** Optional display name of a custom item. */
    private final String customItemName;
    /** Optional quest zone. Null world name = no zone. */
    private final String zoneWorld;
    /**
     * Centre and radius of the zone; these are 0 when the object was built without a zone.
     */
    private final double zoneX;
    private final double zoneY;
    private final double zoneZ;
    private final double zoneRadius;
    /** Optional return location. */
    private final String returnWorld;
    /**
     * These are 0 when the object was built through a constructor without return-point parameters.
     */
    private final double returnX;
    private final double returnY;
    private final double returnZ;
    private final Instant createdAt;
    /**
     * Set by complete and abandon, and restorable by revertTo.
     */
    private Instant completedAt;

    /**
     * For quests with no custom item, zone or return point.
     */
    public QuestData(
        UUID id,
        UUID npcId,
        UUID playerId,
        String title,
        String description,
        ObjectiveType objectiveType,
        Material objectiveMaterial,
        EntityType objectiveEntity,
        int objectiveAmount,
        int progress,
        QuestState state,
        Material rewardMaterial,
        int rewardAmount,
        int rewardExperience,
        int rewardRelationship,
        Instant createdAt,
        Instant completedAt
    ) {
        // A null item name and zone world, with all coordinates and the radius at 0, mean the
        // quest has none of these.
        this(id, npcId, playerId, title, description, objectiveType, objectiveMaterial, objectiveEntity,
                objectiveAmount, progress, state, rewardMaterial, rewardAmount, rewardExperience,
                rewardRelationship, null, null, 0, 0, 0, 0, null, 0, 0, 0, createdAt, completedAt);
    }

    /**
     * Adds a custom item and a zone but no return point.
     */
    public QuestData(
        UUID id,
        UUID npcId,
        UUID playerId,
        String title,
        String description,
        ObjectiveType objectiveType,
        Material objectiveMaterial,
        EntityType objectiveEntity,
        int objectiveAmount,
        int progress,
        QuestState state,
        Material rewardMaterial,
        int rewardAmount,
        int rewardExperience,
        int rewardRelationship,
        String customItemName,
        String zoneWorld,
        double zoneX,
        double zoneY,
        double zoneZ,
        double zoneRadius,
        Instant createdAt,
        Instant completedAt
    ) {
        this(id, npcId, playerId, title, description, objectiveType, objectiveMaterial, objectiveEntity,
                objectiveAmount, progress, state, rewardMaterial, rewardAmount, rewardExperience,
                rewardRelationship, customItemName, zoneWorld, zoneX, zoneY, zoneZ, zoneRadius,
                null, 0, 0, 0, createdAt, completedAt);
    }

    /**
     * Stores every argument as given, with no null or range checks.
     */
    public QuestData(
        UUID id,
        UUID npcId,
        UUID playerId,
        String title,
        String description,
        ObjectiveType objectiveType,
        Material objectiveMaterial,
        EntityType objectiveEntity,
        int objectiveAmount,
        int progress,
        QuestState state,
        Material rewardMaterial,
        int rewardAmount,
        int rewardExperience,
        int rewardRelationship,
        String customItemName,
        String zoneWorld,
        double zoneX,
        double zoneY,
        double zoneZ,
        double zoneRadius,
        String returnWorld,
        double returnX,
        double returnY,
        double returnZ,
        Instant createdAt,
        Instant completedAt
    ) {
        this.id = id;
        this.npcId = npcId;
        this.playerId = playerId;
        this.title = title;
        this.description = description;
        this.objectiveType = objectiveType;
        this.objectiveMaterial = objectiveMaterial;
        this.objectiveEntity = objectiveEntity;
        this.objectiveAmount = objectiveAmount;
        this.progress = progress;
        this.state = state;
        this.rewardMaterial = rewardMaterial;
        this.rewardAmount = rewardAmount;
        this.rewardExperience = rewardExperience;
        this.rewardRelationship = rewardRelationship;
        this.customItemName = customItemName;
        this.zoneWorld = zoneWorld;
        this.zoneX = zoneX;
        this.zoneY = zoneY;
        this.zoneZ = zoneZ;
        this.zoneRadius = zoneRadius;
        this.returnWorld = returnWorld;
        this.returnX = returnX;
        this.returnY = returnY;
        this.returnZ = returnZ;
        this.createdAt = createdAt;
        this.completedAt = completedAt;
    }

    public UUID id() {
        return id;
    }

    public UUID npcId() {
        return npcId;
    }

    public UUID playerId() {
        return playerId;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public ObjectiveType objectiveType() {
        return objectiveType;
    }

    public Material objectiveMaterial() {
        return objectiveMaterial;
    }

    public EntityType objectiveEntity() {
        return objectiveEntity;
    }

    public int objectiveAmount() {
        return objectiveAmount;
    }

    public int progress() {
        return progress;
    }

    public QuestState state() {
        return state;
    }

    public Material rewardMaterial() {
        return rewardMaterial;
    }

    public int rewardAmount() {
        return rewardAmount;
    }

    public int rewardExperience() {
        return rewardExperience;
    }

    public int rewardRelationship() {
        return rewardRelationship;
    }

    public String customItemName() {
        return customItemName;
    }

    /** Null world name = no quest zone. */
    public String zoneWorld() {
        return zoneWorld;
    }

    public double zoneX() {
        return zoneX;
    }

    public double zoneY() {
        return zoneY;
    }

    public double zoneZ() {
        return zoneZ;
    }

    public double zoneRadius() {
        return zoneRadius;
    }

    /** Null world name = no return location. */
    public String returnWorld() {
        return returnWorld;
    }

    public double returnX() {
        return returnX;
    }

    public double returnY() {
        return returnY;
    }

    public double returnZ() {
        return returnZ;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant completedAt() {
        return completedAt;
    }

    /**
     * Makes the quest ACTIVE from any prior state, but leaves progress and completedAt untouched.
     */
    public void assignTo(UUID playerId) {
        this.playerId = playerId;
        this.state = QuestState.ACTIVE;
    }

    /**
     * Sets progress to full, so progress() equals objectiveAmount afterwards, and uses the wall
     * clock as the completion time.
     */
    public void complete() {
        this.progress = objectiveAmount;
        this.state = QuestState.COMPLETED;
        this.completedAt = Instant.now();
    }

    /**
     * Progress is kept, and completedAt records when the quest was abandoned.
     */
    public void abandon() {
        this.state = QuestState.ABANDONED;
        this.completedAt = Instant.now();
    }

    /** Restores a prior state exactly. */
    public void revertTo(QuestState state, int progress, Instant completedAt) {
        // The holder is not restored; the playerId set by assignTo stays.
        this.state = state;
        this.progress = progress;
        this.completedAt = completedAt;
    }

    /**
     * Negative amounts count as 0, so this never adds less than nothing, and the result is capped:
     * objective 10, progress 8, adding 5 gives min(10, 13) = 10. A progress already above the
     * objective is pulled down to it.
     */
    public int addProgress(int amount) {
        this.progress = Math.min(objectiveAmount, progress + Math.max(0, amount));
        return progress;
    }
}
