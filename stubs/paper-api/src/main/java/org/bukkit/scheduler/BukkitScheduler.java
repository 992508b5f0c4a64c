/*
 * Stand-in of Bukkit's BukkitScheduler for the stand-in server, which implements it: runs a
 * plugin's tasks on the main thread after a delay in ticks, optionally repeating, or on another
 * thread. Scheduling for a disabled plugin throws IllegalPluginAccessException.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    // On the main thread at the next tick.
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    // First run after delay ticks, then every period ticks until cancelled.
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    // Calls the task on the main thread; the future completes with its result.
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
