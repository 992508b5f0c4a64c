/*
 * Stand-in of Bukkit's Player for the stand-in server, which implements it: an online player.
 * Adds to HumanEntity the chat, title, sound, experience, compass, visibility and inventory-sync
 * members the plugin calls, the adventure Audience (sendMessage(Component)) and the Spigot part
 * that sends BungeeCord components to a chat position (action bar).
 */
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, Audience {

    // Sends the text as if the player typed it (commands start with '/').
    void chat(String message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void giveExp(int amount);

    void setCompassTarget(Location location);

    Location getCompassTarget();

    boolean canSee(Player player);

    // Undoes a hide by the same plugin, or shows an entity that is not visible by default.
    void showEntity(Plugin plugin, Entity entity);

    // Resends the whole inventory to the client.
    void updateInventory();

    Spigot spigot();

    // The Spigot side of a player, implemented by the server.
    abstract class Spigot {

        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
