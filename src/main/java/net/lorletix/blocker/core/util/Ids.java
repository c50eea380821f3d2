package net.lorletix.blocker.core.util;

import java.util.Locale;

public final class Ids {
    public static final int MAX_KEY = 64;

    private Ids() {
    }

    /** A slash-free path segment. This accepts canonical UUIDs. */
    public static boolean safeSegment(String raw) {
        return raw != null && !raw.isBlank()
                && raw.indexOf('/') < 0 && raw.indexOf('\\') < 0 && raw.indexOf(':') < 0
                && raw.indexOf('\u0000') < 0 && !raw.equals(".") && !raw.equals("..");
    }

    /** A relative path without traversal or a filesystem prefix. */
    public static boolean safeRelative(String raw) {
        if (raw == null || raw.isBlank()) return false;
        String s = raw.replace('\\', '/');
        if (s.startsWith("/") || s.contains(":") || s.indexOf('\u0000') >= 0) return false;
        for (String segment : s.split("/")) {
            if (segment.equals("..")) return false;
        }
        return true;
    }

    /**
     * A lowercase file name of letters, digits, '_' and '-', at most 48 characters, or null
     * when nothing usable remains.
     */
    public static String file(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        if (s.isBlank() || s.chars().allMatch(c -> c == '_' || c == '-')) return null;
        return s.length() > 48 ? s.substring(0, 48) : s;
    }

    public static boolean isCleanFile(String raw) {
        String clean = file(raw);
        return clean != null && clean.equals(raw == null ? null : raw.toLowerCase(Locale.ROOT));
    }

    /** Short, length-bounded key with a collision hash when necessary. */
    public static String key(String raw) {
        if (raw == null) return null;
        if (raw.length() <= MAX_KEY) return raw;
        String hash = Integer.toHexString(raw.hashCode());
        int keep = MAX_KEY - hash.length() - 1;
        return raw.substring(0, keep) + '~' + hash;
    }

    /** Conservative table-name prefix. */
    public static String tablePrefix(String raw) {
        if (raw == null || raw.isBlank()) return "sb_";
        String s = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (s.isBlank()) return "sb_";
        if (Character.isDigit(s.charAt(0))) s = "t" + s;
        return s.length() > 16 ? s.substring(0, 16) : s;
    }

    /** Conservative command-argument fragment. */
    public static String commandArgument(String raw) {
        String s = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9_.\\-]", "");
        return s.length() > 32 ? s.substring(0, 32) : s;
    }
}
