package net.lorletix.blocker.check.combat;

import net.lorletix.blocker.check.CombatCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Hits on a target the attacker is not looking at.
 * <p>
 * A normal client cannot hit an entity it is not looking at. When the angle
 * between the look direction and the target is too large the hit is flagged.
 * <p>
 * The threshold is large on purpose: what is being measured is not "it was
 * not exactly on target", it is "it was off to the side or behind".
 */
public final class AngleCheck extends CombatCheck
{
    public AngleCheck()
    {
        super("angle");
    }

    @Override
    public String description()
    {
        return "Measures the angle between the look direction and the target's position at the moment of the "
               + "hit: a normal client cannot hit what it is not looking at.";
    }

    @Override
    public String falsePositives()
    {
        return "Very close melee, where one tick of delay is worth tens of degrees: below 'min-distance' the "
               + "check looks at nothing. What is left are plugins that deal damage on behalf of a player "
               + "without them hitting anything (traps, area abilities, summons): those produce a hit at any "
               + "angle. If you have some, keep it in mind before raising the weight.";
    }

    @Override
    public Violation inspect(final Tracked data, final AttackSample attack)
    {
        double distance = attack.distanceNow();
        double minimum = settings().num("min-distance", 1.2);
        // Below min-distance (default 1.2 blocks) a tick of delay swings the angle too much, so
        // such hits are not judged at all.
        if (distance < minimum)
        {
            return null;
        }
        double maxAngle = settings().num("max-angle", 85.0);
        // The angle comes from acos of a clamped cosine, so it always lies between 0 and 180
        // degrees. It is measured to the middle of the target's box.
        double angle = attack.lookAngleDegrees();
        // Strictly greater, so exactly max-angle (default 85) passes.
        if (angle > maxAngle)
        {
            return flag("check.angle.behind", angle, 0.0, maxAngle, "degrees");
        }
        return null;
    }
}
