package net.lorletix.blocker.player;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A short recent trail of where a player has been, kept in a ring of {@value #SIZE} points.
 *
 * <p>Backed by atomic types so it can be written on one thread and read on others.
 */
public final class PositionTrail {

    /**
     * Ring capacity; older points are overwritten in place.
     */
    private static final int SIZE = 40;

    /** One observed position with its arrival time. */
    public record Point(double x, double y, double z, long time) {
    }

    private final AtomicReferenceArray<Point> points = new AtomicReferenceArray<>(SIZE);
    private final AtomicInteger cursor = new AtomicInteger();

    public void add(double x, double y, double z, long time) {
        // Each writer claims its own slot atomically. floorMod keeps the index in range even after
        // the int counter wraps negative.
        int slot = cursor.getAndIncrement();
        points.set(Math.floorMod(slot, SIZE), new Point(x, y, z, time));
    }

    /** The most recently recorded position, or {@code null} when there are none yet. */
    public Point latest() {
        // The slot is claimed before the point is stored. A concurrent read can therefore see the
        // previous occupant of that slot.
        int latest = cursor.get() - 1;
        if (latest < 0) {
            return null;
        }
        return points.get(Math.floorMod(latest, SIZE));
    }

    /**
     * The closest distance from this origin to the hitbox at any recent recorded position.
     *
     * <p>Returns {@link Double#MAX_VALUE} when nothing recent is recorded. Points more than 50 ms
     * after {@code now} are ignored.
     *
     * @param now                the reference time the window is measured back from
     * @param windowMillis       how far back from {@code now} to look
     */
    public double closestBoxDistance(double fromX, double fromY, double fromZ,
                                     double width, double height, long now, long windowMillis) {
        double closest = Double.MAX_VALUE;
        // Slots are scanned in storage order, because the distance does not depend on recency.
        for (int i = 0; i < SIZE; i++) {
            Point point = points.get(i);
            if (point == null) continue;
            if (now - point.time() > windowMillis) continue;
            // This allows up to 50 ms of clock skew between the recording time and now.
            if (point.time() > now + 50L) continue;
            double distance = boxDistance(fromX, fromY, fromZ, point.x(), point.y(), point.z(),
                    width, height);
            if (distance < closest) {
                closest = distance;
            }
        }
        return closest;
    }

    /** The shortest distance from the origin to an axis-aligned hitbox anchored at {@code baseY}. */
    public static double boxDistance(double fromX, double fromY, double fromZ,
                                     double centreX, double baseY, double centreZ,
                                     double width, double height) {
        // Horizontally the box is centred on the point; vertically it spans baseY to baseY +
        // height. For example, width 0.6 and height 1.8 at (0,0,0), seen from (1,1,0): dx = 0.7, y
        // is inside, so the distance is 0.7.
        double half = width / 2.0;
        double dx = Math.max(0.0, Math.abs(fromX - centreX) - half);
        double dz = Math.max(0.0, Math.abs(fromZ - centreZ) - half);

        double dy;
        if (fromY < baseY) {
            dy = baseY - fromY;
        } else if (fromY > baseY + height) {
            dy = fromY - (baseY + height);
        } else {
            dy = 0.0;
        }
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Positions recorded within {@code windowMillis} of {@code now}. */
    public int countWithin(long now, long windowMillis) {
        int count = 0;
        for (int i = 0; i < SIZE; i++) {
            Point point = points.get(i);
            // Unlike closestBoxDistance, future points are not excluded here.
            if (point != null && now - point.time() <= windowMillis) {
                count++;
            }
        }
        return count;
    }

    public void clear() {
        // The cursor is kept, so new points continue from the same slot.
        for (int i = 0; i < SIZE; i++) {
            points.set(i, null);
        }
    }
}
