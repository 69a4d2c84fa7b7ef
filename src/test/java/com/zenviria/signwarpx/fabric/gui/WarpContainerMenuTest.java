/*
 * Builds the warp menu over a 54-slot grid and the player's inventory, with a callback that logs
 * each grid click, then checks that grid clicks reach the callback without moving items while the
 * player's own slots still pick up.
 */
package com.zenviria.signwarpx.fabric.gui;

import com.zenviria.util.TestHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The warp menu is read-only: grid clicks only reach the provider's callback; the player's own slots work. */
class WarpContainerMenuTest {

    @TempDir
    Path dir;

    @Test
    void gridClicksAreHandedOnAndMoveNothing() {
        ServerPlayer player = TestHost.join(TestHost.server(dir), "Alex", false);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
        SimpleContainer grid = new SimpleContainer(54);
        grid.setItem(3, new ItemStack(Items.OAK_SIGN));
        List<String> clicks = new ArrayList<>();
        AbstractContainerMenu menu = FabricWarpContainerMenu.create(1, player.getInventory(), grid,
                (slot, navigate) -> clicks.add(slot + (navigate ? " right" : " left")));

        // Button 0 reports a left click and button 1 a right click; a shift-click is passed on as
        // left, and PICKUP_ALL reaches no callback.
        menu.clicked(3, 0, ContainerInput.PICKUP, player);
        menu.clicked(3, 1, ContainerInput.PICKUP, player);
        menu.clicked(3, 0, ContainerInput.QUICK_MOVE, player);
        menu.clicked(3, 0, ContainerInput.PICKUP_ALL, player);
        assertEquals(List.of("3 left", "3 right", "3 left"), clicks);
        // The sign stays in slot 3 and the cursor carries nothing.
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(Items.OAK_SIGN, grid.getItem(3).getItem());

        // Menu slot 81 is hotbar slot 0.
        menu.clicked(81, 0, ContainerInput.PICKUP, player);
        // 81 comes after the 54 grid slots and 27 main inventory slots; the two diamonds are
        // picked up normally and the callback count stays at 3.
        assertEquals(2, menu.getCarried().getCount());
        assertEquals(3, clicks.size());
    }
}
