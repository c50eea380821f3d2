package net.lorletix.blocker.punish;

import java.util.Locale;

/**
 * The consequences a step of the punishment ladder can apply.
 *
 * <p>MUTE, JAIL and BAN are not implemented here: they are ShadowBasics commands.
 */
public enum PunishmentAction {

    /** Staff-feed notice only. */
    ALERT(false),
    /** A log line for staff with console access. */
    LOG(false),
    /** Opens a ShadowControl ticket instead of punishing on the spot. */
    TICKET(false),
    /** Removes the player, with the configured message. */
    KICK(false),
    /** ShadowBasics {@code mute}. Needs ShadowBasics. */
    MUTE(true),
    /** ShadowBasics {@code jail}. Needs ShadowBasics. */
    JAIL(true),
    /** ShadowBasics ban. Needs ShadowBasics. */
    BAN(true),
    /** A command of your own, through {@code command:}. */
    COMMAND(false);

    /**
     * True for MUTE, JAIL and BAN. The service uses it to word a failed step as ShadowBasics being
     * unavailable.
     */
    private final boolean needsBasics;

    PunishmentAction(boolean needsBasics) {
        this.needsBasics = needsBasics;
    }

    public boolean needsBasics() { return needsBasics; }

    public String id() {
        // Locale.ROOT keeps the lower-casing independent of the server locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public static PunishmentAction of(String raw) {
        if (raw == null) return null;
        // Matching is case-insensitive and ignores surrounding spaces, so " kick " gives KICK.
        // Unknown text gives null, which callers must handle.
        String cleaned = raw.trim().toUpperCase(Locale.ROOT);
        for (PunishmentAction action : values()) {
            if (action.name().equals(cleaned)) return action;
        }
        return null;
    }
}
