package net.lorletix.blocker.check.movement;

import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * Vuelo: coherencia entre la velocidad vertical de un jugador y la que la física del juego
 * permite.
 *
 * <h2>El modelo</h2>
 * La velocidad vertical del tick siguiente es derivable de la de este tick: se resta la
 * gravedad y se aplica el arrastre. {@code v[n+1] = (v[n] - gravedad) * arrastre}. Si el
 * cliente manda más de lo que esa fórmula permite, está subiendo solo, y si se queda
 * flotando sin bajar, la gravedad ha dejado de actuar sobre él.
 *
 * <p>Justo después de despegar se acepta además la velocidad de un salto.
 */
public final class FlyCheck extends MovementCheck {

    /** Gravedad por tick. */
    public static final double GRAVITY = 0.08;
    /** Factor de arrastre por tick. */
    public static final double DRAG = 0.98;
    /** Velocidad vertical de un salto sin efectos. */
    public static final double JUMP_POWER = 0.42;

    public FlyCheck() {
        super("fly");
    }

    @Override
    public String description() {
        return "Compares every tick's upward motion with what the game's gravity allows, "
                + "and flags players who hang in mid-air without rising or falling.";
    }

    @Override
    public String falsePositives() {
        return "Anything that changes the physics: water, ladders, cobwebs, slime, honey, "
                + "bubble columns, scaffolding, elytra, riptide, levitation, slow falling, "
                + "vehicles, pistons, wind charges. All of those are already excluded. What "
                + "is left are plugins that move players their own way (grappling hooks, "
                + "lifts, launch pads): if you have one, either raise 'tolerance' or switch "
                + "the check off in the worlds where it runs.";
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
        // En el suelo o cerca de él no se comprueba.
        if (env.onGround() || env.nearGround()) {
            return null;
        }
        // Con techo encima no se mide.
        if (env.blockedAbove()) {
            return null;
        }

        // The ping allowance grows per 100 ms of ping, up to max-ping-allowance (default 0.06),
        // and is added on top of tolerance.
        double latency = pingAllowance(env.ping(),
                settings().num("ping-allowance-per-100ms", 0.01),
                settings().num("max-ping-allowance", 0.06));
        double tolerance = settings().num("tolerance", 0.03) + latency;

        int jumpGrace = settings().integer("jump-grace-ticks", 2);
        // With the default of 2, only the first two air ticks, plus tick zero if counted, accept
        // jump power.
        boolean justJumped = data.airTicks() <= jumpGrace;

        double dy = move.verticalPerTick();
        // previousDy is the vertical speed stored from the earlier tick.
        double predicted = predictedRise(data.previousDy(), env.jumpLevel(), justJumped);

        // Ascenso imposible.
        if (dy > predicted + tolerance) {
            return flag("check.fly.rise", dy, predicted, predicted + tolerance, "blocks/tick");
        }

        // Flotar a la misma altura durante demasiados ticks.
        double hoverTolerance = settings().num("hover-tolerance", 0.005);
        int hoverTicks = settings().integer("hover-ticks", 14);
        // Rise is tested first, so one sample yields at most one violation. Hovering needs both a
        // tiny dy and more than hover-ticks in the air.
        if (Math.abs(dy) < hoverTolerance && data.airTicks() > hoverTicks) {
            return flag("check.fly.hover", data.airTicks(), 0,
                    hoverTicks, "still air ticks");
        }
        return null;
    }

    /** Velocidad vertical máxima esperada para este tick. */
    public static double predictedRise(double previousDy, int jumpLevel, boolean justJumped) {
        // Example: previousDy 0.42 gives (0.42 - 0.08) * 0.98 = 0.3332.
        double gravityOnly = (previousDy - GRAVITY) * DRAG;
        if (!justJumped) {
            return gravityOnly;
        }
        // Justo después de despegar, el salto manda sobre la gravedad.
        double jump = JUMP_POWER + 0.1 * Math.max(0, jumpLevel);
        return Math.max(gravityOnly, jump);
    }
}
