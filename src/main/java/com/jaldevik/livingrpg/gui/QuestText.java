/*
 * Formats quest messages by language code rather than by sender. message reads the raw text of a
 * key in the given language, fills the {name} placeholders from name/value pairs and translates
 * the & colour codes; send sends it behind the localised prefix; plain strips every colour code
 * from it, for PlaceholderAPI values. distanceHint describes where a quest target lies from a
 * player: unknown, in another dimension, right here, or a distance in blocks with one of eight
 * compass directions.
 */
package com.jaldevik.livingrpg.gui;

import com.jaldevik.livingrpg.i18n.LanguageService;

import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Shared by the quest command, the journal, the tracker and the placeholders, so every place that
 * names a quest target words it the same way.
 */
public final class QuestText {
    /**
     * A target closer than this, measured horizontally, counts as reached and is shown as "you are
     * in the area". It matches the 8-block arrival radius of exploration quests.
     */
    private static final double HERE_RADIUS = 8.0;
    /**
     * Direction keys clockwise from north, 45 degrees apart; directionKey indexes into it.
     */
    private static final String[] DIRECTION_KEYS = {"journal_dir_n", "journal_dir_ne", "journal_dir_e",
            "journal_dir_se", "journal_dir_s", "journal_dir_sw", "journal_dir_w", "journal_dir_nw"};

    private final LanguageService languageService;

    public QuestText(LanguageService languageService) {
        this.languageService = languageService;
    }

    public LanguageService languageService() {
        return languageService;
    }

    /**
     * Replacements come in name/value pairs, so ("quest", "Wolves", "number", 2) fills {quest} and
     * {number}. A trailing name without a value is ignored.
     */
    public String message(String language, String key, Object... replacements) {
        return languageService.text(language, key, replacements);
    }

    /** Sends the message to the player behind the localised prefix, as every quest chat message is. */
    public void send(Player player, String language, String key, Object... replacements) {
        player.sendMessage(message(language, "prefix") + message(language, key, replacements));
    }

    /**
     * The coloured message with all colour codes removed; a null result becomes an empty string.
     */
    public String plain(String language, String key, Object... replacements) {
        String stripped = ChatColor.stripColor(message(language, key, replacements));
        return stripped == null ? "" : stripped;
    }

    /**
     * The world check comes first, so a target in the Nether is described as another dimension
     * even when its coordinates happen to be close. Distance ignores height; for example a target
     * 120 blocks east and 50 blocks north reads "130 blocks east".
     */
    public String distanceHint(String language, Player player, Optional<Location> target) {
        Location destination = target == null ? null : target.orElse(null);
        if (player == null || destination == null || destination.getWorld() == null) {
            return message(language, "journal_target_unknown");
        }
        Location here = player.getLocation();
        World world = destination.getWorld();
        if (here.getWorld() == null || !world.getName().equals(here.getWorld().getName())) {
            return message(language, "journal_target_other_world", "world", worldName(language, world));
        }
        double dx = destination.getX() - here.getX();
        double dz = destination.getZ() - here.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance <= HERE_RADIUS) {
            return message(language, "journal_target_here");
        }
        return message(language, "journal_target_distance", "distance", Math.round(distance),
                "direction", message(language, directionKey(dx, dz)));
    }

    /**
     * The Nether and the End get localised names; any other world is shown by its own name.
     */
    private String worldName(String language, World world) {
        return switch (world.getEnvironment()) {
            case NETHER -> message(language, "journal_world_nether");
            case THE_END -> message(language, "journal_world_end");
            default -> world.getName();
        };
    }

    /**
     * Negative Z is north and positive X is east, so atan2(dx, -dz) is the bearing clockwise from
     * north. Rounding to the nearest 45 degrees picks the sector; 337.5 degrees or more wraps back
     * to north. For example dx = 10, dz = 10 gives 135 degrees, south-east.
     */
    private static String directionKey(double dx, double dz) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dz));
        if (degrees < 0) degrees += 360;
        return DIRECTION_KEYS[(int) Math.round(degrees / 45.0) % DIRECTION_KEYS.length];
    }
}
