// Stand-in for Minecraft's AbstractContainerMenu (called members only): slots, a carried stack, PICKUP, QUICK_MOVE, SWAP and PICKUP_ALL clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /**
     * Empty here; in Minecraft it sends changed slots, the carried stack and data slots to the
     * menu's listeners.
     */
    public void broadcastChanges() {
    }

    /**
     * Empty here; in Minecraft it resends the whole menu state to the remote side.
     */
    public void sendAllDataToRemote() {
    }

    public void slotsChanged(net.minecraft.world.Container container) {
        broadcastChanges();
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    /**
     * Only PICKUP, QUICK_MOVE, SWAP and PICKUP_ALL are handled; CLONE, THROW and QUICK_CRAFT do
     * nothing here, while Minecraft clones in creative mode, throws from a slot and spreads stacks
     * by dragging.
     */
    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.PICKUP) {
            if (slotIndex == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) carried = ItemStack.EMPTY;
                }
                return;
            }
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) {
                    slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    if (carried.isEmpty()) carried = ItemStack.EMPTY;
                }
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int take = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    ItemStack taken = slot.remove(take);
                    carried = taken;
                    slot.onTake(player, taken);
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) {
                        slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                        if (carried.isEmpty()) carried = ItemStack.EMPTY;
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        ItemStack old = here;
                        slot.set(carried);
                        carried = old;
                    }
                } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int move = Math.min(here.getCount(), carried.getMaxStackSize() - carried.getCount());
                    if (move > 0) {
                        carried.grow(move);
                        slot.onTake(player, slot.remove(move));
                    }
                }
            }
            slot.setChanged();
        } else if (input == ContainerInput.QUICK_MOVE) {
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            if (!slot.mayPickup(player)) return;
            for (ItemStack moved = quickMoveStack(player, slotIndex);
                 !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                 moved = quickMoveStack(player, slotIndex)) {
                // moves until nothing more goes
            }
        } else if (input == ContainerInput.SWAP) {
            // Swaps without the mayPickup and mayPlace checks that Minecraft makes on the clicked
            // slot.
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            ItemStack hotbar = player.getInventory().getItem(button);
            player.getInventory().setItem(button, slot.getItem());
            slot.set(hotbar);
        } else if (input == ContainerInput.PICKUP_ALL) {
            // A single pass over the slots; Minecraft makes two, taking from partly filled stacks
            // before full ones.
            for (Slot slot : slots) {
                if (carried.isEmpty() || carried.getCount() >= carried.getMaxStackSize()) break;
                if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried) && canTakeItemForPickAll(carried, slot)) {
                    carried.grow(slot.remove(Math.min(slot.getItem().getCount(), carried.getMaxStackSize() - carried.getCount())).getCount());
                }
            }
        }
    }

    /** Moves the stack into the slots [start, end); returns true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                boolean fits = pass == 0 ? !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)
                        : here.isEmpty() && slot.mayPlace(stack);
                if (fits) {
                    int before = stack.getCount();
                    slot.safeInsert(stack);
                    moved |= stack.getCount() != before;
                }
            }
        }
        return moved;
    }

    /** Closing the menu: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }
}
