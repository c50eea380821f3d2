package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs 13, 22, 33, 34, 37 and FREE's evidence cap: everything stays behind the licence (FREE). */
class LicenceTest {

    /**
     * Passed after "--licence-server" by every test except the server-down one, which leaves the
     * option out and gets SERVER_DOWN instead.
     */
    private static final String LICENCE_SERVER = "25590";

    /** A player who joined, past his join window (set to 0s), sending a burst of moves: past 40 a tick, each is a rate violation. */
    private static String[] burst(int moves, String... after) {
        List<String> lines = new ArrayList<>(List.of("join Cheat", "wait 10"));
        // All copies sit in one tick at one position, so only their count matters. For example,
        // burst(91) leaves 51 moves past 40, which gives 51 violations, one more than the cap of
        // 50.
        lines.addAll(Collections.nCopies(moves, "move Cheat 0 64 0 0 0 ground"));
        // Lets the burst be processed before the trailing commands ask for status or evidence.
        lines.add("wait 5");
        lines.addAll(List.of(after));
        return lines.toArray(new String[0]);
    }

    /** Detection without the join window and without the lag pause (a busy machine runs under 16 TPS). */
    private static StandIn detecting(StandIn server) throws Exception {
        // Each edit must find its exact text or StandIn.edit throws. The second edit reads the
        // file that the first one wrote, so both changes survive.
        return server.edit("config.yml", "join: 6s", "join: 0s").edit("config.yml", "lag-tps: 16.0", "lag-tps: 1.0");
    }

    @Test
    void licenceSummaryActivateClaimAndRefreshAreRefused() throws Exception {
        StandIn server = new StandIn().with("--licence-server", LICENCE_SERVER);
        // The key file is written before the start, so the summary reads a stored key.
        Path props = server.dir.resolve("plugins/ShadowBlocker/license.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "key=ABCD-EFGH-IJKL-MNOP\n");
        // The script malforms one key, sends a well-formed key and a gift code, refreshes, then
        // gives Bob admin without the licence permission.
        String out = server.run("wait 40", "sbl license", "sbl license activate abc-123",
                "sbl license activate WXYZ-2345-6789-QRST", "sbl license claim GIFT42", "wait 20",
                "sbl license refresh", "join Bob", "perm Bob shadowblocker.admin true",
                "perm Bob shadowblocker.admin.license false", "as Bob sbl license");
        assertTrue(out.contains("Tier: FREE | state: REFUSED"), out);
        assertTrue(out.contains("Licence: -"), out);
        // Only the first and last groups of the stored key are printed; the middle two are masked.
        assertTrue(out.contains("Key: ABCD-****-****-MNOP"), out);
        assertTrue(out.contains("Evidence: 50 | automatic punishments: no | cases: no"), out);
        // "abc-123" fails locally as MALFORMED, while the four-group key reaches the server and
        // comes back REFUSED.
        assertTrue(out.contains("The key was not accepted (MALFORMED)."), out);
        assertTrue(out.contains("The key was not accepted (REFUSED)."), out);
        assertTrue(out.contains("The code was not accepted (REFUSED)."), out);
        assertTrue(out.contains("Licence checked again."), out);
        assertTrue(out.contains("[to Bob] You need the permission shadowblocker.admin.license"), out);
        // No refusal may produce an activated licence line.
        assertFalse(out.contains("Licence: now"), out);
    }

    @Test
    void serverDownHasItsOwnAnswerAndTheFingerprintStays() throws Exception {
        StandIn server = new StandIn();
        String first = server.run("sbl license");
        // This is a second start in the same folder, and it has no licence server to answer.
        String second = server.run("sbl license", "sbl license activate WXYZ-2345-6789-QRST");
        assertTrue(second.contains("The key was not accepted (SERVER_DOWN)."), second);
        assertTrue(second.contains("is not answering"), second);
        // The fingerprint matches across both starts in one folder.
        assertEquals(fingerprint(first), fingerprint(second));
    }

    private static String fingerprint(String out) {
        // \w+ stops at the first non-word character; asserting find() makes a missing line fail
        // with the whole output.
        Matcher m = Pattern.compile("Server fingerprint: (\\w+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void exportIsPremium() throws Exception {
        // Marco joins with the it_IT locale, so his refusal must come back in Italian.
        String out = new StandIn().with("--licence-server", LICENCE_SERVER)
                .run("join Steve op", "join Marco it_IT op", "as Steve sbl export Steve", "as Marco sbl export Steve");
        assertTrue(out.contains("[to Steve] Evidence export is part of the Premium version."), out);
        assertTrue(out.contains("[to Marco] Esportazione delle prove fa parte della versione Premium."), out);
    }

    @Test
    void aLadderStaysInObservation() throws Exception {
        // The cell block is found by its trailing comment. The ladder gets one step that kicks at
        // score 3, which burst(60) should reach.
        StandIn server = detecting(new StandIn().with("--licence-server", LICENCE_SERVER))
                .edit("config.yml", "enabled: false\n  # Cell used", "enabled: true\n  # Cell used")
                .edit("config.yml", "ladder: {}", "ladder:\n    first:\n      score: 3\n      action: kick");
        String out = server.run(burst(60, "sbl status", "sbl player Cheat"));
        assertTrue(out.contains("Mode: observation (Premium feature)"), out);
        assertTrue(out.contains("Licence: automatic punishments is part of the Premium version"), out);
        Matcher score = Pattern.compile("Score: (\\d+)").matcher(out);
        assertTrue(score.find() && Integer.parseInt(score.group(1)) >= 3, out);
        // Reaching the step's score must still not kick anyone in the free tier.
        assertFalse(out.contains("kicked"), out);
    }

    @Test
    void mysqlIsPremiumAndTheLocalDatabaseIsUsed() throws Exception {
        // The "host" after "enabled" picks the MySQL block out of config.yml.
        StandIn server = new StandIn().with("--licence-server", LICENCE_SERVER)
                .edit("config.yml", "enabled: false\n    host", "enabled: true\n    host");
        String out = server.run("sbl status");
        assertTrue(out.contains("Storage: shared MySQL is part of the Premium version"), out);
        assertTrue(out.contains("Archive: H2 local file (data/evidence.mv.db)"), out);
        // The local archive file must really be created, not only named in the status.
        assertTrue(Files.exists(server.dir.resolve("plugins/ShadowBlocker/data/evidence.mv.db")));
    }

    @Test
    void aJoiningPlayerGetsTheBrandLine() throws Exception {
        // The wait 45 gives the brand line time to be sent after the joins.
        String out = new StandIn().with("--licence-server", LICENCE_SERVER)
                .run("join Steve", "join Marco it_IT", "wait 45");
        assertTrue(out.contains("[to Steve] This server is protected by ShadowBlocker 1.0.0 (free version)."), out);
        assertTrue(out.contains("[to Marco] Questo server è protetto da ShadowBlocker 1.0.0 (versione gratuita)."), out);
    }

    @Test
    void theFiftyFirstPiecePushesOutTheOldest() throws Exception {
        String out = detecting(new StandIn().with("--licence-server", LICENCE_SERVER))
                .run(burst(91, "sbl status", "sbl evidence 1", "sbl evidence 2"));
        assertTrue(out.contains("Evidence in memory: 50 / 50"), out);
        assertTrue(out.contains("No violation #1 in memory."), out);
        assertTrue(out.contains("Violation #2 Cheat - rate"), out);
    }
}
