/*
 * Connects Fabric server events to the plugin's handlers for block breaking, block use, item use,
 * disconnect, player death and block attacks. The constructor builds the sign, block-protection
 * and navigation handlers itself and takes the other collaborators as arguments. register() puts
 * the manager in the static active field, and only the first manager adds the callbacks. Each
 * callback reads active when it fires rather than capturing this, so a manager built for a later
 * server start takes over the callbacks added earlier. Every callback acts only for ServerPlayer
 * instances and otherwise lets the event continue.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.fabric.command.WarpInfoCommandHandler;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.signwarpx.fabric.service.FabricWarpNavigator;

import lombok.Getter;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricEventManager {

    /**
     * The logger is named "signwarpx", not after this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");

    /**
     * Lombok generates getters for the sign, block-protection and teleport handlers only; the
     * other fields are reachable only from within this class.
     */
    @Getter private final FabricSignEventHandler signHandler;
    @Getter private final FabricBlockProtectionEventHandler blockProtectionHandler;
    private final FabricScrollUseHandler scrollUseHandler;
    private final FabricSignScrollBinder signScrollBinder;
    @Getter private final FabricTeleportEventHandler teleportHandler;
    private final FabricNavigationEventHandler navigationHandler;
    private final FabricWarpNavigator warpNavigator;
    private final FabricScrollItemManager scrollItemManager;
    /** The manager of the running server; the callbacks, added by the first manager, call it. */
    private static volatile FabricEventManager active;

    /**
     * Each manager gets fresh sign, block-protection and navigation handlers. Building the
     * navigation handler also replaces FabricNavigationEventHandler's static instance, so that
     * instance and active point to the same manager's handler.
     */
    public FabricEventManager(FabricSWPlugin plugin, FabricScrollUseHandler scrollUseHandler,
                                FabricSignScrollBinder signScrollBinder, FabricScrollItemManager scrollItemManager,
                                FabricTeleportEventHandler teleportHandler, FabricWarpNavigator warpNavigator) {
        this.signHandler = new FabricSignEventHandler(plugin, teleportHandler);
        this.blockProtectionHandler = new FabricBlockProtectionEventHandler(plugin);
        this.scrollUseHandler = scrollUseHandler;
        this.signScrollBinder = signScrollBinder;
        this.scrollItemManager = scrollItemManager;
        this.teleportHandler = teleportHandler;
        this.navigationHandler = new FabricNavigationEventHandler(plugin);
        this.warpNavigator = warpNavigator;
    }

    /**
     * Register all Fabric API event callbacks.
     */
    public void register() {
        // Fabric events keep every listener added, so only the first manager adds the callbacks;
        // a manager made for a later server start takes them over.
        boolean first = active == null;
        // active is replaced before the early return, so a later manager becomes the one the
        // existing callbacks call even though it adds none of its own.
        active = this;
        // A second register() call, whether on this manager or a new one, returns here and adds no
        // duplicate listeners.
        if (!first) return;
        registerBlockBreak();
        registerUseBlock();
        registerUseItem();
        registerDisconnect();
        registerDeath();
        registerAttackBlock();

        LOGGER.info("FabricEventManager registered all callbacks.");
    }

    // ------------------------------------------------------------------
    // Block break
    // ------------------------------------------------------------------

    private void registerBlockBreak() {
        // Returning false from this BEFORE callback cancels the break.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                // active is read when the event fires, so this uses the current manager's handler,
                // not necessarily the one that added the callback.
                return active.blockProtectionHandler.handleBlockBreak(serverPlayer, world, pos, state);
            }
            return true;
        });
    }

    // ------------------------------------------------------------------
    // Block interaction (use block / sign click)
    // ------------------------------------------------------------------

    private void registerUseBlock() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                BlockPos pos = hitResult.getBlockPos();
                BlockState state = world.getBlockState(pos);
                Block block = state.getBlock();

                // Sign clicks — scroll binding is checked first and consumes the
                // event, so sign clicks are mutually exclusive between the two handlers
                if (block instanceof SignBlock) {
                    // When the binder consumes the click, the sign handler is never called for it.
                    if (active.signScrollBinder.handleSignClick(serverPlayer, world, hitResult)) { return InteractionResult.SUCCESS; }
                    boolean handled = active.signHandler.handleSignClick(serverPlayer, world, pos);
                    if (handled) { return InteractionResult.SUCCESS; }
                }
            }
            // PASS lets other listeners and vanilla handling carry on, for example when a sign
            // click was handled by neither handler.
            return InteractionResult.PASS;
        });
    }

    // ------------------------------------------------------------------
    // Entity death
    // ------------------------------------------------------------------

    private void registerDeath() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (entity instanceof ServerPlayer player) {
                // The pending teleport is cancelled with the death message key, then navigation
                // tracking, the active navigation and any scroll use are stopped for the player.
                active.teleportHandler.onPlayerMove(player, "messages.teleport-death-cancelled");
                active.navigationHandler.handlePlayerDeath(player);
                active.warpNavigator.stopNavigation(player);
                active.scrollUseHandler.tryCancel(player);
            }
        });
    }

    // ------------------------------------------------------------------
    // Player attack on block (for navigation compass protection)
    // ------------------------------------------------------------------

    private void registerAttackBlock() {
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                // Only main-hand attacks are checked; off-hand attacks always pass.
                if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
                ItemStack heldItem = serverPlayer.getMainHandItem();
                // A false result means the navigation handler refused the attack and has already
                // messaged the player; FAIL then cancels it.
                if (!active.navigationHandler.handleBlockDamage(serverPlayer, heldItem)) {
                    return InteractionResult.FAIL;
                }
            }
            return InteractionResult.PASS;
        });
    }

    // ------------------------------------------------------------------
    // Right-click with item (scroll use)
    // ------------------------------------------------------------------

    private void registerUseItem() {
        UseItemCallback.EVENT.register((player, world, interactionHand) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                // Scroll items only use the main hand — skip off-hand early
                if (interactionHand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

                // With scrolls disabled, every item use passes through untouched.
                if (active.scrollItemManager.isScrollDisabled()) return InteractionResult.PASS;

                // Check if the held item is a blank scroll
                ItemStack itemInHand = serverPlayer.getMainHandItem();
                // The blank check comes first, so a blank scroll never reaches onScrollUse.
                if (active.scrollItemManager.isBlankScroll(itemInHand)) {
                    // Blank scrolls cannot be activated directly
                    return InteractionResult.FAIL;
                }

                // Check if it's a written scroll
                if (active.scrollItemManager.isScrollItem(itemInHand)) {
                    // FAIL is returned after onScrollUse, so the item's normal use does not also
                    // run.
                    active.scrollUseHandler.onScrollUse(serverPlayer, itemInHand);
                    return InteractionResult.FAIL; // consume the action
                }
            }
            return InteractionResult.PASS;
        });
    }

    // ------------------------------------------------------------------
    // Player disconnect
    // ------------------------------------------------------------------

    private void registerDisconnect() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // The pattern match also acts as a null check on the player returned by the network
            // handler.
            if (player instanceof ServerPlayer serverPlayer) {
                active.teleportHandler.onPlayerDisconnect(serverPlayer);
                // handlePlayerDeath is reused here to clear navigation tracking; it sends no
                // message.
                active.navigationHandler.handlePlayerDeath(serverPlayer);
                active.scrollUseHandler.cancelForDisconnect(serverPlayer);
                // The pending list task is cancelled by UUID through a static call, not through
                // active.
                WarpInfoCommandHandler.cancelListTaskByPlayer(serverPlayer.getUUID());
            }
        });
    }
}
