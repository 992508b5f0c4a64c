/*
 * What the quest job tests do and read on the stand-in server: a server with the op player Alex
 * (English) and a test NPC next to him, asking an NPC for work by chat, getting an offer of a wanted
 * kind (quest kinds are drawn at random, so fresh players ask until one is offered the kind), the
 * zone an offer names, and a player's standing with an NPC written into the plugin's database
 * before the player first talks to it (no command sets a relationship or a favour-chain step).
 */
package com.jaldevik.livingrpg.quest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import standin.server.StandInServer;

public final class QuestWorld {

    private static final Pattern CREATED = Pattern.compile("Test NPC created: (\\S+) \\(");
    private static final Pattern ZONE = Pattern.compile("near X (-?\\d+), Z (-?\\d+)");

    private QuestWorld() {
    }

    /** Starts a server where Alex (op, English) stands at the spawn next to a new test NPC. */
    public static StandInServer start(Path runDir) {
        return StandIn.start(runDir);
    }

    /** Joins a player who speaks English. */
    public static void join(StandInServer server, String player, boolean op) {
        server.run("join " + player + (op ? " op" : ""));
        server.run(player + ": /lrpg lang en");
    }

    /** A test NPC: its name, the short id of its entity and where it was made. */
    public record Npc(String name, String entity, String position) {
        @Override
        public String toString() {
            return name;
        }
    }

    /** The player makes a test NPC of the profession where they stand. */
    public static Npc npc(StandInServer server, String player, String profession) {
        List<String> before = entities(server, " VILLAGER ");
        String reply = StandIn.text(server.run(player + ": /lrpg test " + profession));
        Matcher m = CREATED.matcher(reply);
        if (!m.find()) throw new AssertionError("No NPC made: " + reply);
        List<String> made = entities(server, " VILLAGER ").stream().filter(line -> !before.contains(line)).toList();
        if (made.size() != 1) throw new AssertionError("No single new NPC entity: " + made);
        Matcher at = Pattern.compile(" world (-?[\\d.]+) (-?[\\d.]+) (-?[\\d.]+)").matcher(made.get(0));
        if (!at.find()) throw new AssertionError("No position in: " + made.get(0));
        return new Npc(m.group(1), id(made.get(0)), at.group(1) + " " + at.group(2) + " " + at.group(3));
    }

    /** A chat line and the plugin's answer on the next ticks. */
    public static String say(StandInServer server, String player, String text) {
        String said = StandIn.text(server.run(player + ": say " + text));
        return said + "\n" + StandIn.text(server.tick(2));
    }

    /** The player starts talking to the NPC and asks it for a quest. */
    public static String ask(StandInServer server, String player, Npc npc) {
        String greeting = StandIn.text(server.run(player + ": click " + npc.entity()));
        return greeting + "\n" + say(server, player, "do you have a quest for me");
    }

    /**
     * Fresh players (prefix1, prefix2, ...) join at the NPC and ask it for work until one is offered a
     * quest whose offer matches the pattern; returns that player's name and the offer.
     */
    public static Offer offerOfKind(StandInServer server, String prefix, Npc npc, String pattern) {
        return offerOfKind(server, prefix, npc, pattern, player -> { });
    }

    /** As above, with something done for each player after joining and before asking. */
    public static Offer offerOfKind(StandInServer server, String prefix, Npc npc, String pattern,
                                    Consumer<String> beforeAsking) {
        Pattern wanted = Pattern.compile(pattern);
        for (int i = 1; i <= 60; i++) {
            String player = prefix + i;
            join(server, player, false);
            server.run(player + ": tp " + npc.position());
            beforeAsking.accept(player);
            String offer = ask(server, player, npc);
            if (wanted.matcher(offer).find()) return new Offer(player, offer);
            server.run("quit " + player);
        }
        throw new AssertionError("No offer matched " + pattern);
    }

    /** A player and the offer they were shown. */
    public record Offer(String player, String text) {

        /** x and z of the zone the offer names. */
        public int[] zone() {
            Matcher m = ZONE.matcher(text);
            if (!m.find()) throw new AssertionError("No zone in: " + text);
            return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
    }

    /**
     * Writes the player's relationship with the NPC and how many favours of the NPC's three-step
     * chain the player has done, as the plugin keeps them.
     */
    public static void standing(Path runDir, Npc npc, String player, int relationship, int chainDone) {
        String playerId = playerId(player).toString();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + runDir.resolve("plugins/LivingRPG/livingrpg.db"))) {
            String npcId = null;
            try (PreparedStatement query = connection.prepareStatement("SELECT id FROM npcs WHERE name = ?")) {
                query.setString(1, npc.name());
                var rows = query.executeQuery();
                if (rows.next()) npcId = rows.getString(1);
            }
            if (npcId == null) throw new AssertionError("No NPC " + npc + " in the database");
            for (String sql : List.of("INSERT OR REPLACE INTO relationships (npc_id, player_id, value) VALUES (?, ?, ?)",
                    "INSERT OR REPLACE INTO quest_chain_progress (npc_id, player_id, completed) VALUES (?, ?, ?)")) {
                try (PreparedStatement update = connection.prepareStatement(sql)) {
                    update.setString(1, npcId);
                    update.setString(2, playerId);
                    update.setInt(3, sql.contains("relationships") ? relationship : chainDone);
                    update.executeUpdate();
                }
            }
        } catch (SQLException exception) {
            throw new AssertionError("Could not write the standing", exception);
        }
    }

    /** The UUID the stand-in server gives an offline-mode player. */
    public static UUID playerId(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
    }

    /** The console's entities lines whose text contains all the parts. */
    public static List<String> entities(StandInServer server, String... parts) {
        return server.run("entities world").stream()
                .filter(line -> java.util.Arrays.stream(parts).allMatch(line::contains)).toList();
    }

    /** The short id an entities line starts with. */
    public static String id(String entityLine) {
        return entityLine.substring(0, 8);
    }
}
