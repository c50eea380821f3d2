package net.lorletix.blocker.check.combat;

import net.lorletix.blocker.check.CombatCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Reach: how far away a target can be from and still be hit.
 * <p>
 * The game allows 3 blocks in survival and 6 in creative. The measurement
 * taken is the minimum distance over the target's positions within the
 * attacker's ping window, so movement during the connection delay does not
 * add extra distance.
 * <p>
 * With higher ping some allowance is added on top of the tolerance, up to a
 * configured maximum.
 */
public final class ReachCheck extends CombatCheck
{
    public static final double SURVIVAL_RANGE = 3.0;
    public static final double CREATIVE_RANGE = 6.0;

    public ReachCheck()
    {
        super("reach");
    }

    @Override
    public String description()
    {
        return "Measures the distance between the attacker's eye and the target's hitbox, compensating for "
               + "connection delay with the positions the target actually had inside the attacker's ping "
               + "window.";
    }

    @Override
    public String falsePositives()
    {
        return "Latency, and it is the only one that matters: it is already compensated by looking at where "
               + "the target has been rather than where it is now. What is left are plugins that teleport "
               + "during a fight and very large horses. If you must change something, raise 'tolerance' one "
               + "tenth at a time and watch what stops being flagged: if everything stops, it was too high.";
    }

    @Override
    public Violation inspect(final Tracked data, final AttackSample attack)
    {
        if (attack.attackerCreative())
        {
            // Creative reach is larger; creative attackers are not judged.
            return null;
        }
        double measured = attack.distanceCompensated();
        // distanceCompensated is a huge value when there was no position to measure against.
        // Anything at or above half of Double.MAX_VALUE is taken to be that value and is skipped.
        if (measured >= Double.MAX_VALUE / 2)
        {
            // Without a single valid sample there is nothing to judge.
            return null;
        }

        double allowed = settings().num("max-distance", SURVIVAL_RANGE);
        // With defaults this is 3.0 + 0.4 = 3.4 blocks, plus the ping allowance, which has a
        // configured maximum of 0.6.
        double threshold = allowed
                           + settings().num("tolerance", 0.4)
                           + pingAllowance(attack.ping(),
                               settings().num("ping-allowance-per-100ms", 0.15),
                               settings().num("max-ping-allowance", 0.6));

        if (measured > threshold)
        {
            // The expected value is the bare range and the threshold includes the tolerance and
            // the ping allowance. excessPercent is therefore relative to the tolerant limit.
            return flag("check.reach.distance", measured, allowed, threshold, "blocks");
        }
        return null;
    }

    /**
     * The largest distance that still passes, given the ping.
     */
    public double thresholdFor(final int ping)
    {
        // This must use the same keys and defaults as the sum in inspect, or the limit reported
        // here differs from the one enforced. It does not account for creative.
        return settings().num("max-distance", SURVIVAL_RANGE)
               + settings().num("tolerance", 0.4)
               + pingAllowance(ping,
                   settings().num("ping-allowance-per-100ms", 0.15),
                   settings().num("max-ping-allowance", 0.6));
    }
}
