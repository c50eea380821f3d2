// Stand-in of the Paper server API (stubs/): written from the plugin's calls, not Paper's code.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Tasks that follow one entity: run on the main thread while it is valid, retired when it goes. */
public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }
    public boolean execute(Plugin plugin, Runnable task, Runnable retired, long delay) {
        return runDelayed(plugin, t -> task.run(), retired, delay) != null;
    }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        return entity.isValid() ? Server.get().getGlobalRegionScheduler().add(plugin, task, entity, retired, delay, 0) : null;
    }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        return entity.isValid() ? Server.get().getGlobalRegionScheduler().add(plugin, task, entity, retired, delay, period) : null;
    }
}
