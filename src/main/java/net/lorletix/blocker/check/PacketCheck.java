/*
 * Base for packet-family checks: each subclass inspects one packet sample with the player's
 * tracked state and may return a violation.
 */
package net.lorletix.blocker.check;

import net.lorletix.blocker.check.packet.PacketSample;
import net.lorletix.blocker.player.Tracked;

/** Controllo del traffico protocollare. */
public abstract class PacketCheck extends Check {

    protected PacketCheck(String id) {
        super(id, CheckType.PACKET);
    }

    public abstract Violation inspect(Tracked data, PacketSample p);
}
