package net.lorletix.blocker.player;

/**
 * One position packet mapped to a movement delta.
 *
 * <p>This is the unit the movement checks operate on. It carries everything a check needs, so it
 * can be analysed without touching the player again.
 */
public record MoveSample(
        double fromX,
        double fromY,
        double fromZ,

        double toX,
        double toY,
        double toZ,

        float yaw,
        float pitch,
        float previousYaw,
        float previousPitch,

        boolean onGroundClaim,
        boolean hasPosition,
        boolean hasRotation,

        long time,
        long deltaMillis
) {

    public double dx() {
        return toX - fromX;
    }

    public double dy() {
        return toY - fromY;
    }

    public double dz() {
        return toZ - fromZ;
    }

    public double horizontal() {
        double dx = dx();
        double dz = dz();
        return Math.sqrt(dx * dx + dz * dz);
    }

    public double distance() {
        double dx = dx();
        double dy = dy();
        double dz = dz();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The number of game ticks this sample spans, at 50 ms per tick.
     *
     * <p>Clamped to at least one tick, so dividing by it never blows up on a zero interval.
     */
    public double ticks() {
        // Also covers negative gaps from clock skew.
        if (deltaMillis <= 0) {
            return 1.0;
        }
        // For example, 120 ms gives 2.4 ticks, while 30 ms is raised to 1 tick. Bursts of packets
        // therefore are not averaged down.
        return Math.max(1.0, deltaMillis / 50.0);
    }

    /** Horizontal travel normalised to blocks per tick rather than per packet. */
    public double horizontalPerTick() {
        // For example, 0.56 blocks over 100 ms is 2 ticks, or 0.28 blocks per tick.
        return horizontal() / ticks();
    }

    /** Vertical travel normalised to blocks per tick rather than per packet. */
    public double verticalPerTick() {
        return dy() / ticks();
    }

    /** Change in yaw since the previous sample, wrapped into (-180, 180]. */
    public float yawDelta() {
        // For example, a yaw of 170 after -170 gives a raw delta of 340, which wraps to -20.
        float delta = yaw - previousYaw;
        while (delta <= -180F) {
            delta += 360F;
        }
        while (delta > 180F) {
            delta -= 360F;
        }
        return delta;
    }

    public float pitchDelta() {
        // Not wrapped.
        return pitch - previousPitch;
    }

    /** True when the packet arrived between 35 and 120 ms after the previous one. */
    public boolean steady() {
        return deltaMillis >= 35L && deltaMillis <= 120L;
    }

    /** True when the target coordinates and rotation are all neither NaN nor infinite. */
    public boolean finite() {
        // Only the target coordinates and the rotation are tested; the from coordinates are not.
        return isFinite(toX) && isFinite(toY) && isFinite(toZ)
                && isFinite(yaw) && isFinite(pitch);
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
