/*
 * Tests the /shadowblocker command, typed mostly as sbl, against scripted servers. Output is
 * matched by its prefix: "[to NAME]" or "[to CONSOLE]" for replies, "[ShadowBlocker]" for log
 * lines. Players joined with it_IT get Italian text. The tests cover config values that fall back,
 * help, status, the check listing and switch, alerts, observation mode, reload permissions, the
 * error list, tab completion, and how typed text is echoed in refusals.
 */
package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs 4, 6-9, 17, 18, 21, 23-25: config problems and the /shadowblocker command, in en_US and it_IT.
 * The command's labels are recorded one tick after the enable: "wait 1" before asserting them.
 */
class CommandTest {

    @Test
    void badValuesFallBackAndAreListedAtStartAndOnReload() throws Exception {
        // Three bad values go in: a decay outside 0.0 to 1.0, a weight of 5000, and a suspend rule
        // naming the unknown family "flying".
        String out = new StandIn()
                .edit("config.yml", "buffer-decay: 0.25", "buffer-decay: 1.5")
                .edit("checks.yml", "weight: 0.5", "weight: 5000")
                .edit("config.yml", "suspend: []\n  shadowregions", "suspend: [\"parkour: flying\"]\n  shadowregions")
                .run("sbl check rate", "sbl reload");
        String rule = "config.yml -> integrations.shadowgames.suspend = parkour: flying  (expected: check families";
        String decay = "config.yml -> engine.buffer-decay = 1.5  (expected: a number between 0.0 and 1.0)";
        assertTrue(out.contains("[ShadowBlocker]   " + decay), out);
        assertTrue(out.contains("[ShadowBlocker]   checks.yml -> checks.rate.weight = 5000.0"), out);
        // The rejected weight shows as 1.0, not 5000.
        assertTrue(out.contains("[to CONSOLE] Weight 1.0 | buffer 10"), out);
        // The three bad values give "Problems: 3" again on reload, so they are re-read and listed,
        // not remembered from the start.
        assertTrue(out.contains("[to CONSOLE] Reloaded. Problems: 3"), out);
        // Replies to the console indent a problem by one space after the prefix; the startup log,
        // checked above and below, uses three.
        assertTrue(out.contains("[to CONSOLE]  " + decay) && out.contains("[to CONSOLE]  " + rule), out);
        assertTrue(out.contains("[ShadowBlocker]   " + rule), out);
    }

    @Test
    void helpWithNoArgumentQuestionMarkAndInItalian() throws Exception {
        String out = new StandIn().run("join Mario it_IT op", "wait 1", "sbl", "sbl ?", "as Mario sbl help");
        // With -1, split keeps a trailing empty piece, so pieces minus one is the exact count.
        // "sbl" and "sbl ?" both print the header, giving 2.
        assertEquals(2, out.split("\\[to CONSOLE] ShadowBlocker commands", -1).length - 1, out);
        assertTrue(out.contains("/shadowblocker status - the plugin at a glance"), out);
        assertTrue(out.contains("[to Mario] ShadowBlocker comandi"), out);
        assertTrue(out.contains("/shadowblocker check ID [on|off] - un controllo"), out);
    }

    @Test
    void statusInEachReadersLanguage() throws Exception {
        String out = new StandIn().run("join Mario it_IT op", "sbl status", "as Mario sbl status");
        // A fresh server has no key, so it runs FREE, and the evidence cap of 50 is the FREE cap.
        assertTrue(out.contains("[to CONSOLE] Licence: FREE / NO_KEY"), out);
        assertTrue(out.contains("[to CONSOLE] Tracked players: 1"), out);
        assertTrue(out.contains("[to CONSOLE] Evidence in memory: 0 / 50"), out);
        assertTrue(out.contains("[to Mario] Giocatori seguiti: 1"), out);
        // Mario, an op, counts both as a tracked player and as a listening staff member.
        assertTrue(out.contains("[to Mario] Staff in ascolto: 1"), out);
    }

    @Test
    void checksByFamilyWithButtonsThatRunTheirCommand() throws Exception {
        // The family is listed twice: once before and once after rate is switched off, so each
        // state's button can be checked.
        String out = new StandIn().run("join Steve op", "wait 1", "as Steve sbl checks packet",
                "as Steve shadowblocker check rate off", "as Steve sbl checks packet");
        assertTrue(out.contains("[to Steve] packet"), out);
        assertTrue(out.contains("rate weight 0.5 | buffer 10  [ INFO ]{/shadowblocker check rate} "
                + "[ OFF ]{/shadowblocker check rate off}"), out);
        assertTrue(out.contains("[ ON ]{/shadowblocker check rate on}"), out);
        // Only the packet family is listed, so fly, a movement check, must not appear.
        assertFalse(out.contains("check fly"), out);
    }

    @Test
    void checkDetailsSwitchAndItsMistakes() throws Exception {
        // Bob has shadowblocker.admin but not shadowblocker.admin.checks, so his switch is
        // refused.
        String out = new StandIn().run("join Mario it_IT op", "join Bob", "perm Bob shadowblocker.admin",
                "as Mario sbl check fly", "as Mario sbl check fly off", "sbl check nope", "sbl check fly maybe",
                "as Bob sbl check fly on", "sbl status");
        assertTrue(out.contains("[to Mario] fly (movimento) - acceso"), out);
        assertTrue(out.contains("[to Mario] Rileva: "), out);
        assertTrue(out.contains("  tolerance=0.03, "), out);
        assertTrue(out.contains("[to Mario] Controllo fly spento fino al riavvio."), out);
        assertTrue(out.contains("[to CONSOLE] No check named nope."), out);
        assertTrue(out.contains("[to CONSOLE] Usage: "), out);
        assertTrue(out.contains("[to Bob] You need the permission shadowblocker.admin.checks."), out);
        // One check of 19 is off: Mario switched fly off, and Bob's attempt to switch it back on
        // was refused.
        assertTrue(out.contains("[to CONSOLE] Checks: 18 / 19"), out);
    }

    @Test
    void alertsToggleForPlayersOnly() throws Exception {
        // The console cannot toggle alerts. Steve's first toggle turns his off, leaving 0
        // listening, and his second turns them back on.
        String out = new StandIn().run("join Steve op", "sbl alerts", "as Steve sbl alerts", "sbl status",
                "as Steve sbl alerts");
        assertTrue(out.contains("[to CONSOLE] Only players can use this."), out);
        assertTrue(out.contains("[to Steve] Alerts off."), out);
        assertTrue(out.contains("[to CONSOLE] Staff listening: 0"), out);
        assertTrue(out.contains("[to Steve] Alerts on."), out);
    }

    @Test
    void observationModeShownAndSetForTheSession() throws Exception {
        // With no argument the mode is only shown. After "off", Mario sees it off too, because it
        // is set for the whole session, not per reader.
        String out = new StandIn().run("join Mario it_IT op", "sbl observe", "sbl observe off", "as Mario sbl observe");
        assertTrue(out.contains("[to CONSOLE] Observation mode: on"), out);
        assertTrue(out.contains("[to CONSOLE] Observation mode off for this session"), out);
        assertTrue(out.contains("[to Mario] Modalità osservazione: spento"), out);
    }

    @Test
    void reloadNeedsItsPermissionAndRefreshesTrackedPlayers() throws Exception {
        // Eve has shadowblocker.admin but lacks shadowblocker.reload. Bob gets the bypass
        // permission only after joining.
        String out = new StandIn().run("join Bob", "join Eve", "perm Eve shadowblocker.admin",
                "perm Bob shadowblocker.bypass", "sbl player Bob", "as Eve sbl reload", "sbl reload", "sbl player Bob");
        assertTrue(out.contains("[to Eve] You need the permission shadowblocker.reload."), out);
        assertTrue(out.contains("[to CONSOLE] Reloaded. Problems: 0"), out);
        String bypass = "[to CONSOLE] They have the bypass permission: they are not checked.";
        // The bypass reply shows only after the reload, and only once: before it, Bob is still
        // tracked as he was at join.
        assertTrue(out.indexOf(bypass) > out.indexOf("Reloaded. Problems: 0"), out);
        assertEquals(1, out.split(java.util.regex.Pattern.quote(bypass), -1).length - 1, out);
    }

    @Test
    void errorsListsNoneOnACleanStart() throws Exception {
        String out = new StandIn().run("join Mario it_IT op", "sbl errors", "as Mario sbl errors");
        assertTrue(out.contains("[to CONSOLE] No internal errors."), out);
        assertTrue(out.contains("[to Mario] Nessun errore interno."), out);
    }

    @Test
    void tabCompletesSubcommandsAndArguments() throws Exception {
        // The trailing spaces ask for the next argument rather than completing the current word.
        String out = new StandIn().run("join Steve op", "join Eve", "complete console sbl ch",
                "complete console sbl check ", "complete Steve sbl check fly ", "complete Steve sbl punish kick St",
                "complete Eve sbl ");
        assertTrue(out.contains("[completions] [checks, check]"), out);
        assertTrue(out.contains("[completions] [fly, speed, jump, "), out);
        assertTrue(out.contains("[completions] [on, off]"), out);
        assertTrue(out.contains("[completions] [Steve]"), out);
        // Eve has no permissions, so every subcommand is withheld and the list is empty.
        assertTrue(out.contains("[completions] []"), out);
    }

    @Test
    void refusalsAndUsageLinesEchoTypedTextInert() throws Exception {
        // Eve is an op, but shadowblocker.admin is set to false, so even status is refused.
        String out = new StandIn().run("join Eve op", "perm Eve shadowblocker.admin false", "join Mario it_IT op", "wait 1", "as Eve sbl status",
                "sbl tp Mario", "sbl frob<red>&a", "sbl check <click:run_command:/stop>x",
                "as Mario sbl player Nobody", "as Mario sbl punish");
        assertTrue(out.contains("[to Eve] You need the permission shadowblocker.admin."), out);
        assertTrue(out.contains("[to CONSOLE] Only players can use this."), out);
        // Typed text is echoed exactly as written: color codes and tags stay literal text.
        assertTrue(out.contains("[to CONSOLE] Unknown subcommand frob<red>&a. Try /shadowblocker help."), out);
        assertTrue(out.contains("[to CONSOLE] No check named <click:run_command:/stop>x."), out);
        // The click tag must never become a button running /stop.
        assertFalse(out.contains("{/stop}"), out);
        assertTrue(out.contains("[to Mario] Nessun giocatore online di nome Nobody."), out);
        // The usage line is translated, argument placeholder included.
        assertTrue(out.contains("[to Mario] Uso: /shadowblocker punish mute|jail|ban|kick NOME"), out);
    }
}
