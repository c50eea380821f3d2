package net.lorletix.blocker.check.interaction;

import net.lorletix.blocker.check.InteractionCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.player.Tracked;

/**
 * Interaction reach — player versus block.
 * <p>
 * The game allows interacting with a block at 4.5 blocks in survival and 6 in
 * creative. A margin is added for movement during the connection delay, plus
 * an allowance that grows with ping up to a configured maximum.
 */
public final class InteractReachCheck extends InteractionCheck
{
    public static final double SURVIVAL_RANGE = 4.5;
    public static final double CREATIVE_RANGE = 6.0;

    public InteractReachCheck()
    {
        super("interactreach");
    }

    @Override
    public String description()
    {
        return "Measures the distance between the player's eye and the block they broke, placed or touched, "
               + "and compares it with the game's block interaction range.";
    }

    @Override
    public String falsePositives()
    {
        return "The movement of whoever is clicking during the connection delay, already covered by the "
               + "margin. And plugins that make a player break or place blocks from far away: if you have "
               + "one, this is the check that will notice first.";
    }

    @Override
    public Violation inspect(final Tracked data, final InteractionSample sample)
    {
        // Creative and survival each take their own configurable range.
        double allowed = sample.creative()
                         ? settings().num("creative-distance", CREATIVE_RANGE)
                         : settings().num("survival-distance", SURVIVAL_RANGE);
        // The survival default is 4.5 + 0.9 = 5.4 blocks, plus a ping allowance with a configured
        // maximum of 0.35.
        double threshold = allowed
                           + settings().num("tolerance", 0.9)
                           + pingAllowance(sample.ping(),
                               settings().num("ping-allowance-per-100ms", 0.08),
                               settings().num("max-ping-allowance", 0.35));

        double measured = sample.distance();
        // No kind filter is applied, so breaks, placements and uses are all measured.
        if (measured > threshold)
        {
            return flag("check.interactreach.distance", measured, allowed, threshold, "blocks");
        }
        return null;
    }
}
