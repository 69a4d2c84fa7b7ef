/*
 * Runs the warp menu through the console, as an operator with 47 warps and as a player with one,
 * then reads each printed menu back from the output. Helpers cut out one menu and count its warps
 * or find one slot line.
 */
package com.zenviria.signwarpx.fabric.gui;

import com.zenviria.signwarpx.ConsoleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Job 10: /wp gui through the console, as an operator and as a player. */
class WarpGuiTest {

    @TempDir
    Path dir;

    /** The slot lines of the n-th menu printed for a player ("NAME menu"). */
    static List<String> menu(List<String> out, String name, int n) {
        // seen counts this player's menu headers starting from -1, so the first header makes it 0;
        // the n-th header starts the list and the indented lines after it are its slots. The next
        // header or the first unindented line ends it, and if the n-th menu is never printed the
        // list is empty.
        List<String> slots = new ArrayList<>();
        int seen = -1;
        for (String line : out) {
            if (line.startsWith("[console] " + name + "'s menu: ")) {
                seen++;
                if (seen > n) break;
                if (seen == n) slots.add(line);
            } else if (seen == n && !slots.isEmpty()) {
                if (!line.startsWith("[console]   ")) break;
                slots.add(line);
            }
        }
        return slots;
    }

    /**
     * Warps are shown as oak signs, so counting those lines gives the warps on a page.
     */
    private static long warps(List<String> menu) {
        return menu.stream().filter(line -> line.contains("(minecraft:oak_sign)")).count();
    }

    private static String slot(List<String> menu, int slot) {
        // A missing slot gives an empty string, so a later contains check fails instead of
        // throwing.
        return menu.stream().filter(line -> line.startsWith("[console]   " + slot + ": ")).findFirst().orElse("");
    }

    @Test
    void adminPagesAllWarpsAndTeleportsOrNavigatesPlayerSeesOwnWarpsAndNavigates() throws Exception {
        // With max-warps-per-player at 100 all 46 of the operator's signs are accepted, and the
        // overworld is shown as Main.
        ConsoleHost.settings(dir, "{\"update-check\": {\"api-url\": \"http://127.0.0.1:9\"}, \"teleport-delay\": 0,"
                + " \"max-warps-per-player\": 100, \"world-display-names\": {\"minecraft:overworld\": \"Main\"}}");
        List<String> lines = new ArrayList<>(List.of("join Admin op", "join Bob", "perm Bob signwarp.use",
                "Bob sign 0 64 -10 [WarpTarget]|bobwarp||"));
        for (int i = 1; i <= 46; i++) {
            lines.add("Admin sign " + (2 * i) + " 64 5 [WarpTarget]|w" + i + "||");
        }
        // Printed menus in order: 0 is page 1, 1 is page 2 after the next arrow at 53, 2 is page 1
        // again after the previous arrow at 45, and 3 comes after the click on slot 0. The
        // operator then reopens and right-clicks slot 0; Bob opens his own menu and left-clicks.
        lines.addAll(List.of("wait 1",
                "Admin /wp gui", "wait 0.5", "Admin menu",
                "Admin click 53", "wait 0.5", "Admin menu",
                "Admin click 45", "wait 0.5", "Admin menu",
                "Admin click 0", "Admin menu", "wait 0.5",
                "Admin /wp gui", "wait 0.5", "Admin click 0 right", "wait 0.5",
                "Bob /wp gui", "wait 0.5", "Bob menu", "Bob click 0", "wait 0.5", "stop"));
        List<String> out = ConsoleHost.run(dir, lines.toArray(String[]::new));

        // 47 warps: page 1 holds 45 with a next arrow, page 2 the other 2 with a previous arrow.
        List<String> page1 = menu(out, "Admin", 0);
        assertTrue(page1.getFirst().contains("FabricWarpContainerMenu"), String.join("\n", out));
        assertEquals(45, warps(page1));
        assertTrue(slot(page1, 0).contains("World: Main / coordinates: "), slot(page1, 0));
        assertTrue(slot(page1, 0).contains("Click to teleport / Right-click to navigate"), slot(page1, 0));
        assertTrue(slot(page1, 53).contains("Next Page (minecraft:arrow)"));
        // With no earlier page, slot 45 of page 1 holds a pane; slot 53 of page 2 likewise holds
        // one, there being no later page.
        assertTrue(slot(page1, 45).contains("black_stained_glass_pane"));
        List<String> page2 = menu(out, "Admin", 1);
        assertEquals(2, warps(page2));
        assertTrue(slot(page2, 45).contains("Previous Page (minecraft:arrow)"));
        assertTrue(slot(page2, 53).contains("black_stained_glass_pane"));
        assertEquals(45, warps(menu(out, "Admin", 2)));

        // A click moves nothing, closes the menu and teleports; a right click navigates.
        assertTrue(out.contains("[console] Admin clicked slot 0; carried: nothing"));
        // The click on slot 0 closed the menu, so only the inventory is printed next.
        assertTrue(menu(out, "Admin", 3).getFirst().endsWith("menu: inventory"));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[to Admin] Teleported to ")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[to Admin] Navigating to ")));

        // A player's menu holds his own warps only, and a left click navigates.
        List<String> own = menu(out, "Bob", 0);
        // Bob's single warp offers navigation only, not teleport.
        assertEquals(1, warps(own));
        assertTrue(slot(own, 0).contains("bobwarp") && slot(own, 0).endsWith("Creator: Bob / visibility: Public / Click to navigate]"),
                slot(own, 0));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[to Bob] Navigating to bobwarp")));
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[to Bob] Teleported")));
    }
}
