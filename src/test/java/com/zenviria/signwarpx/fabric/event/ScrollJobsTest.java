/*
 * Tests teleport scrolls end to end through ConsoleHost. It covers crafting a blank scroll,
 * binding it by clicking a warp sign twice, using bound scrolls, and joining them in an anvil. It
 * also covers giving and resetting scrolls by command and the per-day use limit. The host's
 * inventory dumps are compared line by line, and the daily count is read straight from the
 * database, including after a restart.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.ConsoleHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Job 9 (scrolls) and the /wp scroll commands, typed into the console host. */
class ScrollJobsTest {

    /**
     * An unclosed JSON object; each test appends its own keys and the closing brace.
     */
    private static final String SETTINGS = "{\"update-check\": {\"api-url\": \"http://127.0.0.1:9\"}, ";
    /**
     * Nine comma-separated cells of a 3x3 grid, row by row, with - for an empty cell and %s for
     * the centre. The four edge cells hold ender pearls.
     */
    private static final String SCROLL_RECIPE =
            "-,minecraft:ender_pearl,-,minecraft:ender_pearl,%s,minecraft:ender_pearl,-,minecraft:ender_pearl,-";
    /**
     * Start of a dump line for a bound scroll; the tests append the uses_remaining value and the
     * closing brace.
     */
    private static final String HOME = "1 x Teleport Scroll - Home (minecraft:written_book) data={type:\"bound\",warp:\"Home\"";
    private static final String MINE = "1 x Teleport Scroll - Mine (minecraft:written_book) data={type:\"bound\",warp:\"Mine\"";

    @TempDir
    Path dir;

    @Test
    void craftBindUseUpCombineInAnvilAndGiveScrolls() throws Exception {
        // A delay of 0 lets each second useitem finish its teleport before the following wait
        // ends.
        ConsoleHost.settings(dir, SETTINGS + "\"teleport-delay\": 0}");
        // A book in the centre crafts a blank scroll, while paper matches no recipe. The two
        // clicks on the [Warp] sign then bind the crafted scroll to Home.
        List<String> out = ConsoleHost.run(dir,
                "join Alice op", "join Bob", "perm Bob signwarp.use",
                "Alice sign 10 64 10 [WarpTarget]|Home", "Alice sign 10 64 20 [WarpTarget]|Mine", "wait 1",
                "Alice sign 20 64 10 [Warp]|Home", "wait 1",
                "Bob craft " + SCROLL_RECIPE.formatted("minecraft:book"),
                "Bob craft " + SCROLL_RECIPE.formatted("minecraft:paper"),
                "Bob use 20 64 10", "Bob use 20 64 10",
                "/wp scroll give bound Bob Home", "/wp scroll give bound Bob Mine",
                "/wp scroll give bound Bob Nowhere", "/wp scroll give blank Carl", "Bob /wp scroll reset Bob",
                "inv Bob",
                // one use of each: Home(1), Home(1), Mine(1)
                "Bob useitem", "Bob useitem", "wait 1", "Bob hand 1", "Bob useitem", "Bob useitem", "wait 1",
                "Bob hand 2", "Bob useitem", "Bob useitem", "wait 1",
                // Home + Mine gives nothing (the inputs come back with Mine first), then Home + Home
                "Bob anvil 0 2", "Bob anvil 1 2", "inv Bob",
                // the last use of a one-use scroll uses it up
                "Bob hand 0", "Bob useitem", "Bob useitem", "wait 1",
                "Bob hand 2", "Bob /wp scroll info", "/wp scroll give blank Bob 20", "inv Bob",
                // one of the 4 held blank scrolls is bound
                "Bob hand 1", "Bob use 20 64 10", "Bob use 20 64 10", "inv Bob");

        assertTrue(out.contains("[console] Bob crafted 1 x Blank Teleport Scroll (minecraft:written_book) (signwarpx:teleport_scroll)"));
        assertTrue(out.contains("[to Bob] You crafted a blank teleport scroll. Click a warp sign twice to bind it."));
        assertTrue(out.contains("[console] No recipe matches"));
        assertTrue(out.contains("[to Bob] Click the sign again to bind the scroll to Home."));
        assertTrue(out.contains("[to Bob] Scroll bound to Home."));
        assertTrue(out.contains("[console] Warp not found."));
        assertTrue(out.contains("[console] Player Carl not found."));
        // Bob holds signwarp.use but nothing more, so his /wp scroll reset is refused.
        assertTrue(out.contains("[to Bob] Unknown command or insufficient permissions"));
        // bound scrolls are single items: the bound one and the two given stay in three slots
        assertEquals(List.of("[console]   0: " + HOME + ",uses_remaining:2}", "[console]   1: " + HOME + ",uses_remaining:2}",
                "[console]   2: " + MINE + ",uses_remaining:2}"), after(out, "[console] Bob's inventory (selected slot 0):", 3));
        // Four teleports: one from each of the three scrolls in the first round, plus the final
        // use of the Mine scroll, which used it up.
        assertEquals(4, ConsoleHost.linesOf(out, "[to Bob] Teleported to").size());
        // Home plus Mine gives nothing, and the inputs come back swapped, so Mine (1 use) is now
        // in slot 0. The two Home scrolls at 1 use each then join into one Home scroll with 2 uses
        // in slot 2.
        assertEquals(List.of("[console] Nothing to take", "[console] Anvil result: " + HOME + ",uses_remaining:2}",
                "[console] Bob took 1 x Teleport Scroll - Home (minecraft:written_book)",
                "[console] Bob's inventory (selected slot 2):",
                "[console]   0: " + MINE + ",uses_remaining:1}", "[console]   2: " + HOME + ",uses_remaining:2}"),
                after(out, "[console] Anvil result: nothing", 6));
        // Slot 2 now holds the joined Home scroll with 2 uses.
        assertTrue(out.contains("[to Bob] Held scroll: Home (2 uses left)"));
        assertTrue(out.contains("[console] Gave 20 blank scroll(s) to Bob."));
        // the used-up Mine scroll is gone; blank scrolls stack by 16
        assertEquals(List.of("[console]   0: 16 x Blank Teleport Scroll (minecraft:written_book) data={type:\"blank\"}",
                "[console]   1: 4 x Blank Teleport Scroll (minecraft:written_book) data={type:\"blank\"}",
                "[console]   2: " + HOME + ",uses_remaining:2}"), after(out, "[console] Bob's inventory (selected slot 2):", 3));
        // Binding takes one scroll from the stack of 4 blanks in slot 1, leaving 3. The new bound
        // scroll goes to the free slot 3.
        assertEquals(List.of("[console]   0: 16 x Blank Teleport Scroll (minecraft:written_book) data={type:\"blank\"}",
                "[console]   1: 3 x Blank Teleport Scroll (minecraft:written_book) data={type:\"blank\"}",
                "[console]   2: " + HOME + ",uses_remaining:2}", "[console]   3: " + HOME + ",uses_remaining:2}"),
                after(out, "[console] Bob's inventory (selected slot 1):", 4));
    }

    @Test
    void dailyLimitRefusesSurvivesRestartAndFailedUseGivesItBack() throws Exception {
        // A delay of 1 leaves a window in which dying or moving cancels the teleport. A limit of 1
        // allows one scroll teleport per day.
        ConsoleHost.settings(dir, SETTINGS + "\"teleport-delay\": 1, \"scroll\": {\"daily-limit\": 1}}");
        List<String> out = ConsoleHost.run(dir,
                "join Alice op", "join Bob", "perm Bob signwarp.use",
                "Alice sign 10 64 10 [WarpTarget]|Home", "wait 1", "/wp scroll give bound Bob Home",
                "Bob useitem", "Bob useitem", "Bob kill", "wait 1",
                "Bob useitem", "Bob useitem", "Bob tp 3 64 3", "wait 1", "inv Bob", "Bob /wp scroll info",
                "Bob useitem", "Bob useitem", "wait 2", "Bob /wp scroll info",
                "Bob useitem", "Bob useitem", "inv Bob");

        // Both cancelled uses hand the scroll back untouched: 0/1 used, 2 uses left. Only the
        // completed teleport moves it to 1/1 and 1 use left. The fourth try is refused by the
        // limit.
        assertEquals(List.of("[to Bob] Use the scroll again to teleport to Home.",
                "[to Bob] Teleporting to Home in 1 seconds. Do not move!",
                "[to Bob] Scroll teleport cancelled; the scroll was returned.",
                "[to Bob] Use the scroll again to teleport to Home.",
                "[to Bob] Teleporting to Home in 1 seconds. Do not move!",
                "[to Bob] Scroll teleport cancelled; the scroll was returned.",
                "[to Bob] Scroll uses today: 0/1 | 1 remaining", "[to Bob] Held scroll: Home (2 uses left)",
                "[to Bob] Use the scroll again to teleport to Home.",
                "[to Bob] Teleporting to Home in 1 seconds. Do not move!", "[to Bob] Teleported to Home.",
                "[to Bob] Scroll uses today: 1/1 | 0 remaining", "[to Bob] Held scroll: Home (1 uses left)",
                "[to Bob] Use the scroll again to teleport to Home.",
                "[to Bob] You have used your daily scroll limit (1/1)."), ConsoleHost.linesOf(out, "[to Bob]"));
        assertTrue(out.contains("[actionbar Bob] Scroll uses today: 1/1 | 0 remaining"));
        // The two inventory dumps show the scroll at 2 uses after the cancellations and at 1 after
        // the refused use, so a refusal costs the scroll nothing.
        assertEquals(List.of("[console]   0: " + HOME + ",uses_remaining:2}", "[console]   0: " + HOME + ",uses_remaining:1}"),
                ConsoleHost.linesOf(out, "[console]   0:"));
        // One stored row records the single use made today.
        assertEquals(1, storedCount());

        // A second start on the same directory reads the stored 1/1, and the console reset brings
        // it to 0/1.
        List<String> again = ConsoleHost.run(dir, "join Bob", "Bob /wp scroll info", "/wp scroll reset Bob", "Bob /wp scroll info");
        assertEquals(List.of("[to Bob] Scroll uses today: 1/1 | 0 remaining", "[to Bob] Scroll uses today: 0/1 | 1 remaining"),
                ConsoleHost.linesOf(again, "[to Bob]"));
        assertTrue(again.contains("[console] Reset today's scroll uses of Bob."));
        // the reset is stored, so the next start does not bring the old count back
        assertEquals(0, storedCount());
    }

    private int storedCount() throws Exception {
        // Exactly one row must exist in the usage table; its used_count is returned.
        List<String> rows = ConsoleHost.rows(dir, "SELECT used_count FROM scroll_daily_usage");
        assertEquals(1, rows.size());
        return Integer.parseInt(rows.getFirst());
    }

    /** The {@code n} lines after the last printing of {@code line}. */
    private static List<String> after(List<String> out, String line, int n) {
        // lastIndexOf picks the latest dump when the same header was printed more than once, as
        // with the repeated inventory headers.
        int at = out.lastIndexOf(line);
        assertTrue(at >= 0, line);
        // Math.min keeps the slice inside the output when fewer than n lines follow the header.
        return out.subList(at + 1, Math.min(out.size(), at + 1 + n));
    }
}
