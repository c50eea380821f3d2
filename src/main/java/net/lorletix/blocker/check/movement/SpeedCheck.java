package net.lorletix.blocker.check.movement;

import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * Velocidad horizontal por encima de lo que la física permite en esa situación. Usa la media
 * de una ventana de muestras: una sola muestra alta no dice gran cosa, muchas seguidas sí.
 *
 * <h2>Qué factores lo corrigen</h2>
 * A partir de la {@code base} se multiplica: efecto de velocidad (por nivel), movimiento
 * sobre hielo, líquido con {@code Depth Strider} y {@code Soul Speed}.
 *
 * <h2>Por qué es una tolerancia, no un exacto</h2>
 * Al límite se le suma un margen que crece con el ping del jugador.
 */
public final class SpeedCheck extends MovementCheck {

    /** Velocidad horizontal por tick de un salto corriendo. */
    public static final double SPRINT_JUMP = 0.36;

    public SpeedCheck() {
        super("speed");
    }

    @Override
    public String description() {
        return "Compares the average horizontal speed over a short window with the maximum "
                + "the game allows in that situation, and separately flags instant "
                + "displacements that have no possible explanation.";
    }

    @Override
    public String falsePositives() {
        return "Blue ice with sprinting, plugins that grant speed outside potion effects, "
                + "grappling hooks, launch pads, horses and boats (excluded), and servers "
                + "with long ticks. If a plugin grants speed without using an effect, raise "
                + "'base' instead of switching the check off: switched off it does not even "
                + "see someone moving at ten blocks per tick.";
    }

    @Override
    public Violation inspect(Tracked data, MoveSample move, Environment env) {
        // Steadiness is not required yet, so the instant test below also runs on unsteady samples.
        if (!move.hasPosition()) {
            return null;
        }
        if (env.movementExempt()) {
            return null;
        }
        // Planear y el tridente no se vigilan aquí.
        if (env.gliding() || env.riptiding()) {
            return null;
        }
        if (env.flying() || env.spectator()) {
            return null;
        }
        // Creativo con vuelo permitido.
        if (env.creative() && env.allowFlight()) {
            return null;
        }

        double latency = pingAllowance(env.ping(),
                settings().num("ping-allowance-per-100ms", 0.02),
                settings().num("max-ping-allowance", 0.10));

        // Factors multiply together. Example: base 0.36 with Speed II gives 0.36 * 1.4 = 0.504,
        // and on ice 0.504 * 2.6 = 1.3104.
        double allowed = maxHorizontal(settings().num("base", SPRINT_JUMP),
                env.speedLevel(), env.onIce(), env.inLiquid(), env.depthStriderLevel(),
                env.soulSpeedLevel(), settings().num("speed-effect-per-level", 0.2),
                settings().num("ice-multiplier", 2.6), settings().num("depth-strider-per-level", 0.15),
                settings().num("soul-speed-multiplier", 1.3));
        // The ping allowance is added after all multipliers, so it is never scaled by them.
        double limit = allowed + latency;

        // Desplazamiento instantáneo: varias veces el límite en un solo movimiento. Este no
        // promedia.
        double instant = move.horizontalPerTick();
        double instantFactor = settings().num("instant-multiplier", 5.0);
        // With no effects and no ping, the limit is 0.36, so one move above 1.8 blocks per tick
        // flags. The expected value reported excludes the ping allowance.
        if (instant > limit * instantFactor) {
            return flag("check.speed.blink", instant, allowed, limit * instantFactor, "blocks/tick");
        }

        // Unsteady samples never enter the window, so they neither raise nor lower the average.
        if (!move.steady()) {
            return null;
        }
        data.addSpeed(instant);

        int minSamples = settings().integer("min-samples", 10);
        // Until min-samples moves are stored, the average is not used.
        if (data.speedSamples() < minSamples) {
            return null;
        }
        double average = data.averageSpeed();
        if (average > limit) {
            return flag("check.speed.sustained", average, allowed, limit, "blocks/tick");
        }
        return null;
    }

    /** Velocidad horizontal máxima permitida. */
    public static double maxHorizontal(double base, int speedLevel, boolean onIce, boolean inLiquid, int depthStrider, int soulSpeed,
            double perSpeedLevel, double iceMultiplier, double perDepthStrider, double soulSpeedMultiplier) {
        double allowed = base;
        // A level of zero or below leaves the value unchanged.
        if (speedLevel > 0) {
            allowed *= 1.0 + perSpeedLevel * speedLevel;
        }
        if (onIce) {
            allowed *= iceMultiplier;
        }
        // Depth Strider only applies while in liquid.
        if (inLiquid && depthStrider > 0) {
            allowed *= 1.0 + perDepthStrider * depthStrider;
        }
        // Any Soul Speed level applies the same flat multiplier.
        if (soulSpeed > 0) {
            allowed *= soulSpeedMultiplier;
        }
        return allowed;
    }
}
