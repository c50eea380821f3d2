/*
 * Fixed list of causes that open an exemption window, each with a display label, a default length
 * in milliseconds and the analysis types it mutes. Exemptions indexes its per-player array by the
 * ordinal of these constants, so adding or reordering them changes that layout and the order in
 * which active reasons are reported.
 */
package net.lorletix.blocker.exempt;

import java.util.Locale;

import net.lorletix.blocker.check.CheckType;

/**
 * The reasons that suspend a check or part of it.
 *
 * Each reason has a default window length and the analysis types it mutes.
 */
public enum ExemptReason {

    /* ------------------------- movement */

    JOIN            ("join",            6000,   CheckType.MOVEMENT, CheckType.PACKET, CheckType.INTERACTION),
    TELEPORT        ("teleport",        3000,   CheckType.MOVEMENT, CheckType.INTERACTION, CheckType.PACKET),
    WORLD_CHANGE    ("world change",    6000,   CheckType.MOVEMENT, CheckType.INTERACTION, CheckType.PACKET),
    PORTAL          ("portal",          6000,   CheckType.MOVEMENT, CheckType.INTERACTION),
    RESPAWN         ("respawn",         4000,   CheckType.MOVEMENT, CheckType.INTERACTION),
    VELOCITY        ("knockback",       2000,   CheckType.MOVEMENT),
    EXPLOSION       ("explosion",       3000,   CheckType.MOVEMENT),
    PISTON          ("piston",          2000,   CheckType.MOVEMENT),
    VEHICLE         ("vehicle",         2500,   CheckType.MOVEMENT),
    GLIDING         ("elytra",          2500,   CheckType.MOVEMENT),
    RIPTIDE         ("riptide",         4000,   CheckType.MOVEMENT),
    BOUNCE          ("bounce",          2000,   CheckType.MOVEMENT),
    GAMEMODE        ("game mode",       3000,   CheckType.MOVEMENT, CheckType.INTERACTION),
    FLIGHT          ("flight",          3000,   CheckType.MOVEMENT),
    EFFECT          ("potion effect",   1500,   CheckType.MOVEMENT),

    /* ------------------------- macro-causes */

    LAG             ("server lag",      4000,   CheckType.MOVEMENT, CheckType.PACKET, CheckType.COMBAT),
    CHUNK           ("chunk loading",   3000,   CheckType.MOVEMENT),
    PLUGIN          ("another plugin",  2000,   CheckType.MOVEMENT, CheckType.INTERACTION),

    /* ------------------------- one family, opened by another plugin through the API */

    PLUGIN_MOVEMENT     ("another plugin",  2000,   CheckType.MOVEMENT),
    PLUGIN_COMBAT       ("another plugin",  2000,   CheckType.COMBAT),
    PLUGIN_INTERACTION  ("another plugin",  2000,   CheckType.INTERACTION),
    PLUGIN_PACKET       ("another plugin",  2000,   CheckType.PACKET);

    private final String        label;
    private final long          defaultMillis;
    private final CheckType[]   suspends;

    /**
     * The varargs array is kept as given. suspended hands out a clone so callers cannot change it.
     */
    ExemptReason(String label, long defaultMillis, CheckType... suspends) {
        this.label = label;
        this.defaultMillis = defaultMillis;
        this.suspends = suspends;
    }

    public String label() {
        return label;
    }

    /** The lower-case id, with dashes - used for the message keys. */
    public String id() {
        // For example, WORLD_CHANGE gives world-change, and messageKey then gives
        // exempt.reason.world-change.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public String messageKey() {
        return "exempt.reason." + id();
    }

    public long defaultMillis() {
        return defaultMillis;
    }

    /** Does this reason mute this analysis type? */
    public boolean suspends(CheckType type) {
        // Linear scan over at most three types; a null type matches nothing and returns false.
        for (CheckType kept : suspends) if (kept == type) return true;
        return false;
    }

    public CheckType[] suspended() {
        return suspends.clone();
    }
}
