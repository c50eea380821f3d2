package net.lorletix.blocker.evidence;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.blocker.check.CheckType;
import net.lorletix.blocker.check.Violation;

/**
 * Why a flag was made: what was measured, what was expected, where, and the surrounding
 * context.
 */
public record Evidence(
        long id,
        long time,
        UUID player,
        String playerName,
        String checkId,
        CheckType type,
        String reasonKey,
        double measured,
        double expected,
        double threshold,
        String unit,
        double scoreAfter,
        String world,
        double x,
        double y,
        double z,
        Map<String, String> context) {

    /**
     * Times are shown in the server's default time zone.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    /** Supplies translated display labels for exported evidence while keeping stored data language-neutral. */
    @FunctionalInterface
    public interface Labels {
        /**
         * This returns the fallback unchanged, so the English text is whatever each call site
         * passes.
         */
        Labels ENGLISH = (key, fallback) -> fallback;

        String of(String key, String fallback);
    }

    public static Evidence of(UUID player, String name, Violation v, double scoreAfter,
            String world, double x, double y, double z, Map<String, String> context) {
        // The id is 0 until withId assigns one. The context is copied in order, so later changes
        // to the caller's map do not reach the record. A null context becomes an empty map.
        return new Evidence(0, System.currentTimeMillis(), player, name, v.checkId(), v.type(),
                v.reasonKey(), v.measured(), v.expected(), v.threshold(), v.unit(), scoreAfter,
                world, x, y, z, context == null ? Map.of() : new LinkedHashMap<>(context));
    }

    /** A copy carrying the given id. */
    public Evidence withId(long newId) {
        // The copy shares the same context map instance.
        return new Evidence(newId, time, player, playerName, checkId, type, reasonKey, measured,
                expected, threshold, unit, scoreAfter, world, x, y, z, context);
    }

    public String when() {
        return WHEN.format(Instant.ofEpochMilli(time));
    }


    /** The translation key used for a violation's unit. */
    public String unitKey() {
        if (unit == null || unit.isBlank()) {
            return "unit.unknown";
        }

        String slug = unit.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        // Leading and trailing hyphens are stripped: "blocks/tick" gives "unit.blocks-tick" and "
        // m/s " gives "unit.m-s".
        slug = slug.replaceAll("(^-|-$)", "");
        return "unit." + slug;
    }

    /** Where the offence happened. */
    public String where() {
        return where(Locale.ROOT);
    }

    public String where(Locale locale) {
        // A null locale falls back to Locale.ROOT, which uses '.' as the decimal mark.
        return String.format(locale == null ? Locale.ROOT : locale,
                "%s %.1f %.1f %.1f", world, x, y, z);
    }

    /** Measured value against what was expected and the limit in play. */
    public String measurement() {
        return measurement(Locale.ROOT, unit, Labels.ENGLISH);
    }

    public String measurement(Locale locale, String unitLabel, Labels labels) {
        String expectedLabel = labels.of("evidence.label.expected", "expected");
        String thresholdLabel = labels.of("evidence.label.threshold", "threshold");
        return format(measured, locale) + ' ' + unitLabel
                + " (" + expectedLabel + ' ' + format(expected, locale) + ", "
                + thresholdLabel + ' ' + format(threshold, locale) + ')';
    }

    /** How far over the limit, as a percentage, or zero when there is no meaningful baseline. */
    public double excessPercent() {
        // A zero threshold would divide by zero. Dividing by the absolute value keeps a positive
        // result meaning over the limit even for negative thresholds: measured 12 against 10 is
        // 20%.
        if (threshold == 0) return 0;
        return (measured - threshold) / Math.abs(threshold) * 100.0;
    }

    /** The whole record as a block of text a moderator can read in a ticket. */
    public String fullText() {
        return fullText(Labels.ENGLISH, Locale.ROOT);
    }

    public String fullText(Labels labels, Locale locale) {
        StringBuilder out = new StringBuilder();
        out.append(when()).append(" - ").append(playerName).append('\n');
        out.append(labels.of("evidence.label.check", "Check")).append(": ").append(checkId)
                .append(" (").append(labels.of(type.messageKey(), type.label())).append(")\n");
        out.append(labels.of("evidence.label.measured", "Measured")).append(": ")
                .append(measurement(locale, labels.of(unitKey(), unit), labels)).append('\n');
        out.append(labels.of("evidence.label.score-after", "Score after")).append(": ")
                .append(format(scoreAfter, locale)).append('\n');
        out.append(labels.of("evidence.label.position", "Position")).append(": ").append(where(locale)).append('\n');
        // Context keys are looked up as "evidence.context." plus the key, shown raw when
        // untranslated, in insertion order.
        for (Map.Entry<String, String> e : context.entrySet()) {
            out.append(labels.of("evidence.context." + e.getKey(), e.getKey()))
                    .append(": ")
                    .append(e.getValue()).append('\n');
        }
        return out.toString();
    }

    /**
     * Plain numbers with two decimals at most and no stray zeros, in the given locale
     * (Locale.ROOT when none is given).
     */
    private static String format(double d, Locale locale) {
        if (Double.isNaN(d)) return "?";
        String s = String.format(locale == null ? Locale.ROOT : locale, "%.2f", d);
        // %.2f adds no grouping separator, so a comma can only be the decimal mark of a locale
        // that uses one.
        char decimal = s.indexOf(',') >= 0 ? ',' : '.';
        // Drop the trailing zeros that carry no information.
        if (s.endsWith(decimal + "00")) s = s.substring(0, s.length() - 3);
        else if (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
