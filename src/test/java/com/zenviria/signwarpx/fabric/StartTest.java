/*
 * Starts the whole mod through ConsoleHost in a temporary directory and feeds it scripted console
 * lines. It then checks both the messages players receive and the rows left in the SQLite
 * database. The second test runs the host twice on the same directory. This shows that warps,
 * teleport history and the daily scroll count survive a restart.
 */
package com.zenviria.signwarpx.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenviria.signwarpx.ConsoleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The whole mod started through the launcher as the README does, driven by console lines. */
class StartTest {

    /**
     * A teleport delay of 0 makes each teleport start at once. The daily scroll limit of 5
     * produces the "1/5" count checked after the restart.
     */
    private static final String SETTINGS =
            "{\"teleport-delay\": 0, \"scroll\": {\"daily-limit\": 5}, \"update-check\": {\"api-url\": \"http://127.0.0.1:9\"}}";

    @TempDir
    Path dir;

    /**
     * Queries the test directory's database; each row comes back as one string with its columns
     * joined by "|".
     */
    private List<String> rows(String sql) throws Exception {
        return ConsoleHost.rows(dir, sql);
    }

    @Test
    void signWarpTeleportAndOwnedListThroughTheConsole() throws Exception {
        ConsoleHost.settings(dir, SETTINGS);
        // The target sign is placed first. The player then moves and places a linked [Warp] sign
        // with the same name. The waits let each step settle before the sign is used.
        List<String> out = ConsoleHost.run(dir,
                "join Alex",
                "Alex sign 0 64 3 [WarpTarget]|home||",
                "wait 2",
                "Alex tp 10 64 10",
                "Alex sign 10 64 12 [Warp]|home||",
                "wait 2",
                "Alex use 10 64 12",
                "wait 1",
                "Alex /wp owned",
                "stop");

        // Only lines sent to Alex are compared, in order. The owned listing shows the target
        // sign's coordinates, not those of the linked sign.
        assertEquals(List.of(
                "[to Alex] Warp created!",
                "[to Alex] Warp sign linked.",
                "[to Alex] Teleporting to home in 0 seconds. Do not move!",
                "[to Alex] Click the warp sign within 5 seconds to go back.",
                "[to Alex] Teleported to home.",
                "[to Alex] === Your Warps (Page 1/1) ===",
                "[to Alex] 1. home (Public) - minecraft:overworld (0, 64, 3)",
                "[to Alex] [First] 1"), ConsoleHost.linesOf(out, "[to Alex]"));
        assertEquals(List.of("home|minecraft:overworld|Alex"), rows("SELECT name, world, creator FROM warps"));
        assertEquals(List.of("Alex|home"), rows("SELECT player_name, warp_name FROM teleport_history"));
        assertEquals(List.of("Alex"), rows("SELECT name FROM player_cache"));
        // the pool was closed: the last connection folded the write-ahead log back into data.db
        assertFalse(Files.exists(dir.resolve("run/config/signwarpx/database/data.db-wal")));
        // After a clean stop, the journal mode reads back as delete rather than WAL.
        assertEquals(List.of("delete"), rows("PRAGMA journal_mode"));
    }

    @Test
    void secondStartKeepsWarpsHistoryAndScrollUsage() throws Exception {
        // Both runs read this same settings file.
        ConsoleHost.settings(dir, SETTINGS);
        // the first run ends with the end of input instead of stop
        ConsoleHost.run(dir,
                "join Alex op",
                "join Bob",
                "Alex sign 0 64 3 [WarpTarget]|far||",
                "wait 2",
                "Alex /wp scroll give bound Bob far 1",
                "Bob useitem",
                "Bob useitem",
                "wait 1");

        // Second run on the same directory. Bob's single scroll teleport from the first run must
        // still count toward today's limit of 5.
        List<String> out = ConsoleHost.run(dir,
                "join Alex op",
                "join Bob",
                "wait 1",
                "Bob /wp scroll info",
                "Bob /wp history",
                "Alex /wp owned",
                "stop");

        List<String> bob = ConsoleHost.linesOf(out, "[to Bob]");
        assertTrue(bob.contains("[to Bob] Scroll uses today: 1/5 | 4 remaining"), bob::toString);
        assertTrue(bob.stream().anyMatch(line -> line.startsWith("[to Bob] 1. far (minecraft:overworld -> minecraft:overworld)")),
                bob::toString);
        assertTrue(out.contains("[to Alex] 1. far (Public) - minecraft:overworld (0, 64, 3)"), out::toString);
    }
}
