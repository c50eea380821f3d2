package net.lorletix.blocker.check.combat;

import net.lorletix.blocker.check.CombatCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.ClickWindow;
import net.lorletix.blocker.player.Tracked;

/**
 * How fast hits land and how regular the rhythm of clicks is.
 * <p>
 * Three independent readings:
 * <p>
 *   1. How many clicks per second ({@code max-cps}). Drag-click and
 *      butterfly-click reach 20+ on their own: that is why the threshold
 *      is high.
 *   2. How variable the interval between clicks is. A very small
 *      deviation between intervals points at a timer.
 *   3. How many intervals are exactly equal. Too large a share of
 *      identical intervals points at a clocked clicker.
 * <p>
 * None of these three findings is conclusive on its own.
 */
public final class ClickRateCheck extends CombatCheck
{
    public ClickRateCheck()
    {
        super("clicks");
    }

    @Override
    public String description()
    {
        return "Looks at clicks per second, at how regular the intervals between clicks are, and at how "
               + "many of those intervals are exactly identical.";
    }

    @Override
    public String falsePositives()
    {
        return "Drag clicking and butterfly clicking go past twenty clicks per second with no program at "
               + "all: that is why the clicks-per-second threshold is high and counts for little. Regularity "
               + "is much harder to produce by accident, but a mouse with a faulty double click can generate "
               + "identical pairs: if a player is flagged only here and never anywhere else, look at their "
               + "mouse before their intentions.";
    }

    @Override
    public Violation inspect(final Tracked data, final AttackSample attack)
    {
        ClickWindow window = data.clicks();
        long now = attack.time();

        // Clicks per second are tested first. A flag here returns at once and skips the two
        // regularity tests.
        int cps = window.cps(now);
        int maxCps = settings().integer("max-cps", 22);
        if (cps > maxCps)
        {
            return flag("check.clicks.cps", cps, maxCps, maxCps, "clicks/s");
        }

        long[] intervals = window.intervals();
        int minimum = settings().integer("min-samples", 40);
        // With fewer than min-samples intervals (default 40), regularity is not judged. Only the
        // clicks-per-second test above applies.
        if (intervals.length < minimum)
        {
            return null;
        }

        double deviation = ClickWindow.deviation(intervals);
        double minDeviation = settings().num("min-deviation-ms", 8.0);
        // A negative deviation is treated as no reading. The expected value reported is three
        // times the minimum, 24 ms with the default of 8.
        if (deviation >= 0.0 && deviation < minDeviation)
        {
            return flag("check.clicks.consistency",
                deviation, minDeviation * 3.0, minDeviation, "ms deviation");
        }

        int repeated = ClickWindow.mostRepeated(intervals);
        double allowedShare = settings().num("max-identical-share", 0.35);
        // Rounded up. With the default share of 0.35, 40 intervals allow 14 identical ones, and 41
        // intervals (14.35) allow 15. Only strictly more is flagged.
        int allowed = (int) Math.ceil(intervals.length * allowedShare);
        if (repeated > allowed)
        {
            return flag("check.clicks.pattern", repeated, allowed, allowed, "identical intervals");
        }

        return null;
    }
}
