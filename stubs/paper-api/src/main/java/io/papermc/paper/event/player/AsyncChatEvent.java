/*
 * Stand-in of Paper's AsyncChatEvent for the stand-in server: a player's chat line, normally fired
 * off the main thread (async true). The plugin also checks for this class by name to tell a Paper
 * server. The chat renderer of the real event is left out.
 */
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class AsyncChatEvent extends AbstractChatEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message,
                          Component originalMessage, SignedMessage signedMessage) {
        super(async, player, viewers, message, originalMessage, signedMessage);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
