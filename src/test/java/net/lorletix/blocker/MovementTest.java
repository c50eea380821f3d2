package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 26, 31, 32, 10, 14, 15, 19: movement checks, exemption windows, score decay and the
 * player, clear, tp and exempt subcommands. The stand-in has no physics: each `move` is one
 * movement packet a tick after the last (`wait 1`), at the position given.
 */
class MovementTest {

    /** A fresh server whose load checks never count this busy machine's hiccups as lag. */
    private static StandIn server() throws Exception {
        // At lag-tps 1.0, a slow run of the test machine is not counted as server lag, so the
        // checks stay on.
        return new StandIn().edit("config.yml", "lag-tps: 16.0", "lag-tps: 1.0");
    }

    /** Two steps on the floor, so the plugin has seen the player standing. */
    private static List<String> standing(String name) {
        return List.of("move " + name + " 0.7 64 0.5 ground", "wait 1", "move " + name + " 0.9 64 0.5 ground", "wait 1");
    }

    /** Up 3 blocks a tick, three times: fly (and jump) from the second. */
    private static List<String> flying(String name) {
        // With no ground between them, the steps are 67, 70 and 73, and the closing wait lets the
        // alerts be printed.
        return List.of("move " + name + " 0.9 67 0.5 air", "wait 1", "move " + name + " 0.9 70 0.5 air", "wait 1",
                "move " + name + " 0.9 73 0.5 air", "wait 5");
    }

    /**
     * Only String and List elements are expected; anything else fails the String cast.
     */
    private static String[] lines(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof List<?> list) list.forEach(line -> out.add((String) line));
            else out.add((String) part);
        }
        return out.toArray(String[]::new);
    }

    @Test
    void everyMovementCheckFlagsFromTheMoveEvents() throws Exception {
        // Each short name is one suspect (Ho is the honest control and Be the bed bouncer). The
        // bed under Be makes his rise a legal bounce.
        List<String> script = new ArrayList<>(List.of("join Admin op", "join Fl", "join Sp", "join Cl", "join Ph",
                "join Nf", "join Ho", "join Be", "block 0 64 -5 red_bed"));
        for (int y = 64; y <= 70; y++) script.add("block 2 " + y + " 0 stone");   // Cl's wall
        script.add("wait 45");   // the move listener is registered 40 ticks after the start
        // These first ground moves let the checks see each player standing before the suspicious
        // steps start.
        for (String name : List.of("Fl", "Sp", "Cl", "Ph", "Ho")) script.add("move " + name + " 0.7 64 0.5 ground");
        script.add("wait 1");
        for (String name : List.of("Fl", "Sp", "Ph")) script.add("move " + name + " 0.9 64 0.5 ground");
        // Nf is placed high up by a teleport and gets no ground move, so his fall starts at y 80.
        script.addAll(List.of("move Cl 1.6 64 0.5 ground", "move Ho 0.9 64 5.5 ground", "move Be 1.5 64 -4.5 ground",
                "teleport Nf 0.5 80 0.5",
                "wait 90"));   // past the join window (6 s)
        // The drops grow by 0.5 each tick (0.5, 1, 1.5, 2, 2.5). The fifth move claims ground at y
        // 72.5, still well above the floor at 64.
        double[] fall = {79.5, 78.5, 77, 75, 72.5};
        double[] bounce = {64.5625, 66.1};   // Be lands on the bed and bounces off it
        // Covers 16 ticks, and each suspect stops after the number of steps its case needs.
        for (int i = 0; i < 16; i++) {
            script.add("move Ph " + (1.0 + 0.1 * i) + " 62 0.5 ground");                 // inside the floor
            script.add("move Ho " + (1.1 + 0.2 * i) + " 64 5.5 ground");                 // an honest walk
            // Cl stays at x 1.68 against the wall at x 2 and rises 0.3 a tick, from 64.3 up to
            // 67.6 over 12 ticks.
            if (i < 12) script.add("move Cl 1.68 " + (64.3 + 0.3 * i) + " 0.5 air");    // up the wall
            if (i < 3) script.add("move Fl 0.9 " + (67 + 3 * i) + " 0.5 air");
            // Sp steps from 1.1 to 4.1, three blocks in one tick.
            if (i < 2) script.add("move Sp " + (1.1 + 3 * i) + " 64 0.5 ground");       // then 3 blocks at once
            if (i < 5) script.add("move Nf 0.5 " + fall[i] + " 0.5 " + (i < 4 ? "air" : "ground"));
            if (i < 2) script.add("move Be 0.5 " + bounce[i] + " -4.5 air");
            script.add("wait 1");
        }
        script.addAll(List.of("wait 5", "sbl player Ho"));
        String out = server()   // movement read from the server's move events
                .edit("config.yml", "move events.\n    enabled: true", "move events.\n    enabled: false").run(script.toArray(String[]::new));
        assertTrue(out.contains("|  Packets    disabled by config"), out);
        assertTrue(out.contains("Movement will be read from the game's events"), out);
        assertTrue(out.contains("[to Admin] [SB] Fl rose more than gravity allows [fly/movement]"), out);
        assertTrue(out.contains("[to Admin] [SB] Fl jumped higher than possible [jump/movement]"), out);
        assertTrue(out.contains("[to Admin] [SB] Sp covered an impossible distance at once [speed/movement]"), out);
        assertTrue(out.contains("[to Admin] [SB] Cl climbed a wall with no ladder [climb/movement]"), out);
        assertTrue(out.contains("[to Admin] [SB] Ph moved inside a full block [phase/movement]"), out);
        assertTrue(out.contains("[to Admin] [SB] Nf claimed to be on the ground while falling [nofall/movement]"), out);
        assertFalse(out.contains("[SB] Ho ") || out.contains("[SB] Be "), out);
        // The honest walker must keep a score of 0, not just avoid an alert.
        assertTrue(out.contains("File of Ho\n[to CONSOLE] Score: 0"), out);
    }

    /** What the server printed after the console line {@code "> " + line}, up to the next line typed. */
    private static String after(String out, String line) {
        // Only the first typed occurrence of the line is found.
        int from = out.indexOf("> " + line + "\n");
        assertTrue(from >= 0, out);
        // The next typed line ends the slice; with none left, the slice runs to the end of the
        // output.
        int to = out.indexOf("\n> ", from + 1);
        return out.substring(from, to < 0 ? out.length() : to);
    }

    @Test
    void eachCauseOpensItsExemptionWindowAndMutesItsChecks() throws Exception {
        // Each row holds a player, the command that triggers the cause, and the window label "sbl
        // exempt" should print. The velocity and hit rows both expect knockback.
        String[][] causes = {
                {"Te", "teleport Te 0.5 64 9.5 ender_pearl", "teleport"},
                {"Po", "teleport Po 0.5 64 9.5 nether_portal", "portal"},
                {"Wo", "world Wo nether", "world change"},
                {"Re", "respawn Re", "respawn"},
                {"Ve", "velocity Ve 0 1 0", "knockback"},
                {"Kb", "hit Admin Kb", "knockback"},
                {"Ex", "explode 40 64 40", "explosion"},
                {"Pi", "piston -40 64 -40", "piston"},
                {"Vh", "mount Vh boat1", "vehicle"},
                {"El", "glide El on", "elytra"},
                {"Ri", "riptide Ri", "riptide"},
                {"Gm", "gamemode Gm creative", "game mode"},
                {"Fl", "fly Fl on", "flight"},
                {"Ef", "effect Ef speed 1", "potion effect"}};
        // Jo is queried right after joining, so only the join window can be open.
        List<String> script = new ArrayList<>(List.of("join Admin op", "join Jo", "sbl exempt Jo", "join Steve"));
        for (String[] cause : causes) script.add("join " + cause[0]);
        script.addAll(standing("Steve"));
        // The wait of 125 outlasts the join windows. The boat is for Vh. Ex and Pi are moved next
        // to the explosion and piston, and that teleport opens its own window, which the wait of
        // 70 lets close.
        script.addAll(List.of("wait 125", "spawn boat 0.5 64 0.5", "teleport Ex 40 64 41", "teleport Pi -40 64 -41",
                "wait 70"));   // the teleport windows of Ex and Pi close
        // Every cause fires before any query, so each window is still open when it is listed.
        for (String[] cause : causes) script.add(cause[1]);
        for (String[] cause : causes) script.add("sbl exempt " + cause[0]);
        // Steve is teleported and then flies, and he raises no alert, as the last assertion
        // checks.
        script.add("teleport Steve 0.9 64 0.5");
        script.addAll(flying("Steve"));
        String out = server().run(script.toArray(String[]::new));
        assertTrue(after(out, "sbl exempt Jo").contains("join for another"), out);
        for (String[] cause : causes) {
            // The two leading spaces match the indentation of a listed window.
            assertTrue(after(out, "sbl exempt " + cause[0]).contains("  " + cause[2] + " for another"), cause[0] + out);
        }
        assertFalse(out.contains("[SB] Steve"), out);
    }

    @Test
    void serverLagMutesTheMovementChecks() throws Exception {
        // Uses the default lag-tps on purpose. A lag of 100, held for 35 ticks and then cleared,
        // leaves a server-lag window that still mutes the flight.
        String out = new StandIn().run(lines("join Admin op", "join Steve", standing("Steve"), "wait 125",
                "lag 100", "wait 35", "lag 0", "sbl exempt Steve", flying("Steve")));
        assertTrue(after(out, "sbl exempt Steve").contains("server lag for another"), out);
        assertFalse(out.contains("[SB] Steve"), out);
    }

    /** A server with a 1 s join window, where Steve has moved 5 blocks in one tick (speed) while Admin watched. */
    private static String blinked(StandIn server, Object... then) throws Exception {
        // The 1 s window lets the wait of 25 ticks reach checked movement quickly.
        server.edit("config.yml", "    join: 6s", "    join: 1s");
        // The step from 1.1 to 6.1 covers 5 blocks in one tick. List.of turns the trailing array
        // into a list that lines flattens.
        return server.run(lines("join Admin op", "join Steve", standing("Steve"), "wait 25",
                "move Steve 1.1 64 0.5 ground", "wait 1", "move Steve 6.1 64 0.5 ground", "wait 2", List.of(lines(then))));
    }

    @Test
    void theScoreDecaysPerMinute() throws Exception {
        // At 60 a minute, a score of 1 decays by about one point a second, so it reads 0 after the
        // 30-tick wait.
        String out = blinked(server().edit("config.yml", "decay-per-minute: 10.0", "decay-per-minute: 60.0"),
                "sbl player Steve", "wait 30", "sbl player Steve");
        assertTrue(out.contains("File of Steve\n[to CONSOLE] Score: 1"), out);
        assertTrue(out.contains("File of Steve\n[to CONSOLE] Score: 0"), out);
    }

    @Test
    void playerShowsScoreViolationsPingPointsExemptionsAndButtons() throws Exception {
        // Moving from 6.1 to 6.3 is a short step, so the count stays at one violation while the
        // ping reads 80.
        String out = after(blinked(server(), "ping Steve 80", "move Steve 6.3 64 0.5 ground", "wait 2", "sbl player Steve"),
                "sbl player Steve");
        assertTrue(out.contains("Score: 1\n[to CONSOLE] Violations: 1\n[to CONSOLE] Ping: 80 ms"), out);
        assertTrue(out.contains("  speed 1 points\n[to CONSOLE] Exemptions: none"), out);
        assertTrue(out.contains("[ EVIDENCE ]{/shadowblocker violations Steve}  [ GO ]{/shadowblocker tp Steve}"
                + "  [ ARCHIVE ]{/shadowblocker clear Steve}"), out);
    }

    @Test
    void clearResetsTheScoreAndKeepsTheEvidence() throws Exception {
        String out = blinked(server(), "sbl clear Steve", "sbl player Steve", "sbl violations Steve");
        assertTrue(out.contains("Score of Steve cleared. The evidence stays."), out);
        assertTrue(after(out, "sbl player Steve").contains("Score: 0"), out);
        assertTrue(after(out, "sbl violations Steve").contains("Steve speed"), out);
    }

    @Test
    void tpTakesThePlayerWhoAsks() throws Exception {
        // The console's tp is refused. Admin's tp lands him on Steve's last position, 6.1.
        String out = blinked(server(), "sbl tp Steve", "as Admin sbl tp Steve", "wait 2", "where Admin");
        assertTrue(after(out, "sbl tp Steve").contains("[to CONSOLE] Only players can use this."), out);
        assertTrue(out.contains("[Server] Admin at world 6.1 64.0 0.5"), out);
    }

    @Test
    void exemptShowsTheWindowsAndTheBypassWhichStopsEveryCheck() throws Exception {
        // The bypass is granted before "sbl reload". Steve's ender-pearl teleport right after his
        // join leaves both the join and the teleport windows open.
        String out = server().edit("config.yml", "    join: 6s", "    join: 1s").run(lines("join Admin op",
                "join Byp", "perm Byp shadowblocker.bypass", "sbl reload", standing("Byp"), "wait 25", flying("Byp"),
                "sbl exempt Byp", "join Steve", "teleport Steve 0.9 64 5.5 ender_pearl", "sbl exempt Steve"));
        assertTrue(after(out, "sbl exempt Byp").contains("Bypass permission: no check runs."), out);
        assertFalse(out.contains("[SB] Byp"), out);
        String steve = after(out, "sbl exempt Steve");
        assertTrue(steve.contains("  join for another") && steve.contains("  teleport for another"), out);
    }
}
