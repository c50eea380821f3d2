/*
 * Tests the plugin's public API through the example plugin's /sbexample command. Each test builds
 * a fresh server with the example jar loaded, rewrites config.yml text, runs a script of console
 * lines and checks the captured output. The first test checks the answer of each API call. The
 * second checks that a ViolationEvent listener sees every violation, and that cancelling an event
 * keeps it away from the FREE tier's punishment and case notices.
 */
package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 41-42: the API and ViolationEvent, through the example plugin (example/) and its /sbexample. */
class ApiTest {

    /**
     * Each call builds a new server, so the tests share no state; the example jar goes in as an
     * extra plugin.
     */
    private static StandIn withExample() throws Exception {
        return new StandIn().with("--plugin", "example/target/shadowblocker-example-1.0.jar");
    }

    @Test
    void everyCallGivesThePluginsValue() throws Exception {
        // Decay is set to 0, so Alex's score stays exactly 5.0 between the report and the reads.
        // The second report of -5 still counts as a violation (violations: 2) while the score
        // stays 5.0.
        String out = withExample().edit("config.yml", "decay-per-minute: 10.0", "decay-per-minute: 0").run(
                "join Steve op", "join Alex",
                "sbexample report Alex MyPlugin! Kill-Aura 5 seen twice", "sbexample report Alex MyPlugin! Kill-Aura -5",
                "sbexample apiversion", "sbexample version", "sbexample score Alex", "sbexample score Alex MYPLUGIN:KILL-AURA",
                "sbexample scores Alex", "sbexample violations Alex", "sbexample score Nobody", "sbexample checks",
                "sbexample enabled fly", "sbexample observation", "spawn zombie 0.5 64 5.5",
                "sbexample suspend Alex combat 5000", "hit Alex zombie1", "hit Steve zombie1", "wait 2", "sbexample suspend Alex warp 5000",
                "sbexample suspend Alex movement 5000", "sbl exempt Alex", "sbl violations Alex",
                "sbexample clear Alex", "sbexample scores Alex",
                // Right after a reload the players online are tracked again only from the next tick.
                "reload", "sbexample suspend Alex movement 5000");
        // Only Steve is an op, so only he gets the alert; the free text after the points follows
        // the check name.
        assertTrue(out.contains("[to Steve] [SB] Alex reported by MyPlugin!: Kill-Aura - seen twice | score 5"), out);
        // The reporter's name and the check name become one lower-case id: "MyPlugin!" and
        // "Kill-Aura" give myplugin:kill-aura. The upper-case lookup below still finds 5.0.
        assertTrue(out.contains("myplugin:kill-aura 5 points"), out);
        // Only the family asked for is suspended.
        assertTrue(out.contains("[SB] Steve hit from too far away") && !out.contains("[SB] Alex hit from too far away"), out);
        // Several answers carry the echoed command line before the reply, pinning each to its
        // command: warp gives false and movement gives true. The last answer, right after the
        // reload, expects false.
        for (String answer : List.of("report: 5.0", "apiversion: 1", "version: 1.0.0", "score Alex\n[to CONSOLE] score: 5.0",
                "score Alex MYPLUGIN:KILL-AURA\n[to CONSOLE] score: 5.0", "scores: {myplugin:kill-aura=5.0}",
                "violations: 2", "score Nobody\n[to CONSOLE] score: 0.0", "checks: [fly, speed, jump,", "enabled: true",
                "observation: true", "warp 5000\n[to CONSOLE] suspend: false", "movement 5000\n[to CONSOLE] suspend: true",
                "another plugin for another", "clear: done", "scores: {}",
                "ShadowBlockerExample v1.0\n> sbexample suspend Alex movement 5000\n[to CONSOLE] suspend: false")) {
            // The missing answer is printed first, before the full output.
            assertTrue(out.contains(answer), answer + "\n" + out);
        }
    }

    @Test
    void everyViolationReachesTheListenerAndCancellingSkipsPunishmentAndCase() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Alex", "wait 5", "sbexample cancel on"));
        // Y runs 65 to 72, eight moves. Cancelling is switched off after the move at y 68, so the
        // first four moves are cancelled and the rest are not.
        for (int y = 65; y <= 72; y++) {
            // Alex rises through the air a block a tick: fly and jump flag.
            lines.addAll(List.of("move Alex 0.5 " + y + " 0.5 air", "wait 1"));
            if (y == 68) lines.addAll(List.of("wait 5", "sbexample cancel off"));
        }
        lines.addAll(List.of("wait 5", "sbexample violations Alex"));
        // A score threshold of 1.0 and a one-step ladder make the first violation enough for a
        // punishment. The lag-tps and join edits stop those windows from holding checks back.
        String out = withExample()
                .edit("config.yml", "score: 120.0", "score: 1.0")
                .edit("config.yml", "  enabled: false\n  # Cell", "  enabled: true\n  # Cell")
                .edit("config.yml", "ladder: {}", "ladder:\n    first:\n      score: 1\n      action: log")
                .edit("config.yml", "lag-tps: 16.0", "lag-tps: 1.0")
                .edit("config.yml", "    join: 6s", "    join: 0s")
                .run(lines.toArray(String[]::new));
        // Splitting on the marker gives the occurrences plus one. The API's count must equal the
        // number of events the listener printed.
        assertTrue(out.contains("violations: " + (out.split("ViolationEvent: Alex").length - 1) + "\n"), out);
        // The cancelled part is everything printed before the line that switches cancelling off.
        String cancelled = out.substring(0, out.indexOf("> sbexample cancel off"));
        assertTrue(cancelled.contains(", cancelled"), out);
        // Both splits yield their count plus one, so equal lengths mean every event in that part
        // was reported as cancelled.
        assertEquals(cancelled.split("ViolationEvent: Alex").length, cancelled.split(", cancelled").length, out);
        assertFalse(cancelled.contains("Licence: automatic punishments"), out);
        assertFalse(cancelled.contains("Licence: cases on ShadowControl"), out);
        // After cancelling stops, the FREE tier refuses both steps, which shows they were reached
        // only for events that were not cancelled.
        assertTrue(out.contains("Licence: automatic punishments is part of the Premium version"), out);
        assertTrue(out.contains("Licence: cases on ShadowControl is part of the Premium version"), out);
    }
}
