/*
 * Runs a StandIn server with suite plugins added through --with and checks how the blocker works
 * with them. The first test sets one arena rule and one region rule, then compares what gets
 * flagged inside and outside those places and after the rules are removed. The other two drive
 * punish commands through confirmation buttons, with and without ShadowBasics.
 */
package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 36 (suite suspensions) and 16 (punish behind a confirmation), with the stand-in suite plugins. */
class SuiteTest {

    /**
     * This is the reply to a confirm press from the wrong sender or on a token already spent.
     */
    private static final String REFUSED = "This confirmation has expired or is not yours.";

    @Test
    void arenaAndRegionRulesSuspendTheirFamiliesThereOnly() throws Exception {
        // P first stands at x 0.5, z 0.6 in arena1 and in the spawn region spanning -2..2. Then
        // the arena is cleared and the region moved to 50..52. Last, both rules are cut from the
        // config and reloaded.
        String out = new StandIn().with("--with", "ShadowRegions")
                .edit("config.yml", "lag-tps: 16.0", "lag-tps: 1.0")
                .edit("config.yml", "suspend: []\n  shadowregions:\n    # Regions, e.g. - \"spawn\"\n    suspend: []",
                        "suspend: [\"arena1: movement\"]\n  shadowregions:\n    # Regions, e.g. - \"spawn\"\n    suspend: [\"spawn: interaction\"]")
                .run("join Admin op", "join P", "wait 130", "enable ShadowGames", "sbl status",
                        "arena P arena1", "region spawn -2 60 -2 2 80 2", "move P 0.5 64 0.6 ground", "wait 2", "sbl exempt P",
                        "move P 0.5 67 0.6 air", "wait 1", "move P 0.5 70 0.6 air", "wait 1", "move P 0.5 73 0.6 air", "wait 1", "use P 0 64 20", "wait 2",
                        "arena P none", "region spawn 50 60 50 52 70 52", "move P 0.5 64 0.7 ground", "wait 2",
                        "move P 0.5 67 0.7 air", "wait 1", "move P 0.5 70 0.7 air", "wait 1", "move P 0.5 73 0.7 air", "wait 1", "use P 0 64 20", "wait 2",
                        "arena P arena1", "move P 0.5 64 0.8 ground", "wait 2", "edit config.yml|\"arena1: movement\"|", "edit config.yml|\"spawn: interaction\"|",
                        "sbl reload", "move P 0.5 64 0.9 ground", "wait 2", "move P 10.5 64 0.9 ground", "wait 2");
        assertTrue(out.contains("[to CONSOLE] Suite: ShadowGames 1.0, ShadowRegions 1.0 | 2 rules"), out);
        assertTrue(out.contains("[to CONSOLE] No exemption window is open.\n[to CONSOLE] Suspended by the suite rules:\n"
                + "[to CONSOLE]   arena arena1: movement"), out);
        String inside = out.substring(0, out.indexOf("> arena P none"));
        String outside = out.substring(out.indexOf("> arena P none"), out.indexOf("> sbl reload"));
        // After the reload, a ground step from x 0.5 to 10.5 must be flagged as speed, so the
        // arena1 movement suspension no longer applies.
        assertTrue(out.contains("Problems: 0") && out.substring(out.indexOf("> sbl reload")).contains("[speed/movement]"), out);
        // Inside, the air climb from y 64 to 73 falls under arena1's movement family. The use of
        // block 0 64 20, about 19 blocks off, falls under the spawn region's interaction family.
        // So neither may be reported.
        assertFalse(inside.contains("[fly/movement]") || inside.contains("[interactreach/interaction]"), out);
        // Outside both places, the same climb and the same far use must be reported.
        assertTrue(outside.contains("[fly/movement]") && outside.contains("[interactreach/interaction]"), out);
    }

    @Test
    void punishmentsWaitForTheirOwnTokenAndGoThroughShadowBasics() throws Exception {
        String out = new StandIn().with("--with", "ShadowBasics")
                .run("wait 2", "join P", "join Mod", "perm Mod shadowblocker.admin true", "sbl punish ban P",
                        "press Mod CONFIRM CONSOLE", "press console CONFIRM", "press console CONFIRM", "wait 2",
                        "join P", "sbl punish mute Mod", "press console CANCEL", "wait 2");
        assertTrue(out.contains("[to CONSOLE] [ CONFIRM ]{/shadowblocker confirm "), out);
        assertTrue(out.contains("[to Mod] " + REFUSED), out);
        // Splitting with limit -1 gives one more piece than there are matches. So 2 means the
        // console was refused exactly once, on its second press of the spent token.
        assertEquals(2, out.split("\\[to CONSOLE\\] " + REFUSED.replace(".", "\\."), -1).length, out);
        assertTrue(out.contains("[ShadowBasics] BAN P ") && out.contains("P left (kicked: Banned"), out);
        assertTrue(out.contains("P was refused: banned") && out.contains("[to CONSOLE] Cancelled."), out);
        assertFalse(out.contains("MUTE Mod"), out);
    }

    @Test
    void withoutShadowBasicsOnlyTheKickIsApplied() throws Exception {
        // Without ShadowBasics, mute is refused at once, while kick still goes through the
        // confirmation and removes P.
        String out = new StandIn().run("wait 2", "join P", "sbl punish mute P", "sbl punish kick P", "press console CONFIRM", "wait 2");
        assertTrue(out.contains("[to CONSOLE] mute needs ShadowBasics (missing)."), out);
        assertTrue(out.contains("P left (kicked: Removed by the anticheat."), out);
    }
}
