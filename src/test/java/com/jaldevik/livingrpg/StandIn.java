/*
 * Starts the stand-in server in this JVM with the plugin loaded from the build's classes (alone or
 * with the op player Alex already in, in English), and does and reads what the tests of every area
 * do as users: console lines in, printed lines out. Outside plugins are given by the name of their
 * stand-in jar under stubs/ (for example "placeholderapi/target/PlaceholderAPI.jar"). Also: join a
 * player in English, make a test NPC and learn its name, short id, entity and place, say a chat
 * line and let the plugin answer on the next ticks, spawn a mob, pick the menu token or a short id
 * out of a reply, read the console's entities list, build a settlement, change config.yml followed
 * by lrpg reload, and open the plugin's database.
 */
package com.jaldevik.livingrpg;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInServer;

public final class StandIn {

    private static final Pattern CREATED = Pattern.compile("Test NPC created: (\\S+) \\(\\w+\\) \\[([0-9a-f]{8})]");
    private static final Pattern SHORT_ID = Pattern.compile("\\[([0-9a-f]{8})]");
    private static final Pattern TOKEN = Pattern.compile("/lrpg dialog (\\w{8}) ");
    private static final Pattern SPAWNED = Pattern.compile("Spawned \\w+ ([0-9a-f]{8})");
    private static final Pattern ENTITY = Pattern.compile(
            "^([0-9a-f]{8}) (\\w+)(?: '([^']*)')?.* (\\w+) (-?\\d+\\.\\d) (-?\\d+\\.\\d) (-?\\d+\\.\\d)(?: hp .*)?$");

    private StandIn() {
    }

    public static StandInServer start(Path runDir, String... standinJars) {
        List<Path> plugins = new ArrayList<>();
        plugins.add(Path.of(System.getProperty("plugin.classes", "target/classes")));
        for (String jar : standinJars) {
            plugins.add(Path.of("stubs", jar));
        }
        return StandInServer.start(runDir, plugins);
    }

    /** Starts the server with the op player Alex joined and switched to English. */
    public static StandInServer startWithAlex(Path runDir, String... standinJars) {
        StandInServer server = start(runDir, standinJars);
        join(server, "Alex", true);
        return server;
    }

    /** The printed lines as one text, for contains checks. */
    public static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    /** Joins the player, switches them to English. */
    public static void join(StandInServer server, String player, boolean op) {
        server.run("join " + player + (op ? " op" : ""));
        server.run(player + ": /lrpg lang en");
    }

    /** A test NPC: its name, its short id, the short id of its entity and where it was made. */
    public record Npc(String name, String id, String entity, String position) {
        @Override
        public String toString() {
            return name;
        }
    }

    /** An op player makes a test NPC of the profession where they stand. */
    public static Npc npc(StandInServer server, String player, String profession) {
        List<Seen> before = entities(server, "world", "VILLAGER");
        String reply = text(server.run(player + ": /lrpg test " + profession));
        Matcher m = CREATED.matcher(reply);
        if (!m.find()) throw new AssertionError("No NPC made: " + reply);
        List<Seen> made = entities(server, "world", "VILLAGER").stream().filter(e -> !before.contains(e)).toList();
        if (made.size() != 1) throw new AssertionError("No single new NPC entity: " + made);
        Seen at = made.get(0);
        return new Npc(m.group(1), m.group(2), at.id(), at.x() + " " + at.y() + " " + at.z());
    }

    /** A chat line and what follows on the next two ticks (the plugin answers on the main thread). */
    public static String say(StandInServer server, String player, String text) {
        String said = text(server.run(player + ": say " + text));
        return said + "\n" + text(server.tick(2));
    }

    /** Spawns a mob through the console ("zombie 3 65 0 world") and returns its short id. */
    public static String spawn(StandInServer server, String what) {
        String spawned = text(server.run("spawn " + what));
        Matcher id = SPAWNED.matcher(spawned);
        if (!id.find()) throw new AssertionError("Nothing spawned: " + spawned);
        return id.group(1);
    }

    /** The token of the last menu in the text. */
    public static String token(String text) {
        return last(TOKEN, text, "No menu in: ");
    }

    /** The last [abcd1234] short id in the text. */
    public static String shortId(String text) {
        return last(SHORT_ID, text, "No short id in: ");
    }

    private static String last(Pattern pattern, String text, String missing) {
        Matcher m = pattern.matcher(text);
        String last = null;
        while (m.find()) last = m.group(1);
        if (last == null) throw new AssertionError(missing + text);
        return last;
    }

    /** One line of the console's entities list: short id, type, custom name, world, place, and the line. */
    public record Seen(String id, String type, String name, String world, double x, double y, double z, String line) {
        public double distance(double ox, double oz) {
            return Math.hypot(x - ox, z - oz);
        }
    }

    /** The entities of a world (every world when null), only those of the given types when any are given. */
    public static List<Seen> entities(StandInServer server, String world, String... types) {
        List<Seen> seen = new ArrayList<>();
        for (String line : server.run(world == null ? "entities" : "entities " + world)) {
            Matcher m = ENTITY.matcher(line);
            if (m.matches() && (types.length == 0 || List.of(types).contains(m.group(2)))) {
                seen.add(new Seen(m.group(1), m.group(2), m.group(3), m.group(4), Double.parseDouble(m.group(5)),
                        Double.parseDouble(m.group(6)), Double.parseDouble(m.group(7)), line));
            }
        }
        return seen;
    }

    /** The player asks for a settlement and it is waited for (5000 ticks at most); returns what was printed. */
    public static String settlement(StandInServer server, String player) {
        String said = tickUntil(server, text(server.run(player + ": /lrpg npc settlement")), "Settlement created", 50, 100);
        if (!said.contains("Settlement created")) throw new AssertionError("No settlement was built: " + said);
        return said;
    }

    /**
     * Ticks, ticksPerStep at a time and a few milliseconds apart for work off the main thread, at
     * most steps times, until the expected text was printed; returns before and what followed.
     */
    public static String tickUntil(StandInServer server, String before, String expected, int steps, int ticksPerStep) {
        StringBuilder seen = new StringBuilder(before);
        for (int i = 0; i < steps && !seen.toString().contains(expected); i++) {
            seen.append('\n').append(text(server.tick(ticksPerStep)));
            LockSupport.parkNanos(5_000_000L);
        }
        return seen.toString();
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

    /** Replaces text in config.yml as it is written there (it must be there) and reloads the config. */
    public static void config(StandInServer server, Path runDir, String from, String to) {
        Path file = runDir.resolve("plugins/LivingRPG/config.yml");
        try {
            String text = Files.readString(file);
            if (!text.contains(from)) {
                throw new IllegalStateException("config.yml has no " + from);
            }
            Files.writeString(file, text.replace(from, to));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        server.run("lrpg reload");
    }

    /** A connection to the plugin's SQLite database in the run folder. */
    public static Connection database(Path runDir) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + runDir.resolve("plugins/LivingRPG/livingrpg.db"));
    }
}
