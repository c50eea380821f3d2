package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 26 and 29: movement and packet checks fed by each player's inbound packets. */
class PacketTest {

    /** An op to read the alerts and a player past the 6 s join exemption, then these lines. */
    private static String[] after(String... lines) {
        List<String> all = new ArrayList<>(List.of("join Steve op", "join Alex", "wait 130"));
        Collections.addAll(all, lines);
        all.add("wait 10");
        return all.toArray(String[]::new);
    }

    /** Rises a block and a half a tick in the air, then moves 20 blocks in one tick. */
    private static final String[] RISE_AND_BLINK = after("move Alex 0 64 0", "wait 1",
            "move Alex 0 65.5 0 air", "wait 1", "move Alex 0 67 0 air", "wait 1", "move Alex 0 68.5 0 air", "wait 1",
            "move Alex 0 70 0 air", "wait 1", "move Alex 0 64 0 ground", "wait 1", "move Alex 0 64 20 ground");

    /** A busy test machine drops the TPS below lag-tps, whose window would keep the checks quiet. */
    private static StandIn server() throws Exception {
        return new StandIn().edit("config.yml", "    lag: 4s", "    lag: 0s");
    }

    @Test
    void statusAndBannerShowThePacketLayerWithTheAttachedCount() throws Exception {
        String out = new StandIn().run("join Steve", "join Alex", "wait 45", "sbl status");
        assertTrue(out.contains("|  Packets    active"), out);
        assertTrue(out.contains("Packet layer active: movement is read where it arrives"), out);
        assertTrue(out.contains("[to CONSOLE] Packets: active (2)"), out);
    }

    @Test
    void flyAndSpeedFlagFromMovementPackets() throws Exception {
        String out = server().run(RISE_AND_BLINK);
        assertTrue(out.contains("[to Steve] [SB] Alex rose more than gravity allows [fly/movement]"), out);
        assertTrue(out.contains("[to Steve] [SB] Alex covered an impossible distance at once [speed/movement]"), out);
    }

    @Test
    void rateFlagsFortyFiveMovesInOneSecond() throws Exception {
        String out = server().run(after(Collections.nCopies(45, "move Alex 0 64 0").toArray(String[]::new)));
        assertTrue(out.contains("[to Steve] [SB] Alex sent too many movement packets [rate/packet]"), out);
    }

    @Test
    void orderFlagsADigStopWithoutStartAndSwingsWithoutMovement() throws Exception {
        List<String> lines = new ArrayList<>(List.of("break Alex 3 63 3", "wait 70"));
        lines.addAll(Collections.nCopies(8, "swing Alex"));
        String out = server().run(after(lines.toArray(String[]::new)));
        assertTrue(out.contains("[to Steve] [SB] Alex ended a dig never started [order/packet]"), out);
        assertTrue(out.contains("[to Steve] [SB] Alex acted without moving [order/packet]"), out);
    }

    @Test
    void fieldFlagsAJumpOf200BlocksAndNaN() throws Exception {
        String out = server().run(after("move Alex 0 64 0", "move Alex 0 64 200", "wait 70", "move Alex NaN 64 0"));
        assertTrue(out.contains("[to Steve] [SB] Alex jumped position within one packet [field/packet] 200 blocks"), out);
        assertTrue(out.contains("[to Steve] [SB] Alex sent non-finite values [field/packet]"), out);
    }
}
