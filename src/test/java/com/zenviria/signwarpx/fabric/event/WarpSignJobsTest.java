/*
 * Drives warp signs end to end through the console host: each test writes a settings file, runs a
 * script of player and world commands, then checks the printed lines, block states and the warps
 * database. A target sign creates a warp and a plain warp sign links to it. Using the linked sign
 * teleports after a delay that moving or dying cancels with a refund. Protection covers both the
 * sign and the block holding it.
 */
package com.zenviria.signwarpx.fabric.event;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.signwarpx.ConsoleHost;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Warp signs made, linked, used, returned from and protected, typed into the console host. */
class WarpSignJobsTest {

    /**
     * Keeps the update check on the loopback address at port 9; every settings string in this
     * class begins with it.
     */
    private static final String LOCAL = "\"update-check\": {\"api-url\": \"http://127.0.0.1:9\"}";

    @TempDir
    Path dir;

    /**
     * Runs SQL against the database the console run left under the temp folder and returns each
     * row as one string.
     */
    private List<String> query(String sql) throws Exception {
        return ConsoleHost.rows(dir, sql);
    }

    @Test
    void targetSignCreatesAWarpFacingItsMakerAndEachRefusalRemovesTheSign() throws Exception {
        // A local HTTP server on a free port records each webhook body; it answers 204 with -1 as
        // length, meaning no body, and is stopped in finally.
        List<String> posts = new ArrayList<>();
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        try {
            // The word bad is forbidden, each player may own one warp, and the webhook posts to
            // the local server's port.
            ConsoleHost.settings(dir, "{" + LOCAL + ", \"forbidden-words\": [\"bad\"], \"max-warps-per-player\": 1,"
                    + " \"discord-webhook\": {\"enabled\": true, \"url\": \"http://127.0.0.1:" + hook.getAddress().getPort() + "/hook\"}}");
            // After home is made, each later sign meets one refusal: sandy rests on sand, the
            // third has an empty name line, the fourth repeats home, badname holds bad, and second
            // is over the one-warp limit. The waits let database look-ups answer before the blocks
            // are printed.
            List<String> out = ConsoleHost.run(dir,
                    "join Alex", "Alex tp 5.5 64 0.5",
                    "Alex sign 0 64 0 [WarpTarget]|home||",
                    "wait 1",
                    "block 0 64 0",
                    "setblock 4 63 3 minecraft:sand",
                    "Alex sign 4 64 3 [WarpTarget]|sandy||",
                    "Alex sign 2 64 3 [WarpTarget]|||",
                    "Alex sign 2 64 4 [WarpTarget]|home||",
                    "Alex sign 2 64 5 [WarpTarget]|badname||",
                    "Alex sign 2 64 6 [WarpTarget]|second||",
                    "wait 1",
                    "block 4 64 3", "block 2 64 3", "block 2 64 4", "block 2 64 5", "block 2 64 6");

            // The console set the sign facing Alex (east, rotation 12); the rewrite keeps it so.
            assertTrue(out.contains("[console] 0, 64, 0 in minecraft:overworld: minecraft:oak_sign[rotation=12]"), String.join("\n", out));
            // The plugin rewrites the text Alex typed: the first line turns blue with §9 and the
            // third names the creator.
            assertTrue(out.contains("[console]   front: §9[WarpTarget]|home|Creator: Alex|"));
            // The refusals after a database look-up answer in any order.
            assertEquals(List.of("[to Alex] A warp with this name already exists!",
                    "[to Alex] The warp name contains a forbidden word: bad",
                    "[to Alex] Warp created!",
                    "[to Alex] Warp signs cannot be placed on falling blocks such as sand or gravel.",
                    "[to Alex] Write a valid warp name on the second line of the sign.",
                    "[to Alex] You have reached your warp limit (1/1)."), ConsoleHost.linesOf(out, "[to Alex]").stream().sorted().toList());
            // Every refused sign is gone, leaving air at its place.
            for (String pos : List.of("4, 64, 3", "2, 64, 3", "2, 64, 4", "2, 64, 5", "2, 64, 6")) {
                assertTrue(out.contains("[console] " + pos + " in minecraft:overworld: minecraft:air"), pos);
            }
            // Only home reached the database, and only it produced a webhook post, carrying the
            // name, world, coordinates and a fixed embed colour.
            assertEquals(List.of("home"), query("SELECT name FROM warps"));
            assertEquals(1, posts.size());
            assertTrue(posts.getFirst().contains("\"value\":\"home\""), posts.getFirst());
            assertTrue(posts.getFirst().contains("\"value\":\"minecraft:overworld\",\"inline\":true},{\"name\":\"Coordinates\","
                    + "\"value\":\"X: 0, Y: 64, Z: 0\"") && posts.getFirst().contains("\"color\":5814783"), posts.getFirst());
        } finally {
            hook.stop(0);
        }
    }

    @Test
    void warpSignTeleportsToTheSignsFrontAndMovingOrDyingCancelsWithOneRefund() throws Exception {
        // A one-second delay and a cost of two diamonds per use make each charge and refund
        // countable.
        ConsoleHost.settings(dir, "{" + LOCAL + ", \"teleport-delay\": 1, \"use-item\": \"minecraft:diamond\", \"use-cost\": 2}");
        // Bob's sign at 22 64 -12 names no warp and is removed, while his sign at 20 64 -12 links
        // to home. He moves during the first use and dies during the second; the third completes
        // after he is put back at 20.5 64 -10.5, and clicking Alex's target sign within the
        // five-second window sends him back there.
        List<String> out = ConsoleHost.run(dir,
                "join Alex", "Alex tp 5.5 64 0.5",
                "Alex sign 0 64 0 [WarpTarget]|home||", "wait 1",
                "join Bob", "give Bob minecraft:diamond 10", "Bob tp 20.5 64 -10.5",
                "Bob sign 20 64 -12 [Warp]|home||", "wait 0.5",
                "Bob sign 22 64 -12 [Warp]|nowhere||",
                "wait 1",
                "block 20 64 -12", "block 22 64 -12",
                "Bob use 20 64 -12", "wait 0.3", "Bob tp 22 64 -10", "wait 1.5",
                "Bob use 20 64 -12", "wait 0.3", "Bob kill", "wait 1.5",
                "Bob tp 20.5 64 -10.5", "Bob use 20 64 -12", "wait 2",
                "Bob where", "inv Bob",
                "Bob use 0 64 0", "wait 1", "Bob where");

        assertTrue(out.contains("[console]   front: §9[Warp]|home|World: minecraft:overworld|"), String.join("\n", out));
        assertTrue(out.contains("[console] 22, 64, -12 in minecraft:overworld: minecraft:air"));
        List<String> bob = ConsoleHost.linesOf(out, "[to Bob]");
        // Diamonds run 10, less 2 per attempt, with 2 refunded after the move and after the death,
        // so 8 after the completed teleport; the send-back refunds 2 more.
        assertEquals(List.of("[to Bob] Warp sign linked.", "[to Bob] Warp not found.",
                "[to Bob] Teleporting to home in 1 seconds. Do not move!",
                "[to Bob] Teleport cancelled because you moved.", "[to Bob] Refunded 2 x minecraft:diamond.",
                "[to Bob] Teleporting to home in 1 seconds. Do not move!",
                "[to Bob] Teleport cancelled because you died.", "[to Bob] Refunded 2 x minecraft:diamond.",
                "[to Bob] Teleporting to home in 1 seconds. Do not move!",
                "[to Bob] Click the warp sign within 5 seconds to go back.", "[to Bob] Teleported to home.",
                "[to Bob] You have been sent back.", "[to Bob] Refunded 2 x minecraft:diamond."), bob);
        assertTrue(out.contains("[actionbar Bob] Teleporting in 1s..."));
        // In front of the sign (it faces east, toward its maker), looking at it.
        assertTrue(out.contains("[console] Bob is at 1.5, 64.0, 0.5 facing 90, 48 in minecraft:overworld"));
        // The inventory is printed before the send-back, so it still shows 8 diamonds.
        assertTrue(out.contains("[console]   0: 8 x Diamond (minecraft:diamond)"));
        // The send-back returns Bob to the spot he used the linked sign from.
        assertTrue(out.contains("[console] Bob is at 20.5, 64.0, -10.5 facing 0, 0 in minecraft:overworld"));
        // Only the completed teleport is written to the history; the two cancelled ones leave no
        // row.
        assertEquals(List.of("Bob:home"), query("SELECT player_name || ':' || warp_name FROM teleport_history"));
    }

    @Test
    void withConfirmationOnTheFirstClickOnlyAsks() throws Exception {
        ConsoleHost.settings(dir, "{" + LOCAL + ", \"teleport-delay\": 0, \"teleport-confirmation\": {\"enabled\": true}}");
        // Alex makes the sign standing south of it at 0.5 64 5.5, so it faces south, then clicks
        // it twice from 10.5 64 10.5.
        List<String> out = ConsoleHost.run(dir,
                "join Alex", "Alex tp 0.5 64 5.5",
                "Alex sign 0 64 0 [WarpTarget]|home||", "wait 1",
                "Alex tp 10.5 64 10.5",
                "Alex use 0 64 0", "wait 1", "Alex where",
                "Alex use 0 64 0", "wait 1", "Alex where");

        assertEquals(List.of("[to Alex] Warp created!",
                "[to Alex] Click the sign again within 10 seconds to teleport to home.",
                "[to Alex] Destination: minecraft:overworld (0, 64, 0)",
                "[to Alex] Teleporting to home in 0 seconds. Do not move!",
                "[to Alex] Click the warp sign within 5 seconds to go back.", "[to Alex] Teleported to home."),
                ConsoleHost.linesOf(out, "[to Alex]"), String.join("\n", out));
        assertTrue(out.contains("[console] Alex is at 10.5, 64.0, 10.5 facing 0, 0 in minecraft:overworld"));
        // After the second click Alex stands one block south of the sign at z 1.5, yaw -180 facing
        // negative z toward it and pitch 48 looking down.
        assertTrue(out.contains("[console] Alex is at 0.5, 64.0, 1.5 facing -180, 48 in minecraft:overworld"));
    }

    @Test
    void warpSignsAndTheirBlocksResistBreakingPistonsExplosionsAndFalling() throws Exception {
        // high sits on stone at 0 64 0, low gets sand set under it afterwards, mine is broken by
        // its maker, and a plain oak sign on stone at 10 64 0 is no warp. Clearing the blocks
        // under the two sand blocks lets only the one without a sign fall. The pistons push at the
        // stones under the warp sign and the plain sign, and the explosion is centred two blocks
        // south of high's stone.
        List<String> out = ConsoleHost.run(dir,
                "join Alex", "join Bob",
                "setblock 0 64 0 minecraft:stone", "Alex tp 0.5 64 3.5",
                "Alex sign 0 65 0 [WarpTarget]|high||",
                "Alex sign 5 64 0 [WarpTarget]|low||",
                "Alex sign 8 64 0 [WarpTarget]|mine||",
                "setblock 10 64 0 minecraft:stone", "setblock 10 65 0 minecraft:oak_sign",
                "wait 1",
                "setblock 5 63 0 minecraft:sand", "setblock 15 63 0 minecraft:sand", "wait 0.5",
                "piston -1 64 0 east", "piston 9 64 0 east",
                "explode 0 64 2 3",
                "setblock 5 62 0 minecraft:air", "setblock 15 62 0 minecraft:air", "wait 0.5",
                "block 0 64 0", "block 0 65 0", "block 0 63 2", "block 11 64 0", "block 5 63 0", "block 15 63 0",
                "Bob break 5 64 0", "Bob break 0 64 0",
                "perm Bob signwarp.destroy", "Bob break 5 64 0",
                "Alex break 8 64 0", "wait 1");

        // The piston against the warp sign's stone fails, while the one at the plain sign moves
        // its stone from x 10 to 11.
        assertTrue(out.contains("[console] Piston at -1, 64, 0 could not push east"), String.join("\n", out));
        assertTrue(out.contains("[console] Piston at 9, 64, 0 pushed east"));
        assertTrue(out.contains("[console] 0, 64, 0 in minecraft:overworld: minecraft:stone"));
        assertTrue(out.contains("[console] 0, 65, 0 in minecraft:overworld: minecraft:oak_sign[rotation=0]"));
        // The explosion cleared a block near its centre yet left the stone and the sign at 0 64 0
        // and 0 65 0.
        assertTrue(out.contains("[console] 0, 63, 2 in minecraft:overworld: minecraft:air"));
        assertTrue(out.contains("[console] 11, 64, 0 in minecraft:overworld: minecraft:stone"));
        // The sand under low stays after the block below it is cleared; the sand at x 15, holding
        // no sign, fell and left air.
        assertTrue(out.contains("[console] 5, 63, 0 in minecraft:overworld: minecraft:sand"));
        assertTrue(out.contains("[console] 15, 63, 0 in minecraft:overworld: minecraft:air"));
        // Without signwarp.destroy Bob may break neither a warp sign nor the stone holding one;
        // with it he destroys low, and Alex breaks mine as its creator, leaving only high.
        assertEquals(List.of("[to Bob] You do not have permission to destroy this warp sign!",
                "[to Bob] You do not have permission to destroy this warp sign!", "[to Bob] Warp destroyed."),
                ConsoleHost.linesOf(out, "[to Bob]"));
        assertTrue(out.contains("[console] Bob cannot break 5, 64, 0"));
        assertTrue(out.contains("[console] Bob cannot break 0, 64, 0"));
        assertTrue(out.contains("[to Alex] Warp destroyed."));
        assertEquals(List.of("high"), query("SELECT name FROM warps"));
    }
}
