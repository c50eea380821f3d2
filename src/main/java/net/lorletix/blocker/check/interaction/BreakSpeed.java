package net.lorletix.blocker.check.interaction;

/**
 * Time to break a block.
 * <p>
 * Damage per tick is the tool speed (with Efficiency, Haste, Mining Fatigue,
 * water and mid-air adjustments) divided by the hardness, and then by 30 when
 * the tool can harvest the block or by 100 when it cannot.
 */
public final class BreakSpeed
{
    private BreakSpeed()
    {
    }

    /**
     * @param hardness     block hardness; negative = indestructible
     * @param toolSpeed    base speed of the tool against this block
     * @param canHarvest   whether the tool can harvest the block
     * @param efficiency   Efficiency level of the tool
     * @param haste        Haste level (0 if not present)
     * @param fatigue      Mining Fatigue level (0 if not present)
     * @param underwater   whether the head is in water
     * @param aquaAffinity whether the helmet has Aqua Affinity
     * @param onGround     whether the player had their feet on the ground
     */
    public static double damagePerTick(final double hardness,
                                       double toolSpeed,
                                       final boolean canHarvest,
                                       final int efficiency,
                                       final int haste,
                                       final int fatigue,
                                       final boolean underwater,
                                       final boolean aquaAffinity,
                                       final boolean onGround)
    {
        // Negative hardness gives zero damage. ticksToBreak then returns 0, and callers read that
        // as "nothing to compare".
        if (hardness < 0)
        {
            return 0.0;
        }
        if (hardness == 0.0)
        {
            // Zero hardness breaks instantly.
            return 1.0;
        }

        // Tool speed is floored at 1.0, the bare-hand speed.
        double speed = Math.max(1.0, toolSpeed);

        // Efficiency only applies when the raw tool speed is above 1, which means the right tool.
        // Level 5 adds 5 * 5 + 1 = 26.
        if (efficiency > 0 && toolSpeed > 1.0)
        {
            speed += (double) efficiency * efficiency + 1.0;
        }

        if (haste > 0)
        {
            speed *= 1.0 + 0.2 * haste;
        }

        if (fatigue > 0)
        {
            // Fatigue stops growing at level 4: 0.3^4 = 0.0081.
            speed *= Math.pow(0.3, Math.min(fatigue, 4));
        }

        if (underwater && !aquaAffinity)
        {
            speed /= 5.0;
        }

        if (!onGround)
        {
            speed /= 5.0;
        }

        // For example, a diamond pickaxe (8.0) on hardness 1.5, harvestable, gives 8 / 1.5 / 30 ≈
        // 0.178 per tick. That is 6 ticks, or 300 ms.
        return speed / hardness / (canHarvest ? 30.0 : 100.0);
    }

    /**
     * Minimum ticks to destroy it, rounded UP: the server does not count
     * fractions of a tick.
     */
    public static int ticksToBreak(final double damagePerTick)
    {
        // Zero or negative damage gives 0 ticks, so millisToBreak gives 0 ms.
        if (damagePerTick <= 0.0)
        {
            return 0;
        }
        // Any damage of 1 or more breaks in one tick (50 ms), never in zero.
        if (damagePerTick >= 1.0)
        {
            return 1;
        }
        return (int) Math.ceil(1.0 / damagePerTick);
    }

    public static long millisToBreak(final double damagePerTick)
    {
        // A server tick is 50 ms, that is 20 ticks per second.
        return ticksToBreak(damagePerTick) * 50L;
    }
}
