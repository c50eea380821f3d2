// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** The main thread's tasks; the server calls tick() once per tick. Entity tasks live here too. */
public class GlobalRegionScheduler {
    private final List<TickTask> tasks = new CopyOnWriteArrayList<>();
    private long tick;

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1); }
    public void execute(Plugin plugin, Runnable task) { run(plugin, t -> task.run()); }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return add(plugin, task, null, null, delay, 0); }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        return add(plugin, task, null, null, delay, period);
    }
    public void cancelTasks(Plugin plugin) {
        for (TickTask task : tasks) if (task.plugin == plugin) task.cancel();
        tasks.removeIf(TickTask::isCancelled);
    }

    TickTask add(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long delay, long period) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        TickTask task = new TickTask(plugin, body, entity, retired, tick + delay, period);
        tasks.add(task);
        return task;
    }

    /** Runs what is due; a task of an entity that has gone is retired instead. */
    public void tick() {
        tick++;
        for (TickTask task : tasks) {
            if (task.isCancelled()) { tasks.remove(task); continue; }
            if (task.entity != null && !task.entity.isValid()) {
                tasks.remove(task);
                if (task.retired != null) task.retired.run();
                continue;
            }
            if (task.due > tick) continue;
            try {
                task.body.accept(task);
            } catch (Throwable failure) {
                System.out.println("[Server] Task of " + task.plugin.getName() + " threw: " + failure);
                failure.printStackTrace(System.out);
            }
            if (task.period > 0 && !task.isCancelled()) task.due = tick + task.period;
            else tasks.remove(task);
        }
    }
}
