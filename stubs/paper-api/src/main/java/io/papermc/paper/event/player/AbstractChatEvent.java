/*
 * Stand-in of Paper's AbstractChatEvent for the stand-in server: a chat line a player sent. It
 * holds the audiences that will see it, the message as it stands (listeners may replace it), the
 * message as first sent, and the signed message with the plain text the player typed.
 * Cancelling keeps the line from being shown.
 */
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private final Component originalMessage;
    private final SignedMessage signedMessage;
    private Component message;
    private boolean cancelled;

    protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, Component message,
                                Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
        this.originalMessage = originalMessage;
        this.signedMessage = signedMessage;
    }

    // Mutable: listeners may add or remove audiences.
    public final Set<Audience> viewers() {
        return viewers;
    }

    public final Component message() {
        return message;
    }

    public final void message(Component message) {
        this.message = message;
    }

    public final Component originalMessage() {
        return originalMessage;
    }

    public final SignedMessage signedMessage() {
        return signedMessage;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
