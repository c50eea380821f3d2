package net.lorletix.blocker.check.interaction;

import net.lorletix.blocker.check.InteractionCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Nuker.
 * <p>
 * A normal client breaks one block per server tick. A nuker breaks several in
 * the same tick; more than {@code max-per-tick} breaks in one tick are
 * flagged.
 */
public final class NukerCheck extends InteractionCheck
{
    public NukerCheck()
    {
        super("nuker");
    }

    @Override
    public String description()
    {
        return "Counts how many block breaks arrive inside the same server tick: the game allows exactly one.";
    }

    @Override
    public String falsePositives()
    {
        return "Other plugins: explosions, area abilities, tree fellers, WorldEdit run on behalf of a "
               + "player. All of them break several blocks in one tick with somebody's name on them. If "
               + "you have any, raise 'max-per-tick' until it covers the most generous one. Latency is NOT "
               + "a reason to raise it: the ticks are the server's.";
    }

    @Override
    public Violation inspect(final Tracked data, final InteractionSample sample)
    {
        if (sample.kind() != InteractionSample.Kind.BREAK)
        {
            return null;
        }
        // The default of 3 sits above the single break the game allows, so 4 or more in one tick
        // are flagged. The expected value is reported as 1.
        int maximum = settings().integer("max-per-tick", 3);
        int measured = sample.breaksInTick();
        // Strictly greater, so exactly max-per-tick passes.
        if (measured > maximum)
        {
            return flag("check.nuker.same-tick", measured, 1, maximum, "blocks in one tick");
        }
        return null;
    }
}
