package net.lorletix.blocker.check.movement;

import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * NoFall: el jugador dice estar en suelo cuando el servidor no ve suelo bajo sus pies.
 *
 * <p>Se apoya en dos cosas. La caída que llevó hasta allí (lo que {@link Environment} mide
 * por su cuenta) y el {@code onGround} que manda el cliente. La distancia mínima de caída la
 * pone la configuración.
 */
public final class NoFallCheck extends MovementCheck {

    public NoFallCheck() {
        super("nofall");
    }

    @Override
    public String description() {
        return "Compares the 'on ground' flag sent by the client with what the server sees "
                + "under the player's feet while they are falling from a height that would hurt.";
    }

    @Override
    public String falsePositives() {
        return "The exact moment of landing, already covered by looking half a block further "
                + "down, and plugins that reset fall distance their own way (lifts, feathers, "
                + "parachutes). Teleport, knockback and piston windows are already excluded.";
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
        // Solo importa cuando el cliente cree que ya ha aterrizado.
        if (!move.onGroundClaim()) {
            return null;
        }
        // Any ground the server sees at or near the feet makes the client's claim acceptable.
        if (env.onGround() || env.nearGround()) {
            return null;
        }
        double minFall = settings().num("min-fall-distance", 3.0);
        // Fall distance comes from the server-side Environment, not from the client. Falls below
        // min-fall-distance (default 3.0) are ignored.
        if (env.fallDistance() < minFall) {
            return null;
        }
        // Solo cuenta mientras sigue cayendo.
        if (move.dy() >= 0) {
            // A dy of exactly zero counts as not falling.
            return null;
        }
        // Reports the fall distance, with min-fall-distance as the threshold.
        return flag("check.nofall.claim", env.fallDistance(), 0, minFall, "fall blocks");
    }
}
