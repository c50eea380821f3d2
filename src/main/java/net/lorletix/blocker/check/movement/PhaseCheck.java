package net.lorletix.blocker.check.movement;

import net.lorletix.blocker.check.MovementCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Environment;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * Jugador metido en un bloque sólido: caminar a través de muros.
 *
 * <p>Supervisa "está dentro de un bloque" durante {@code ticks} ticks seguidos y exige que
 * también se esté moviendo, que es lo que convierte el estado inválido en un paseo por el
 * muro. Quien quede encajonado de verdad se queda quieto y se le saca solo. El riesgo serio
 * está en chunks que el cliente aún no ha recibido, puertas que se cierran sobre alguien,
 * pistones y bloques situados sobre su cabeza: baja el mínimo de ticks y verás a todo el
 * mundo.
 */
public final class PhaseCheck extends MovementCheck {

    public PhaseCheck() {
        super("phase");
    }

    @Override
    public String description() {
        return "Flags players who stay inside a full block for many ticks in a row while "
                + "still moving, which is how a wall gets walked through.";
    }

    @Override
    public String falsePositives() {
        return "Doors and trapdoors closing on someone, pistons, blocks placed on their head, "
                + "chunks the client has not received yet, powder snow, vehicles inside walls. "
                + "That is why it takes many ticks in a row AND movement in progress: someone "
                + "who gets stuck stands still and is pushed out at once. Raise it further and "
                + "you will see nobody; lower it and you will see everybody.";
    }

    @Override
    public Violation inspect(Tracked data, MoveSample move, Environment env) {
        if (!move.hasPosition() || !move.steady()) {
            return null;
        }
        // Unlike the fly and jump checks, altered physics does not exempt a player here. Only the
        // states listed in these guards do.
        if (env.movementExempt() || env.spectator()) {
            return null;
        }
        if (env.creative() || env.flying() || env.allowFlight()) {
            return null;
        }
        // Vehicles and powder snow put a player inside a block without any wall walking.
        if (env.insideVehicle() || env.nearPowderSnow()) {
            return null;
        }
        if (!env.insideBlock()) {
            return null;
        }

        int minTicks = settings().integer("ticks", 12);
        // The count comes from Tracked. With the default of 12, the check can flag from the
        // twelfth tick inside onward.
        int ticks = data.insideBlockTicks();
        if (ticks < minTicks) {
            return null;
        }
        // Debe estar intentando ir a algún sitio: el que se queda quieto en un bloque se
        // ha atascado de verdad.
        double movingThreshold = settings().num("min-movement", 0.02);
        // Only horizontal movement counts. Under 0.02 blocks per tick, the player is treated as
        // stuck, not walking.
        if (move.horizontalPerTick() < movingThreshold) {
            return null;
        }
        return flag("check.phase.inside", ticks, 0, minTicks, "ticks inside a block");
    }
}
