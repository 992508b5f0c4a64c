/*
 * What the NPC and structure job tests read from the stand-in server: the NPC-shaped entities of a
 * world, the block counts of a box as the console shows them, the material at one position and
 * where a block of some kind is.
 */
package com.jaldevik.livingrpg.npc;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.bukkit.Bukkit;
import org.bukkit.World;
import standin.server.StandInServer;

public final class JobWorld {

    private JobWorld() {
    }

    /** The NPC-shaped entities (villagers and piglins) of a world. */
    public static List<Seen> npcs(StandInServer server, String world) {
        return StandIn.entities(server, world, "VILLAGER", "PIGLIN");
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
}
