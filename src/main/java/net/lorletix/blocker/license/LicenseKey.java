package net.lorletix.blocker.license;

import java.util.Locale;
import java.util.regex.Pattern;

/** The shape of a licence key, and the answer to an activation. */
public final class LicenseKey {

    /** Four to eight groups of four letters or digits, joined by dashes. */
    private static final Pattern FORMAT = Pattern.compile("[A-Z0-9]{4}(-[A-Z0-9]{4}){3,7}");

    /** How an activation ended. Only ACCEPTED comes with a licence. */
    public enum Status { ACCEPTED, MALFORMED, REFUSED, SERVER_DOWN }

    public record Result(Status status, License license) {

        public static Result of(Status status) {
            return new Result(status, null);
        }

        public boolean ok() {
            return status == Status.ACCEPTED && license != null;
        }
    }

    private LicenseKey() {
    }

    /** The key as typed, without spaces and in capitals; null stays null. */
    public static String normalize(String raw) {
        return raw == null ? null : raw.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    public static boolean wellFormed(String key) {
        return key != null && FORMAT.matcher(key).matches();
    }

    /** Only the first and the last four characters stay readable; dashes are kept. */
    public static String mask(String key) {
        if (key == null || key.isEmpty()) return "-";
        StringBuilder out = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean shown = key.length() >= 16 && (i < 4 || i >= key.length() - 4);
            out.append(shown || c == '-' ? c : '*');
        }
        return out.toString();
    }
}
