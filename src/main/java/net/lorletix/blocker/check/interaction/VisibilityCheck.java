/*
 * Judges an interaction sample for every non-creative player with two tests in order: line of
 * sight, then look angle. The first failed test returns its violation and the second is not run.
 * When neither fails the method returns null. Settings switch each test on, both defaulting to
 * true.
 */
package net.lorletix.blocker.check.interaction;

import net.lorletix.blocker.check.InteractionCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/** Rastrea una línea desde el ojo del jugador hasta el bloque manipulado y busca algo en medio. */
public final class VisibilityCheck extends InteractionCheck {

    public VisibilityCheck() {
        super("visibility");
    }

    @Override
    public String description() {
        return "Traces a line from the player's eye to the block they acted on and "
                + "looks for anything in between, and checks whether the block was "
                + "inside the look cone at all.";
    }

    @Override
    public String falsePositives() {
        return "Corners, doors, blocks placed by others in the same instant and "
                + "chunks the client sees differently: all of them make a visible "
                + "block look hidden. That is why it takes several cases in a row. "
                + "Watch out for transparent blocks the game treats as full, and for "
                + "plugins that make a player act on blocks they are not looking at.";
    }

    @Override
    public Violation inspect(Tracked data, InteractionSample sample) {
        if (sample.creative()) {
            return null;
        }

        // Hidden blocks closer than min-distance pass. With the default 1.5, an obstruction at 1.2
        // blocks is ignored and one at 3.0 is flagged.
        if (settings().flag("check-line-of-sight", true) && !sample.visible()) {
            double min = settings().num("min-distance", 1.5);
            if (sample.distance() >= min) {
                return flag("check.visibility.hidden", sample.distance(), 0, min, "blocks, obstructed");
            }
        }

        if (settings().flag("check-angle", true)) {
            double maxAngle = settings().num("max-angle", 90.0);
            double angle = sample.lookAngleDegrees();
            // Only targets at least angle-min-distance away are tested. With defaults, a
            // 120-degree angle flags at 3 blocks but not at 1.5.
            if (sample.distance() >= settings().num("angle-min-distance", 2.0) && angle > maxAngle) {
                return flag("check.visibility.angle", angle, 0, maxAngle, "degrees");
            }
        }
        return null;
    }
}
