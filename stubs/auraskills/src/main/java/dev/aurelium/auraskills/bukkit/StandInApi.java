/*
 * Part of the AuraSkills stand-in for the stand-in server: the AuraSkillsApi it installs. getUser
 * hands out one in-memory user per player id and getGlobalRegistry the registry of the default
 * skills. The other members of the real interface are not called by anything here and throw
 * UnsupportedOperationException.
 */
package dev.aurelium.auraskills.bukkit;

import dev.aurelium.auraskills.api.AuraSkillsApi;
import dev.aurelium.auraskills.api.config.MainConfig;
import dev.aurelium.auraskills.api.loot.LootManager;
import dev.aurelium.auraskills.api.message.MessageManager;
import dev.aurelium.auraskills.api.registry.Handlers;
import dev.aurelium.auraskills.api.registry.NamespacedRegistry;
import dev.aurelium.auraskills.api.skill.XpRequirements;
import dev.aurelium.auraskills.api.source.SourceManager;
import dev.aurelium.auraskills.api.user.UserManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class StandInApi implements AuraSkillsApi {

    private final StandInRegistry registry = new StandInRegistry();
    private final Map<UUID, StandInUser> users = new ConcurrentHashMap<>();

    @Override
    public StandInUser getUser(UUID uuid) {
        return users.computeIfAbsent(uuid, id -> new StandInUser(id, registry));
    }

    List<UUID> userIds() {
        return List.copyOf(users.keySet());
    }

    @Override
    public StandInRegistry getGlobalRegistry() {
        return registry;
    }

    // ---- not used: required by the interface only ----

    @Override
    public UserManager getUserManager() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageManager getMessageManager() {
        throw new UnsupportedOperationException();
    }

    @Override
    public XpRequirements getXpRequirements() {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamespacedRegistry useRegistry(String namespace, File contentDirectory) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NamespacedRegistry getNamespacedRegistry(String namespace) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Handlers getHandlers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MainConfig getMainConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SourceManager getSourceManager() {
        throw new UnsupportedOperationException();
    }

    @Override
    public LootManager getLootManager() {
        throw new UnsupportedOperationException();
    }
}
