package net.lorletix.blocker.check.movement;

import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * Altura de salto: cuánto ha podido subir un jugador desde el último punto en que tocó suelo
 * y lo que la física del juego le permite.
 *
 * <p>Se mide siempre desde el último {@code groundY}, no desde el tick anterior: un jugador
 * que sube poco a poco durante varios ticks acumula toda la altura. Se marca.
 */
public final class JumpCheck extends MovementCheck {

    /** Altura máxima de un salto estándar del juego desde el nivel del suelo. */
    public static final double VANILLA_HEIGHT = 1.2522;

    public JumpCheck() {
        super("jump");
    }

    @Override
    public String description() {
        return "Measures how far a player has risen since leaving the ground and compares "
                + "it with the maximum height of a jump, Jump Boost included.";
    }

    @Override
    public String falsePositives() {
        return "Slime, beds, bubble columns, wind charges, pistons and horses are already "
                + "excluded. A plugin that applies an upward push WITHOUT going through "
                + "Bukkit's velocity API is not: in that case switch the check off in that "
                + "world, or raise 'tolerance' until it covers the highest push that plugin "
                + "gives.";
    }

    @Override
    public Violation inspect(Tracked data, MoveSample move, Environment env) {
        if (!move.hasPosition() || !move.steady()) {
            return null;
        }
        if (env.movementExempt() || env.physicsAltered()) {
            return null;
        }
        if (env.creative() || env.spectator() || env.flying() || env.allowFlight()) {
            return null;
        }
        // Only ground contact exempts here. Being near the ground does not, unlike in the other
        // movement checks.
        if (env.onGround()) {
            return null;
        }
        if (env.blockedAbove() || env.insideBlock()) {
            return null;
        }

        double rise = move.dy();
        // Only upward ticks are measured. Falling or level ticks never flag, even when already
        // high above groundY.
        if (rise <= 0) {
            return null;
        }

        double tolerance = settings().num("tolerance", 0.1);
        // With the defaults and Jump Boost I, allowed is 1.35 + 0.8 = 2.15, so a flag needs more
        // than 2.25 blocks above groundY.
        double allowed = maxHeight(settings().num("base-height", 1.35),
                settings().num("per-jump-level", 0.8), env.jumpLevel());

        // Height is measured from the stored groundY, not from the last tick, so several small
        // rises add up.
        double climbed = move.toY() - data.groundY();
        if (climbed > allowed + tolerance) {
            return flag("check.jump.height", climbed, allowed,
                    allowed + tolerance, "blocks");
        }
        return null;
    }

    /** Altura máxima de un salto. */
    public static double maxHeight(double base, double perLevel, int jumpLevel) {
        // Negative levels clamp to zero, so the result is never below base.
        return base + perLevel * Math.max(0, jumpLevel);
    }
}
