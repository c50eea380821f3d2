package net.lorletix.blocker.check.interaction;

import net.lorletix.blocker.check.InteractionCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Time spent digging a block.
 * <p>
 * The measured dig time is compared with the minimum time the game requires
 * for that block with the tool that was used ({@link BreakSpeed}).
 * <p>
 * The comparison is against a fraction of the expected time
 * ({@code max-speed-ratio}), not against the time itself, so that connection
 * delay does not flag a legitimate player.
 */
public final class FastBreakCheck extends InteractionCheck
{
    public FastBreakCheck()
    {
        super("fastbreak");
    }

    @Override
    public String description()
    {
        return "Compares how long a dig took with the minimum that block requires, taking into account "
               + "the tool, Efficiency, Haste, Mining Fatigue, water and whether the player was in mid-air.";
    }

    @Override
    public String falsePositives()
    {
        return "A plugin breaking blocks on behalf of the player, blocks destroyed by an explosion, and "
               + "latency - which is already covered by only flagging players who drop below a FRACTION of "
               + "the minimum time, not those who graze it. If your server has custom tools that dig faster "
               + "than real ones, this check will see them: lower 'max-speed-ratio' or switch it off.";
    }

    @Override
    public Violation inspect(final Tracked data, final InteractionSample sample)
    {
        if (sample.kind() != InteractionSample.Kind.BREAK)
        {
            return null;
        }
        if (sample.creative())
        {
            return null;
        }
        // No timed dig, or no minimum to compare against, including unbreakable or unreadable
        // blocks, means nothing to judge.
        if (sample.digMillis() < 0 || sample.expectedMillis() <= 0)
        {
            return null;
        }

        long expected = sample.expectedMillis();
        // Very fast blocks are decided by a tick or two of timing and are
        // not judged.
        long floor = settings().integer("min-expected-ms", 150);
        if (expected < floor)
        {
            return null;
        }

        double ratio = settings().num("max-speed-ratio", 0.65);
        // Rounded down. With an expected 300 ms and ratio 0.65, the threshold is 195 ms: a 194 ms
        // dig is flagged and a 195 ms dig passes.
        long threshold = (long) Math.floor(expected * ratio);

        long measured = sample.digMillis();
        if (measured < threshold)
        {
            return flag("check.fastbreak.time", measured, expected, threshold, "ms dig time");
        }
        return null;
    }
}
