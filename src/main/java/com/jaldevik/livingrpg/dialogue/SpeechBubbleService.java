/*
 * Spawns a non-persistent TextDisplay above a speaking NPC, shows it only to the chosen players,
 * and keeps it until it expires. tryShow checks its inputs and drops older bubbles from the same
 * NPC that share a viewer. It then spawns the display already hidden and reveals it to each viewer
 * before recording it and starting the follow timer. Every two ticks that timer moves each bubble
 * to its NPC's head, despawns expired or orphaned ones, and cancels itself once none remain.
 * shutdown cancels the timer and removes all displays.
 */
package com.jaldevik.livingrpg.dialogue;

import com.jaldevik.livingrpg.LivingRPGPlugin;
import com.jaldevik.livingrpg.npc.NpcData;
import com.jaldevik.livingrpg.npc.NpcManager;
import com.jaldevik.livingrpg.util.Perf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;

/**
 * Renders NPC speech above the NPC's head using a {@link TextDisplay}. The entity is hidden
 * by default and shown only to the given receivers via {@code showEntity(plugin, entity)}.
 *
 * One NPC has at most one bubble per viewer. Displays despawn after
 * {@code dialogue.bubbles.seconds} seconds, and shutdown removes all tracked bubbles.
 */
public final class SpeechBubbleService {

    /**
     * The tag is added to every bubble entity so they can be recognised as this service's
     * displays.
     */
    public static final String BUBBLE_TAG = "livingrpg_bubble";
    /**
     * The bubble anchor sits this many blocks above the NPC's current location.
     */
    private static final double HEAD_OFFSET = 2.35;
    /**
     * Two ticks means ten position updates per second at 20 ticks per second.
     */
    private static final long FOLLOW_PERIOD_TICKS = 2L;

    private final LivingRPGPlugin plugin;
    private final NpcManager npcManager;
    /**
     * The list is modified by tryShow, tick and shutdown, always through direct calls or iterators
     * on it.
     */
    private final List<Bubble> bubbles = new ArrayList<>();
    private BukkitTask followTask;

    public SpeechBubbleService(LivingRPGPlugin plugin, NpcManager npcManager) {
        this.plugin = plugin;
        this.npcManager = npcManager;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("dialogue.bubbles.enabled", true);
    }

    /** True when speech should still be sent as chat (either bubbles are off, or also-chat is on). */
    public boolean alsoChat() {
        // With bubbles disabled this is always true, so speech falls back to chat; with both
        // defaults, speech goes to bubble and chat.
        return !enabled() || plugin.getConfig().getBoolean("dialogue.bubbles.also-chat", true);
    }

    public void show(NpcData speaker, String text, Collection<? extends Player> receivers) {
        // show ignores whether the bubble was rendered.
        tryShow(speaker, text, receivers);
    }

    /**
     * Shows a bubble for {@code receivers} and reports whether it was actually rendered, so callers
     * can fall back to chat instead of silencing the NPC.
     */
    public boolean tryShow(NpcData speaker, String text, Collection<? extends Player> receivers) {
        if (speaker == null || receivers == null || receivers.isEmpty()) return false;
        if (!enabled() || !plugin.isEnabled()) return false;
        // The text is reduced by DialogueSanitizer.plain with a limit of 300, and a blank result
        // means there is nothing to show.
        String safe = DialogueSanitizer.plain(text, 300);
        if (safe.isBlank()) return false;
        Location anchor = anchor(speaker);
        if (anchor == null || anchor.getWorld() == null) return false;
        // The display is never spawned into an unloaded chunk.
        if (!anchor.getWorld().isChunkLoaded(anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4)) return false;

        Set<UUID> viewerIds = new HashSet<>();
        for (Player player : receivers) {
            // Offline receivers and those in another world are silently left out.
            if (player != null && player.isOnline() && player.getWorld() == anchor.getWorld()) {
                viewerIds.add(player.getUniqueId());
            }
        }
        if (viewerIds.isEmpty()) return false;

        // One bubble per NPC per viewer: clear older bubbles aimed at any of these viewers.
        removeOverlapping(speaker.id(), viewerIds);

        // One-element arrays let the configure lambda report the spawned display and the
        // visibility flag, since a lambda cannot assign locals.
        final TextDisplay[] created;
        final boolean[] visibleByDefaultSupported = {true};
        try {
            created = new TextDisplay[1];
            Consumer<TextDisplay> configure = display -> {
                // The bubble is not persistent, so it is not saved with the chunk if the server
                // stops before cleanup.
                display.setPersistent(false);
                display.addScoreboardTag(BUBBLE_TAG);
                try {
                    // The display is hidden inside the spawn callback, so it is already hidden
                    // when it enters the world and no one sees it before showEntity.
                    display.setVisibleByDefault(false);
                } catch (NoSuchMethodError | UnsupportedOperationException ignored) {
                    // Without per-player visibility the bubble cannot be limited to a subset of players.
                    visibleByDefaultSupported[0] = false;
                }
                display.text(Component.text(safe, NamedTextColor.WHITE));
                display.setBillboard(Display.Billboard.CENTER);
                display.setLineWidth(200);
                display.setShadowed(true);
                display.setDefaultBackground(false);
                // An alpha of 110 out of 255 gives a semi-transparent black background.
                display.setBackgroundColor(Color.fromARGB(110, 0, 0, 0));
                display.setSeeThrough(false);
                display.setViewRange(0.5f);
                try {
                    // A two-tick teleport duration matches the follow period, so moves between
                    // updates are interpolated.
                    display.setTeleportDuration(2);
                } catch (NoSuchMethodError ignored) {
                    // Teleport interpolation is optional.
                }
            };
            created[0] = anchor.getWorld().spawn(anchor, TextDisplay.class, configure);
        } catch (RuntimeException missingDisplaySupport) {
            return false;
        }
        TextDisplay display = created[0];
        if (display == null || !display.isValid()) return false;

        // Per-player reveal is needed only when hiding worked; otherwise the bubble is already
        // visible to everyone.
        if (visibleByDefaultSupported[0]) {
            for (Player player : receivers) {
                if (player != null && viewerIds.contains(player.getUniqueId())) {
                    try {
                        player.showEntity(plugin, display);
                    } catch (NoSuchMethodError | UnsupportedOperationException e) {
                        // Fall back to a globally visible bubble so speech still renders.
                        display.setVisibleByDefault(true);
                        break;
                    }
                }
            }
        }
        // The lifetime is clamped to 1–30 seconds: 0 becomes 1, 45 becomes 30, and an unset value
        // gives 6.
        long seconds = Math.max(1, Math.min(30, plugin.getConfig().getInt("dialogue.bubbles.seconds", 6)));
        bubbles.add(new Bubble(speaker.id(), display, viewerIds, System.currentTimeMillis() + seconds * 1000L));
        ensureFollowTask();
        return true;
    }

    public void shutdown() {
        if (followTask != null) {
            followTask.cancel();
            followTask = null;
        }
        for (Bubble bubble : bubbles) {
            // Only entities that are still valid are removed; invalid ones are just dropped from
            // the list.
            if (bubble.display().isValid()) {
                bubble.display().remove();
            }
        }
        bubbles.clear();
    }

    public int activeCount() {
        return bubbles.size();
    }

    private Location anchor(NpcData speaker) {
        Location live = npcManager.currentLocation(speaker);
        // Cloning keeps the location returned by the NPC manager from being shifted by add.
        return live == null ? null : live.clone().add(0, HEAD_OFFSET, 0);
    }

    /**
     * A bubble from the same NPC is removed whole if it shares at least one viewer, so viewers not
     * in the new set lose it too; bubbles with disjoint viewer sets are kept.
     */
    private void removeOverlapping(UUID npcId, Set<UUID> viewerIds) {
        Iterator<Bubble> iterator = bubbles.iterator();
        while (iterator.hasNext()) {
            Bubble bubble = iterator.next();
            if (!bubble.npcId().equals(npcId)) continue;
            boolean overlaps = false;
            for (UUID viewer : viewerIds) {
                if (bubble.viewers().contains(viewer)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) continue;
            if (bubble.display().isValid()) {
                bubble.display().remove();
            }
            iterator.remove();
        }
    }

    private void ensureFollowTask() {
        // At most one timer exists, and none is scheduled while the plugin is disabled.
        if (followTask != null || !plugin.isEnabled()) return;
        followTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                Perf.timed("speech_bubbles", this::tick),
                FOLLOW_PERIOD_TICKS,
                FOLLOW_PERIOD_TICKS
        );
    }

    /** Keeps each bubble above its NPC and despawns anything expired or orphaned. */
    private void tick() {
        long now = System.currentTimeMillis();
        Iterator<Bubble> iterator = bubbles.iterator();
        while (iterator.hasNext()) {
            Bubble bubble = iterator.next();
            TextDisplay display = bubble.display();
            NpcData speaker = npcManager.find(bubble.npcId()).orElse(null);
            Location anchor = speaker == null ? null : anchor(speaker);
            // A bubble is stale when it expired, its entity is gone, its NPC no longer resolves,
            // or the NPC is in another world or an unloaded chunk.
            boolean stale = bubble.expiresAt() <= now
                    || !display.isValid()
                    || anchor == null
                    || anchor.getWorld() != display.getWorld()
                    || !anchor.getWorld().isChunkLoaded(anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4);
            if (stale) {
                if (display.isValid()) {
                    display.remove();
                }
                iterator.remove();
                continue;
            }
            // 0.0025 is 0.05 blocks squared, so the display is teleported only when it is more
            // than 0.05 blocks off its anchor.
            if (display.getLocation().distanceSquared(anchor) > 0.0025) {
                display.teleport(anchor);
            }
        }
        // The timer stops itself when idle, and ensureFollowTask starts it again on the next
        // bubble.
        if (bubbles.isEmpty() && followTask != null) {
            followTask.cancel();
            followTask = null;
        }
    }

    private record Bubble(UUID npcId, TextDisplay display, Set<UUID> viewers, long expiresAt) {
    }
}
