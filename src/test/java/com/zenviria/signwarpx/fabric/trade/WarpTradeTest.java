/*
 * Drives warp trades end to end, mostly through ConsoleHost.run, which plays scripted console
 * lines against a server in the test's directory and returns what was printed. The tests then
 * check printed lines and, through query, the warps and trade_logs tables left in that same
 * directory. Across the scripts, slots 9 and 47 belong to the player who sent the offer (offer and
 * confirm button) and slots 14 and 51 to the player who accepted. The last test builds a
 * FabricTradeSession directly and clicks its two menus to check which slots each side may move.
 */
package com.zenviria.signwarpx.fabric.trade;

import com.zenviria.signwarpx.ConsoleHost;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.TestHost;
import com.zenviria.util.core.SchedulingUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Job 11: warp trading between two players through the console. */
class WarpTradeTest {

    /**
     * A new directory for each test method; every run and query within one test shares it, so data
     * from an earlier run is still there for the next run and for the SQL checks.
     */
    @TempDir
    Path dir;

    /**
     * Each returned string is one row with its columns joined by '|', as in "home|Bob".
     */
    private List<String> query(String sql) throws Exception {
        return ConsoleHost.rows(dir, sql);
    }

    /** The line printed right after the first line equal to {@code line}. */
    private static String after(List<String> out, String line) {
        // Only the first match counts; if the line is missing the assertion prints the whole
        // output, and if it is the last line, get throws IndexOutOfBoundsException.
        int index = out.indexOf(line);
        assertTrue(index >= 0, line + " missing in\n" + String.join("\n", out));
        return out.get(index + 1);
    }

    @Test
    void bothConfirmationsMoveTheWarpAndExchangeTheOffers() throws Exception {
        // The first run only creates two warps owned by Alice, named by the second field of the
        // '|'-separated sign text, and then stops; the second run starts on the same directory.
        ConsoleHost.run(dir, "join Alice", "Alice sign 3 64 3 [WarpTarget]|home||", "Alice sign 3 64 6 [WarpTarget]|other||",
                "wait 1", "stop");
        // After the restart every warp is held in memory, the state in which the trade looks the warp up again.
        List<String> out = ConsoleHost.run(dir,
                "wait 1", "join Alice", "join Bob", "perm Alice signwarp.use", "perm Bob signwarp.use", "give Alice diamond 5", "give Bob emerald 7",
                "Alice /wp trade offer Bob home", "Bob /wp trade accept",
                "Alice click 81", "Alice click 9", "Bob click 81", "Bob click 14",
                // the other side's slots refuse a click
                "Bob click 9", "Alice click 14",
                // a changed offer drops the confirmation given before it
                "Alice click 47", "Bob click 14", "Bob click 14", "Bob menu",
                "Alice click 47", "Bob click 51", "wait 1",
                "inv Alice", "inv Bob", "Alice /wp owned", "Bob /wp owned", "Bob /wp gui", "wait 0.5", "Bob menu", "stop");

        // Slot 81 is the player's inventory slot 0, where give puts items, so "click 81" then
        // "click 9" moves Alice's diamonds into her offer. A refused click leaves the cursor
        // empty, which is why "carried: nothing" shows Bob could not take from slot 9.
        assertTrue(out.contains("[console] Bob clicked slot 9; carried: nothing"), String.join("\n", out));
        assertTrue(out.contains("[console] Alice clicked slot 14; carried: nothing"));
        // Alice confirmed at 47, then Bob picked up his emeralds and put them back; the menu Bob
        // prints afterwards shows 47 as the lime confirm pane again before the final 47 and 51
        // clicks finish the trade.
        assertTrue(out.contains("[console]   47: 1 x Confirm Trade (minecraft:lime_stained_glass_pane)"));
        assertTrue(out.contains("[to Alice] Trade complete! The warp now belongs to the other player."));
        assertTrue(out.contains("[to Bob] Trade complete! You now own warp home."));
        // Each player's slot 0 now holds the other's offer: 7 emeralds for Alice, 5 diamonds for
        // Bob.
        assertEquals("[console]   0: 7 x Emerald (minecraft:emerald)", after(out, "[console] Alice's inventory (selected slot 0):"));
        assertEquals("[console]   0: 5 x Diamond (minecraft:diamond)", after(out, "[console] Bob's inventory (selected slot 0):"));
        // Alice keeps only "other", and Bob owns "home" at its original spot (3, 64, 3).
        assertEquals("[to Alice] 1. other (Public) - minecraft:overworld (3, 64, 6)", after(out, "[to Alice] === Your Warps (Page 1/1) ==="));
        assertEquals("[to Bob] 1. home (Public) - minecraft:overworld (3, 64, 3)", after(out, "[to Bob] === Your Warps (Page 1/1) ==="));
        // The warp GUI that Bob opens after the trade lists home in slot 0.
        assertTrue(after(out, "[console] Bob's menu: FabricWarpContainerMenu #2").startsWith("[console]   0: 1 x home (minecraft:oak_sign)"));

        // The warps table changes home's creator to Bob, and one SUCCESS row records each offer as
        // "count x item id".
        assertEquals(List.of("home|Bob", "other|Alice"), query("SELECT name, creator FROM warps ORDER BY name"));
        assertEquals(List.of("home|SUCCESS|5x minecraft:diamond|7x minecraft:emerald"),
                query("SELECT warp_name, status, seller_items, buyer_items FROM trade_logs"));
    }

    /**
     * Bob offers home to Alice twice. The first trade ends when Alice closes the window after both
     * offers are in. The second ends when Bob leaves after only he has offered, and an operator
     * then lists Alice's two logged trades.
     */
    @Test
    void closingOrLeavingCancelsReturnsTheOffersAndLogs() throws Exception {
        List<String> out = ConsoleHost.run(dir,
                "join Alice", "join Bob", "join Op op", "perm Alice signwarp.use", "perm Bob signwarp.use",
                "Bob sign 3 64 3 [WarpTarget]|home||", "wait 1", "give Alice emerald 7", "give Bob diamond 5",
                "Bob /wp trade offer Alice home", "Alice /wp trade accept",
                "Alice click 81", "Alice click 14", "Bob click 81", "Bob click 9", "Alice close", "inv Alice", "inv Bob",
                "Bob /wp trade offer Alice home", "Alice /wp trade accept", "Bob click 81", "Bob click 9", "leave Bob",
                "wait 1", "Op /wp trade logs Alice", "wait 0.5", "stop");

        assertTrue(out.contains("[to Alice] Trade cancelled: Player closed the trade window."), String.join("\n", out));
        assertTrue(out.contains("[to Bob] Trade cancelled: Player closed the trade window."));
        // Cancelling gives each offer back to slot 0 of the player who made it.
        assertEquals("[console]   0: 7 x Emerald (minecraft:emerald)", after(out, "[console] Alice's inventory (selected slot 0):"));
        assertEquals("[console]   0: 5 x Diamond (minecraft:diamond)", after(out, "[console] Bob's inventory (selected slot 0):"));
        assertTrue(out.contains("[to Alice] Trade cancelled: Player disconnected"));
        assertTrue(out.contains("[to Op] === Trade logs of Alice (2) ==="));

        assertEquals(List.of("home|Bob"), query("SELECT name, creator FROM warps"));
        // Ordered by id, the close comes first. Bob's diamonds are the seller items both times;
        // the disconnect row shows None because Alice had offered nothing.
        assertEquals(List.of("CANCELLED: Player closed the trade window.|5x minecraft:diamond|7x minecraft:emerald",
                        "CANCELLED: Player disconnected|5x minecraft:diamond|None"),
                query("SELECT status, seller_items, buyer_items FROM trade_logs ORDER BY id"));
    }

    /**
     * Both cancellations happen only once both players have clicked confirm (47, then 51), not
     * when the offer is made.
     */
    @Test
    void noRoomForTheOfferOrAWarpGoneMeanwhileCancelsOnConfirmation() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Alice", "join Bob", "perm Alice signwarp.use", "perm Bob signwarp.use",
                "Bob sign 3 64 3 [WarpTarget]|home||", "wait 1", "give Bob diamond 5"));
        // 36 stacks of 64 dirt fill every main-inventory and hotbar slot, so Alice has no room for
        // Bob's 5 diamonds.
        for (int i = 0; i < 36; i++) lines.add("give Alice dirt 64");
        lines.addAll(List.of("Bob /wp trade offer Alice home", "Alice /wp trade accept", "Bob click 81", "Bob click 9",
                "Bob click 47", "Alice click 51", "wait 0.5", "inv Bob",
                "Bob /wp trade offer Alice home", "Alice /wp trade accept", "Bob break 3 64 3", "wait 1",
                "Bob click 47", "Alice click 51", "wait 0.5", "stop"));
        List<String> out = ConsoleHost.run(dir, lines.toArray(String[]::new));

        assertTrue(out.contains("[to Alice] Trade cancelled: One of the players does not have enough inventory space."),
                String.join("\n", out));
        // After the space cancellation, Bob's diamonds are back in his slot 0.
        assertEquals("[console]   0: 5 x Diamond (minecraft:diamond)", after(out, "[console] Bob's inventory (selected slot 0):"));
        // Breaking the sign mid-trade removes the warp, so the second confirmation cancels, and no
        // warp row is left.
        assertTrue(out.contains("[to Bob] Trade cancelled: Warp ownership changed during trade"));
        assertEquals(List.of(), query("SELECT name FROM warps"));
    }

    /**
     * The session is built in-process with Alice as the offering side, so no console script is
     * involved.
     */
    @Test
    void hotbarSwapsAndDoubleClicksMoveNothingInTheOtherSidesOffer() {
        var server = TestHost.server(dir);
        FabricSWPlugin plugin = new FabricSWPlugin();
        // Scheduling is set up before the session and shut down at the end, after the plugin is
        // disabled.
        SchedulingUtils.init(plugin);
        ServerPlayer alice = TestHost.join(server, "Alice", false);
        ServerPlayer bob = TestHost.join(server, "Bob", false);
        alice.getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        bob.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
        new FabricTradeSession(plugin, alice, bob, new Warp("home", null, "", "Alice", alice.getUUID().toString(), false),
                new FabricWarpTradeManager(plugin)).openGui();
        AbstractContainerMenu aliceMenu = alice.containerMenu;
        AbstractContainerMenu bobMenu = bob.containerMenu;

        // Bob's hotbar key over Alice's offer slot 9 is refused; over his own slot 14 it moves.
        bobMenu.clicked(9, 0, ContainerInput.SWAP, bob);
        // SWAP with button 0 swaps the clicked slot with hotbar slot 0, where Bob holds 7
        // emeralds.
        assertTrue(aliceMenu.getSlot(9).getItem().isEmpty());
        bobMenu.clicked(14, 0, ContainerInput.SWAP, bob);
        // The swap into Bob's slot 14 is read back through Alice's menu, so both menus show the
        // same offer slots.
        assertEquals(7, aliceMenu.getSlot(14).getItem().getCount());

        // Alice's double-click gathers from her own slots only, not from Bob's offer.
        aliceMenu.clicked(81, 0, ContainerInput.PICKUP, alice);
        // PICKUP takes Alice's 3 emeralds from slot 81 (inventory slot 0); PICKUP_ALL then gathers
        // matching items, and Bob's 7 emeralds in slot 14 are the same item yet stay put.
        aliceMenu.clicked(81, 0, ContainerInput.PICKUP_ALL, alice);
        assertEquals(3, aliceMenu.getCarried().getCount());
        assertEquals(7, bobMenu.getSlot(14).getItem().getCount());
        plugin.onDisable();
        SchedulingUtils.shutdown();
    }
}
