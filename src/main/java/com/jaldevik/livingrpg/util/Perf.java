/*
 * Measures how long named pieces of work take and keeps, for each name, a rolling five-minute
 * history of total time, call count and peak. Work is timed either by wrapping a Runnable with
 * timed, or by instrumentListeners, which swaps each of a plugin's Bukkit event registrations for
 * one whose executor times the original call. Both paths end in record, which files each duration
 * into a shared concurrent map of per-name Stat buffers keyed by wall-clock second. snapshot reads
 * those buffers back as one-minute and five-minute figures sorted by load, and reset empties the
 * map.
 */
package com.jaldevik.livingrpg.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Lightweight profiler: per onderdeel een rolling 5-minuten venster van tijd, aantal en piek. */
public final class Perf {

    private static final int WINDOW_SECONDS = 300;
    /**
     * One Stat per name, shared by every thread that records; entries are never removed except by
     * reset.
     */
    private static final Map<String, Stat> STATS = new ConcurrentHashMap<>();

    private Perf() { }

    /** Wikkelt een runnable: tijd wordt op naam geregistreerd. */
    public static Runnable timed(String name, Runnable task) {
        return () -> {
            long start = System.nanoTime();
            // The duration is recorded in finally, so a task that throws is still measured before
            // the exception propagates.
            try { task.run(); } finally { record(name, System.nanoTime() - start); }
        };
    }

    public static void record(String name, long nanos) {
        // A null name or a negative duration is dropped silently rather than stored.
        if (name == null || nanos < 0L) return;
        // computeIfAbsent creates the Stat for a new name atomically, so two threads recording the
        // same name at once share one buffer.
        STATS.computeIfAbsent(name, ignored -> new Stat())
                .add(nanos, System.currentTimeMillis() / 1000L);
    }

    public static void reset() {
        STATS.clear();
    }

    /**
     * Wikkelt alle listeners van jouw plugin zodat elke event-handler op naam is te meten. Overgeslagen
     * listeners draaien ongewijzigd.
     *
     * @return het aantal geïnstrumenteerde listeners
     */
    public static int instrumentListeners(Plugin plugin) {
        int wrapped = 0;
        for (org.bukkit.event.HandlerList handlerList : org.bukkit.event.HandlerList.getHandlerLists()) {
            for (org.bukkit.plugin.RegisteredListener listener : handlerList.getRegisteredListeners()) {
                // Only registrations owned by exactly this plugin instance are touched; other
                // plugins' listeners keep their executors.
                if (listener.getPlugin() != plugin) continue;
                // Skipping already-wrapped executors lets this be called again without timing a
                // listener twice.
                if (listener.getExecutor() instanceof TimedExecutor) continue;
                TimedExecutor timed = new TimedExecutor(listener);
                // The replacement keeps the listener, priority and owner and sets ignoreCancelled
                // false, because the wrapped delegate's own callEvent still applies the original
                // cancelled-event filter.
                org.bukkit.plugin.RegisteredListener replacement = new org.bukkit.plugin.RegisteredListener(
                        listener.getListener(), timed, listener.getPriority(), plugin, false);
                handlerList.unregister(listener);
                handlerList.register(replacement);
                wrapped++;
            }
        }
        return wrapped;
    }

    /** Wikkelt een echte Bukkit-listener-aanroep en rapporteert die als een event-regel. */
    private static final class TimedExecutor implements org.bukkit.plugin.EventExecutor {

        private final org.bukkit.plugin.RegisteredListener delegate;
        private final String prefix;
        /**
         * One name per event class this handler has been called with (a handler of a parent event
         * also gets its subclasses), built on first sight of the class.
         */
        private final Map<Class<?>, String> names = new ConcurrentHashMap<>();

        private TimedExecutor(org.bukkit.plugin.RegisteredListener delegate) {
            this.delegate = delegate;
            org.bukkit.event.Listener listener = delegate.getListener();
            String simple = listener.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the text after the last dot of the
            // full name is used instead, e.g. "com.x.Foo$1" becomes "Foo$1".
            if (simple.isEmpty()) {
                String full = listener.getClass().getName();
                simple = full.substring(full.lastIndexOf('.') + 1);
            }
            this.prefix = "event:" + simple + ".";
        }

        @Override
        public void execute(org.bukkit.event.Listener listener, org.bukkit.event.Event event) throws org.bukkit.event.EventException {
            long start = System.nanoTime();
            try {
                // Calling the original registration runs its executor and filters, so behaviour is
                // the same as before wrapping.
                delegate.callEvent(event);
            } finally {
                // Gives names such as "event:Foo.PlayerJoinEvent".
                String n = names.computeIfAbsent(event.getClass(), type -> prefix + type.getSimpleName());
                record(n, System.nanoTime() - start);
            }
        }
    }

    /** Eén venster-meting: gemiddelde/piek in ms, aantal aanroepen en ms per seconde. */
    public record Window(double avgMs, double peakMs, long calls, double msPerSecond) { }

    /** Eén regel voor uitlezing: naam plus 1-min en 5-min waarden. */
    public record Line(String name, Window oneMinute, Window fiveMinutes) { }

    public static List<Line> snapshot() {
        long nowSec = System.currentTimeMillis() / 1000L;
        List<Line> lines = new ArrayList<>();
        for (Map.Entry<String, Stat> entry : STATS.entrySet()) {
            Window one = entry.getValue().window(nowSec, 60);
            Window five = entry.getValue().window(nowSec, WINDOW_SECONDS);
            // Names with no calls in the last five minutes are hidden from the result but stay in
            // the map.
            if (five.calls() == 0L) continue;
            lines.add(new Line(entry.getKey(), one, five));
        }
        // reversed applies to the whole chain, so both keys sort descending: heaviest one-minute
        // load first, ties broken by five-minute load.
        lines.sort(Comparator.comparingDouble((Line line) -> line.oneMinute().msPerSecond())
                .thenComparingDouble(line -> line.fiveMinutes().msPerSecond())
                .reversed());
        return lines;
    }

    /** Circulaire buffer per seconde over het venster; oudere seconden worden overschreven. */
    private static final class Stat {

        /**
         * Tags each slot with the absolute second it holds, so a slot can be told apart from one
         * left over from 300 seconds earlier.
         */
        private final long[] second = new long[WINDOW_SECONDS];
        private final long[] sum = new long[WINDOW_SECONDS];
        private final long[] count = new long[WINDOW_SECONDS];
        private final long[] peak = new long[WINDOW_SECONDS];

        private synchronized void add(long nanos, long nowSec) {
            // Seconds 1000 and 1300 both map to slot 100; floorMod keeps the index non-negative.
            int idx = (int) Math.floorMod(nowSec, (long) WINDOW_SECONDS);
            // A slot tagged with an older second is reset before use, which is how the buffer
            // forgets data past the window.
            if (second[idx] != nowSec) {
                second[idx] = nowSec;
                sum[idx] = 0L;
                count[idx] = 0L;
                peak[idx] = 0L;
            }
            sum[idx] += nanos;
            count[idx]++;
            if (nanos > peak[idx]) peak[idx] = nanos;
        }

        /**
         * secs must not exceed WINDOW_SECONDS; longer spans would revisit slots and only the
         * matching tags would count.
         */
        private synchronized Window window(long nowSec, int secs) {
            long totalNs = 0L;
            long totalCount = 0L;
            long maxNs = 0L;
            for (int i = 0; i < secs; i++) {
                long sec = nowSec - i;
                int idx = (int) Math.floorMod(sec, (long) WINDOW_SECONDS);
                // Slots never written or overwritten by a different second are skipped, so gaps
                // add nothing.
                if (second[idx] != sec) continue;
                totalNs += sum[idx];
                totalCount += count[idx];
                if (peak[idx] > maxNs) maxNs = peak[idx];
            }
            double avgMs = totalCount == 0L ? 0D : (totalNs / 1_000_000D) / totalCount;
            double peakMs = maxNs / 1_000_000D;
            // Divides by the full span, not by seconds with data: 30 calls totalling 600 ms in the
            // last minute give avg 20 ms and 10 ms/s over 60 s, but 2 ms/s over 300 s.
            double msPerSec = (totalNs / 1_000_000D) / secs;
            return new Window(avgMs, peakMs, totalCount, msPerSec);
        }
    }
}
