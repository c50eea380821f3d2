/*
 * Per-player table of exemption end times, one slot per ExemptReason ordinal, updated without
 * locks so that handlers and checks on different threads can share it. open only ever pushes an
 * end time later. The queries compare each slot with a now passed in by the caller, and clear sets
 * every slot to 0 so all windows read as closed.
 */
package net.lorletix.blocker.exempt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

import net.lorletix.blocker.check.CheckType;

/**
 * The set of open exemption windows on a player.
 *
 * One entry per reason, not per check: the question "is this check
 * suspended?" walks the short, fixed list of reasons.
 */
public final class Exemptions {

    /**
     * values() returns a new array on each call, so one shared copy is kept; its order fixes each
     * slot's index.
     */
    private static final ExemptReason[] REASONS = ExemptReason.values();

    /**
     * The end of each window, in millis - on an ordinal-indexed array, not a
     * map.
     */
    private final AtomicLongArray until = new AtomicLongArray(REASONS.length);

    /** Opens a window: the end only lengthens, never shortens. */
    public void open(ExemptReason reason, long millis) {
        // Null reasons and non-positive lengths are ignored.
        if (reason == null || millis <= 0) return;
        long target = System.currentTimeMillis() + millis;
        int index = reason.ordinal();
        long current;
        // Retries the compare-and-set until it succeeds or another thread has already stored a
        // later end, so two racing opens keep the later target.
        do {
            current = until.get(index);
            // An equal or later end already stored wins. A slot ending at 10000 keeps it for a
            // target of 8000 but moves to 12000 for a target of 12000.
            if (current >= target) return;
        } while (!until.compareAndSet(index, current, target));
    }

    /** Is a window of this reason open? */
    public boolean active(ExemptReason reason, long now) {
        // Strict comparison: a window is closed at the exact millisecond it ends.
        return until.get(reason.ordinal()) > now;
    }

    /** Is at least one reason suspending this analysis open? */
    public boolean suspended(CheckType type, long now) {
        for (ExemptReason reason : REASONS) {
            if (!reason.suspends(type)) continue;
            if (until.get(reason.ordinal()) > now) return true;
        }
        return false;
    }

    /**
     * The reason that mutes this analysis - null if it is not muted.
     */
    public ExemptReason firstActive(CheckType type, long now) {
        // Returns the first match in declaration order, so JOIN is reported before LAG when both
        // mute the type.
        for (ExemptReason reason : REASONS) {
            if (!reason.suspends(type)) continue;
            if (until.get(reason.ordinal()) > now) return reason;
        }
        return null;
    }

    /** The reasons currently active. */
    public List<ExemptReason> allActive(long now) {
        List<ExemptReason> out = new ArrayList<>(2);
        for (ExemptReason reason : REASONS) {
            // Reasons come out in declaration order as well.
            if (until.get(reason.ordinal()) > now) out.add(reason);
        }
        return out;
    }

    /** How much time is left on this window - zero if it is not open. */
    public long remaining(ExemptReason reason, long now) {
        // A window that already ended gives 0, never a negative value.
        return Math.max(0, until.get(reason.ordinal()) - now);
    }

    public void clear() {
        for (int i = 0; i < REASONS.length; i++) until.set(i, 0);
    }
}
