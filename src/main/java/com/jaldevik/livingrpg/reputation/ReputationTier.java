/*
 * Maps a reputation number to one of five tiers, using thresholds read from config or the defaults
 * when config is null. Each tier carries a language key for its display title.
 */
package com.jaldevik.livingrpg.reputation;

import org.bukkit.configuration.file.FileConfiguration;

public enum ReputationTier {
    OUTLAW("rep_title_outlaw"), DISTRUSTED("rep_title_distrusted"), NEUTRAL("rep_title_neutral"), RESPECTED("rep_title_respected"), HERO("rep_title_hero");
    public static final int DEFAULT_OUTLAW = -60, DEFAULT_DISTRUSTED = -20, DEFAULT_RESPECTED = 30, DEFAULT_HERO = 70;
    private final String languageKey;
    ReputationTier(String languageKey) { this.languageKey = languageKey; }
    public String languageKey() { return languageKey; }
    public static ReputationTier of(int value, FileConfiguration config) {
        int outlaw = config == null ? DEFAULT_OUTLAW : config.getInt("reputation.titles.outlaw", DEFAULT_OUTLAW);
        int distrusted = config == null ? DEFAULT_DISTRUSTED : config.getInt("reputation.titles.distrusted", DEFAULT_DISTRUSTED);
        int respected = config == null ? DEFAULT_RESPECTED : config.getInt("reputation.titles.respected", DEFAULT_RESPECTED);
        int hero = config == null ? DEFAULT_HERO : config.getInt("reputation.titles.hero", DEFAULT_HERO);
        // Low thresholds are inclusive upper bounds and are checked first; high ones are inclusive
        // lower bounds, with hero tested before respected. With the defaults, -20 is DISTRUSTED, 0
        // is NEUTRAL, 30 is RESPECTED and 70 is HERO.
        if (value <= outlaw) return OUTLAW;
        if (value <= distrusted) return DISTRUSTED;
        if (value >= hero) return HERO;
        if (value >= respected) return RESPECTED;
        return NEUTRAL;
    }
}
