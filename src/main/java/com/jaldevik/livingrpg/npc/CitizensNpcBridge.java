/*
 * Drives the Citizens API only through reflection, with no compile-time types from it. spawn
 * creates a player-type NPC in a temporary registry, sets its metadata and skin, spawns it and
 * tags the resulting entity. citizensByNpcId decides which NPCs are managed. npcIdByEntity is a
 * reverse cache from entity UUIDs, refilled by entity and npcId lookups, and foreignEntities
 * remembers NPC-tagged entities that matched none of ours. Navigation, respawn and teardown all
 * find the Citizens NPC object through these maps and call it via the shared method cache, and
 * every reflective failure is caught, so callers see only empty results or false.
 */
package com.jaldevik.livingrpg.npc;

import com.jaldevik.livingrpg.LivingRPGPlugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataType;

final class CitizensNpcBridge {
    private final LivingRPGPlugin plugin;
    private final NamespacedKey npcKey;
    /**
     * Maps our NPC id to the Citizens NPC object; presence here is what manages() and every lookup
     * treat as ownership.
     */
    private final Map<UUID, Object> citizensByNpcId = new ConcurrentHashMap<>();
    /**
     * Reverse cache from a live entity UUID to our NPC id; entries can outlive the NPC, so readers
     * recheck citizensByNpcId.
     */
    private final Map<UUID, UUID> npcIdByEntity = new ConcurrentHashMap<>();
    /**
     * UUIDs of entities carrying NPC metadata that matched none of our NPCs, so npcId skips
     * rescanning them; its size is capped in npcId.
     */
    private final Set<UUID> foreignEntities = ConcurrentHashMap.newKeySet();
    /**
     * Resolved methods keyed by runtime class, name and parameter types; see method().
     */
    private final Map<String, Method> methodCache = new ConcurrentHashMap<>();
    /**
     * Created lazily by temporaryRegistry() and reused for every later spawn.
     */
    private Object temporaryRegistry;

    CitizensNpcBridge(LivingRPGPlugin plugin, NamespacedKey npcKey) {
        this.plugin = plugin;
        this.npcKey = npcKey;
    }

    /**
     * Citizens is used only when the appearance mode is neither VILLAGER nor VANILLA, the Citizens
     * appearance flag is on, the plugin is enabled and its API class loads.
     */
    boolean shouldUseCitizens() {
        String mode = plugin.configManager().npcAppearanceMode();
        if ("VILLAGER".equals(mode) || "VANILLA".equals(mode)) return false;
        if (!plugin.configManager().citizensAppearanceEnabled()) return false;
        return plugin.getServer().getPluginManager().isPluginEnabled("Citizens") && citizensApiClass().isPresent();
    }

    Optional<LivingEntity> spawn(NpcData data, Location location, String label) {
        if (!shouldUseCitizens() || location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        // Removes any previous Citizens NPC for this id first, so a respawn never leaves two NPCs
        // under one id.
        destroy(data.id());
        try {
            Object registry = temporaryRegistry();
            // The display name passes through shortName, so it is at most 16 letters, digits or
            // underscores.
            Object npc = registry.getClass().getMethod("createNPC", EntityType.class, String.class)
                    .invoke(registry, EntityType.PLAYER, shortName(data.name()));
            configureCitizensNpc(npc);
            applySkin(npc, data);
            method(npc, "spawn", Location.class).invoke(npc, location);
            citizensByNpcId.put(data.id(), npc);
            // A new NPC may own an entity that was earlier recorded as foreign, so the negative
            // cache is reset.
            foreignEntities.clear();
            // If Citizens has no live entity yet, the result is empty but the NPC stays registered
            // in citizensByNpcId.
            return entity(data.id()).map(entity -> mark(entity, data, label));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("Could not spawn Citizens NPC for " + data.name() + ": " + exception.getMessage());
            // Drops a half-created NPC so a failed spawn leaves no tracked entry.
            destroy(data.id());
            return Optional.empty();
        }
    }

    boolean manages(UUID npcId) {
        return citizensByNpcId.containsKey(npcId);
    }

    /**
     * Returns false only for an unmanaged id; a managed NPC returns true even with no usable
     * location or a failed respawn, and is respawned only when Citizens reports it as not spawned.
     */
    boolean ensureSpawned(UUID npcId, Location location) {
        Object npc = citizensByNpcId.get(npcId);
        if (npc == null) return false;
        if (location == null || location.getWorld() == null) return true;
        try {
            Object spawned = method(npc, "isSpawned").invoke(npc);
            if (!Boolean.TRUE.equals(spawned)) {
                method(npc, "spawn", Location.class).invoke(npc, location);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Respawn failures are ignored; the NPC stays managed.
        }
        return true;
    }

    Optional<LivingEntity> entity(UUID npcId) {
        Object npc = citizensByNpcId.get(npcId);
        if (npc == null) return Optional.empty();
        try {
            Object value = method(npc, "getEntity").invoke(npc);
            if (value instanceof LivingEntity living && living.isValid()) {
                // put returns null only the first time this entity is seen, so the persistent tag
                // is written at most once per entity and never overwrites an existing one.
                if (npcIdByEntity.put(living.getUniqueId(), npcId) == null
                        && !living.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)) {
                    living.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, npcId.toString());
                }
                return Optional.of(living);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Treated as having no live entity.
        }
        return Optional.empty();
    }

    Optional<UUID> npcId(Entity entity) {
        // With no managed NPCs nothing can match, so the metadata check and scan are skipped.
        if (entity == null || citizensByNpcId.isEmpty()) return Optional.empty();
        UUID entityId = entity.getUniqueId();
        UUID cachedNpcId = npcIdByEntity.get(entityId);
        // A cached mapping counts only while its NPC is still managed, since destroy may have
        // removed it.
        if (cachedNpcId != null && citizensByNpcId.containsKey(cachedNpcId)) {
            return Optional.of(cachedNpcId);
        }
        // Entities without NPC metadata, or already known not to be ours, are rejected without
        // scanning.
        if (!entity.hasMetadata("NPC") || foreignEntities.contains(entityId)) {
            return Optional.empty();
        }
        // Linear scan over all managed NPCs; every entity seen is cached on the way, so later
        // lookups for the other NPCs hit the cache.
        for (Map.Entry<UUID, Object> entry : citizensByNpcId.entrySet()) {
            try {
                Object value = method(entry.getValue(), "getEntity").invoke(entry.getValue());
                if (!(value instanceof Entity mapped)) continue;
                npcIdByEntity.put(mapped.getUniqueId(), entry.getKey());
                if (mapped.getUniqueId().equals(entityId)) return Optional.of(entry.getKey());
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next known Citizens NPC.
            }
        }
        // Clears the whole set once it exceeds 4096 entries to bound its size; those entities are
        // simply rescanned later.
        if (foreignEntities.size() > 4096) foreignEntities.clear();
        foreignEntities.add(entityId);
        return Optional.empty();
    }

    /**
     * Hands the target to the Citizens navigator; false means the entity is not one of ours or a
     * reflective call failed.
     */
    boolean moveTo(LivingEntity entity, Location target) {
        Object npc = citizensNpc(entity).orElse(null);
        if (npc == null) return false;
        try {
            Object navigator = method(npc, "getNavigator").invoke(npc);
            method(navigator, "setTarget", Location.class).invoke(navigator, target);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Cancels Citizens navigation for one of our entities, returning false in the same cases as
     * moveTo.
     */
    boolean stop(LivingEntity entity) {
        Object npc = citizensNpc(entity).orElse(null);
        if (npc == null) return false;
        try {
            Object navigator = method(npc, "getNavigator").invoke(npc);
            method(navigator, "cancelNavigation").invoke(navigator);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    void destroy(UUID npcId) {
        Object npc = citizensByNpcId.remove(npcId);
        // Reverse entries are purged even when the id was not tracked, so no entity mapping
        // outlives its NPC.
        npcIdByEntity.values().removeIf(npcId::equals);
        if (npc == null) return;
        try {
            method(npc, "destroy").invoke(npc);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best-effort cleanup.
        }
    }

    void destroyAll() {
        // Iterates a snapshot of the keys because destroy removes each one from the map.
        for (UUID npcId : List.copyOf(citizensByNpcId.keySet())) {
            destroy(npcId);
        }
        // destroy already purged per-id reverse entries; these clears also drop any orphans and
        // the foreign cache.
        npcIdByEntity.clear();
        foreignEntities.clear();
    }

    /**
     * Names the entity, e.g. name Bob and label Farmer gives a green Bob followed by a gray
     * [Farmer], stops it despawning when players are far away, and records our id both in
     * persistent data and in the reverse cache.
     */
    private LivingEntity mark(LivingEntity entity, NpcData data, String label) {
        entity.setCustomName(ChatColor.GREEN + data.name() + ChatColor.GRAY + " [" + label + "]");
        entity.setCustomNameVisible(true);
        entity.setRemoveWhenFarAway(false);
        entity.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, data.id().toString());
        npcIdByEntity.put(entity.getUniqueId(), data.id());
        return entity;
    }

    private Optional<Object> citizensNpc(LivingEntity entity) {
        if (citizensByNpcId.isEmpty()) return Optional.empty();
        return npcId(entity).map(citizensByNpcId::get);
    }

    /**
     * Caches under a key built from the runtime class, e.g. 'pkg.Impl#isSpawned[]', so different
     * NPC implementations get their own entries; a missing method throws NoSuchMethodException and
     * nothing is cached.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Method method(Object target, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class targetType = target.getClass();
        String key = targetType.getName() + '#' + name + Arrays.toString(parameterTypes);
        Method cached = methodCache.get(key);
        if (cached != null) return cached;
        Method method = targetType.getMethod(name, parameterTypes);
        methodCache.put(key, method);
        return method;
    }

    /**
     * Returns the cached registry, else asks CitizensAPI for its temporary registry and, if that
     * static method does not exist, creates an in-memory registry named livingrpg; orElseThrow
     * raises NoSuchElementException when the API class is missing, which spawn catches as a
     * RuntimeException.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object temporaryRegistry() throws ReflectiveOperationException {
        if (temporaryRegistry != null) return temporaryRegistry;
        Class apiClass = citizensApiClass().orElseThrow();
        try {
            temporaryRegistry = apiClass.getMethod("getTemporaryNPCRegistry").invoke(null);
        } catch (NoSuchMethodException ignored) {
            // Fall back to an in-memory registry when no temporary registry method exists.
            temporaryRegistry = apiClass.getMethod("createInMemoryNPCRegistry", String.class).invoke(null, "livingrpg");
        }
        return temporaryRegistry;
    }

    private void applySkin(Object npc, NpcData data) {
        // Signed skin properties take precedence; a skin name is only used when none are configured.
        try {
            Class<?> skinTraitClass = Class.forName("net.citizensnpcs.trait.SkinTrait");
            Object skinTrait = npc.getClass().getMethod("getOrAddTrait", Class.class).invoke(npc, skinTraitClass);
            Optional<SkinProperty> property = skinProperty(data);
            if (property.isPresent()) {
                SkinProperty skin = property.get();
                skinTrait.getClass().getMethod("setSkinPersistent", String.class, String.class, String.class)
                        .invoke(skinTrait, skin.name(), skin.signature(), skin.value());
                return;
            }
            String skinName = skinName(data);
            if (skinName.isBlank()) return;
            try {
                skinTrait.getClass().getMethod("setSkinName", String.class).invoke(skinTrait, skinName);
            } catch (NoSuchMethodException ignored) {
                // Falls back to the two-argument setSkinName overload, passing true, when the
                // one-argument form does not exist.
                skinTrait.getClass().getMethod("setSkinName", String.class, boolean.class).invoke(skinTrait, skinName, true);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Skin failures are logged only at fine level and never abort the spawn.
            plugin.getLogger().fine("Could not apply Citizens skin to " + data.name() + ": " + exception.getMessage());
        }
    }

    private void configureCitizensNpc(Object npc) {
        try {
            npc.getClass().getMethod("setProtected", boolean.class).invoke(npc, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Not all NPC classes expose this method.
        }
        // Each flag is set on its own, so an unknown key skips only that one.
        setMetadata(npc, "SHOULD_SAVE", false);
        setMetadata(npc, "REMOVE_FROM_TABLIST", true);
        setMetadata(npc, "TARGETABLE", true);
        setMetadata(npc, "USE_MINECRAFT_AI", false);
        setMetadata(npc, "NAMEPLATE_VISIBLE", true);
    }

    /**
     * Looks up the NPC.Metadata constant by exact name; an unknown name makes Enum.valueOf throw
     * IllegalArgumentException, which is caught below.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setMetadata(Object npc, String key, Object value) {
        try {
            Object metadata = npc.getClass().getMethod("data").invoke(npc);
            Class metadataType = Class.forName("net.citizensnpcs.api.npc.NPC$Metadata");
            Enum constant = Enum.valueOf(metadataType.asSubclass(Enum.class), key);
            metadata.getClass().getMethod("set", metadataType, Object.class).invoke(metadata, constant, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Unknown metadata keys are skipped.
        }
    }

    /**
     * Tries the profession list, then the default list, then defaultSkin; with random-skins on,
     * which is the default, the pick is floorMod of the id hash, e.g. hash -7 over 3 names gives
     * index 2, so each NPC keeps the same skin across spawns.
     */
    private String skinName(NpcData data) {
        String professionKey = data.profession().name().toLowerCase(Locale.ROOT);
        List<String> names = plugin.getConfig()
                .getStringList("npc-appearance.citizens.skins." + professionKey);
        if (names.isEmpty()) {
            names = plugin.getConfig().getStringList("npc-appearance.citizens.skins.default");
        }
        if (names.isEmpty()) {
            return defaultSkin(data.profession());
        }
        if (!plugin.getConfig().getBoolean("npc-appearance.citizens.random-skins", true)) {
            return names.get(0);
        }
        int index = Math.floorMod(data.id().hashCode(), names.size());
        return names.get(index);
    }

    /**
     * A switch expression over the enum must cover every constant, so adding a profession fails to
     * compile until a case is added here.
     */
    private String defaultSkin(NpcProfession profession) {
        return switch (profession) {
            case FARMER, MERCHANT, LIBRARIAN -> "MHF_Villager";
            case BLACKSMITH, GUARD, MINER -> "MHF_Golem";
            case FISHERMAN -> "MHF_Squid";
            case ALCHEMIST -> "MHF_Witch";
            case HUNTER -> "MHF_Skeleton";
            case ADVENTURER -> "Steve";
            case TRAVELER -> "Alex";
        };
    }

    /**
     * Sources are tried in order: profession config, default config, then the bundled skins.yml;
     * configured sections lacking a value or signature are skipped so the next source is tried.
     */
    private Optional<SkinProperty> skinProperty(NpcData data) {
        String professionKey = data.profession().name().toLowerCase(Locale.ROOT);
        ConfigurationSection section = configuredSkinProperty(
                "npc-appearance.citizens.skin-properties." + professionKey);
        if (section == null) {
            section = configuredSkinProperty("npc-appearance.citizens.skin-properties.default");
        }
        if (section == null) {
            section = bundledSkinProperty(professionKey);
        }
        if (section == null) return Optional.empty();
        String value = section.getString("value", "").trim();
        String signature = section.getString("signature", "").trim();
        // Checked again because the bundled section is not filtered the way the configured ones
        // are.
        if (value.isBlank() || signature.isBlank()) return Optional.empty();
        // A missing or blank name becomes lrpg_ plus the profession, e.g. lrpg_fisherman, which
        // shortName keeps within 16 characters.
        String name = section.getString("name", "lrpg_" + professionKey).trim();
        if (name.isBlank()) name = "lrpg_" + professionKey;
        return Optional.of(new SkinProperty(shortName(name), signature, value));
    }

    private ConfigurationSection configuredSkinProperty(String path) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null) return null;
        String value = section.getString("value", "").trim();
        String signature = section.getString("signature", "").trim();
        return value.isBlank() || signature.isBlank() ? null : section;
    }

    private ConfigurationSection bundledSkinProperty(String professionKey) {
        // Reads and parses the resource on each call; any failure returns null, so the caller
        // treats it as no skin.
        try (InputStream input = plugin.getResource("skins.yml")) {
            if (input == null) return null;
            YamlConfiguration skins = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            return skins.getConfigurationSection("skin-properties." + professionKey);
        } catch (Exception exception) {
            plugin.getLogger().fine("Could not load bundled LivingRPG skin for " + professionKey
                    + ": " + exception.getMessage());
            return null;
        }
    }

    private record SkinProperty(String name, String signature, String value) {}

    /**
     * Strips colour codes and every character outside letters, digits and underscore, then cuts to
     * 16, e.g. 'Old Tom-2' becomes OldTom2; null input or an empty result gives LivingRPG.
     */
    private String shortName(String name) {
        String clean = ChatColor.stripColor(name == null ? "LivingRPG" : name).replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isBlank()) clean = "LivingRPG";
        return clean.length() <= 16 ? clean : clean.substring(0, 16);
    }

    /**
     * An empty result means the Citizens API is not on the classpath, which turns Citizens use off
     * in shouldUseCitizens.
     */
    private Optional<Class<?>> citizensApiClass() {
        try {
            return Optional.of(Class.forName("net.citizensnpcs.api.CitizensAPI"));
        } catch (ClassNotFoundException ignored) {
            return Optional.empty();
        }
    }
}
