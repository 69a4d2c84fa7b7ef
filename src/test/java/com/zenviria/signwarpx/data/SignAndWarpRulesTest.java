/*
 * Checks two data rules with no server running. SignData reads the first line of a four-line sign
 * as a warp or warp-target header and trims the name on the second line. Warp turns its stored
 * player coordinates into an arrival point at the block centre, facing the sign.
 */
package com.zenviria.signwarpx.data;

import com.zenviria.signwarpx.api.SWLocation;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** How sign lines are read as warp signs, and where a saved arrival point puts the player. */
class SignAndWarpRulesTest {

    /**
     * Builds a sign with the header on line one, the name on line two and two empty lines after
     * them.
     */
    private static SignData sign(Component header, String name) {
        return new SignData(new Component[] {header, Component.text(name), Component.empty(), Component.empty()});
    }

    @Test
    void theHeaderMarksTheKindOfSignWhateverItsColourOrCase() {
        SignData written = sign(Component.text("§9[Warp]"), "  Home ");
        assertTrue(written.isWarp());
        assertFalse(written.isWarpTarget());
        assertEquals("Home", written.getWarpName());

        SignData typed = sign(Component.text(" [warptarget] ", NamedTextColor.BLUE), "Home");
        assertTrue(typed.isWarpTarget());
        assertTrue(typed.isWarpSign());

        // A header that only looks like [Warp] does not make a warp sign, and a name that is only
        // spaces is not a valid warp name.
        assertFalse(sign(Component.text("[Warps]"), "Home").isWarpSign());
        assertFalse(sign(Component.text("[Warp]"), "   ").isValidWarpName());
    }

    @Test
    void theSavedArrivalPointIsTheBlockCentreFacingTheSign() {
        SWLocation sign = new SWLocation("minecraft:the_nether", 10.5, 64, 20.5);
        // The stored point 10, 63, 17 becomes 10.5, 63, 17.5. The sign lies toward greater z, so
        // the yaw stays 0.
        Warp north = new Warp("Home", sign, "2026-01-01T00:00", "Alex", "a", false, 10, 63, 17);
        SWLocation arrival = north.getPlayerLocation();
        assertEquals(new SWLocation("minecraft:the_nether", 10.5, 63, 17.5, 0f, 0f), arrival);

        // A point east of the sign (x 13 against 10.5) turns the arrival point to yaw 90.
        Warp east = new Warp("Home", sign, "2026-01-01T00:00", "Alex", "a", false, 13, 64, 20);
        assertEquals(90f, east.getPlayerLocation().yaw(), 1e-4);

        // With the y coordinate null, no arrival point is built at all.
        Warp partial = new Warp("Home", sign, "2026-01-01T00:00", "Alex", "a", false, 13, null, 20);
        assertFalse(partial.hasPlayerCoordinates());
        assertNull(partial.getPlayerLocation());
    }
}
