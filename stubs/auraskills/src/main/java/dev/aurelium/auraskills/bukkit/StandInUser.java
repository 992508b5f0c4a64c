/*
 * Part of the AuraSkills stand-in for the stand-in server: a player's skill data, kept in memory.
 * It counts as loaded while the player is online (AuraSkills loads users on join); addSkillXp adds
 * to the skill's XP and getSkillXp reads it. Levels, stats, traits, mana, jobs and action bars are
 * not called by anything here: those members throw UnsupportedOperationException.
 */
package dev.aurelium.auraskills.bukkit;

import dev.aurelium.auraskills.api.ability.Ability;
import dev.aurelium.auraskills.api.mana.ManaAbility;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.source.XpSource;
import dev.aurelium.auraskills.api.stat.Stat;
import dev.aurelium.auraskills.api.stat.StatModifier;
import dev.aurelium.auraskills.api.trait.Trait;
import dev.aurelium.auraskills.api.trait.TraitModifier;
import dev.aurelium.auraskills.api.user.SkillsUser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

final class StandInUser implements SkillsUser {

    private final UUID uuid;
    private final StandInRegistry registry;
    private final Map<Skill, Double> xp = new ConcurrentHashMap<>();

    StandInUser(UUID uuid, StandInRegistry registry) {
        this.uuid = uuid;
        this.registry = registry;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean isLoaded() {
        return Bukkit.getPlayer(uuid) != null;
    }

    @Override
    public double getSkillXp(Skill skill) {
        return xp.getOrDefault(skill, 0.0);
    }

    @Override
    public void addSkillXp(Skill skill, double amount) {
        // This stub adds the raw amount and nothing else. AuraSkills applies XP multipliers, fires
        // an XP gain event that can change or cancel the gain, and levels the user up. Here XP
        // only accumulates, and levels never change.
        xp.merge(skill, amount, Double::sum);
    }

    // XP of every registered skill by id, in registry order ("auraskills/mining" -> 12.5).
    Map<String, Double> xpBySkill() {
        Map<String, Double> all = new LinkedHashMap<>();
        for (Skill skill : registry.getSkills()) all.put(skill.getId().toString(), getSkillXp(skill));
        return all;
    }

    // ---- not used: required by the interface only ----

    @Override
    public void addSkillXp(Skill skill, double amount, XpSource source) {
        // This member and every one below it throw in this stub, while AuraSkills implements them
        // for its users.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addSkillXpRaw(Skill skill, double amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSkillXp(Skill skill, double amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSkillLevel(Skill skill) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSkillLevel(Skill skill, int level) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSkillLevel(Skill skill, int level, boolean refresh) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getSkillAverage() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getStatLevel(Stat stat) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getBaseStatLevel(Stat stat) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getMana() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getMaxMana() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMana(double mana) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean consumeMana(double amount) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPowerLevel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addStatModifier(StatModifier modifier) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeStatModifier(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public StatModifier getStatModifier(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, StatModifier> getStatModifiers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addTraitModifier(TraitModifier modifier) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeTraitModifier(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TraitModifier getTraitModifier(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, TraitModifier> getTraitModifiers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getEffectiveTraitLevel(Trait trait) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getBonusTraitLevel(Trait trait) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAbilityLevel(Ability ability) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getManaAbilityLevel(ManaAbility manaAbility) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Locale getLocale() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasSkillPermission(Skill skill) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<Skill> getJobs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addJob(Skill skill) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeJob(Skill skill) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearAllJobs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getJobLimit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendActionBar(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendActionBar(String message, int duration, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void pauseActionBar(int duration, TimeUnit timeUnit) {
        throw new UnsupportedOperationException();
    }
}
