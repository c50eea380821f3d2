package net.lorletix.blocker.check.movement;

import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * Jugador que se eleva pegado a una pared sin tener una escalera, una liana ni un
 * scaffolding bajo las manos.
 *
 * <p>El ascenso solo cuenta cuando el impulso de un salto ya habría terminado.
 */
public final class ClimbCheck extends MovementCheck {

    public ClimbCheck() {
        super("climb");
    }

    @Override
    public String description() {
        return "Flags players who keep rising against a wall long after a jump's ascent "
                + "would be over, with no ladder or vine under their hands.";
    }

    @Override
    public String falsePositives() {
        return "A climbable block invented by a plugin, which Minecraft does not consider "
                + "climbable. Real ladders, vines, chains and scaffolding are already "
                + "excluded. If you have blocks like that, switch the check off in that world.";
    }

    @Override
    public Violation inspect(Tracked data, MoveSample move, Environment env) {
        // Any sample without a position or not steady, and any exempt or altered-physics state,
        // returns before the wall test.
        if (!move.hasPosition() || !move.steady()) {
            return null;
        }
        if (env.movementExempt() || env.physicsAltered()) {
            return null;
        }
        if (env.creative() || env.spectator() || env.flying() || env.allowFlight()) {
            return null;
        }
        // Solo se mira en el aire, contra una pared.
        if (env.onGround() || env.nearGround()) {
            return null;
        }
        if (!env.blockedHorizontally()) {
            return null;
        }
        // Ticks en el aire tras los que el ascenso de un salto ya habría acabado.
        int jumpTicks = settings().integer("air-ticks", 8);
        // Before air-ticks (default 8), a normal jump's ascent could still explain the rise.
        if (data.airTicks() < jumpTicks) {
            return null;
        }
        double minRise = settings().num("min-rise", 0.02);
        double dy = move.verticalPerTick();
        // The rise must be strictly above min-rise. A player rising exactly 0.02 blocks per tick
        // passes.
        if (dy <= minRise) {
            return null;
        }
        // Reports the rise per tick, with min-rise as the threshold.
        return flag("check.climb.wall", dy, 0, minRise, "blocks/tick");
    }
}
