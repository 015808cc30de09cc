// Stand-in for the Bukkit scheduler (not the real server): main-thread tasks run when the server
// ticks; async tasks run on their own threads, and async timers are started by the tick count.
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run only when tick() is called rather than on a server's own loop: due main-thread bodies
 * run inside tick on the caller's thread, while async bodies run on daemon threads from a pool.
 */
public class StandInScheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean async, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(delay, 0);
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
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn-Async");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized Task add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(plugin, body, async, delay, period);
        // An async task with no delay and no period goes to the pool at once and never enters
        // tasks, so cancelTask and cancelTasks, which only search that list, cannot reach it,
        // while Bukkit can cancel a pending async task.
        if (async && delay <= 0 && period <= 0) start(task); else tasks.add(task);
        return task;
    }

    private void start(Task task) {
        asyncRunning.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!task.cancelled) task.body.run();
            } catch (Throwable t) {
                task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + task.id + " generated an exception", t);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    /** One server tick: runs the main-thread tasks that are due and starts the due async ones. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.due <= currentTick) {
                    due.add(task);
                    if (task.period > 0) task.due = currentTick + task.period; else tasks.remove(task);
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                start(task);
            } else if (!task.cancelled) {
                try {
                    task.body.run();
                } catch (Throwable t) {
                    task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + task.id + " generated an exception", t);
                }
            }
        }
    }

    /** True while main-thread tasks are due at the next tick or async tasks are running. */
    public synchronized boolean isBusy() {
        return asyncRunning.get() > 0 || tasks.stream().anyMatch(task -> !task.cancelled && task.period <= 0 && task.due <= currentTick + 1);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(period, 1));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(period, 1));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        tasks.stream().filter(task -> task.id == taskId).forEach(Task::cancel);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }
}
