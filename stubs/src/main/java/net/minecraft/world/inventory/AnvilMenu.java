// Stand-in for Minecraft's AnvilMenu (called members only): two input slots (0, 1), a result slot (2).
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputSlots = new SimpleContainer(2);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private @Nullable String itemName;
    private final DataSlot cost = DataSlot.standalone();

    public AnvilMenu(int containerId, Inventory inventory) {
        super(MenuType.ANVIL, containerId);
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            /** Vanilla: only a result with a cost above 0 can be taken (the stand-in's players afford any cost). */
            @Override
            public boolean mayPickup(Player player) {
                return hasItem() && cost.get() > 0;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Clears the first input and takes one item of the second; Minecraft also charges
                // the player's levels, may damage the anvil and can use up more than one repair
                // item.
                inputSlots.setItem(0, ItemStack.EMPTY);
                ItemStack second = inputSlots.getItem(1);
                if (!second.isEmpty()) {
                    second.shrink(1);
                    inputSlots.setItem(1, second.isEmpty() ? ItemStack.EMPTY : second);
                }
            }
        });
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            addSlot(new Slot(inventory, i, 0, 0));
        }
        inputSlots.addListener(() -> slotsChanged(inputSlots));
    }

    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    /** Vanilla's result: a renamed copy of the first stack, or the first stack merged with one of the same item. */
    public void createResult() {
        ItemStack first = inputSlots.getItem(0);
        ItemStack second = inputSlots.getItem(1);
        cost.set(0);
        if (first.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            return;
        }
        ItemStack result = first.copy();
        if (second.isEmpty()) {
            if (itemName == null || itemName.isBlank()) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                return;
            }
        } else if (!ItemStack.isSameItem(first, second)) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            return;
        } else if (first.isDamageableItem()) {
            result.setDamageValue(Math.max(0, first.getDamageValue() - (second.getMaxDamage() - second.getDamageValue())));
        }
        if (itemName != null && !itemName.isBlank()) {
            result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        }
        // The cost is fixed at 1 here; Minecraft adds up repair costs, enchantment charges and the
        // rename charge.
        cost.set(1);
        result.set(DataComponents.REPAIR_COST, first.getOrDefault(DataComponents.REPAIR_COST, 0) * 2 + 1);
        resultSlots.setItem(0, result);
    }

    public boolean setItemName(String name) {
        // No length check here; Minecraft rejects names longer than 50 characters.
        if (name == null || name.equals(itemName)) return false;
        this.itemName = name;
        if (getSlot(2).hasItem()) {
            ItemStack result = getSlot(2).getItem();
            if (name.isBlank()) {
                result.remove(DataComponents.CUSTOM_NAME);
            } else {
                result.set(DataComponents.CUSTOM_NAME, Component.literal(name));
            }
        }
        createResult();
        return true;
    }

    public void setMaximumCost(int value) {
        cost.set(value);
    }

    public int getCost() {
        return cost.get();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, slots.size(), true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) return ItemStack.EMPTY;
        if (index == 2) slot.onTake(player, original);
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return original;
    }

    /**
     * Always true here; Minecraft checks that the anvil block is still there and the player is
     * close to it.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 2; i++) {
            ItemStack stack = inputSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }
}
