/*
 * Turns Bukkit move events that change position into MoveSamples and runs the movement checks on
 * them. A move's sample goes into the position trail and, once a previous move exists, into the
 * rotation history. Then the checks run, and then the ground/air state, peak height, vertical
 * speed and last move are updated. A snapshot is requested after each processed move. Arm-swing
 * animations are recorded as click timestamps.
 */
package net.lorletix.blocker.listener;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Feeds movement and arm swings from Bukkit events instead of packets.
 */
public final class FallbackMoveListener implements Listener {

    private final BlockerCore core;

    public FallbackMoveListener(BlockerCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Pure head turns with an unchanged position return here, so they are never sampled,
        // trailed or counted.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }
        Player player = event.getPlayer();
        Tracked data = core.players().of(player);
        if (data == null || data.exemptByPermission()) {
            return;
        }
        long now = System.currentTimeMillis();
        MoveSample last = data.lastMove();
        // The first move has no previous time and is given 50 ms, one tick at 20 ticks per second.
        MoveSample move = new MoveSample(
                from.getX(), from.getY(), from.getZ(),
                to.getX(), to.getY(), to.getZ(),
                to.getYaw(), to.getPitch(),
                from.getYaw(), from.getPitch(),
                onGroundOf(player), true, true,
                now, last == null ? 50L : now - last.time());
        // Every positional move is trailed, the first included; the combat listener reads a
        // victim's trail for reach compensation.
        data.trail().add(to.getX(), to.getY(), to.getZ(), now);
        if (last != null) {
            // Recorded before the checks run so they see this turn.
            data.rotations().add(move.yawDelta(), move.pitchDelta());
        }

        // Checks need a previous move to compare against.
        Environment env = data.environment();
        if (last != null) {
            String world = env.world();
            for (MovementCheck check : core.checks().movement()) {
                if (!core.engine().shouldRun(data, check, world, now)) {
                    continue;
                }
                Violation violation;
                try {
                    violation = check.inspect(data, move, env);
                } catch (Throwable throwable) {
                    core.errors().note("check " + check.id(), "exception while inspecting: " + throwable);
                    continue;
                }
                core.engine().submit(data, check, violation);
            }
        }

        // Ground state comes from the last environment snapshot rather than the event, and is
        // applied after the checks so they see the state before this move.
        if (env.onGround()) {
            data.touchedGround(to.getY(), now);
        } else {
            // Each airborne move adds one air tick, and peakY keeps the highest Y reached while
            // airborne.
            data.airTicks(data.airTicks() + 1);
            if (to.getY() > data.peakY()) {
                data.peakY(to.getY());
            }
        }
        // Only steady moves update the previous vertical speed, so irregular moves do not become
        // the baseline.
        if (move.steady()) {
            data.previousDy(move.verticalPerTick());
        }
        // Stored last so the checks above compared this move with the one before it.
        data.lastMove(move);
        data.requestSnapshot();
    }

    private static boolean onGroundOf(Player player) {
        // Uses the server's ground state.
        return player.isOnGround();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnimation(PlayerAnimationEvent event) {
        // Only arm swings count as clicks; other animation types are ignored.
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
            return;
        }
        Tracked data = core.players().of(event.getPlayer());
        if (data == null || data.exemptByPermission()) {
            return;
        }
        data.clicks().add(System.currentTimeMillis());
    }
}
