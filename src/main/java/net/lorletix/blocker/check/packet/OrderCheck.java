/*
 * Flags client packet sequences using only the kind, detail and window counters already computed
 * in PacketSample, and returns the first match or null. The dead-interaction test comes before the
 * action-without-movement test, so an interaction while dead is always reported under the dead
 * key, even when the window would also trip the movement rule.
 */
package net.lorletix.blocker.check.packet;

import net.lorletix.blocker.check.PacketCheck;
import net.lorletix.blocker.check.Violation;
import net.lorletix.blocker.packet.PacketKind;
import net.lorletix.blocker.player.Tracked;

/**
 * Packet sequences a client cannot produce. Arrivals are not reshuffled:
 * two packets that reached the server in a certain order were sent in
 * that order by the client.
 */
public final class OrderCheck extends PacketCheck {

    public OrderCheck() {
        super("order");
    }

    @Override
    public String description() {
        return "Looks for packet sequences a client cannot produce: actions without "
                + "the movement that accompanies them, interactions while dead, digs "
                + "that end without having started.";
    }

    @Override
    public String falsePositives() {
        return "Few, because TCP never reorders anything: two packets that arrived in "
                + "one order were sent in that order. What is left are alternative clients "
                + "that batch actions differently (Bedrock through a bridge above all) "
                + "and plugins that send actions on behalf of a player.";
    }

    @Override
    public Violation inspect(Tracked data, PacketSample sample) {
        // Only INTERACT counts here; a SWING while dead falls through to the later checks.
        if (sample.kind() == PacketKind.INTERACT && !sample.playerAlive()) {
            return flag("check.order.dead", 1.0, 0, 0, "interactions while dead");
        }
        // Here countInWindow counts packets of the current kind only. With the default min-actions
        // of 8, eight swings and zero movement packets in the window are flagged, seven are not,
        // and a single movement packet clears the flag.
        if (sample.kind() == PacketKind.INTERACT || sample.kind() == PacketKind.SWING) {
            int actions = sample.countInWindow();
            int needed = settings().integer("min-actions", 8);
            int movement = sample.movementInWindow();
            if (actions >= needed && movement == 0) {
                // The value passed is the movement count, which is always 0 when this line is
                // reached.
                return flag("check.order.no-movement", movement, actions, 1.0,
                        "movement packets");
            }
        }
        // Calling equals on the literal keeps this test from throwing when detail is null.
        if (sample.kind() == PacketKind.PLAYER_ACTION
                && "stop-without-start".equals(sample.detail())) {
            return flag("check.order.dig", 1.0, 0, 0, "dig end without start");
        }
        return null;
    }
}
