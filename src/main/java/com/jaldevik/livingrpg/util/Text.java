/*
 * Small text helpers shared by messages and commands. color turns the '&' colour and format codes
 * used by every message (&a, &7, &l, &r...) into the '§' codes Minecraft shows, through Bukkit's
 * ChatColor. shortId gives the
 * 8-character prefix of an id, the form players type back into commands that accept an id
 * prefix; shorter ids come back whole and a missing id as "-".
 */
package com.jaldevik.livingrpg.util;

import java.util.UUID;

import org.bukkit.ChatColor;

public final class Text {
    private static final int SHORT_ID_LENGTH = 8;

    private Text() {
    }

    /** "&aHi &&b" becomes "§aHi &§b"; an '&' not followed by a code stays as it is. */
    public static String color(String text) {
        return text == null ? "" : ChatColor.translateAlternateColorCodes('&', text);
    }

    public static String shortId(UUID id) {
        return id == null ? "-" : shortId(id.toString());
    }

    public static String shortId(String id) {
        if (id == null) return "-";
        return id.length() <= SHORT_ID_LENGTH ? id : id.substring(0, SHORT_ID_LENGTH);
    }
}
