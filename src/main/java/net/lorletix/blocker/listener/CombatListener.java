/*
 * Measures each melee hit a tracked player lands and hands the measurement to the combat checks.
 * onDamage drops hits from projectiles, non-player damagers, and untracked or permission-exempt
 * attackers. build then turns the hit into an AttackSample holding eye position, look direction,
 * target box, raw and lag-compensated distance, line of sight and timing. Each combat check that
 * the engine lets run inspects the sample, and its result goes back to the engine. Errors while
 * measuring or inspecting are noted to the error log and never escape the handler.
 */
package net.lorletix.blocker.listener;

import java.util.Locale;

import net.lorletix.blocker.BlockerCore;
import net.lorletix.blocker.check.CombatCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.check.combat.AttackSample;
import net.lorletix.blocker.player.PositionTrail;
import net.lorletix.blocker.player.Tracked;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class CombatListener implements Listener {

    private final BlockerCore core;

    public CombatListener(BlockerCore core) {
        this.core = core;
    }

    /**
     * MONITOR with ignoreCancelled means only hits that survived every other handler are measured,
     * and nothing here changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Projectile hits are not melee attacks; leave them alone.
        if (event.getDamager() instanceof Projectile) {
            return;
        }
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }
        Entity target = event.getEntity();
        Tracked data = core.players().of(attacker);
        if (data == null || data.exemptByPermission()) {
            return;
        }

        // One timestamp feeds the sample, the engine's run decision and the stored last-attack
        // time, so all three agree.
        long now = System.currentTimeMillis();
        AttackSample sample;
        try {
            sample = build(attacker, target, data, now);
        } catch (Throwable throwable) {
            core.errors().note("attack", "could not be measured: " + throwable);
            return;
        }

        // Lowercased with Locale.ROOT so the world name the engine compares does not depend on the
        // server's default locale.
        String world = attacker.getWorld().getName().toLowerCase(Locale.ROOT);
        for (CombatCheck check : core.checks().combat()) {
            if (!core.engine().shouldRun(data, check, world, now)) {
                continue;
            }
            Violation violation;
            try {
                violation = check.inspect(data, sample);
            } catch (Throwable throwable) {
                core.errors().note("check " + check.id(), "exception while inspecting: " + throwable);
                continue;
            }
            core.engine().submit(data, check, violation);
        }

        // Stored only after every check ran, so the next hit's sinceLast and sameTarget compare
        // against this hit rather than themselves.
        data.lastAttack(now);
        data.lastTarget(target.getUniqueId());
    }

    private AttackSample build(Player attacker, Entity target, Tracked data, long now) {
        Location eye = attacker.getEyeLocation();
        Vector look = eye.getDirection();
        Location where = target.getLocation();
        BoundingBox box = target.getBoundingBox();
        // Both sizes are floored at 0.1 so a degenerate zero-size box still gives a measurable
        // target.
        double width = Math.max(0.1, box.getWidthX());
        double height = Math.max(0.1, box.getHeight());

        double distanceNow = PositionTrail.boxDistance(
                eye.getX(), eye.getY(), eye.getZ(),
                where.getX(), where.getY(), where.getZ(), width, height);

        // Player victims are also measured against their tracked position
        // trail over the attacker's ping + 100 ms, capped by the reach
        // check's compensation window; the closer distance wins.
        double compensated = distanceNow;
        boolean targetIsPlayer = target instanceof Player;
        if (targetIsPlayer) {
            Tracked victim = core.players().of(target.getUniqueId());
            if (victim != null) {
                // Window example: ping 80 gives 180 ms, below the default cap of 500, so 180 is
                // used; ping 600 gives 700, capped to 500; without a reach check the cap is 500.
                long window = Math.min(attacker.getPing() + 100L,
                        core.checks().byId("reach") == null ? 500L
                                : core.checks().byId("reach").settings()
                                        .integer("compensation-window-ms", 500));
                double best = victim.trail().closestBoxDistance(
                        eye.getX(), eye.getY(), eye.getZ(), width, height, now, window);
                // Only a trail result below half of Double.MAX_VALUE is used, so compensation can
                // lower the distance but never raise it above distanceNow.
                if (best < Double.MAX_VALUE / 2) {
                    compensated = Math.min(distanceNow, best);
                }
            }
        }

        boolean lineOfSight = visible(attacker, target, eye, where, height);
        // A stored last attack of 0 means none yet and gives 0; otherwise, say last at 1000 and
        // now 1250, the interval is 250 ms.
        long sinceLast = data.lastAttack() == 0L ? 0L : now - data.lastAttack();
        boolean sameTarget = target.getUniqueId().equals(data.lastTarget());

        return new AttackSample(
                target.getUniqueId(), target.getName(),
                eye.getX(), eye.getY(), eye.getZ(),
                look.getX(), look.getY(), look.getZ(),
                where.getX(), where.getY(), where.getZ(),
                width, height,
                distanceNow, compensated,
                lineOfSight, targetIsPlayer,
                attacker.getGameMode() == GameMode.CREATIVE,
                attacker.getPing(),
                now, sinceLast, sameTarget);
    }

    /**
     * Living targets use the server's own line-of-sight test; if that throws or the target is not
     * living, a block ray trace from the eye to the middle height of the target decides instead.
     */
    private boolean visible(Player attacker, Entity target, Location eye, Location where, double height) {
        try {
            if (target instanceof LivingEntity living) {
                return attacker.hasLineOfSight(living);
            }
        } catch (Throwable ignored) {
            // fall through to the ray trace
        }
        Vector from = eye.toVector();
        Vector to = where.toVector().add(new Vector(0, height / 2.0, 0));
        Vector direction = to.clone().subtract(from);
        double distance = direction.length();
        // Closer than 0.1 blocks counts as visible, which also avoids normalising a near-zero
        // vector.
        if (distance < 0.1) {
            return true;
        }
        // Fluids are ignored and passable blocks skipped, so the target is visible only when no
        // solid block lies between eye and mid-body.
        RayTraceResult hit = eye.getWorld().rayTraceBlocks(
                eye, direction.normalize(), distance, FluidCollisionMode.NEVER, true);
        return hit == null;
    }
}
