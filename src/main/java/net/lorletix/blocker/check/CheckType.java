package net.lorletix.blocker.check;

import java.util.Locale;

/** Macro-area di un controllo. */
public enum CheckType {
    MOVEMENT,
    COMBAT,
    INTERACTION,
    PACKET;

    public String label() {
        // The root locale keeps the lowercase name the same whatever the server's default locale
        // is.
        return name().toLowerCase(Locale.ROOT);
    }

    // Alias di label(), usato per chiavi dei messaggi e permessi di bypass.
    public String id() {
        return label();
    }

    public String messageKey() {
        return "check.family." + id();
    }

    public String bypassNode() {
        return "shadowblocker.bypass." + id();
    }

    public static CheckType of(String raw) {
        if (raw == null) return null;
        for (CheckType t : values()) {
            // Matching ignores case and surrounding blanks. Unknown names give null instead of
            // throwing as valueOf would.
            if (t.name().equalsIgnoreCase(raw.trim())) return t;
        }
        return null;
    }
}
