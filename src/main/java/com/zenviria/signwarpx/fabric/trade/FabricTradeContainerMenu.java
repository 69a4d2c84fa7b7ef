/*
 * A six-row chest menu for a trade session: slots 0 to 53 show the shared trade container, 54 to
 * 80 the player's main inventory and 81 to 89 the hotbar. Grid clicks are gated by the session's
 * lock and handleClick, drags and double-click gathering stay off the grid, the menu stays valid
 * until the session is cancelled or completed, and closing it reports back to the session.
 */
package com.zenviria.signwarpx.fabric.trade;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.NonNull;

public final class FabricTradeContainerMenu extends AbstractContainerMenu {

    private static final int CHEST_ROWS = 6;
    /**
     * 54; every slot index below this is a trade-grid slot and every index at or above it is a
     * player slot.
     */
    static final int CHEST_SIZE = CHEST_ROWS * 9;

    private final FabricTradeSession session;
    /**
     * The player this menu was opened for; grid clicks are reported to the session under this
     * player rather than whoever sent the click.
     */
    private final Player owner;

    private FabricTradeContainerMenu(int containerId, Inventory playerInventory,
                                     SimpleContainer container, FabricTradeSession session, Player owner) {
        // GENERIC_9x6 matches the 54 grid slots added below in row-major order.
        super(MenuType.GENERIC_9x6, containerId);
        this.session = session;
        this.owner = owner;

        for (int row = 0; row < CHEST_ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                int slotIndex = row * 9 + col;
                addSlot(new Slot(container, slotIndex, 8 + col * 18, 18 + row * 18));
            }
        }

        // Slots sit 18 pixels apart; the main inventory starts at y 140 and the hotbar 58 below
        // it, at 198.
        int playerInvTop = 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the main grid; 0 to 8 are the hotbar slots
                // added next.
                addSlot(new Slot(playerInventory, 9 + row * 9 + col,
                        8 + col * 18, playerInvTop + row * 18));
            }
        }

        int hotbarTop = playerInvTop + 58;
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, hotbarTop));
        }
    }

    static FabricTradeContainerMenu create(int containerId, Inventory playerInventory,
                                            SimpleContainer container, FabricTradeSession session, Player owner) {
        return new FabricTradeContainerMenu(containerId, playerInventory, container, session, owner);
    }

    @Override
    public @NonNull ItemStack quickMoveStack(@NonNull Player player, int slotIndex) {
        // Returning EMPTY means the menu's own shift-click transfer moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(@NonNull Player player) {
        return session.getState() != FabricTradeSession.State.CANCELLED
                && session.getState() != FabricTradeSession.State.COMPLETED;
    }

    @Override
    public boolean canDragTo(@NonNull Slot slot) {
        // Drag-spreading covers player slots only.
        return slot.index >= CHEST_SIZE;
    }

    @Override
    public boolean canTakeItemForPickAll(@NonNull ItemStack stack, @NonNull Slot slot) {
        // A double-click gathers only from the player's own slots, never from the trade grid.
        return slot.index >= CHEST_SIZE;
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, @NonNull ContainerInput actionType, @NonNull Player player) {
        // Trade-grid clicks go through the session; PICKUP, QUICK_MOVE, hotbar SWAP and THROW are
        // forwarded only when the session accepts them. Other actions fall through; drags and
        // double-clicks are kept off the grid by canDragTo and canTakeItemForPickAll.
        if (slotIndex >= 0 && slotIndex < CHEST_SIZE) {
            // While the session is locked every grid click is dropped, whatever the action.
            if (session.isLocked()) {
                return;
            }
            if (actionType == ContainerInput.PICKUP || actionType == ContainerInput.QUICK_MOVE
                    || actionType == ContainerInput.SWAP || actionType == ContainerInput.THROW) {
                if (session.handleClick(slotIndex, owner)) {
                    super.clicked(slotIndex, buttonNum, actionType, player);
                }
                return;
            }
        }
        super.clicked(slotIndex, buttonNum, actionType, player);
    }

    @Override
    public void removed(@NonNull Player player) {
        super.removed(player);
        // The menu's own close handling runs before the session is told.
        session.onPlayerClose(player);
    }
}
