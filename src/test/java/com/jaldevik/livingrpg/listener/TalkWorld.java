/*
 * What the NPC dialogue job tests do and read as a player and an admin do on the stand-in server:
 * make a test NPC and learn its name and short id, say a chat line and let the plugin answer on the
 * next ticks, pick the menu token out of the clickable buttons, list entities by type, and change
 * config.yml followed by lrpg reload.
 */
package com.jaldevik.livingrpg.listener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInServer;

public final class TalkWorld {

    private static final Pattern CREATED = Pattern.compile("Test NPC created: (\\S+) \\(\\w+\\) \\[([0-9a-f]{8})]");
    private static final Pattern TOKEN = Pattern.compile("/lrpg dialog (\\w{8}) ");

    private TalkWorld() {
    }

    /** A test NPC as its creator was told: name and short id. */
    public record Npc(String name, String id) {
    }

    /** Joins the player, switches them to English. */
    public static void join(StandInServer server, String player, boolean op) {
        server.run("join " + player + (op ? " op" : ""));
        server.run(player + ": /lrpg lang en");
    }

    /** An op player makes a test NPC of the profession where they stand. */
    public static Npc npc(StandInServer server, String player, String profession) {
        String reply = StandIn.text(server.run(player + ": /lrpg test " + profession));
        Matcher m = CREATED.matcher(reply);
        if (!m.find()) throw new AssertionError("No NPC made: " + reply);
        return new Npc(m.group(1), m.group(2));
    }

    /** A chat line and what follows on the next two ticks (the plugin answers on the main thread). */
    public static String say(StandInServer server, String player, String text) {
        String said = StandIn.text(server.run(player + ": say " + text));
        return said + "\n" + StandIn.text(server.tick(2));
    }

    /** The token of the last menu in the text. */
    public static String token(String text) {
        Matcher m = TOKEN.matcher(text);
        String token = null;
        while (m.find()) token = m.group(1);
        if (token == null) throw new AssertionError("No menu in: " + text);
        return token;
    }

    /** The console's entities lines of one type (e.g. "VILLAGER", "TEXT_DISPLAY"). */
    public static List<String> entities(StandInServer server, String type) {
        return server.run("entities world").stream().filter(line -> line.matches("[0-9a-f]{8} " + type + " .*")).toList();
    }

    /** x, y, z of an entities line. */
    public static double[] position(String entityLine) {
        Matcher m = Pattern.compile(" world (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+)").matcher(entityLine);
        if (!m.find()) throw new AssertionError("No position in: " + entityLine);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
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
