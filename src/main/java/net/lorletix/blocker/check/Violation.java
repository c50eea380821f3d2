/*
 * Holds one check finding (measured, expected and threshold values, unit, weight) and renders it
 * as text: a translation key for the unit, numbers with at most two decimals (ROOT locale unless
 * one is given), the percentage above the threshold, and an English summary.
 */
package net.lorletix.blocker.check;

import java.util.Locale;

public record Violation(
    String checkId,
    CheckType type,
    String reasonKey,
    double measured,
    double expected,
    double threshold,
    String unit,
    double weight)
{
    public String unitKey()
    {
        if (unit == null || unit.isBlank())
        {
            return "unit.unknown";
        }
        // Runs of other characters collapse into one hyphen, and hyphens at the ends are stripped,
        // so "clicks/s" gives "unit.clicks-s".
        String id = unit.toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z0-9]+", "-")
                        .replaceAll("(^-|-$)", "");
        return "unit." + id;
    }

    public String measuredText()
    {
        return number(measured, Locale.ROOT);
    }

    public String expectedText()
    {
        return number(expected, Locale.ROOT);
    }

    public String thresholdText()
    {
        return number(threshold, Locale.ROOT);
    }

    public String measuredText(final Locale locale)
    {
        return number(measured, locale);
    }

    public String expectedText(final Locale locale)
    {
        return number(expected, locale);
    }

    public String thresholdText(final Locale locale)
    {
        return number(threshold, locale);
    }

    public double excessPercent()
    {
        // For measured 3.8 and threshold 3.4 this gives about 11.8. A value below the threshold
        // gives a negative result, and a zero threshold gives 0.
        return threshold == 0.0 ? 0.0 : (measured - threshold) / Math.abs(threshold) * 100.0;
    }

    public String describe()
    {
        return checkId + ": "
               + measuredText() + " " + unit
               + " against a maximum of "
               + thresholdText() + " " + unit
               + " (expected " + expectedText() + ")";
    }

    private static String number(double value, final Locale locale)
    {
        if (Double.isNaN(value))
        {
            return "?";
        }
        if (Double.isInfinite(value))
        {
            return value > 0 ? "+inf" : "-inf";
        }
        final String number = String.format(locale == null
                                            ? Locale.ROOT
                                            : locale,
                "%.2f",
                value);
        // Locales such as German format with a comma, so the separator is read back from the text.
        char decimalSeparator = number.indexOf(',') >= 0 ? ',' : '.';
        // Trailing zeros are trimmed, so 3.00 becomes "3" and 3.50 becomes "3.5".
        if (number.endsWith(decimalSeparator + "00"))
        {
            return number.substring(0, number.length() - 3);
        }
        return number.endsWith("0") ? number.substring(0, number.length() - 1) : number;
    }
}
