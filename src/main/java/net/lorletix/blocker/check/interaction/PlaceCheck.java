package net.lorletix.blocker.check.interaction;

import net.lorletix.blocker.check.InteractionCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Improper placement.
 * <p>
 * In the game a block is placed against an existing one while the player is
 * looking at it. This check flags placements without support
 * ({@code require-support}) and placements at a look angle that is too large
 * ({@code check-angle}).
 */
public final class PlaceCheck extends InteractionCheck
{
    public PlaceCheck()
    {
        super("place");
    }

    @Override
    public String description()
    {
        return "Looks at whether the block was placed against something that actually exists and whether "
               + "the player was looking at it: the game allows a normal client to do neither.";
    }

    @Override
    public String falsePositives()
    {
        return "Plugins that place blocks on behalf of a player (rollbacks, regenerations, build tools): in "
               + "those cases there is no clicked face and the check goes quiet on its own. What is left are "
               + "blocks that lean on things which are not full blocks - flowers on grass, torches on walls, "
               + "blocks on an armour stand: if you see those flagged, set 'require-support' to false and keep "
               + "only the angle test.";
    }

    @Override
    public Violation inspect(final Tracked data, final InteractionSample sample)
    {
        if (sample.kind() != InteractionSample.Kind.PLACE)
        {
            return null;
        }
        // The support test runs first, and an unsupported placement returns before the angle is
        // measured.
        if (settings().flag("require-support", true) && !sample.supported())
        {
            // Support is a yes/no value reported as the numbers 0 against 1, so excessPercent
            // comes out as -100.
            return flag("check.place.unsupported", 0.0, 1.0, 1.0, "support");
        }
        // The angle test skips blocks placed very close to the eye, where the
        // angle is not meaningful.
        if (settings().flag("check-angle", true))
        {
            double maxAngle = settings().num("max-angle", 100.0);
            double angle = sample.lookAngleDegrees();
            // Both conditions must hold. Placements closer than angle-min-distance (default 1.5)
            // are never angle-flagged, and exactly max-angle passes.
            if (sample.distance() >= settings().num("angle-min-distance", 1.5) && angle > maxAngle)
            {
                return flag("check.place.angle", angle, 0.0, maxAngle, "degrees");
            }
        }
        return null;
    }
}
