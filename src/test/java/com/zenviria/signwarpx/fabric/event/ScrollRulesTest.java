/*
 * Checks scroll rules against real managers: one bound scroll is traced from two uses down to
 * none, with a combine in between, and one player's daily count is walked up to a limit and back
 * down by refunds.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.TestHost;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the scroll jobs rest on: which scrolls combine, how uses run out, how the daily count moves. */
class ScrollRulesTest {

    @TempDir
    Path dir;

    @Test
    void onlyTwoOneUseScrollsOfOneWarpCombineAndTheLastUseIsConsumed() {
        TestHost.server(dir);
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.onEnable();
        try {
            FabricScrollItemManager scrolls = new FabricScrollItemManager(plugin);
            ItemStack full = scrolls.createBoundScroll("Home");
            assertEquals(1, full.getMaxStackSize());
            // A new bound scroll holds two uses, so one decrement leaves 1 and its damage value
            // rises to 1 to match; working on a copy keeps full at two uses for the checks below.
            ItemStack half = scrolls.decrementScrollUses(full.copy());
            assertEquals(1, scrolls.getScrollUsesRemaining(half));
            assertEquals(1, half.getDamageValue());

            // Only two one-use scrolls bound alike combine; a full scroll, a blank one or an empty
            // stack is refused, and two halves give back a two-use scroll.
            assertTrue(scrolls.canCombineScrolls(half, half.copy()));
            assertFalse(scrolls.canCombineScrolls(half, full));
            assertFalse(scrolls.canCombineScrolls(half, scrolls.createBlankScroll()));
            assertFalse(scrolls.canCombineScrolls(half, ItemStack.EMPTY));
            assertEquals(2, scrolls.getScrollUsesRemaining(scrolls.combineScrolls(half)));

            // Decrementing the last use returns null rather than a zero-use stack, and binding a
            // scroll that is already bound also returns null.
            assertNull(scrolls.decrementScrollUses(half));
            assertNull(scrolls.bindScrollToWarp(full, "Mine"));
        } finally {
            plugin.onDisable();
        }
    }

    @Test
    void dailyCountStopsAtTheLimitAndRefundsNeverGoBelowZero() {
        FabricScrollDailyLimitManager limits = new FabricScrollDailyLimitManager("No/Such_Zone");
        try {
            UUID player = UUID.randomUUID();
            // A negative limit lets the use through without counting it, while a limit of 0
            // refuses at once.
            assertTrue(limits.checkAndConsume(player, -1));
            assertEquals(0, limits.getUsedCount(player));
            assertFalse(limits.checkAndConsume(player, 0));

            // With a limit of 2 the third call fails; asked against a lower limit of 1 with 2
            // used, the remaining count is 0, not -1.
            assertTrue(limits.checkAndConsume(player, 2));
            assertTrue(limits.checkAndConsume(player, 2));
            assertFalse(limits.checkAndConsume(player, 2));
            assertEquals(0, limits.getRemainingUses(player, 1));

            // Three refunds after two uses stop at 0, and a negative limit then reports
            // Integer.MAX_VALUE uses remaining.
            limits.refundUse(player);
            limits.refundUse(player);
            limits.refundUse(player);
            assertEquals(0, limits.getUsedCount(player));
            assertEquals(Integer.MAX_VALUE, limits.getRemainingUses(player, -1));
        } finally {
            limits.shutdown();
        }
    }
}
