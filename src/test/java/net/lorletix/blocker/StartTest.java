/*
 * Runs a StandIn server on scripted console lines and checks its joined output and the files left
 * under plugins/ShadowBlocker. One test starts, asks for status and help, and stops. One reloads
 * while a player is online and checks that he is counted. One breaks a config section and a
 * language version before a run and checks that both are repaired.
 */
package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1-3: start and stop, hot start, config upkeep. */
class StartTest {

    @Test
    void startsWithEveryStepAndStopsCleanly() throws Exception {
        StandIn server = new StandIn();
        String out = server.run("sbl status", "join Steve op", "as Steve blocker help", "stop");
        assertTrue(out.contains("|  Licence    FREE"), out);
        assertTrue(out.contains("|  Archive    H2 local file"), out);
        assertTrue(out.contains("[to CONSOLE] Checks: 19 / 19"), out);
        assertTrue(out.contains("[to Steve] ShadowBlocker commands"), out);
        assertTrue(out.contains("ShadowBlocker fermato correttamente."), out);
        assertFalse(out.contains("Exception"), out);
        assertTrue(Files.exists(server.dir.resolve("plugins/ShadowBlocker/data/evidence.mv.db")));
        assertTrue(Files.exists(server.dir.resolve("plugins/ShadowBlocker/lang/it_IT.yml")));
    }

    @Test
    void playersOnlineBeforeTheEnableAreTracked() throws Exception {
        String out = new StandIn().run("join Steve op", "reload", "wait 5", "sbl status");
        assertTrue(out.contains("started with 1 players already connected"), out);
        assertTrue(out.contains("[to CONSOLE] Tracked players: 1"), out);
    }

    @Test
    void missingSectionsAreAppendedAndOldLanguagesReplaced() throws Exception {
        // Renaming metrics makes that section read as missing, and lowering config-version from 1
        // to 0 makes the English file read as outdated.
        StandIn server = new StandIn()
                .edit("config.yml", "\nmetrics:", "\nmetrics-removed:")
                .edit("lang/en_US.yml", "config-version: 1", "config-version: 0");
        server.run("stop");
        String config = Files.readString(server.dir.resolve("plugins/ShadowBlocker/config.yml"));
        assertTrue(config.contains("\nmetrics:"), config);
        // The outdated language file is kept beside the new one with a .old suffix.
        assertTrue(Files.exists(server.dir.resolve("plugins/ShadowBlocker/lang/en_US.yml.old")));
    }
}
