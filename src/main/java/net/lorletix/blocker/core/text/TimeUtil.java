package net.lorletix.blocker.core.text;

import java.time.Duration;
import java.util.Locale;

/**
 * Parsing and formatting for human durations.
 *
 * <p>A duration can be written as a compound of units, an integer, or a decimal number of
 * seconds.</p>
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Parses {@code "0"}, bare seconds ({@code "0.05"}, {@code "2.5"}), or a compound such as
     * {@code "2h30m"}, {@code "15s"}, {@code "1d2h"}.
     * Returns null when the string has no valid reading.
     */
    public static Duration parse(String raw) {
        if (raw == null) return null;
        // Spaces are removed, so "2h 30m" parses as "2h30m".
        String text = raw.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (text.isEmpty()) return null;
        if (text.equals("0") || text.equals("none") || text.equals("never")) return Duration.ZERO;

        // A single number is read as seconds. Double.parseDouble accepts a trailing 'd' as a
        // type suffix, so text ending in 'd' is left to the compound reading as days.
        if (!text.endsWith("d")) {
            try {
                // The cast truncates toward zero: "2.5" gives 2500 ms, and "0.0004" gives 0 ms.
                return Duration.ofMillis((long) (Double.parseDouble(text) * 1000));
            } catch (NumberFormatException ignored) {
                // Not a bare number; it is a compound such as 2h30m.
            }
        }

        long millis = 0;
        long number = 0;
        boolean sawDigit = false;
        boolean sawUnit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                sawDigit = true;
                continue;
            }
            // A unit letter with no digits before it, as in "h" or "2hh", has no reading.
            if (!sawDigit) {
                return null;
            }

            long partMillis;
            // "ms" must be tested before the switch. Otherwise "500ms" would take 'm' as minutes
            // and then fail on the 's' that has no digits before it.
            if (c == 'm' && i + 1 < text.length() && text.charAt(i + 1) == 's') {
                // "ms" is milliseconds; a lone 'm' below means minutes.
                partMillis = number;
                i++;
            } else {
                partMillis = switch (c) {
                    case 'w' -> number * 604_800_000L;
                    case 'd' -> number * 86_400_000L;
                    case 'h' -> number * 3_600_000L;
                    case 'm' -> number * 60_000L;
                    case 's' -> number * 1000L;
                    // Server ticks, 50 ms each.
                    case 't' -> number * 50L;
                    default -> -1;
                };
            }
            if (partMillis < 0) {
                return null;
            }
            millis += partMillis;
            number = 0;
            sawDigit = false;
            sawUnit = true;
        }
        if (sawDigit) {
            // Trailing digits with no unit are seconds, matching the bare-number case above.
            millis += number * 1000;
        }
        // A reading that named a unit is kept even when it totals zero, so "0s" returns
        // Duration.ZERO.
        return sawUnit || millis > 0 ? Duration.ofMillis(millis) : null;
    }

    /** The duration in milliseconds, or {@code fallback} when unparseable. */
    public static long millis(String raw, long fallback) {
        Duration duration = parse(raw);
        return duration == null ? fallback : duration.toMillis();
    }

    /** The duration in server ticks (50 ms each), or {@code fallback} when unparseable. */
    public static long ticks(String raw, long fallback) {
        Duration duration = parse(raw);
        // The result is never below one tick, so "0" and "20ms" both give 1, while "2s" gives 40.
        return duration == null ? fallback : Math.max(1, duration.toMillis() / 50);
    }

    /**
     * A readable duration such as {@code "1m 30s"} from milliseconds. The unit labels are
     * supplied by the caller.
     */
    public static String format(long millis, String day, String hour, String minute, String second) {
        if (millis <= 0) return "0" + second;
        // Sub-second remainders are dropped: 90,500 ms is 1 minute 30 seconds.
        long total = millis / 1000;
        long d = total / 86_400;
        long h = (total % 86_400) / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        StringBuilder out = new StringBuilder();
        if (d > 0) out.append(d).append(day).append(' ');
        if (h > 0) out.append(h).append(hour).append(' ');
        if (m > 0) out.append(m).append(minute).append(' ');
        if (s > 0 || out.isEmpty()) out.append(s).append(second);
        // Trim removes the space left after the last unit when seconds are zero, so 3,600,000 ms
        // is "1" plus the hour label.
        return out.toString().trim();
    }

    /** A wristwatch reading, {@code "0:47"} or {@code "1:05:47"}. */
    public static String clock(long millis) {
        // Negative input shows as 0:00, and hours do not wrap at a day: 90,000,000 ms is
        // "25:00:00".
        long total = Math.max(0, millis) / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
