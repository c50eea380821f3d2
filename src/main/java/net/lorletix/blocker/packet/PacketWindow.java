package net.lorletix.blocker.packet;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-player inbound packet counts over a rolling one-second window, split by
 * {@link PacketKind}, plus the timestamp of the last packet of each kind. Two
 * half-second buckets are rotated lazily as packets arrive, so a check can ask
 * how many packets of a kind arrived in the last second and get an answer with
 * a half-second's resolution without the window needing a scheduled task.
 */
public final class PacketWindow {

    private static final int KINDS = PacketKind.values().length;
    private static final long BUCKET_MILLIS = 500L;

    private final int[] current = new int[KINDS];
    private final int[] previous = new int[KINDS];
    private long bucketStart;

    private PacketKind last = PacketKind.OTHER;
    private long lastTime;
    private final long[] lastOfKind = new long[KINDS];

    /** Record one packet and return the running count for that kind once added,
     *  so a check can read it without a separate {@link #count} call. */
    public int add(PacketKind kind, long now) {
        // Rolling before counting puts the packet in the bucket that is current at its time.
        roll(now);
        int i = kind.ordinal();
        current[i]++;
        lastOfKind[i] = now;
        last = kind;
        lastTime = now;
        // The count includes this packet, so the first packet of a kind returns 1.
        return current[i] + previous[i];
    }

    /** Count of a kind over the last second (both buckets). */
    public int count(PacketKind kind, long now) {
        roll(now);
        int i = kind.ordinal();
        return current[i] + previous[i];
    }

    /** Total movement packets over the last second. */
    public int movementCount(long now) {
        roll(now);
        int sum = 0;
        for (PacketKind k : PacketKind.values()) {
            if (k.movement()) {
                sum += current[k.ordinal()] + previous[k.ordinal()];
            }
        }
        return sum;
    }

    /** Total inbound packets over the last second (all kinds). */
    public int total(long now) {
        roll(now);
        int sum = 0;
        for (int i = 0; i < KINDS; i++) {
            sum += current[i] + previous[i];
        }
        return sum;
    }

    public PacketKind last() {
        return last;
    }

    public long lastTime() {
        return lastTime;
    }

    /** Millisecond timestamp of the most recent packet of {@code kind}, or 0. */
    public long lastTimeOf(PacketKind kind) {
        // 0 means no packet of this kind since creation or clear(). PacketProcessor relies on that
        // value.
        return lastOfKind[kind.ordinal()];
    }

    /** The window the counts describe, in milliseconds. */
    public static long windowMillis() {
        return BUCKET_MILLIS * 2;
    }

    private void roll(long now) {
        // 0 marks an unstarted window, and the first call only sets the bucket start.
        if (bucketStart == 0L) {
            bucketStart = now;
            return;
        }
        long elapsed = now - bucketStart;
        if (elapsed < BUCKET_MILLIS) {
            return;
        }
        // A gap of a second or more means both buckets are stale. Between 500 and 999 ms, the
        // current bucket becomes the previous one.
        if (elapsed >= BUCKET_MILLIS * 2) {
            Arrays.fill(current, 0);
            Arrays.fill(previous, 0);
        } else {
            System.arraycopy(current, 0, previous, 0, KINDS);
            Arrays.fill(current, 0);
        }
        // The start moves to now rather than to the bucket boundary, so both buckets together span
        // from 500 ms up to just under 1500 ms. Example: start at 1 000, roll at 1 999, and a
        // count at 2 498 covers 1 000 to 2 498.
        bucketStart = now;
    }

    /** A name-keyed copy of the per-kind counts over the last second. Empty
     *  kinds are omitted. */
    public Map<String, Integer> snapshot(long now) {
        roll(now);
        Map<String, Integer> out = new LinkedHashMap<>();
        for (PacketKind k : PacketKind.values()) {
            int c = current[k.ordinal()] + previous[k.ordinal()];
            if (c > 0) {
                out.put(k.id(), c);
            }
        }
        return out;
    }

    /** Reset the counters, the last-seen stamps and the last packet kind. */
    public void clear() {
        Arrays.fill(current, 0);
        Arrays.fill(previous, 0);
        Arrays.fill(lastOfKind, 0L);
        // Resetting the start lets the next roll open a fresh window.
        bucketStart = 0L;
        last = PacketKind.OTHER;
        lastTime = 0L;
    }
}
