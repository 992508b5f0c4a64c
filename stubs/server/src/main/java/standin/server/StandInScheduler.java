/*
 * Bukkit's scheduler for the stand-in server: sync tasks run on the main thread at the tick they
 * are due (in order of due tick, then task id), async tasks on a thread pool; repeating tasks are
 * rescheduled after each run. A disabled plugin may not schedule (IllegalPluginAccessException),
 * and disabling a plugin cancels its tasks.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    // callSyncMethod calls, also run by the chat wait loop while an async chat event is pending.
    private final Queue<FutureTask<?>> syncCalls = new ConcurrentLinkedQueue<>();
    private final ExecutorService async;

    StandInScheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "Scheduler async thread " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.async = Executors.newCachedThreadPool(factory);
    }

    // ---- BukkitScheduler ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        FutureTask<T> future = new FutureTask<>(call);
        schedule(plugin, future, true, 0, -1);
        syncCalls.add(future);
        return future;
    }

    void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner.equals(plugin)) cancelTask(task.id);
        }
    }

    // ---- driving ----

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync,
                server.getCurrentTick() + Math.max(1, delay), period <= 0 ? -1 : period);
        tasks.put(task.id, task);
        // An async task without delay starts at once rather than at the next tick.
        if (!sync && delay <= 0) startAsync(task);
        return task;
    }

    // Runs every task due at this tick: sync ones here on the main thread, async ones on the pool.
    void tick(int currentTick) {
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (!task.cancelled && task.nextRun <= currentTick && !(task.running && !task.sync)) due.add(task);
        }
        due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.sync) {
                runSync(task, currentTick);
            } else {
                startAsync(task);
            }
        }
    }

    private void runSync(Task task, int currentTick) {
        task.running = true;
        try {
            task.runnable.run();
        } catch (Throwable throwable) {
            server.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                    + " generated an exception", throwable);
        } finally {
            task.running = false;
        }
        finish(task, currentTick);
    }

    private void startAsync(Task task) {
        task.running = true;
        async.execute(() -> {
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                server.getLogger().log(Level.WARNING, "Plugin " + task.owner.getName()
                        + " generated an exception while executing task " + task.id, throwable);
            } finally {
                task.running = false;
                finish(task, server.getCurrentTick());
            }
        });
    }

    private void finish(Task task, int currentTick) {
        if (task.period > 0 && !task.cancelled) {
            task.nextRun = Math.max(task.nextRun + task.period, currentTick + 1);
        } else {
            tasks.remove(task.id, task);
        }
    }

    // Runs the pending callSyncMethod calls now (main thread only).
    void runSyncCalls() {
        FutureTask<?> call;
        while ((call = syncCalls.poll()) != null) call.run();
    }

    void shutdown() {
        for (Task task : tasks.values()) task.cancelled = true;
        tasks.clear();
        syncCalls.clear();
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;
        volatile boolean running;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
            cancelled = true;
            if (runnable instanceof Future<?> future) future.cancel(false);
        }
    }
}
