package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.signwarpx.service.InventoryGuardService;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.minecraft.ItemUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Handles navigation compass event protection for Fabric.
 */
public class FabricNavigationEventHandler {

    /**
     * Only the key's presence marks a player as navigating; the value is always true.
     */
    private final Map<UUID, Boolean> navigatingPlayers = new ConcurrentHashMap<>();
    /**
     * Holds the most recently constructed handler. Volatile, so other threads reading it see the
     * latest assignment.
     */
    @Getter private static volatile FabricNavigationEventHandler instance;
    private final FabricSWPlugin plugin;



    public FabricNavigationEventHandler(FabricSWPlugin plugin) {
        FabricNavigationEventHandler.instance = this;
        this.plugin = plugin;
    }

    /**
     * Start tracking navigation state for a player.
     */
    public void startNavigating(ServerPlayer player) {
        this.navigatingPlayers.put(player.getUUID(), true);
    }

    /**
     * Stop tracking navigation state for a player.
     */
    public void stopNavigating(ServerPlayer player) {
        this.navigatingPlayers.remove(player.getUUID());
    }

    /**
     * Check if a player is currently navigating.
     */
    public boolean isNavigating(ServerPlayer player) {
        return this.navigatingPlayers.containsKey(player.getUUID());
    }

    /**
     * Handle player changing worlds during navigation.
     */
    public void handlePlayerChangedWorld(ServerPlayer player) {
        // The message is sent only to players who were navigating; others are ignored silently.
        if (!this.isNavigating(player)) return;
        this.stopNavigating(player);
        MessageUtils.sendConfigMessage(player, this.plugin.getPluginConfig(), "messages.navigation_world_changed");
    }

    /**
     * Handle player death while navigating.
     */
    public void handlePlayerDeath(ServerPlayer player) {
        // Unlike a world change, death clears the flag without a message.
        if (!this.isNavigating(player)) return;
        this.stopNavigating(player);
    }

    /**
     * Handle player trying to drop an item while navigating.
     */
    public boolean handlePlayerDropItem(ServerPlayer player) {
        // Players who are not navigating may always drop items.
        boolean navigating = this.isNavigating(player);
        if (!navigating) return true;

        // Read from config on every call, with "Navigation:" used when the key is absent.
        String identifier = this.plugin.getPluginConfig().getString("messages.navigation_compass_identifier", "Navigation:");
        ItemStack held = player.getMainHandItem();
        ItemStack offhand = player.getOffhandItem();
        // Holding the navigation compass in either hand counts, whichever stack is actually being
        // dropped.
        boolean isNavCompass = ItemUtils.isNavigationCompass(held, identifier)
                || ItemUtils.isNavigationCompass(offhand, identifier);

        InventoryGuardService.CompassInteractionResult result =
                InventoryGuardService.checkCompassDrop(true, isNavCompass);
        if (result == InventoryGuardService.CompassInteractionResult.DENY_DROP) {
            MessageUtils.sendConfigMessage(player, this.plugin.getPluginConfig(), "messages.navigation_cannot_drop");
            return false;
        }

        return true;
    }

    /**
     * Handle player inventory click while navigating.
     *
     * @param player The clicking player
     * @param menu The open container menu
     * @param slotIndex The clicked slot index
     * @return true if the click should be allowed
     */
    public boolean handleInventoryClick(ServerPlayer player, AbstractContainerMenu menu, int slotIndex) {
        boolean navigating = this.isNavigating(player);
        if (!navigating) return true;

        String identifier = this.plugin.getPluginConfig().getString("messages.navigation_compass_identifier", "Navigation:");

        // Check if cursor item is navigation compass
        ItemStack cursorItem = menu.getCarried();
        // An empty cursor skips the compass check. The cursor is checked before the slot, and
        // either denial cancels the click.
        boolean isCursorNavCompass = !cursorItem.isEmpty() && ItemUtils.isNavigationCompass(cursorItem, identifier);
        if (isCursorNavCompass) {
            InventoryGuardService.CompassInteractionResult result =
                    InventoryGuardService.checkCompassInventoryClick(true, true, false, true);
            if (result == InventoryGuardService.CompassInteractionResult.DENY_MOVE) {
                MessageUtils.sendConfigMessage(player, this.plugin.getPluginConfig(), "messages.navigation_cannot_move");
                return false;
            }
        }

        // Check if clicked slot has the navigation compass
        if (slotIndex >= 0 && slotIndex < menu.slots.size()) {
            // Indexes outside the menu's slot list, such as negative ones, skip this slot check.
            ItemStack clickedItem = menu.getSlot(slotIndex).getItem();
            boolean isNavCompass = ItemUtils.isNavigationCompass(clickedItem, identifier);
            InventoryGuardService.CompassInteractionResult result =
                    InventoryGuardService.checkCompassInventoryClick(true, isNavCompass, false, true);
            if (result == InventoryGuardService.CompassInteractionResult.DENY_MOVE) {
                MessageUtils.sendConfigMessage(player, this.plugin.getPluginConfig(), "messages.navigation_cannot_move");
                return false;
            }
        }

        return true;
    }

    /**
     * Handle player damaging a block with a compass while navigating.
     *
     * @param heldItem The item the player is holding (may be null)
     */
    public boolean handleBlockDamage(ServerPlayer player, ItemStack heldItem) {
        boolean navigating = this.isNavigating(player);
        if (!navigating) return true;

        String identifier = this.plugin.getPluginConfig().getString("messages.navigation_compass_identifier", "Navigation:");
        // A null held item counts as not a navigation compass, so it is never blocked.
        boolean isNavCompass = heldItem != null && ItemUtils.isNavigationCompass(heldItem, identifier);
        InventoryGuardService.CompassInteractionResult result =
                InventoryGuardService.checkCompassBlockDamage(true, isNavCompass);
        if (result == InventoryGuardService.CompassInteractionResult.DENY_INTERACT) {
            MessageUtils.sendConfigMessage(player, this.plugin.getPluginConfig(), "messages.navigation_cannot_interact");
            return false;
        }

        return true;
    }

    /**
     * Handle player interact with compass while navigating.
     */
    public boolean handleInteractWithCompass(ServerPlayer player, ItemStack heldItem) {
        // Interacting uses the same rule and message as damaging a block.
        return this.handleBlockDamage(player, heldItem);
    }
}
