/*
 * Holds the plugin's permission node names in one place and groups the administrative ones, so a
 * sender can be tested for any admin right with a single call.
 */
package com.jaldevik.livingrpg.util;

import java.util.List;

import org.bukkit.command.CommandSender;

public final class Permissions {

    public static final String USE = "livingrpg.use";
    public static final String PLAYER = "livingrpg.player";
    public static final String QUESTS = "livingrpg.quests";
    public static final String JUSTICE_BYPASS = "livingrpg.justice.bypass";

    public static final String ADMIN = "livingrpg.admin";
    public static final String ADMIN_REPAIR = "livingrpg.admin.repair";
    public static final String ADMIN_CLEAR = "livingrpg.admin.clear";
    public static final String ADMIN_GROQ = "livingrpg.admin.groq";
    public static final String ADMIN_GENERATE = "livingrpg.admin.generate";
    public static final String ADMIN_NPC = "livingrpg.admin.npc";
    public static final String ADMIN_RELOAD = "livingrpg.admin.reload";
    public static final String ADMIN_DATABASE = "livingrpg.admin.database";

    /**
     * Includes the umbrella node and every admin sub-node; a new admin node needs adding here or
     * hasAnyAdmin will ignore it.
     */
    public static final List<String> ADMIN_NODES = List.of(
            ADMIN,
            ADMIN_REPAIR,
            ADMIN_CLEAR,
            ADMIN_GROQ,
            ADMIN_GENERATE,
            ADMIN_NPC,
            ADMIN_RELOAD,
            ADMIN_DATABASE);

    private Permissions() { }

    /**
     * Checks each node directly in list order and returns at the first match, so holding only a
     * single sub-node such as the NPC one already counts as admin, without relying on parent-node
     * inheritance.
     */
    public static boolean hasAnyAdmin(CommandSender sender) {
        for (String node : ADMIN_NODES) {
            if (sender.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }
}
