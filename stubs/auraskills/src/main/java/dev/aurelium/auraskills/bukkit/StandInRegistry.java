/*
 * Part of the AuraSkills stand-in for the stand-in server: the GlobalRegistry of AuraSkills' 15
 * default skills, found by NamespacedId (auraskills/mining, ...). Stats, traits and abilities are
 * not called by anything here: those members throw UnsupportedOperationException.
 */
package dev.aurelium.auraskills.bukkit;

import dev.aurelium.auraskills.api.ability.Ability;
import dev.aurelium.auraskills.api.mana.ManaAbility;
import dev.aurelium.auraskills.api.registry.GlobalRegistry;
import dev.aurelium.auraskills.api.registry.NamespacedId;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.stat.Stat;
import dev.aurelium.auraskills.api.trait.Trait;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInRegistry implements GlobalRegistry {

    /**
     * Only these fixed default skills are ever registered here, while the AuraSkills registry also
     * holds skills that other plugins add through the API.
     */
    private static final String[] DEFAULT_SKILLS = {"farming", "foraging", "mining", "fishing", "excavation",
            "archery", "defense", "fighting", "endurance", "agility", "alchemy", "enchanting", "sorcery", "healing",
            "forging"};

    private final Map<NamespacedId, Skill> skills = new LinkedHashMap<>();

    StandInRegistry() {
        for (String key : DEFAULT_SKILLS) {
            NamespacedId id = NamespacedId.fromDefault(key);
            skills.put(id, new StandInSkill(id));
        }
    }

    @Override
    public Skill getSkill(NamespacedId id) {
        return skills.get(id);
    }

    @Override
    public Collection<Skill> getSkills() {
        return List.copyOf(skills.values());
    }

    // ---- not used: required by the interface only ----

    @Override
    public Stat getStat(NamespacedId id) {
        // The stat, trait and ability members throw here, while the AuraSkills registry returns
        // its registered entries.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Stat> getStats() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Trait getTrait(NamespacedId id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Trait> getTraits() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Ability getAbility(NamespacedId id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Ability> getAbilities() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ManaAbility getManaAbility(NamespacedId id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ManaAbility> getManaAbilities() {
        throw new UnsupportedOperationException();
    }
}
