/*
 * Runs at the start of ItemStack.onCraftedBy so that each stack crafted by a server player is
 * passed, with that player, to the scroll crafting handler.
 */
package com.zenviria.signwarpx.fabric.mixin;

import com.zenviria.signwarpx.fabric.event.FabricCraftingHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to hand crafted stacks to the scroll crafting handler; Fabric API has no crafting event.
 */
@Mixin(ItemStack.class)
public class ItemStackMixin {

    /**
     * At HEAD the handler sees the stack before vanilla's method body runs, and vanilla is never
     * cancelled.
     */
    @Inject(method = "onCraftedBy", at = @At("HEAD"))
    private void onCraftedBy(Player player, int amount, CallbackInfo ci) {
        FabricCraftingHandler handler = FabricCraftingHandler.getInstance();
        // Crafting on the client side can reach here with a player that is not a ServerPlayer;
        // that call is ignored.
        if (handler != null && player instanceof ServerPlayer serverPlayer) {
            // The double cast lets the mixin refer to the ItemStack it is injected into, because
            // the mixin class is not an ItemStack at compile time.
            handler.onCraft(serverPlayer, (ItemStack) (Object) this);
        }
    }
}
