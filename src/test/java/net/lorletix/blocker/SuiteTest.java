package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 36 (suite suspensions) and 16 (punish behind a confirmation), with the stand-in suite plugins. */
class SuiteTest {

    private static final String REFUSED = "This confirmation has expired or is not yours.";

    /** The movement checks do not flag on the stand-in yet: the arena rule names combat (reach). */
    @Test
    void arenaAndRegionRulesSuspendTheirFamiliesThereOnly() throws Exception {
        String out = new StandIn().with("--with", "ShadowRegions")
                .edit("config.yml", "suspend: []\n  shadowregions:\n    # Regions, e.g. - \"spawn\"\n    suspend: []",
                        "suspend: [\"arena1: combat\"]\n  shadowregions:\n    # Regions, e.g. - \"spawn\"\n    suspend: [\"spawn: interaction\"]")
                .run("join Admin op", "join P", "wait 200", "enable ShadowGames", "sbl status",
                        "arena P arena1", "region spawn -2 60 -2 2 70 2", "move P 0.5 64 0.6", "wait 2", "sbl exempt P",
                        "spawn zombie 10 64 0", "hit P zombie1", "use P 0 64 20", "wait 2",
                        "arena P none", "region spawn 50 60 50 52 70 52", "move P 0.5 64 0.7", "wait 2",
                        "hit P zombie1", "use P 0 64 20", "wait 2");
        assertTrue(out.contains("[to CONSOLE] Suite: ShadowGames 1.0, ShadowRegions 1.0 | 2 rules"), out);
        assertTrue(out.contains("[to CONSOLE] No exemption window is open.\n[to CONSOLE] Suspended by the suite rules:\n"
                + "[to CONSOLE]   arena arena1: combat"), out);
        String inside = out.substring(0, out.indexOf("> arena P none"));
        String outside = out.substring(out.indexOf("> arena P none"));
        assertFalse(inside.contains("[reach/combat]") || inside.contains("[interactreach/interaction]"), out);
        assertTrue(outside.contains("[reach/combat]") && outside.contains("[interactreach/interaction]"), out);
    }

    @Test
    void punishmentsWaitForTheirOwnTokenAndGoThroughShadowBasics() throws Exception {
        String out = new StandIn().with("--with", "ShadowBasics")
                .run("wait 2", "join P", "join Mod", "perm Mod shadowblocker.admin true", "sbl punish ban P",
                        "press Mod CONFIRM CONSOLE", "press console CONFIRM", "press console CONFIRM", "wait 2",
                        "join P", "sbl punish mute Mod", "press console CANCEL", "wait 2");
        assertTrue(out.contains("[to CONSOLE] [ CONFIRM ]{/shadowblocker confirm "), out);
        assertTrue(out.contains("[to Mod] " + REFUSED), out);
        assertEquals(2, out.split("\\[to CONSOLE\\] " + REFUSED.replace(".", "\\."), -1).length, out);
        assertTrue(out.contains("[ShadowBasics] BAN P ") && out.contains("P left (kicked: Banned"), out);
        assertTrue(out.contains("P was refused: banned") && out.contains("[to CONSOLE] Cancelled."), out);
        assertFalse(out.contains("MUTE Mod"), out);
    }

    @Test
    void withoutShadowBasicsOnlyTheKickIsApplied() throws Exception {
        String out = new StandIn().run("wait 2", "join P", "sbl punish mute P", "sbl punish kick P", "press console CONFIRM", "wait 2");
        assertTrue(out.contains("[to CONSOLE] mute needs ShadowBasics (missing)."), out);
        assertTrue(out.contains("P left (kicked: Removed by the anticheat."), out);
    }
}
