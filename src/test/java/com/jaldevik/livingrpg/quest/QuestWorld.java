/*
 * What the quest job tests do and read on the stand-in server: asking an NPC for work by chat,
 * getting an offer of a wanted kind (quest kinds are drawn at random, so fresh players ask until
 * one is offered the kind), the title, zone and world an offer names, going to that zone, the
 * entities a quest tags, and a player's standing with an NPC written into the plugin's database before the player first talks
 * to it (no command sets a relationship or a favour-chain step).
 */
package com.jaldevik.livingrpg.quest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Npc;
import com.jaldevik.livingrpg.StandIn.Seen;
import standin.server.StandInServer;

public final class QuestWorld {

    private static final Pattern TITLE = Pattern.compile("I have a task for you\\. (.+)");
    private static final Pattern ZONE = Pattern.compile("near X (-?\\d+), Z (-?\\d+)");

    private QuestWorld() {
    }

    /** The player starts talking to the NPC and asks it for a quest. */
    public static String ask(StandInServer server, String player, Npc npc) {
        String greeting = StandIn.text(server.run(player + ": click " + npc.entity()));
        return greeting + "\n" + StandIn.say(server, player, "do you have a quest for me");
    }

    /** The enum name of a mob or item as an objective writes it: "rotten flesh" is ROTTEN_FLESH. */
    public static String enumName(String englishName) {
        return englishName.toUpperCase(Locale.ROOT).replace(' ', '_');
    }

    /** The title of the quest an offer names. */
    public static String title(String offer) {
        Matcher m = TITLE.matcher(offer);
        if (!m.find()) throw new AssertionError("No quest offered: " + offer);
        return m.group(1);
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
            StandIn.join(server, player, false);
            server.run(player + ": tp " + npc.position());
            beforeAsking.accept(player);
            String offer = ask(server, player, npc);
            if (wanted.matcher(offer).find()) return new Offer(player, offer);
            server.run("quit " + player);
        }
        throw new AssertionError("No offer matched " + pattern);
    }

    /**
     * The offer's player accepts it, turns creative (so the zone's mobs leave them be) and goes to
     * the zone; returns the player.
     */
    public static String enterZone(StandInServer server, Offer offer) {
        String player = offer.player();
        int[] zone = offer.zone();
        server.run(player + ": /lrpg quest accept");
        server.run("gamemode " + player + " creative");
        server.run(player + ": tp " + zone[0] + " 65 " + zone[1] + " " + offer.world());
        return player;
    }

    /** A player and the offer they were shown. */
    public record Offer(String player, String text) {

        /** x and z of the zone the offer names. */
        public int[] zone() {
            Matcher m = ZONE.matcher(text);
            if (!m.find()) throw new AssertionError("No zone in: " + text);
            return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }

        /** The world the offer's zone is in. */
        public String world() {
            return text.contains("Dimension: Nether") ? "world_nether" : "world";
        }
    }

    /**
     * Writes the player's relationship with the NPC and how many favours of the NPC's three-step
     * chain the player has done, as the plugin keeps them.
     */
    public static void standing(Path runDir, Npc npc, String player, int relationship, int chainDone) {
        String playerId = playerId(player).toString();
        try (Connection connection = StandIn.database(runDir)) {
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

    /** The entities of the world whose console line holds all the parts (a name in quotes, a lore line...). */
    public static List<Seen> entities(StandInServer server, String... parts) {
        return StandIn.entities(server, "world").stream().filter(e -> Arrays.stream(parts).allMatch(e.line()::contains)).toList();
    }
}
