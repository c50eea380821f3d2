package net.lorletix.blocker.check.combat;

import net.lorletix.blocker.check.CombatCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.MoveSample;
import net.lorletix.blocker.player.RotationWindow;
import net.lorletix.blocker.player.Tracked;

/**
 * Head rotation at the moment of the hit.
 * <p>
 * What it looks at:
 * <p>
 *   1. Whether the head turned a lot within a short window before the hit
 *      ({@code snap}, on by default).
 *   2. Whether too few yaw changes land on the regular grid a mouse produces
 *      ({@code pattern}, OFF by default). Controllers, Bedrock players through
 *      a bridge and camera-smoothing mods also sit off the grid, so this part
 *      is only switched on where every player uses a mouse.
 */
public final class AimCheck extends CombatCheck
{
    public AimCheck()
    {
        super("aim");
    }

    @Override
    public String description()
    {
        return "Looks at whether the head snaps around at the exact moment of the hit and - only if you "
               + "switch it on - at whether the rotations sit on the regular grid a mouse produces.";
    }

    @Override
    public String falsePositives()
    {
        return "The snap: players with very high sensitivity who aim with a flick of the wrist. The mouse "
               + "grid: players on Bedrock through a bridge, on a controller, or with a mod that smooths the "
               + "camera - all of them sit OFF the grid and would all be flagged. That is why 'pattern' is "
               + "off by default and should only be switched on where players join from Java with a mouse "
               + "and nothing else.";
    }

    @Override
    public Violation inspect(final Tracked data, final AttackSample attack)
    {
        MoveSample move = data.lastMove();
        if (settings().flag("snap", true) && move != null)
        {
            // A negative gap means the move is stamped after the hit. Only moves from 0 to
            // snap-window-ms (default 120) before the hit count.
            long sinceMove = attack.time() - move.time();
            long window = settings().integer("snap-window-ms", 120);
            if (sinceMove >= 0 && sinceMove <= window)
            {
                // The absolute value makes left and right turns count alike. Only the single last
                // move is looked at.
                double turn = Math.abs(move.yawDelta());
                double maximum = settings().num("max-snap-degrees", 45.0);
                if (turn > maximum)
                {
                    return flag("check.aim.snap", turn, 0.0, maximum, "degrees in one tick");
                }
            }
        }
        // The snap test runs first and returns as soon as it flags, so the pattern test only runs
        // when no snap was found.
        if (!settings().flag("pattern", false))
        {
            return null;
        }
        RotationWindow rotations = data.rotations();
        int minimum = settings().integer("pattern-min-samples", 20);
        double share = RotationWindow.quantisedShare(rotations.yawDeltas(), minimum);
        // A negative share is taken as "no reading", for example too few samples, and nothing is
        // judged.
        if (share < 0.0)
        {
            return null;
        }
        double floor = settings().num("min-quantised-share", 0.75);
        // A low share is suspicious. With the default floor of 0.75, a share of 0.6 is flagged and
        // is reported against an expected value of 1.0.
        if (share < floor)
        {
            return flag("check.aim.pattern", share, 1.0, floor, "grid share");
        }
        return null;
    }
}
