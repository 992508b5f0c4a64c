/*
 * What the justice and reputation job tests need from the stand-in server, as a user gets it: a
 * settlement built by an op with /lrpg npc settlement, players placed on open ground beside it,
 * and the justice guards standing near a player (read from the console's entities list).
 */
package com.jaldevik.livingrpg.justice;

import java.nio.file.Path;
import java.util.List;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import standin.server.StandInServer;

public final class Village {

    private Village() {
    }

    /**
     * Starts the server, lets the op Alex (in English) build a settlement of at least four NPCs at
     * 0 65 0 and waits for it.
     */
    public static StandInServer start(Path runDir) {
        StandInServer server = StandIn.start(runDir);
        StandIn.config(server, runDir, "min-npcs: 2", "min-npcs: 4");
        StandIn.join(server, "Alex", true);
        String said = StandIn.tickUntil(server, StandIn.text(server.run("Alex: /lrpg npc settlement")),
                "Settlement created", 100, 20);
        if (!said.contains("Settlement created")) {
            server.stop();
            throw new IllegalStateException("No settlement was built: " + said);
        }
        return server;
    }

    /** A new non-op player in English, standing on open ground at x z beside the settlement. */
    public static void join(StandInServer server, String name, int x, int z) {
        StandIn.join(server, name, false);
        server.run(name + ": tp " + x + " 65 " + z);
    }

    /** The short ids of the justice guards within 10 blocks of the player. */
    public static List<String> guardsNear(StandInServer server, String player) {
        return guardsNear(server, player, 10);
    }

    /** The short ids of the justice guards within the given distance of the player. */
    public static List<String> guardsNear(StandInServer server, String player, double distance) {
        List<Seen> all = StandIn.entities(server, null);
        Seen at = all.stream().filter(e -> player.equals(e.name()) && e.type().equals("PLAYER")).findFirst().orElseThrow();
        return all.stream()
                .filter(e -> e.type().equals("WITHER_SKELETON") && "Dark Guard".equals(e.name()))
                .filter(e -> e.world().equals(at.world()) && e.distance(at.x(), at.z()) <= distance)
                .map(Seen::id)
                .toList();
    }
}
