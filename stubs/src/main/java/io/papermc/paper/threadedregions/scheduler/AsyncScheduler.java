// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks on a pool of their own threads, timed in real time. */
public class AsyncScheduler {
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final java.util.List<Async> tasks = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final class Async implements ScheduledTask {
        final Plugin plugin;
        volatile ScheduledFuture<?> future;
        volatile boolean cancelled;
        /** A repeating task's first delay in milliseconds and its body, for skip; -1 for one-shot tasks. */
        long delayMillis = -1;
        Runnable body;

        Async(Plugin plugin) { this.plugin = plugin; }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public void cancel() { cancelled = true; if (future != null) future.cancel(false); tasks.remove(this); }
        @Override public boolean isCancelled() { return cancelled; }

        Runnable wrap(Consumer<ScheduledTask> body) {
            return () -> {
                try {
                    if (!cancelled) body.accept(this);
                } catch (Throwable failure) {
                    System.out.println("[Server] Async task of " + plugin.getName() + " threw: " + failure);
                }
            };
        }
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Async async = new Async(plugin);
        async.future = pool.schedule(async.wrap(task), 0, TimeUnit.MILLISECONDS);
        return async;
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        Async async = new Async(plugin);
        tasks.add(async);
        async.future = pool.schedule(async.wrap(task), delay, unit);
        return async;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        Async async = new Async(plugin);
        tasks.add(async);
        async.delayMillis = unit.toMillis(delay);
        async.body = async.wrap(task);
        async.future = pool.scheduleAtFixedRate(async.body, delay, period, unit);
        return async;
    }

    /** The console's skip: each repeating task first due within this many milliseconds runs once now, as if that time had passed. */
    public void skip(long millis) throws Exception {
        for (Async task : tasks) {
            if (!task.cancelled && task.delayMillis >= 0 && task.delayMillis <= millis) pool.submit(task.body).get();
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Async task : tasks) if (task.plugin == plugin) task.cancel();
    }
}
