package net.lorletix.blocker.check.packet;

import net.lorletix.blocker.packet.PacketKind;

/**
 * A snapshot of what just arrived from the client, ready to be judged.
 * Everything the checks care about is already worked out here:
 * they never reach back into the listener or into the collections.
 */
public record PacketSample(
        PacketKind kind,
        PacketKind previous,
        long time,
        long sinceLast,
        long sinceSameKind,
        int countInWindow,
        int movementInWindow,
        int totalInWindow,
        double x, double y, double z,
        float yaw, float pitch,
        boolean hasPosition,
        boolean hasRotation,
        boolean finite,
        boolean playerAlive,
        String detail) {

    /** Packets per second of this kind, over the given window. */
    public double rate(long windowMillis) {
        // A zero or negative window gives a rate of 0 instead of a division by zero or a negative
        // rate.
        if (windowMillis <= 0) {
            return 0;
        }
        // For example, 40 packets in a 2000 ms window give 20 per second.
        return countInWindow * 1000.0 / windowMillis;
    }

    /** Movement packets per second: the honest ceiling sits at 20. */
    public double movementRate(long windowMillis) {
        if (windowMillis <= 0) {
            return 0;
        }
        return movementInWindow * 1000.0 / windowMillis;
    }

    public boolean pitchInRange() {
        // Allows half a degree past ±90. Packets without rotation always pass, and a NaN pitch
        // always fails.
        return !hasRotation || (pitch >= -90.5f && pitch <= 90.5f);
    }
}
