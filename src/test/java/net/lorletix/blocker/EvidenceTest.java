package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 27, 28, 30, 11, 12, 33, 35 and 5: combat and interaction checks, a confirmed violation end
 * to end, the violations and evidence commands, the H2 archive, requests.yml, another anticheat.
 * The join and lag windows are set to 0 so the stand-in players are checked from their first tick.
 */
class EvidenceTest {

    private static StandIn server() throws Exception {
        return new StandIn().edit("config.yml", "join: 6s", "join: 0s").edit("config.yml", "lag: 4s", "lag: 0s");
    }

    /** One console line typed n times. */
    private static String times(int n, String line) {
        return String.join("\n", Collections.nCopies(n, line));
    }

    /** A connection to the server's H2 archive. */
    private static Connection archive(StandIn server) throws Exception {
        return DriverManager.getConnection("jdbc:h2:file:" + server.dir.resolve("plugins/ShadowBlocker/data/evidence")
                .toAbsolutePath() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", "");
    }

    /** The check ids of the rows in the H2 archive for this player, oldest first. */
    private static List<String> archived(StandIn server, String player) throws Exception {
        List<String> checks = new ArrayList<>();
        try (Connection connection = archive(server);
             ResultSet rows = connection.createStatement().executeQuery(
                     "SELECT name, check_id FROM sb_evidence ORDER BY id")) {
            while (rows.next()) {
                if (rows.getString("name").equals(player)) checks.add(rows.getString("check_id"));
            }
        }
        return checks;
    }

    /** Job 27: reach, angle, wallhit, aim and clicks on melee hits; an honest hit flags nothing. */
    @Test
    void combatChecksFlagMeleeHits() throws Exception {
        String out = server().run("join Steve op", "join Alex", "join Bob",
                "spawn zombie 0.5 64 2.5", "spawn zombie 0.5 64 5.5", "spawn zombie 3.5 64 0.5", "spawn zombie -2 64 0.5",
                "hit Bob zombie1",
                "hit Alex zombie2", "hit Alex zombie3",
                "block 0 64 1 stone", "block 0 65 1 stone",
                "hit Alex zombie1", "hit Alex zombie1", "hit Alex zombie1", "hit Alex zombie1",
                "move Alex 0.5 64 0.5 90 0", "hit Alex zombie4",
                times(20, "hit Alex zombie4"), "wait 2");
        for (String check : List.of("reach", "angle", "wallhit", "aim", "clicks")) {
            assertTrue(out.lines().anyMatch(line -> line.startsWith("[to Steve] [SB] Alex ")
                    && line.contains("[" + check + "/combat]")), check + "\n" + out);
        }
        assertFalse(out.contains("[SB] Bob"), out);
    }

    /** Job 28: fastbreak, nuker, interactreach, visibility and place; an honest dig, place and use flag nothing. */
    @Test
    void interactionChecksFlagBlockActions() throws Exception {
        String out = server().run("join Steve op", "join Alex", "join Bob", "move Bob 0.5 64 0.5",
                "break Alex 2 63 2", "break Alex 3 63 2", "break Alex 4 63 2", "break Alex 5 63 2",
                "dig Alex 0 63 3", "break Alex 0 63 3",
                "use Alex 0 63 8",
                "use Alex 0 64 -3", "use Alex 0 64 -3", "use Alex 0 64 -3", "use Alex 0 64 -3",
                "place Alex 0 65 2 stone against 0 66 2",
                "block 1 63 1 dirt", "dig Bob 1 63 1", "wait 16", "break Bob 1 63 1",
                // Standing still, Bob takes an Efficiency V pickaxe: the break time counts it.
                "item Bob diamond_pickaxe hand efficiency:5", "block 1 63 0 obsidian", "dig Bob 1 63 0", "wait 40",
                "break Bob 1 63 0",
                "place Bob 1 64 2 stone", "use Bob 0 63 2", "wait 2");
        for (String check : List.of("fastbreak", "nuker", "interactreach", "visibility", "place")) {
            assertTrue(out.lines().anyMatch(line -> line.startsWith("[to Steve] [SB] Alex ")
                    && line.contains("[" + check + "/interaction]")), check + "\n" + out);
        }
        assertFalse(out.contains("[SB] Bob"), out);
    }

    /**
     * Job 30: past the buffer a violation scores, is kept in memory and in H2, alerts every
     * listening staff member in their language (punish buttons only with the permission) and the
     * console, once per cooldown; an op is checked too, unless given the bypass permission.
     */
    @Test
    void confirmedViolationRunsEndToEnd() throws Exception {
        StandIn server = server().edit("checks.yml", "reach:\n    enabled: true\n    weight: 1.0\n    buffer: 0",
                "reach:\n    enabled: true\n    weight: 1.0\n    buffer: 1");
        String out = server.run("join Steve op", "join Marco it_IT op", "join Mod", "perm Mod shadowblocker.alerts",
                "join Alex op", "join Cara op", "perm Cara shadowblocker.bypass", "sbl reload",
                "spawn zombie 0.5 64 5.5", "hit Alex zombie1", "hit Cara zombie1", "wait 2",
                "hit Alex zombie1", "hit Alex zombie1", "wait 2", "sbl player Alex", "stop");
        assertTrue(out.contains("[to Steve] [SB] Alex hit from too far away [reach/combat] 4.7 blocks"), out);
        assertTrue(out.contains("[to Steve] [ EVIDENCE ]{/shadowblocker evidence 1} [ GO ]{/shadowblocker tp Alex}"
                + " [ MUTE ]{/shadowblocker punish mute Alex} [ JAIL ]{/shadowblocker punish jail Alex}"
                + " [ BAN ]{/shadowblocker punish ban Alex} [ ARCHIVE ]{/shadowblocker clear Alex}"), out);
        assertTrue(out.contains("[to Marco] [SB] Alex ha colpito da troppo lontano [reach/combattimento] 4,7 blocchi"), out);
        assertTrue(out.contains("[to Mod] [ EVIDENCE ]{/shadowblocker evidence 1} [ GO ]{/shadowblocker tp Alex}"
                + " [ ARCHIVE ]{/shadowblocker clear Alex}\n"), out);
        assertTrue(out.contains("[ShadowBlocker] [alert] Alex - reach: 4.7 blocks"), out);
        assertEquals(1, out.split("\\[to Steve\\] \\[SB\\] Alex", -1).length - 1, out);
        assertTrue(out.contains("[to CONSOLE] Score: 2"), out);
        assertTrue(out.contains("[to CONSOLE]   reach 2 points"), out);
        assertFalse(out.contains("[SB] Cara") || out.contains("Cara -"), out);
        assertEquals(List.of("reach", "reach"), archived(server, "Alex"));
        assertEquals(List.of(), archived(server, "Cara"));
    }

    /** Job 11: the latest 15 of a player, each with an OPEN button; refused without shadowblocker.admin.evidence. */
    @Test
    void violationsListsTheLatestFifteen() throws Exception {
        String out = server().run("join Steve op", "join Mod", "perm Mod shadowblocker.admin",
                "perm Mod shadowblocker.admin.evidence false", "join Alex",
                times(16, "use Alex 0 63 8"), "wait 2", "as Steve sbl violations Alex", "as Mod sbl violations");
        assertTrue(out.contains("[to Steve] Latest violations of Alex"), out);
        assertEquals(15, out.lines().filter(line -> line.matches(
                "\\[to Steve\\]   #\\d+ .* Alex \\w+ .*\\[ OPEN \\]\\{/shadowblocker evidence \\d+\\}")).count(), out);
        assertTrue(out.contains("[to Mod] You need the permission shadowblocker.admin.evidence."), out);
    }

    /** Job 12: the full context of one violation; an unknown id gets its message. */
    @Test
    void evidenceShowsTheFullContext() throws Exception {
        String out = server().run("join Steve op", "join Alex", "spawn zombie 0.5 64 5.5", "hit Alex zombie1", "wait 2",
                "as Steve sbl evidence 1", "as Steve sbl evidence 99");
        assertTrue(out.contains("[to Steve] Violation #1 Alex - reach"), out);
        assertTrue(out.contains("[to Steve] Measured: 4.7 blocks (expected 3, threshold 3.45)"), out);
        assertTrue(out.contains("[to Steve] Where: world 0.5 64.0 0.5"), out);
        assertTrue(out.contains("[to Steve]   Other checks: reach 1"), out);
        assertTrue(out.contains("[to Steve] No violation #99 in memory."), out);
    }

    /**
     * Job 33: rows older than keep-for go at the hourly clean-up, the others come back from H2
     * after a restart; MySQL asked for under FREE stays closed.
     */
    @Test
    void archivePurgesOldRowsAndReadsHistoryBack() throws Exception {
        StandIn server = server().edit("config.yml", "keep-for: 30d", "keep-for: 2s")
                .edit("config.yml", "mysql:\n    enabled: false", "mysql:\n    enabled: true");
        String first = server.run("join Alex", "spawn zombie 0.5 64 5.5", "hit Alex zombie1", "wait 50",
                "hit Alex zombie1", "wait 5", "skip 60", "stop");
        assertTrue(first.contains("Storage: shared MySQL is part of the Premium version."), first);
        assertTrue(first.contains("|  Archive    H2 local file"), first);
        assertEquals(List.of("reach"), archived(server, "Alex"));
        try (Connection held = archive(server)) {
            // A file another program holds is left as it is: this start goes on without it.
            String locked = server.edit("config.yml", "connection-timeout-ms: 10000", "connection-timeout-ms: 1000").run("stop");
            assertTrue(locked.contains("The evidence archive could not be opened (Failed to initialize pool: Database may be already in use"), locked);
        }
        String second = server.run("join Alex", "sbl violations Alex");
        assertTrue(second.contains("[to CONSOLE]   #2 "), second);
        assertTrue(second.contains(" Alex reach 4.7 blocks"), second);
        assertFalse(second.contains("[to CONSOLE]   #1 "), second);
    }

    /** Job 35: requests.yml is rewritten with the counts after a violation. */
    @Test
    void requestsFileCarriesTheCounts() throws Exception {
        StandIn server = server().edit("config.yml", "report-every: 1m", "report-every: 1s");
        server.run("join Alex", "spawn zombie 0.5 64 5.5", "hit Alex zombie1", "wait 30", "stop");
        String requests = Files.readString(server.dir.resolve("plugins/ShadowBlocker/requests.yml"));
        assertTrue(requests.contains("violations:\n  reach: 1"), requests);
        assertTrue(requests.contains("license: FREE"), requests);
    }

    /** Job 5: another anticheat gives the warning block, a note in requests.yml and raised buffers. */
    @Test
    void otherAnticheatIsReported() throws Exception {
        StandIn server = new StandIn().with("--with", "NoCheatPlus")
                .edit("config.yml", "raise-buffers: false", "raise-buffers: true")
                .edit("config.yml", "report-every: 1m", "report-every: 1s");
        String out = server.run("sbl check reach", "wait 30", "stop");
        assertTrue(out.contains("WARNING] [ShadowBlocker]  ShadowBlocker: there is already another anticheat."), out);
        assertTrue(out.contains("[ShadowBlocker]    - NoCheatPlus 1.0"), out);
        assertTrue(out.contains("Buffers raised by 6 on every check, because another anticheat is installed."), out);
        assertTrue(out.contains("[to CONSOLE] Weight 1.0 | buffer 6"), out);
        String requests = Files.readString(server.dir.resolve("plugins/ShadowBlocker/requests.yml"));
        assertTrue(requests.contains("[conflict] another anticheat was found: NoCheatPlus 1.0"), requests);
    }
}
