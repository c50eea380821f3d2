package net.lorletix.blocker.player;

/**
 * A rolling window of click timestamps with the derived figures the combat checks need.
 *
 * <p>It holds up to {@value #SIZE} clicks in a fixed ring buffer.
 */
public final class ClickWindow {

    /**
     * Fixed capacity; once full, each add overwrites the oldest click, so every figure below
     * covers at most the last 80 clicks.
     */
    private static final int SIZE = 80;

    private final long[] times = new long[SIZE];

    private int count;
    private int cursor;

    /** Records a click and returns whether it should count (true unless it arrived out of order). */
    public boolean add(long atMillis) {
        long previous = last();
        if (previous > 0 && atMillis < previous) {
            return false;
        }
        times[cursor] = atMillis;
        // The cursor always points at the next slot to write. Once the window is full, that slot
        // holds the oldest click.
        cursor = (cursor + 1) % SIZE;
        if (count < SIZE) count++;
        return true;
    }

    /** Millisecond timestamp of the most recent click, or 0 when there are none yet. */
    public long last() {
        if (count == 0) return 0L;
        // floorMod wraps a cursor of 0 back to the last slot. A plain % would give -1.
        return times[Math.floorMod(cursor - 1, SIZE)];
    }

    public int size() {
        return count;
    }

    /** Clicks whose timestamp is within one second of {@code now}. */
    public int cps(long now) {
        int inside = 0;
        for (int i = 0; i < count; i++) {
            if (now - times[i] <= 1000L) inside++;
        }
        return inside;
    }

    /** The gaps between consecutive clicks in the window, oldest first; gaps over one second are left out. */
    public long[] intervals() {
        if (count < 2) return new long[0];

        long[] ordered = ordered();
        // Sized for the worst case and trimmed below. Zero gaps from duplicate timestamps are
        // dropped as well as gaps over one second.
        long[] gaps = new long[count - 1];
        int found = 0;
        for (int i = 1; i < ordered.length; i++) {
            long gap = ordered[i] - ordered[i - 1];
            if (gap > 0 && gap <= 1000) {
                gaps[found++] = gap;
            }
        }

        long[] trimmed = new long[found];
        System.arraycopy(gaps, 0, trimmed, 0, found);
        return trimmed;
    }

    private long[] ordered() {
        long[] out = new long[count];
        // Before the ring fills, the oldest click sits at slot 0. After it fills, the oldest is at
        // the cursor.
        int start = count < SIZE ? 0 : cursor;
        for (int i = 0; i < count; i++) {
            out[i] = times[(start + i) % SIZE];
        }
        return out;
    }

    /** Standard deviation of the given intervals in milliseconds, or -1 with too few samples. */
    public static double deviation(long[] intervals) {
        if (intervals == null || intervals.length < 2) return -1;
        double mean = 0;
        for (long interval : intervals) mean += interval;
        mean /= intervals.length;
        double sum = 0;
        for (long interval : intervals) {
            double diff = interval - mean;
            sum += diff * diff;
        }
        return Math.sqrt(sum / intervals.length);
    }

    /** Standard deviation of the inter-click gaps in milliseconds, or -1 with too few samples. */
    public double deviation() {
        return deviation(intervals());
    }

    /** Mean of a set of intervals in milliseconds, or -1 when empty. */
    public static double average(long[] intervals) {
        if (intervals == null || intervals.length == 0) return -1;
        double sum = 0;
        for (long interval : intervals) sum += interval;
        return sum / intervals.length;
    }

    /** The greatest number of times one exact interval value occurs in the set. */
    public static int mostRepeated(long[] intervals) {
        if (intervals == null || intervals.length == 0) return 0;
        int best = 0;
        for (long candidate : intervals) {
            int occurrences = 0;
            for (long value : intervals) {
                if (value == candidate) occurrences++;
            }
            if (occurrences > best) best = occurrences;
        }
        return best;
    }

    /**
     * Slots are not zeroed. Resetting count and cursor together keeps slots 0..count-1 as the only
     * ones ever read.
     */
    public void clear() {
        count = 0;
        cursor = 0;
    }
}
