/*
 * Decides whether one more AI request may start. A request needs a free slot under the
 * concurrency cap, room in the global one-minute window and, when it belongs to a player, room in
 * that player's one-minute window and daily allowance. Every granted request is counted at once and
 * must be handed back with release when it ends. pauseFor refuses every request until a moment in
 * the future, for servers that answered "too many requests". All methods lock the instance, so
 * the main thread and async workers can share it.
 */
package com.jaldevik.livingrpg.dialogue;

import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class DialogueRateLimiter {
    private static final long WINDOW_MILLIS = 60_000L;

    /**
     * A per-minute or daily limit of 0 means no limit of that kind; the caller keeps maxConcurrent
     * at least 1.
     */
    record Limits(int perPlayerPerMinute, int globalPerMinute, int maxConcurrent, int dailyPerPlayer) {
    }

    private final Clock clock;
    /** Start times of the requests granted in the last minute, oldest first. */
    private final Deque<Long> globalWindow = new ArrayDeque<>();
    private final Map<UUID, Deque<Long>> playerWindows = new HashMap<>();
    /** Requests granted per player on dailyDate; cleared when the date changes. */
    private final Map<UUID, Integer> dailyCounts = new HashMap<>();
    private LocalDate dailyDate;
    private int running;
    private long pausedUntil;

    DialogueRateLimiter() {
        this(Clock.systemDefaultZone());
    }

    DialogueRateLimiter(Clock clock) {
        this.clock = clock;
    }

    /**
     * Grants a request and counts it, or refuses without counting anything. A null player id
     * (ambient lines, name suggestions) is checked against the global limits only.
     */
    synchronized boolean tryAcquire(UUID playerId, Limits limits) {
        long now = clock.millis();
        if (now < pausedUntil) return false;
        if (running >= limits.maxConcurrent()) return false;
        trim(globalWindow, now);
        if (limits.globalPerMinute() > 0 && globalWindow.size() >= limits.globalPerMinute()) return false;

        Deque<Long> playerWindow = null;
        if (playerId != null) {
            LocalDate today = LocalDate.now(clock);
            if (!today.equals(dailyDate)) {
                dailyDate = today;
                dailyCounts.clear();
            }
            int daily = dailyCounts.getOrDefault(playerId, 0);
            if (limits.dailyPerPlayer() > 0 && daily >= limits.dailyPerPlayer()) return false;
            playerWindow = playerWindows.get(playerId);
            if (playerWindow != null) {
                trim(playerWindow, now);
                if (limits.perPlayerPerMinute() > 0 && playerWindow.size() >= limits.perPlayerPerMinute()) return false;
            }
        }

        running++;
        globalWindow.addLast(now);
        if (playerId != null) {
            if (playerWindow == null) {
                playerWindow = new ArrayDeque<>();
                playerWindows.put(playerId, playerWindow);
            }
            playerWindow.addLast(now);
            dailyCounts.merge(playerId, 1, Integer::sum);
            // Windows of players who stopped talking are dropped so the map does not grow forever.
            if (playerWindows.size() > 256) {
                playerWindows.values().removeIf(window -> {
                    trim(window, now);
                    return window.isEmpty();
                });
            }
        }
        return true;
    }

    /** Ends one granted request; an extra call never drives the count below zero. */
    synchronized void release() {
        if (running > 0) running--;
    }

    /** Refuses every request for the given time; a longer pause already running is kept. */
    synchronized void pauseFor(long millis) {
        if (millis <= 0) return;
        pausedUntil = Math.max(pausedUntil, clock.millis() + millis);
    }

    private static void trim(Deque<Long> window, long now) {
        while (!window.isEmpty() && window.peekFirst() <= now - WINDOW_MILLIS) {
            window.removeFirst();
        }
    }
}
