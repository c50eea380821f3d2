package net.lorletix.blocker.score;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Time-decaying suspicion score from check weights, kept per check and summed.
 *
 * <p>Each check accumulates independently and decays linearly per minute.
 * Time is always {@code now} in milliseconds supplied by the caller. All
 * public methods are synchronized.
 */
public final class ScoreBoard {

    /**
     * points is the value as of since. Entries stay even after decaying to zero, so hits keep
     * counting.
     */
    private static final class Entry {
        double points;
        long since;
        long lastHit;
        int hits;
    }

    private final Map<String, Entry> perCheck = new LinkedHashMap<>();
    private double decayPerMinute = 10.0;

    public synchronized void decayPerMinute(double perMinute) {
        // Zero or negative means no decay. The rate is applied lazily, so a change also affects
        // time already elapsed since each check's last add.
        this.decayPerMinute = Math.max(0.0, perMinute);
    }

    public synchronized double decayPerMinute() {
        return decayPerMinute;
    }

    /** Adds points to a check (after decaying its current value to {@code now}). Returns the new total. */
    public synchronized double add(String checkId, double points, long now) {
        Entry entry = perCheck.computeIfAbsent(checkId, k -> new Entry());
        // Decays first and then moves the baseline to now, so time already elapsed is counted
        // once. Negative points add nothing but still count as a hit.
        entry.points = decayed(entry, now) + Math.max(0.0, points);
        entry.since = now;
        entry.lastHit = now;
        entry.hits++;
        return total(now);
    }

    /** Live value for one check at {@code now} (0 if unknown). */
    public synchronized double of(String checkId, long now) {
        Entry entry = perCheck.get(checkId);
        return entry == null ? 0.0 : decayed(entry, now);
    }

    /** Sum of all checks at {@code now}. */
    public synchronized double total(long now) {
        double sum = 0.0;
        for (Entry entry : perCheck.values()) {
            sum += decayed(entry, now);
        }
        return sum;
    }

    /** Hit count for one check. */
    public synchronized int hits(String checkId) {
        Entry entry = perCheck.get(checkId);
        return entry == null ? 0 : entry.hits;
    }

    /** Total hit count across all checks. */
    public synchronized int totalHits() {
        int sum = 0;
        for (Entry entry : perCheck.values()) {
            sum += entry.hits;
        }
        return sum;
    }

    public synchronized long lastHit(String checkId) {
        Entry entry = perCheck.get(checkId);
        return entry == null ? 0L : entry.lastHit;
    }

    public synchronized long lastHit() {
        // 0 when no check has been hit.
        long latest = 0L;
        for (Entry entry : perCheck.values()) {
            latest = Math.max(latest, entry.lastHit);
        }
        return latest;
    }

    /** The check with the highest live contribution at {@code now}, or {@code null} if none. */
    public synchronized String worst(long now) {
        String worst = null;
        double worstPoints = 0.0;
        for (Map.Entry<String, Entry> row : perCheck.entrySet()) {
            double value = decayed(row.getValue(), now);
            // Strict comparison: ties go to the earlier-inserted check, and checks decayed to zero
            // never win.
            if (value > worstPoints) {
                worstPoints = value;
                worst = row.getKey();
            }
        }
        return worst;
    }

    /** Live per-check contributions at {@code now}, dropping entries at or below 0.01. */
    public synchronized Map<String, Double> snapshot(long now) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> row : perCheck.entrySet()) {
            double value = decayed(row.getValue(), now);
            if (value > 0.01) {
                out.put(row.getKey(), value);
            }
        }
        return out;
    }

    public synchronized void clear() {
        perCheck.clear();
    }

    /** Forgets one check's accumulated score and hit count. */
    public synchronized void clear(String checkId) {
        perCheck.remove(checkId);
    }

    public synchronized boolean isEmpty() {
        return perCheck.isEmpty();
    }

    private double decayed(Entry entry, long now) {
        if (decayPerMinute <= 0.0) {
            return entry.points;
        }
        long elapsed = now - entry.since;
        // A now earlier than the last add, such as from a clock going backwards, leaves the stored
        // points undecayed.
        if (elapsed <= 0L) {
            return entry.points;
        }
        // Linear decay that stops at zero. For example, 25 points at 10 per minute after 90000 ms
        // gives 25 - 10 * 1.5 = 10.
        return Math.max(0.0, entry.points - decayPerMinute * (elapsed / 60000.0));
    }

    /** Pure decay helper. */
    public static double decay(double points, double decayPerMinute, long elapsedMillis) {
        if (decayPerMinute <= 0.0 || elapsedMillis <= 0L) {
            return points;
        }
        return Math.max(0.0, points - decayPerMinute * (elapsedMillis / 60000.0));
    }
}
