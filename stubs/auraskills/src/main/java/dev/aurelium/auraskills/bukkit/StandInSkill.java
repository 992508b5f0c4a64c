/*
 * Part of the AuraSkills stand-in for the stand-in server: one default skill, known by its
 * NamespacedId and always enabled. Abilities, sources, levels, display texts and options are not
 * called by anything here: those members throw UnsupportedOperationException.
 */
package dev.aurelium.auraskills.bukkit;

import dev.aurelium.auraskills.api.ability.Ability;
import dev.aurelium.auraskills.api.mana.ManaAbility;
import dev.aurelium.auraskills.api.registry.NamespacedId;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.source.XpSource;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StandInSkill implements Skill {

    private final NamespacedId id;

    StandInSkill(NamespacedId id) {
        this.id = id;
    }

    @Override
    public NamespacedId getId() {
        return id;
    }

    @Override
    public boolean isEnabled() {
        // This is always true in this stub, while AuraSkills reads whether a skill is enabled from
        // its configuration.
        return true;
    }

    @Override
    public String name() {
        return id.getKey().toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return id.toString();
    }

    // ---- not used: required by the interface only ----

    @Override
    public List<Ability> getAbilities() {
        // This member and every one below it throw in this stub, while AuraSkills' skills return
        // their abilities, XP sources, max level, localized display names and descriptions, and
        // configured options.
        throw new UnsupportedOperationException();
    }

    @Override
    public Ability getXpMultiplierAbility() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ManaAbility getManaAbility() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<XpSource> getSources() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxLevel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDisplayName(Locale locale) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDisplayName(Locale locale, boolean formatted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription(Locale locale) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription(Locale locale, boolean formatted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean optionBoolean(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean optionBoolean(String key, boolean def) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int optionInt(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int optionInt(String key, int def) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double optionDouble(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double optionDouble(String key, double def) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String optionString(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String optionString(String key, String def) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> optionStringList(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Object> optionMap(String key) {
        throw new UnsupportedOperationException();
    }
}
