/*
 * Starts and ends per-player tracking. start registers tracked data with its exemption flag, ping
 * and score decay, opens the join exemption window and attaches packet handling. It also schedules
 * a repeating snapshot task, kept in snapshots by player id, and a delayed brand call. The
 * snapshot task refreshes the environment, ping, inside-block counter and suite suspension mask.
 * stop cancels that task and removes the player from the packet, player, alert, control and
 * message components.
 */
package net.lorletix.blocker.listener;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.exempt.ExemptReason;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.EnvironmentScanner;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ConnectionListener implements Listener {

    private final BlockerCore core;
    /**
     * Holds at most one repeating snapshot task per player id; running() reports its size.
     */
    private final Map<UUID, ScheduledTask> snapshots = new ConcurrentHashMap<>();

    public ConnectionListener(BlockerCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        start(event.getPlayer());
    }

    /** Begin tracking a player. */
    public void start(Player player) {
        Tracked data = core.players().add(player);
        data.exemptByPermission(core.fullyExempt(player));
        data.ping(player.getPing());
        data.score().decayPerMinute(core.settings().scoreDecayPerMinute());

        // Opened right after registration so the first moves after joining fall inside the
        // configured join exemption.
        data.exemptions().open(ExemptReason.JOIN, core.settings().exemptWindow(ExemptReason.JOIN));

        core.packets().attach(player);

        long period = core.settings().snapshotPeriodTicks();
        // The timer first fires after one period and then repeats every period; a null task is not
        // stored, so stop has nothing to cancel for that player.
        ScheduledTask task = core.scheduler().entityTimer(player,
                () -> snapshot(player, data), period, period);
        if (task != null) {
            snapshots.put(player.getUniqueId(), task);
        }

        // Runs 40 ticks after joining, two seconds at the normal 20 ticks per second.
        core.scheduler().entityLater(player, () -> core.license().brand(player), 40L);
    }

    private void snapshot(Player player, Tracked data) {
        if (!player.isOnline()) return;
        // The scan proceeds only when claimSnapshot succeeds; the fallback move listener calls
        // requestSnapshot after each processed move.
        if (!data.claimSnapshot()) return;
        try {
            Environment env = EnvironmentScanner.scan(player, player.getWorld().getFullTime());
            data.environment(env);
            data.ping(env.ping());
            // Counts consecutive snapshots spent inside a block and resets to 0 on the first one
            // that is not.
            data.insideBlockTicks(env.insideBlock() ? data.insideBlockTicks() + 1 : 0);

            // With no suite rules the mask is 0 without asking the suite.
            data.suiteSuspended(core.suite().hasRules() ? core.suite().suspensionMask(player) : 0);
        } catch (Throwable throwable) {
            core.errors().note("world snapshot", "failed: " + throwable);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        stop(event.getPlayer().getUniqueId());
    }

    public void stop(UUID id) {
        // Removed before cancelling, so the id leaves the map even if cancel throws.
        ScheduledTask task = snapshots.remove(id);
        if (task != null) {
            try {
                task.cancel();
            } catch (Exception ignored) {
                // cancelling is best effort
            }
        }
        core.packets().detach(id);
        core.players().remove(id);
        core.alerts().forget(id);
        core.control().forget(id);
        core.messages().forget(id);
    }

    public void stopAll() {
        // ConcurrentHashMap iteration tolerates the removals stop makes; only ids with a stored
        // task are stopped here.
        for (UUID id : snapshots.keySet()) {
            stop(id);
        }
        snapshots.clear();
    }

    public int running() {
        return snapshots.size();
    }
}
