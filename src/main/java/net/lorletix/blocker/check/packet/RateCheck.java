package net.lorletix.blocker.check.packet;

import net.lorletix.blocker.check.PacketCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.packet.PacketKind;
import net.lorletix.blocker.packet.PacketWindow;
import net.lorletix.blocker.player.Tracked;

/**
 * How many packets per second arrive, and of what kind. An honest client
 * sends twenty movement packets a second; a sped-up client timer goes past that.
 *
 * <p>A single burst decides nothing: what is judged is the rate over the
 * packet window, and the check is meant to corroborate others rather than
 * decide on its own.
 */
public final class RateCheck extends PacketCheck {

    /** Movement packets per second sent by an honest client. */
    public static final int VANILLA_MOVEMENT_RATE = 20;

    public RateCheck() {
        super("rate");
    }

    @Override
    public String description() {
        return "Counts movement packets per second (an honest client sends twenty) "
                + "and the total of all packets, to catch sped-up clocks and floods.";
    }

    @Override
    public String falsePositives() {
        return "A connection that buffers and then dumps produces the same number "
                + "without anybody having done anything. That is why the weight is low "
                + "and the buffer high: this check exists to corroborate a timer that "
                + "also shows up in speed and block breaking, not to decide on its own. "
                + "Raising its weight is the fastest way to ban somebody because of their wifi.";
    }

    @Override
    public Violation inspect(Tracked data, PacketSample sample) {
        // Uses the same window length as the counts in the sample, so every limit here reads as
        // packets per second.
        long window = PacketWindow.windowMillis();
        if (sample.kind().movement()) {
            // For example, 90 movement packets in a 3000 ms window give 30/s, which is not above
            // the default 30 and is not flagged.
            double rate = sample.movementRate(window);
            double max = settings().num("max-movement-per-second", 30.0);
            if (rate > max) {
                // Each rule returns at once, so a packet yields at most one violation. Timer wins
                // over flood, and flood wins over swing.
                return flag("check.rate.timer", rate, VANILLA_MOVEMENT_RATE, max, "packets/s");
            }
        }
        // All kinds together, evaluated on every packet and not only on movement.
        double total = sample.totalInWindow() * 1000.0 / window;
        double maxTotal = settings().num("max-total-per-second", 500.0);
        if (total > maxTotal) {
            return flag("check.rate.flood", total, 100.0, maxTotal, "packets/s");
        }
        if (sample.kind() == PacketKind.SWING) {
            long gap = sample.sinceSameKind();
            long floor = settings().integer("min-swing-gap-ms", 15);
            // Only gaps from 0 up to floor−1 ms flag (default floor 15). A negative gap is never
            // judged.
            if (gap >= 0 && gap < floor) {
                return flag("check.rate.swing", gap, 50.0, floor, "ms between clicks");
            }
        }
        return null;
    }
}
