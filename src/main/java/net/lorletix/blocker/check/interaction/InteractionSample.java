package net.lorletix.blocker.check.interaction;

/**
 * What we know at the moment a player breaks, places or touches a block.
 *
 * @param breaksInTick   how many blocks that player has broken in this same
 *                       server tick, counting this one
 * @param digMillis      how long the dig took; negative if there was no dig
 *                       to time
 * @param expectedMillis the minimum dig time the game requires; not positive
 *                       if there is nothing to compare against
 * @param supported      whether the block was placed against something solid
 */
public record InteractionSample(
    Kind kind,
    String blockType,
    double eyeX, double eyeY, double eyeZ,
    double lookX, double lookY, double lookZ,
    double blockX, double blockY, double blockZ,
    double distance,
    boolean visible,
    boolean supported,
    int breaksInTick,
    long digMillis,
    long expectedMillis,
    boolean creative,
    int ping,
    long time)
{
    /**
     * Which of the three interaction kinds it is.
     */
    public enum Kind
    {
        BREAK,
        PLACE,
        USE
    }

    public double speedRatio()
    {
        // With no dig or no minimum, it returns the neutral 1.0.
        if (digMillis < 0 || expectedMillis <= 0)
        {
            return 1.0;
        }
        // A value above 1 means faster than the minimum. An expected 300 ms and a 150 ms dig give
        // 2.0. A 0 ms dig is counted as 1 ms to avoid dividing by zero.
        return expectedMillis / (double) Math.max(1L, digMillis);
    }

    /**
     * Cosine of the angle between the look direction and the block position.
     */
    public double lookCosine()
    {
        // Unlike AttackSample, no height offset is added, and the block coordinates are used as
        // given.
        double dx = blockX - eyeX;
        double dy = blockY - eyeY;
        double dz = blockZ - eyeZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0e-6)
        {
            return 1.0;
        }
        double dot = (dx * lookX + dy * lookY + dz * lookZ) / length;
        // Clamped so that Math.acos never receives a value outside ±1.
        return Math.max(-1.0, Math.min(1.0, dot));
    }

    public double lookAngleDegrees()
    {
        return Math.toDegrees(Math.acos(lookCosine()));
    }
}
