package net.lorletix.blocker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 20, 38-40: the menu command and the three screens. */
class MenuTest {

    /** A server where Alex is checked at once: no join or lag window. */
    private static StandIn checkedAtOnce() throws Exception {
        // The four leading spaces must match config.yml's indentation, or the edit throws.
        return new StandIn().edit("config.yml", "    join: 6s", "    join: 0s")
                .edit("config.yml", "    lag: 4s", "    lag: 0s");
    }

    @Test
    void menuOpensEachScreenForPlayersOnly() throws Exception {
        // The console is refused, "gui checks" opens the checks screen too, and "menu player"
        // without a name opens the asker's own file.
        String out = new StandIn().run("sbl menu", "join Steve op",
                "as Steve sbl menu", "screen Steve", "as Steve sbl gui checks", "screen Steve",
                "as Steve sbl menu player", "screen Steve", "as Steve sbl menu player Nobody");
        assertTrue(out.contains("[to CONSOLE] Only players can use this."), out);
        assertTrue(out.contains("[screen Steve] Recent violations (54 slots)"), out);
        assertTrue(out.contains("[screen Steve] Checks (54 slots)"), out);
        assertTrue(out.contains("[screen Steve] Steve's file (45 slots)"), out);
        assertTrue(out.contains("[to Steve] No player online named Nobody."), out);
    }

    @Test
    void violationsMenuPagesAndSendsTheCardOnClick() throws Exception {
        // A 5-tick wait is enough here only because checkedAtOnce has set the join window to 0s.
        List<String> lines = new ArrayList<>(List.of("join Steve op", "join Alex", "wait 5"));
        // 30 pitches over 90: the field check flags each one, 94 to 210 degrees.
        for (int i = 1; i <= 30; i++) lines.add("move Alex 0.5 64 0.5 0 " + (90 + 4 * i));
        // Click 53 turns to page 2; click 10 there picks a violation card, and the waits let each
        // click be handled before the screen is printed.
        lines.addAll(List.of("wait 2", "as Steve sbl menu", "screen Steve", "click Steve 0",
                "click Steve 53", "wait 4", "screen Steve", "click Steve 10", "wait 4", "screen Steve"));
        // Uncommenting the title in violations.yml makes the screen title carry the count and page
        // number.
        String out = checkedAtOnce().edit("menus/violations.yml", "  # title:", "  title:")
                .run(lines.toArray(String[]::new));
        assertTrue(out.contains("] Recent violations (30) - page 1 (54 slots)"), out);
        assertTrue(out.contains("[10] RED_CONCRETE Alex - field"), out);
        assertTrue(out.contains("YELLOW_CONCRETE Alex - field"), out);
        assertTrue(out.contains("[43] LIME_CONCRETE Alex - field"), out);
        assertTrue(out.contains("[53] ARROW Next page"), out);
        assertTrue(out.contains("] Recent violations (30) - page 2 (54 slots)"), out);
        assertTrue(out.contains("[45] ARROW Previous page"), out);
        // Clicking slot 0 must produce no " took " line.
        assertFalse(out.contains(" took "), out);
        assertTrue(out.contains("[to Steve] Violation #2 Alex - field"), out);
        assertTrue(out.contains("[to Steve] [ GO ]{/shadowblocker tp Alex}"), out);
        // Picking a card closes the screen, so the final "screen Steve" finds none.
        assertTrue(out.contains("[Server] Steve has no screen open"), out);
    }

    @Test
    void checksMenuFiltersAndSwitchesWithThePermissionOnly() throws Exception {
        // Steve filters to combat (slot 3) and turns reach off (slot 10). Alex has admin but not
        // the checks permission, so his click is refused.
        String out = new StandIn().run("join Steve op", "join Alex",
                "perm Alex shadowblocker.admin true", "perm Alex shadowblocker.admin.checks false",
                "as Steve sbl menu checks", "click Steve 3", "wait 4", "screen Steve",
                "click Steve 10", "wait 4", "screen Steve",
                "as Alex sbl menu checks", "click Alex 10", "wait 2", "sbl status");
        assertTrue(out.contains("[3] IRON_SWORD combat | Click to clear the filter"), out);
        assertTrue(out.contains("[10] LIME_DYE reach | Family: combat | State: on"), out);
        assertTrue(out.contains("[10] GRAY_DYE reach | Family: combat | State: off"), out);
        assertTrue(out.contains("[to Alex] You need the permission shadowblocker.admin.checks."), out);
        // The count is 18 of 19 because only Steve's toggle took effect.
        assertTrue(out.contains("[to CONSOLE] Checks: 18 / 19"), out);
    }

    @Test
    void playerMenuShowsTheFileAndItsButtonsRunTheCommands() throws Exception {
        // A pitch of 120 flags field once, and the teleport opens a window. Slots 29, 31 and 33
        // are the go, clear and ban buttons, each clicked from a freshly reopened menu.
        String out = checkedAtOnce().run("join Steve op", "join Alex", "wait 5",
                "move Alex 0.5 64 0.5 0 120", "wait 2", "teleport Alex 5 64 5",
                "as Steve sbl menu player Alex", "screen Steve", "click Steve 29", "wait 4",
                "as Steve sbl menu player Alex", "click Steve 31", "wait 4",
                "as Steve sbl menu player Alex", "click Steve 33", "wait 4");
        // A pipe separates the item's lore lines, and the empty entry between them is a blank
        // line.
        assertTrue(out.contains("[4] PLAYER_HEAD Alex | Score: 1 | Violations: 1 | Ping: 30 ms |  | Checks: |   field 1"), out);
        assertTrue(out.contains("Exemptions open now: |   teleport"), out);
        assertTrue(out.contains("[19] LIME_CONCRETE field | "), out);
        assertTrue(out.contains("[to Steve] Teleported to Alex."), out);
        assertTrue(out.contains("[to Steve] Score of Alex cleared. The evidence stays."), out);
        // No "--with" option is given, so the ban button reports that its dependency is missing.
        assertTrue(out.contains("[to Steve] ban needs ShadowBasics (missing)."), out);
    }
}
