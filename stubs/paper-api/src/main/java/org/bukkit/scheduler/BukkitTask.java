/*
 * Stand-in of Bukkit's BukkitTask for the stand-in server, which implements it: a scheduled task
 * that can be cancelled before or between its runs.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
