package com.zenviria.signwarpx.fabric.mixin;

import com.zenviria.signwarpx.fabric.event.FabricScrollItemManager;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to intercept AnvilMenu result computation for scroll combining.
 */
@Mixin(AnvilMenu.class)
public class AnvilMenuMixin {

    /**
     * Runs before vanilla computes the anvil output, so a cancelled call leaves vanilla's cost and
     * result logic unrun for scroll inputs.
     */
    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void onCreateResult(CallbackInfo ci) {
        AnvilMenu menu = (AnvilMenu)(Object) this;

        ItemStack first = menu.getSlot(0).getItem();

        // Nothing to do without an item in the first slot
        if (first.isEmpty()) {
            return;
        }

        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        if (plugin == null) {
            return;
        }

        FabricScrollItemManager scrollManager = FabricScrollItemManager.getInstance();
        if (scrollManager == null) {
            return;
        }

        // Once scrolls are disabled, anvils fall back to vanilla handling even for scroll items.
        if (scrollManager.isScrollDisabled()) {
            return;
        }

        if (!scrollManager.isScrollItem(first)) {
            return;
        }

        // The second slot is read only after the first is known to be a scroll; an empty second
        // slot is passed to canCombineScrolls as is.
        ItemStack second = menu.getSlot(1).getItem();

        // Check if both slots have scrolls that can be combined
        if (scrollManager.canCombineScrolls(first, second)) {
            // If first slot is empty, don't allow combining
            if (first.isEmpty()) {
                menu.getSlot(2).set(ItemStack.EMPTY);
                ci.cancel();
                return;
            }
            // The result is built from the first stack alone; the second stack only decides
            // whether combining is allowed.
            ItemStack result = scrollManager.combineScrolls(first);
            // A fixed repair cost of 1 keeps the result cost from growing with repeated combining.
            result.set(DataComponents.REPAIR_COST, 1);
            // Set the result slot; the anvil's level cost must be above zero for it to be taken
            menu.getSlot(2).set(result);
            menu.setMaximumCost(1);
            // Clear the rename text
            menu.setItemName("");
        } else {
            // Prevent any other combinations involving scroll items
            menu.getSlot(2).set(ItemStack.EMPTY);
        }
        // Reached on both branches, so any anvil whose first slot holds a scroll never gets a
        // vanilla result.
        ci.cancel();
    }
}
