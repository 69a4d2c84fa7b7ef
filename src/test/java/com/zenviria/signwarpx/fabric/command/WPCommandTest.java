/*
 * Types every /wp subcommand into ConsoleHost three ways: as an operator, as a player without the
 * permission node, and as the console. It checks the printed answers, refusals, tab suggestions
 * and the database state left behind. Each test builds one long script and runs it once. It then
 * asserts with a wildcard matcher that ignores extra output and the order of lines.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.ConsoleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every /wp subcommand typed in the console host as an operator, as a player without the node and
 * as the console, with its answers, refusals and suggestions (`NAME tab ...|`).
 */
class WPCommandTest {

    /**
     * A teleport delay of 0 and a disabled teleport-return keep countdowns and go-back prompts out
     * of the output.
     */
    private static final String SETTINGS = "{\"update-check\": {\"api-url\": \"http://127.0.0.1:9\"},"
        + " \"teleport-delay\": 0, \"teleport-return\": {\"enabled\": false}}";
    /**
     * The refusal Bob gets for any command his permissions do not allow. It is listed once for
     * each refusal the script expects.
     */
    private static final String DENIED = "[to Bob] Unknown command or insufficient permissions";

    @TempDir
    Path dir;

    /**
     * Writes the settings again before each run, so each test starts from the same configuration
     * in its own temporary directory.
     */
    private List<String> run(String... lines) throws Exception {
        ConsoleHost.settings(dir, SETTINGS);
        return ConsoleHost.run(dir, lines);
    }

    /** Each expected line is printed (as often as it is listed); `*` matches any text. */
    private static void assertPrinted(List<String> out, String... expected) {
        // Because duplicates are counted, listing a line twice requires at least two matching
        // printed lines.
        Map<String, Long> wanted = Arrays.stream(expected).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        wanted.forEach((line, times) -> {
            // Splits on * with limit -1, so a trailing * still leaves an empty last piece. Each
            // piece is quoted and the pieces are rejoined with .*. For example, "[to Op] 11. *"
            // becomes the quoted "[to Op] 11. ", then .*, then an empty quote.
            String regex = Arrays.stream(line.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            // One printed line may satisfy several patterns, and nothing here checks order between
            // patterns.
            assertTrue(out.stream().filter(printed -> printed.matches(regex)).count() >= times,
                line + " (x" + times + ") not in:\n" + String.join("\n", out));
        });
    }

    private long count(String sql) throws Exception {
        // Reads the single value of a COUNT query from the first returned row.
        return Long.parseLong(ConsoleHost.rows(dir, sql).getFirst());
    }

    @Test
    void adminSubcommands() throws Exception {
        // Op is an operator and Bob has no extra nodes. Cat is later granted only signwarp.reload.
        List<String> lines = new ArrayList<>(List.of("join Op op", "join Bob", "join Cat",
            "Op sign 10 64 10 [WarpTarget]|home||", "wait 1"));
        // Eleven uses make eleven history records. With ten to a page, the eleventh lands alone on
        // page 2, checked as "Showing 11-11 / 11".
        for (int i = 0; i < 11; i++) { // two pages of history
            lines.addAll(List.of("Bob use 10 64 10", "wait 0.5"));
        }
        // Most subcommands are tried by Op, then Bob, then the console. A bare clear only prints a
        // warning, and "clear histories confirm" is what deletes. Both clears come last, so the
        // final counts see an empty database.
        lines.addAll(List.of(
            "Op /wp help", "Bob /wp help",
            "Op /wp gui", "wait 1", "Op menu", "Op close", "Bob /wp gui", "/wp gui",
            "Op /wp reload", "Bob /wp reload", "perm Cat signwarp.reload", "Cat /wp reload",
            "Op /wp version", "Bob /wp version",
            "Op /wp tp home", "Op /wp tp nope", "Bob /wp tp home", "/wp tp home",
            "Op /wp list warps Public", "Bob /wp list warps", "/wp list warps",
            "Op /wp list histories 2", "Op /wp list histories 1 xx", "Bob /wp list histories", "/wp list histories",
            "Op /wp debug on", "Bob /wp debug", "Op /wp group",
            "Op /wp scroll info", "/wp scroll info",
            "Op /wp scroll give blank Bob 2", "Op /wp scroll give bound Bob home", "Op /wp scroll give bound Bob nope",
            "Op /wp scroll give blank Nobody", "Bob /wp scroll give blank Bob",
            "Op /wp scroll reset Bob", "Bob /wp scroll reset Bob", "inv Bob",
            "Op /wp clear warp nope", "Op /wp clear warp", "Bob /wp clear warp", "/wp clear warp",
            "Op /wp clear histories", "Bob /wp clear histories", "/wp clear histories", "wait 1",
            "Op /wp clear histories confirm", "wait 1", "Op /wp clear warp home", "wait 1", "stop"));
        List<String> out = run(lines.toArray(String[]::new));

        // Lines listed twice, such as "Warp not found." from tp nope and from scroll give bound
        // nope, must be printed at least twice. The console inventory lines show that Bob received
        // both the two blank scrolls and the bound one.
        assertPrinted(out,
            "[to Op]    ├─ /wp clear warp [target]", "[to Bob]    ├─ /wp favorite add <warp>",
            "[console]   0: 1 x home (minecraft:oak_sign)*", "[console] This command can only be executed by the player.",
            "[to Op] Configuration reloaded.", "[to Cat] Configuration reloaded.",
            "[to Op] current Version: *",
            "[to Op] Teleported to: home (Creator: Op)", "[to Op] Warp not found.",
            "[to Op] === Server Warp List (Filter: Public) ===", "[to Op] 1. home (Public)*",
            "[to Op] === All Teleport Histories (Page 2/2 | All) ===", "[to Op] 11. Bob → home*",
            "[to Op] Showing 11-11 / 11 records", "[to Op] Invalid time range format!*",
            "[to Op] Debug mode enabled (no backend configured)", "[to Op] The group functionality has been removed.*",
            "[to Op] Scroll uses today: 0 (unlimited)", "[console] This command can only be run by a player!",
            "[to Op] Gave 2 blank scroll(s) to Bob.", "[to Op] Gave 1 scroll(s) bound to home to Bob.",
            "[to Op] Warp not found.", "[to Op] Player Nobody not found.", "[to Op] Reset today's scroll uses of Bob.",
            "[console]   0: 2 x Blank Teleport Scroll*", "[console]   1: 1 x Teleport Scroll - home*",
            "[to Op] Warp 'nope' not found!", "[to Op] Warning: This will delete ALL warps!*",
            "[to Op] Warning: This will delete ALL teleport history!*",
            "[to Op] Successfully cleared 11 history record(s).", "[to Op] Successfully cleared warp 'home'.",
            "[console] This command can only be executed by players.", "[console] This command can only be executed by players.",
            "[console] This command can only be executed by players.", "[console] This command can only be executed by a player.");
        // gui, reload, version, tp, list warps, list histories, debug, scroll give, scroll reset, clear warp, clear histories
        assertPrinted(out, DENIED, DENIED, DENIED, DENIED, DENIED, DENIED, DENIED, DENIED, DENIED, DENIED, DENIED);
        // Bob's help output shows none of the clear entries that Op's help includes.
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[to Bob]    ├─ /wp clear")));
        // Both counts must be zero. This proves that clear histories confirm and clear warp home
        // each removed their rows.
        assertEquals(0, count("SELECT COUNT(*) FROM warps") + count("SELECT COUNT(*) FROM teleport_history"));
    }

    @Test
    void playerSubcommandsAndSuggestions() throws Exception {
        // Op stands at 10 64 7 before placing home at 10 64 10, three blocks away, so an arrival
        // point is stored for home.
        List<String> lines = new ArrayList<>(List.of("join Op op", "join Bob", "join Cat",
            "Op tp 10 64 7", "Op sign 10 64 10 [WarpTarget]|home||", "Bob sign -20 64 -20 [WarpTarget]|bobw||"));
        // x runs 32, 34, ... 50, so the ten extra signs sit apart. With home they make eleven Op
        // warps, and ten per page puts the eleventh on page 2.
        for (int i = 1; i <= 10; i++) { // eleven warps: two pages of /wp owned
            lines.add("Op sign " + (30 + 2 * i) + " 64 30 [WarpTarget]|w" + i + "||");
        }
        // Order matters here. Home is made private before Bob's first use, so that use is refused.
        // Bob's accepted invite then lets his second use teleport him. The favorite is added as
        // BobW yet reported as bobw.
        lines.addAll(List.of("wait 1",
            "Op /wp seticon home abc=", "Op /wp seticon nope abc=", "Op /wp seticon home a!", "Bob /wp seticon home abc=",
            "/wp seticon home abc=", "wait 1",
            "Op /wp set Private home", "Op /wp set Hidden home", "Op /wp set Private nope", "Bob /wp set Public home",
            "/wp set Public home", "wait 1",
            "Op /wp gui", "wait 1", "Op menu", "Op close",
            "Op /wp owned 2", "Op /wp owned Bob", "Bob /wp owned Op", "/wp owned",
            "Bob /wp history bobw", "/wp history",
            "Bob tab /wp |", "Op tab /wp set |", "Bob tab /wp set Public |", "Op tab /wp owned B|", "Bob tab /wp owned |",
            "Bob tab /wp invite add |", "Bob tab /wp navigate start b|", "Op tab /wp history B|", "Bob tab /wp history h|",
            "Bob /wp favorite add BobW", "Bob /wp favorite add nope", "wait 0.5", "Bob tab /wp favorite remove |",
            "Bob /wp favorite list", "wait 0.5", "Bob /wp favorite remove bobw", "wait 0.5", "Bob /wp favorite remove bobw", "/wp favorite list",
            "Bob use 10 64 10", "wait 0.5",
            "Op /wp invite add Bob home", "Op /wp invite add Nobody", "Op /wp invite add Bob nope", "Cat /wp invite add Bob home",
            "/wp invite list", "wait 0.5", "Bob /wp invite list", "Bob /wp invite accept", "wait 0.5",
            "Bob tab /wp history h|", "Bob use 10 64 10", "wait 0.5",
            "Bob /wp invite add Cat", "wait 0.5", "Cat /wp invite reject",
            "Op /wp invite remove Bob home", "wait 0.5", "Bob /wp invite accept", "wait 0.5",
            "Op /wp invite add Cat home", "wait 0.5", "Op /wp invite revoke home", "Op /wp invite revoke nope",
            "Bob /wp invite revoke home", "wait 0.5",
            "Op /wp trade offer Bob home", "Bob /wp trade logs Bob", "/wp trade",
            "Bob /wp navigate start nope", "Bob /wp navigate start bobw", "wait 0.5", "Bob /wp navigate stop",
            "Cat /wp navigate stop", "/wp navigate stop", "wait 1", "stop"));
        List<String> out = run(lines.toArray(String[]::new));

        // A "[tab Bob] " entry with nothing after it is an empty suggestion list. Operator-only
        // and console refusals are each listed once per command that should give them.
        assertPrinted(out,
            "[to Op] Successfully updated icon for warp home!", "[to Op] Warp not found.", "[to Op] Invalid Base64 string!",
            "[to Bob] You can only modify warps you created!", "[to Bob] You can only modify warps you created!",
            "[console] This command can only be executed by a player.", "[console] This command can only be executed by a player.",
            "[to Op] Warp home's visibility has been changed to Private.", "[to Op] Visibility must be 'Public' or 'Private'.",
            "[to Op] Warp not found: nope",
            "[console]   *: 1 x home (minecraft:player_head)*",
            "[to Op] === Your Warps (Page 2/2) ===", "[to Op] 11. *", "[to Op] === Bob's Warps (Page 1/1) ===",
            "[to Bob] Invalid page number: 'Op'.", "[console] This command can only be executed by the player.",
            "[to Bob] === Warp 'bobw' Usage History ===", "[to Bob] Warp 'bobw' has no usage records.",
            "[console] This command can only be executed by the player.",
            "[tab Bob] favorite, group, help, history, invite, navigate, owned, scroll, set, seticon, trade",
            "[tab Op] Public, Private", "[tab Bob] bobw", "[tab Op] Bob", "[tab Bob] ", "[tab Bob] Op, Bob, Cat",
            "[tab Bob] bobw", "[tab Op] bobw, Bob", "[tab Bob] ", "[tab Bob] bobw", "[tab Bob] home",
            "[to Bob] Successfully added warp 'bobw' to your favorites!", "[to Bob] Warp not found.",
            "[to Bob] 1. bobw (Public) - minecraft:overworld (-20, 64, -20)*", "[to Bob] Removed warp 'bobw' from your favorites.",
            "[to Bob] Warp 'bobw' is not in your favorites.", "[console] This command can only be run by a player!",
            "[to Bob] This warp is private!",
            "[to Bob] Op invited you to warp home.", "[to Op] Invited Bob to warp home.", "[to Op] Player Nobody not found.",
            "[to Op] Warp not found.", "[to Cat] You are not the owner of warp 'home'.",
            "[console] This command can only be run by a player!", "[to Bob] - home from Op",
            "[to Bob] Accepted invitation to warp home.", "[to Bob] Teleported to home.",
            "[to Cat] Bob invited you to warp bobw.", "[to Cat] Rejected invitation to warp bobw.",
            "[to Op] Removed Bob's invite to warp home.", "[to Bob] You have no pending invites.",
            "[to Op] Revoked all invites for warp home.", "[to Op] Warp not found.",
            "[to Bob] You are not the owner of warp 'home'.",
            "[to Bob] Op offers you warp home. Type /wp trade accept to trade.",
            "[to Bob] Only operators can view trade logs.", "[console] Only players can trade.",
            "[to Bob] Navigating to bobw*", "[to Bob] Warp not found.", "[to Bob] Navigation stopped.",
            "[to Cat] You are not currently navigating to any warp.", "[console] This command can only be run by a player!");
        // set and seticon keep what they do not change (the player position is stored for a sign faced from 3 blocks)
        assertEquals(1, count("SELECT COUNT(*) FROM warps WHERE name = 'home' AND is_private = 1"
            + " AND icon_base64 = 'abc=' AND player_x IS NOT NULL AND created_at IS NOT NULL"));
        // No invite row remains once each invite has been accepted, rejected, removed or revoked.
        assertEquals(0, count("SELECT COUNT(*) FROM warp_invites"));
    }
}
