package net.lorletix.blocker.check.combat;

import net.lorletix.blocker.check.CombatCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Hits through walls.
 * <p>
 * Uses the line-of-sight result of the hit: when a full block was in between
 * the attacker's eye and the target, a normal client could not have picked
 * that target.
 * <p>
 * The ray is traced now while the hit was decided one ping ago, so a single
 * occurrence near a corner proves little.
 */
public final class WallHitCheck extends CombatCheck
{
    public WallHitCheck()
    {
        super("wallhit");
    }

    @Override
    public String description()
    {
        return "Traces a line from the attacker's eye to the target and looks for a full block in between: "
               + "a normal client cannot pick a target it cannot see.";
    }

    @Override
    public String falsePositives()
    {
        return "Corners, thin pillars and half-open doors, because the ray is traced now while the hit was "
               + "decided one ping ago. That is why it takes several hits in a row. If your server has "
               + "transparent blocks the game treats as full (stained glass in some maps, plugin blocks), you "
               + "will see them as walls here.";
    }

    @Override
    public Violation inspect(final Tracked data, final AttackSample attack)
    {
        // Only hits with a blocked line of sight go any further.
        if (attack.lineOfSight())
        {
            return null;
        }
        // At very short distances the ray often grazes a block that does not
        // actually hide the target, so those hits are not judged.
        double minimum = settings().num("min-distance", 1.0);
        // This uses the current distance, not the ping-compensated one.
        if (attack.distanceNow() < minimum)
        {
            return null;
        }
        // A single obstructed hit is flagged here. The measured value is the distance and the
        // threshold is min-distance.
        return flag("check.wallhit.blocked", attack.distanceNow(), 0.0, minimum, "blocks, obstructed");
    }
}
