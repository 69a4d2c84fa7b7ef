package com.zenviria.signwarpx.fabric.event;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.NonNull;

/**
 * Handles scroll combining in a Fabric {@link AnvilMenu}.
 *
 * <p>Two bound scrolls with one use left each and the same warp name can be
 * combined into a fresh bound scroll for that warp. The result is written into
 * the output slot (slot 2) each server tick so the player sees a preview before
 * clicking the output to pick up the result.
 *
 * <p>The result's repair cost is always set to 1.
 */
public class FabricScrollAnvilHandler {

    private final FabricScrollItemManager scrollItemManager;

    public FabricScrollAnvilHandler(@NonNull FabricScrollItemManager scrollItemManager) {
        this.scrollItemManager = scrollItemManager;
    }

    /**
     * Registers a per-tick server listener that updates the anvil output slot
     * whenever a player has an {@link AnvilMenu} open with a scroll in the first slot.
     */
    public void register() {
        ServerTickEvents.END_SERVER_TICK.register( server -> {
            // Checked once per tick before any player is visited, so toggling the config stops all
            // previews on the next tick.
            if ( scrollItemManager.isScrollDisabled() ) return;
            server.getPlayerList().getPlayers().forEach( player -> {
                AbstractContainerMenu menu = player.containerMenu;
                // Only open anvils matter; players with any other menu, including their own
                // inventory, are skipped.
                if ( !( menu instanceof AnvilMenu anvilMenu ) ) return;
                handleAnvil( anvilMenu );
            } );
        } );
    }

    /**
     * Inspects the two anvil input slots and sets or clears the output slot
     * accordingly.
     *
     * <ul>
     *   <li>First slot is not a scroll -> no change.</li>
     *   <li>Two combinable scrolls -> combined bound scroll in slot 2.</li>
     *   <li>A scroll with anything else -> slot 2 cleared.</li>
     * </ul>
     */
    private void handleAnvil( AnvilMenu anvilMenu ) {
        ItemStack first = anvilMenu.getSlot( 0 ).getItem();
        ItemStack second = anvilMenu.getSlot( 1 ).getItem();

        if ( !scrollItemManager.isScrollItem( first ) ) return;

        // canCombineScrolls requires both stacks to be bound with exactly one use and the same
        // warp, so an empty second slot always takes the else branch.
        if ( scrollItemManager.canCombineScrolls( first, second ) ) {
            if ( first.isEmpty() ) {
                anvilMenu.getSlot( 2 ).set( ItemStack.EMPTY );
                return;
            }
            // The result is a brand-new scroll with the default uses, not a merge of the two
            // inputs' data.
            ItemStack result = scrollItemManager.combineScrolls( first );
            result.set( DataComponents.REPAIR_COST, 1 );
            anvilMenu.getSlot( 2 ).set( result );
            // The anvil's level cost must be above zero for the result to be taken.
            anvilMenu.setMaximumCost( 1 );
            // Clears the rename text so a typed name is not applied over the scroll's configured
            // name.
            anvilMenu.setItemName( "" );
        } else {
            // Overwrites any vanilla repair or rename result whenever a scroll sits in the first
            // slot without a valid partner.
            anvilMenu.getSlot( 2 ).set( ItemStack.EMPTY );
        }
    }
}
