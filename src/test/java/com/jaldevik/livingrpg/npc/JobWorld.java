/*
 * What the NPC and structure job tests read from the stand-in server as its console shows it: the
 * entities (with their place), the block counts of a box, where a block of some kind is, the
 * short ids in replies; and a config change made the way an admin makes it, by editing config.yml
 * and running lrpg reload.
 */
package com.jaldevik.livingrpg.npc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInServer;

public final class JobWorld {

    private static final Pattern ENTITY = Pattern.compile(
            "^([0-9a-f]{8}) (\\w+)(?: '([^']*)')?.* (\\w+) (-?\\d+\\.\\d) (-?\\d+\\.\\d) (-?\\d+\\.\\d)(?: hp .*)?$");
    private static final Pattern SHORT_ID = Pattern.compile("\\[([0-9a-f]{8})]");

    private JobWorld() {
    }

    /** One line of the console's entities list. */
    public record Seen(String id, String type, String name, String world, double x, double y, double z) {
        public double distance(double ox, double oz) {
            return Math.hypot(x - ox, z - oz);
        }
    }

    public static List<Seen> entities(StandInServer server, String world) {
        List<Seen> seen = new ArrayList<>();
        for (String line : server.run("entities " + world)) {
            Matcher m = ENTITY.matcher(line);
            if (m.matches()) {
                seen.add(new Seen(m.group(1), m.group(2), m.group(3), m.group(4),
                        Double.parseDouble(m.group(5)), Double.parseDouble(m.group(6)), Double.parseDouble(m.group(7))));
            }
        }
        return seen;
    }

    /** The NPC-shaped entities (villagers and piglins) of a world. */
    public static List<Seen> npcs(StandInServer server, String world) {
        return entities(server, world).stream()
                .filter(e -> e.type().equals("VILLAGER") || e.type().equals("PIGLIN")).toList();
    }

    /** Material counts of the box, without air, plus "total". */
    public static Map<String, Integer> blocks(StandInServer server, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        Map<String, Integer> counts = new TreeMap<>();
        for (String line : server.run("blocks " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " " + world)) {
            String[] words = line.split(" ");
            if (words.length == 2 && words[1].matches("\\d+")) counts.put(words[0], Integer.parseInt(words[1]));
        }
        return counts;
    }

    /** The material at one position ("AIR" when empty). */
    public static String material(StandInServer server, String world, int x, int y, int z) {
        return blocks(server, world, x, y, z, x, y, z).keySet().stream()
                .filter(key -> !key.equals("total")).findFirst().orElse("AIR");
    }

    /** The first block of the box whose material name passes the test, as {x, y, z}, or null. */
    public static int[] find(String world, int x1, int y1, int z1, int x2, int y2, int z2, Predicate<String> material) {
        World bukkitWorld = Bukkit.getWorld(world);
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                for (int z = z1; z <= z2; z++) {
                    if (material.test(bukkitWorld.getBlockAt(x, y, z).getType().name())) return new int[] {x, y, z};
                }
            }
        }
        return null;
    }

    /** The last [abcd1234] short id in the text. */
    public static String shortId(String text) {
        Matcher m = SHORT_ID.matcher(text);
        String id = null;
        while (m.find()) id = m.group(1);
        if (id == null) throw new AssertionError("No short id in: " + text);
        return id;
    }

    /** Sets keys in the plugin's config.yml and reloads it through the console. */
    public static void configure(StandInServer server, Path runDir, Map<String, Object> values) {
        File file = runDir.resolve("plugins/LivingRPG/config.yml").toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        values.forEach(yaml::set);
        try {
            yaml.save(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        server.run("lrpg reload");
    }
}
