package net.lorletix.blocker.player;

/**
 * A rolling window of absolute rotation deltas and the patterns in them: how well the deltas fit
 * a fixed grid, and how often yaw changes with no pitch change at all.
 */
public final class RotationWindow {

    private static final int SIZE = 32;

    /** Tolerance for how close a delta must sit to a grid multiple, in grid units. */
    private static final double ON_GRID = 0.001;

    /** How many divisions of the smallest delta are tried as the grid unit. */
    private static final int DIVISORS = 4;

    private final float[] yawDeltas = new float[SIZE];
    private final float[] pitchDeltas = new float[SIZE];

    private int count;
    private int cursor;

    public void add(float yawDelta, float pitchDelta) {
        // Only magnitudes are kept, so direction is lost from here on.
        yawDeltas[cursor] = Math.abs(yawDelta);
        pitchDeltas[cursor] = Math.abs(pitchDelta);
        cursor = (cursor + 1) % SIZE;
        if (count < SIZE) count++;
    }

    public int size() {
        return count;
    }

    public float[] yawDeltas() {
        float[] out = new float[count];
        // Returned oldest first, the same as the ring order in ClickWindow.
        int start = count < SIZE ? 0 : cursor;
        for (int i = 0; i < count; i++) {
            out[i] = yawDeltas[(start + i) % SIZE];
        }
        return out;
    }

    public float[] pitchDeltas() {
        float[] out = new float[count];
        int start = count < SIZE ? 0 : cursor;
        for (int i = 0; i < count; i++) {
            out[i] = pitchDeltas[(start + i) % SIZE];
        }
        return out;
    }

    /** How many samples show yaw change with no pitch change at all. */
    public int flatPitchCount(float yawMinimum) {
        int flat = 0;
        float[] yaw = yawDeltas();
        float[] pitch = pitchDeltas();
        for (int i = 0; i < yaw.length; i++) {
            // This is an exact float comparison: any nonzero pitch change, however small, does not
            // count as flat.
            if (yaw[i] > yawMinimum && pitch[i] == 0F) {
                flat++;
            }
        }
        return flat;
    }

    /**
     * Finds how closely the deltas fit a common grid.
     *
     * <p>Deltas that are not positive or exceed 90 degrees are ignored. The grid unit is taken as
     * the smallest remaining delta divided by 1 to {@value #DIVISORS}, and the best fit is kept.
     *
     * @return the fraction of deltas that fit the best grid, from 0 to 1, or -1 when there are
     *         fewer than {@code minimumSamples} usable deltas
     */
    public static double quantisedShare(float[] deltas, int minimumSamples) {
        if (deltas == null) return -1.0;

        double[] positive = new double[deltas.length];
        int kept = 0;
        for (float delta : deltas) {
            // Zero deltas (no turn) and large snaps are excluded, so they cannot set the grid
            // unit.
            if (delta <= 0F || delta > 90F) continue;
            positive[kept++] = delta;
        }
        if (kept < minimumSamples) return -1.0;

        double smallest = Double.MAX_VALUE;
        for (int i = 0; i < kept; i++) {
            smallest = Math.min(smallest, positive[i]);
        }
        if (smallest <= 0.0) return -1.0;

        double best = 0.0;
        // Divisor 1 always fits at least the smallest delta. For example, deltas {0.3, 0.45} fit 1
        // of 2 at unit 0.3, but both at unit 0.15 (ratios 2 and 3), giving 1.0.
        for (int divisor = 1; divisor <= DIVISORS; divisor++) {
            double unit = smallest / divisor;
            int onGrid = 0;
            for (int i = 0; i < kept; i++) {
                double ratio = positive[i] / unit;
                // Tolerance is in grid units: the ratio must lie within 0.001 of a whole number.
                if (Math.abs(ratio - Math.round(ratio)) <= ON_GRID) {
                    onGrid++;
                }
            }
            best = Math.max(best, (double) onGrid / kept);
        }
        return best;
    }

    public void clear() {
        // The arrays are not zeroed. Reads stay within count starting from the reset cursor, so
        // stale values are never returned.
        count = 0;
        cursor = 0;
    }
}
