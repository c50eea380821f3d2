/*
 * Judges one packet sample against the player's last recorded move and returns a Violation from
 * flag, or null when every value is plausible. The tests run in a fixed order and the first
 * failing one returns: non-finite values, then pitch, then, only for samples carrying a position,
 * the jump from the last move's end point and the world-border bound. The limits are read from
 * settings on each call, with defaults of 100 blocks for a jump and 3.0e7 blocks for the border.
 */
package net.lorletix.blocker.check.packet;

import net.lorletix.blocker.check.PacketCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.Tracked;

/**
 * Sanity check on packet contents. Tells NaN or infinite coordinates,
 * pitch outside of the -90/+90 range and impossible position jumps.
 * A client never puts those in a packet.
 */
public final class FieldCheck extends PacketCheck {

    public FieldCheck() {
        super("field");
    }

    @Override
    public String description() {
        return "Looks at the values inside packets: NaN or infinite coordinates, "
                + "pitch outside the -90/+90 range, impossible position jumps.";
    }

    @Override
    public String falsePositives() {
        return "None known: these are values the game's client never produces. "
                + "If you see them on a player, before thinking of a cheat consider a bridge "
                + "between different versions or a proxy that rewrites packets - "
                + "the result is the same, but the person has nothing to do with it.";
    }

    @Override
    public Violation inspect(Tracked data, PacketSample sample) {
        // This test runs first because any comparison with NaN is false, so a NaN coordinate would
        // slip past both the jump test and the border test below.
        if (!sample.finite()) {
            return flag("check.field.not-finite", 1.0, 0, 0, "non-finite values");
        }
        // This only fails when the sample has a rotation, and it allows half a degree of slack.
        // The absolute pitch is reported, so a pitch of -95 is logged as 95.
        if (!sample.pitchInRange()) {
            return flag("check.field.pitch", Math.abs(sample.pitch()), 90.0, 90.0, "degrees");
        }
        if (sample.hasPosition()) {
            MoveSample last = data.lastMove();
            // With no previous move, for example on a player's first position packet, the jump
            // test is skipped but the border test still runs.
            if (last != null) {
                double dx = sample.x() - last.toX();
                double dy = sample.y() - last.toY();
                double dz = sample.z() - last.toZ();
                // This is the straight-line distance from where the last move ended. With dx=60,
                // dy=0 and dz=80 the jump is 100, which is not greater than the default 100, so no
                // flag is raised.
                double jump = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double max = settings().num("max-jump-blocks", 100.0);
                if (jump > max) {
                    return flag("check.field.jump", jump, 0.3, max, "blocks in one packet");
                }
            }
            double border = settings().num("world-border-blocks", 3.0e7);
            // Each axis is bounded on its own rather than by distance from the origin, and y is
            // held to the same limit as x and z.
            if (Math.abs(sample.x()) > border || Math.abs(sample.z()) > border
                    || Math.abs(sample.y()) > border) {
                // The largest absolute coordinate is reported, so x=4e7 and z=-1e6 report 4e7.
                return flag("check.field.out-of-world", Math.max(Math.abs(sample.y()), Math.max(Math.abs(sample.x()),
                        Math.abs(sample.z()))), 0, border, "blocks");
            }
        }
        return null;
    }
}
