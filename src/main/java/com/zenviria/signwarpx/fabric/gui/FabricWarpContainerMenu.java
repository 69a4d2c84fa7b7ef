package com.zenviria.signwarpx.fabric.gui;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.NonNull;

/**
 * Six-row chest menu showing the warp list; the top 54 slots are buttons that never move items,
 * and the rest are the player's inventory and hotbar.
 */
public final class FabricWarpContainerMenu extends AbstractContainerMenu {

    private static final int CHEST_ROWS = 6;
    /**
     * 6 rows of 9 gives 54, so menu indices 0-53 are the grid.
     */
    static final int CHEST_SIZE = CHEST_ROWS * 9;

    /**
     * Receives a click on one of the top slots; navigate is true for a right click.
     */
    @FunctionalInterface
    public interface ClickHandler {
        void onClick(int slotIndex, boolean navigate);
    }

    private final ClickHandler handler;

    private FabricWarpContainerMenu(int containerId, Inventory playerInventory,
                                    SimpleContainer container, ClickHandler handler) {
        super(MenuType.GENERIC_9x6, containerId);
        this.handler = handler;

        for (int row = 0; row < CHEST_ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Slot index order defines menu indices: 0-53 warp grid, 54-80 main inventory,
                // 81-89 hotbar.
                addSlot(new Slot(container, row * 9 + col, 8 + col * 18, 18 + row * 18));
            }
        }

        int playerInvTop = 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory slots 9-35 are the main rows, for example row 0, column 0 gives
                // inventory slot 9. Slots 0-8 are the hotbar, added below.
                addSlot(new Slot(playerInventory, 9 + row * 9 + col,
                        8 + col * 18, playerInvTop + row * 18));
            }
        }

        // The hotbar sits 58 pixels lower: three rows of 18 plus a 4-pixel gap, which puts it at
        // 198.
        int hotbarTop = playerInvTop + 58;
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, hotbarTop));
        }
    }

    public static AbstractContainerMenu create(int containerId, Inventory playerInventory,
                                               SimpleContainer container, ClickHandler handler) {
        return new FabricWarpContainerMenu(containerId, playerInventory, container, handler);
    }

    @Override
    public @NonNull ItemStack quickMoveStack(@NonNull Player player, int slotIndex) {
        // Shift-clicks in the inventory move nothing; shift-clicks on the grid are already taken
        // by clicked().
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(@NonNull Player player) {
        // The menu never closes itself because of distance or a missing block.
        return true;
    }

    @Override
    public boolean canDragTo(@NonNull Slot slot) {
        // Drag-splitting is allowed only into the player's own slots.
        return slot.index >= CHEST_SIZE;
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, @NonNull ContainerInput actionType, @NonNull Player player) {
        // A double-click collects matching stacks from every slot, the warp grid included, so it
        // is refused anywhere in this menu.
        if (actionType == ContainerInput.PICKUP_ALL) {
            return;
        }
        // Negative indices, used for clicks outside the window, fall through to vanilla handling.
        if (slotIndex >= 0 && slotIndex < CHEST_SIZE) {
            // Nothing in the grid moves; a plain or shift click selects, a right click navigates.
            if (actionType == ContainerInput.PICKUP || actionType == ContainerInput.QUICK_MOVE) {
                // Other click types on the grid, such as swap, throw or clone, are dropped without
                // calling the handler.
                handler.onClick(slotIndex, actionType == ContainerInput.PICKUP && buttonNum == 1);
            }
            return;
        }
        super.clicked(slotIndex, buttonNum, actionType, player);
    }
}
