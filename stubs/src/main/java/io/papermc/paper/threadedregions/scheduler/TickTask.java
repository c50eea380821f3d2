// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** A task of the main thread's tick loop (global region or one entity), run when its tick comes. */
public final class TickTask implements ScheduledTask {
    final Plugin plugin;
    final Consumer<ScheduledTask> body;
    final Entity entity;
    final Runnable retired;
    final long period;
    long due;
    private volatile boolean cancelled;

    TickTask(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long due, long period) {
        this.plugin = plugin; this.body = body; this.entity = entity; this.retired = retired; this.due = due; this.period = period;
    }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public void cancel() { cancelled = true; }
    @Override public boolean isCancelled() { return cancelled; }
}
