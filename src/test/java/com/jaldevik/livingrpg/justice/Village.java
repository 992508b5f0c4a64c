/*
 * What the justice and reputation job tests need from the stand-in server, as a user gets it: a
 * settlement built by an op with /lrpg npc settlement, players placed on open ground beside it,
 * the justice guards standing near a player (read from the console's entities list), and a config
 * change made as an admin makes it, by editing config.yml and running lrpg reload.
 */
package com.jaldevik.livingrpg.justice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import standin.server.StandInServer;

public final class Village {

    private static final Pattern ENTITY = Pattern.compile(
            "^([0-9a-f]{8}) (\\w+)(?: '([^']*)')? (\\w+) (-?\\d+\\.\\d) (-?\\d+\\.\\d) (-?\\d+\\.\\d).*$");

    private Village() {
    }

    /**
     * Starts the server, lets the op Alex (in English) build a settlement of at least four NPCs at
     * 0 65 0 and waits for it.
     */
    public static StandInServer start(Path runDir) {
        StandInServer server = StandIn.start(runDir);
        config(server, runDir, "min-npcs: 2", "min-npcs: 4");
        server.run("join Alex op");
        server.run("Alex: /lrpg lang en");
        StringBuilder said = new StringBuilder(StandIn.text(server.run("Alex: /lrpg npc settlement")));
        for (int i = 0; i < 100 && !said.toString().contains("Settlement created"); i++) {
            said.append(StandIn.text(server.tick(20)));
        }
        if (!said.toString().contains("Settlement created")) {
            server.stop();
            throw new IllegalStateException("No settlement was built: " + said);
        }
        return server;
    }

    /** A new non-op player in English, standing on open ground at x z beside the settlement. */
    public static void join(StandInServer server, String name, int x, int z) {
        server.run("join " + name);
        server.run(name + ": /lrpg lang en");
        server.run(name + ": tp " + x + " 65 " + z);
    }

    /** One line of the entities list: short id, type, custom name, world and place. */
    public record Seen(String id, String type, String name, String world, double x, double z) {
    }

    public static List<Seen> entities(StandInServer server) {
        List<Seen> seen = new ArrayList<>();
        for (String world : List.of("world", "world_nether")) {
            for (String line : server.run("entities " + world)) {
                Matcher m = ENTITY.matcher(line);
                if (m.matches()) {
                    seen.add(new Seen(m.group(1), m.group(2), m.group(3), m.group(4),
                            Double.parseDouble(m.group(5)), Double.parseDouble(m.group(7))));
                }
            }
        }
        return seen;
    }

    /** The short ids of the justice guards within 10 blocks of the player. */
    public static List<String> guardsNear(StandInServer server, String player) {
        return guardsNear(server, player, 10);
    }

    /** The short ids of the justice guards within the given distance of the player. */
    public static List<String> guardsNear(StandInServer server, String player, double distance) {
        List<Seen> all = entities(server);
        Seen at = all.stream().filter(e -> player.equals(e.name()) && e.type().equals("PLAYER")).findFirst().orElseThrow();
        return all.stream()
                .filter(e -> e.type().equals("WITHER_SKELETON") && "Dark Guard".equals(e.name()))
                .filter(e -> e.world().equals(at.world()) && Math.hypot(e.x() - at.x(), e.z() - at.z()) <= distance)
                .map(Seen::id)
                .toList();
    }

    /** Replaces one line's text in config.yml and reloads the plugin's config. */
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
}
