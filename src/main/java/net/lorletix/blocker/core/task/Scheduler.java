package net.lorletix.blocker.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Paper's schedulers behind short names: the global region, the entity's own scheduler and the
 * async one. Global and entity delays are in ticks, async delays in milliseconds. The same calls
 * work on Paper and on Folia.
 */
public final class Scheduler {

    private final Plugin plugin;
    private final boolean folia;
    /** Set by cancelAll: entity tasks have no per-plugin cancel, so they stop themselves. */
    private volatile boolean stopped;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    public ScheduledTask global(Runnable task) {
        return Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    /** Paper wants at least one tick of delay. */
    public ScheduledTask globalLater(Runnable task, long ticks) {
        return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, ticks));
    }

    public ScheduledTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1, delayTicks), Math.max(1, periodTicks));
    }

    /** Null when the entity is no longer in the world: the task will not run. */
    public ScheduledTask entity(Entity entity, Runnable task) {
        return entity.getScheduler().run(plugin, guarded(task), null);
    }

    public ScheduledTask entityLater(Entity entity, Runnable task, long ticks) {
        return entity.getScheduler().runDelayed(plugin, guarded(task), null, Math.max(1, ticks));
    }

    public ScheduledTask entityTimer(Entity entity, Runnable task, long delayTicks, long periodTicks) {
        return entity.getScheduler().runAtFixedRate(plugin, guarded(task), null,
                Math.max(1, delayTicks), Math.max(1, periodTicks));
    }

    public ScheduledTask async(Runnable task) {
        return Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /** Milliseconds, not ticks. */
    public ScheduledTask asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                delayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops every task of the plugin, the entity ones at their next run. */
    public void cancelAll() {
        stopped = true;
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }

    public boolean isFolia() {
        return folia;
    }

    private Consumer<ScheduledTask> guarded(Runnable task) {
        return t -> {
            if (stopped) {
                t.cancel();
                return;
            }
            task.run();
        };
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
