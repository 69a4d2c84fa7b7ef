/*
 * Decides whether a player may break a block, where true lets the break go ahead and false cancels
 * it. A sign whose data names a valid warp target that exists in the repository is checked by
 * BlockProtectionService, using the player's UUID and a permission flag. When that check allows
 * it, the cached teleport data for the sign's location is dropped, the warp is removed and the
 * player is told. A non-sign block is refused when SignUtils finds a warp block sign on it.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.data.SignData;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.signwarpx.service.BlockProtectionService;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.PermissionType;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.SignUtils;
import com.zenviria.util.minecraft.TeleportUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Handles block break events for Fabric.
 */
public class FabricBlockProtectionEventHandler {

    /**
     * Supplies the config used both to read sign data and to look up message keys.
     */
    private final FabricSWPlugin plugin;

    public FabricBlockProtectionEventHandler(FabricSWPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Handle block break event (BEFORE callback).
     * Returns true to allow the break, false to cancel.
     */
    public boolean handleBlockBreak(ServerPlayer player, Level world, BlockPos pos, BlockState state) {
        Block block = state.getBlock();

        if (block instanceof SignBlock) {
            SignData signData = SignUtils.getSignData(world, pos, plugin.getPluginConfig());
            // Signs with no data, no warp target or an invalid warp name skip this block and reach
            // the final return true.
            if (signData != null && signData.isWarpTarget() && signData.isValidWarpName()) {
                // Sign has warp keywords — check if warp exists
                Warp warp = WarpRepository.getByName(signData.getWarpName());
                if (warp == null) {
                    return true; // warp doesn't exist, allow removal
                }

                // Permission is only passed in as a flag; BlockProtectionService makes the
                // decision from it, the UUID and the warp.
                boolean hasPerm = PermissionUtils.hasPermissionSilent(player, PermissionType.DESTROY);
                BlockProtectionService.WarpBreakResult result =
                        BlockProtectionService.checkWarpSignBreak(player.getUUID(), hasPerm, warp);

                // Result values other than the two cases below leave the switch and reach the
                // final return true.
                switch (result) {
                    case DENY_NO_PERMISSION -> {
                        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.destroy_permission");
                        return false;
                    }
                    case ALLOW -> {
                        // Invalidate cached teleport data for this location
                        if (world instanceof ServerLevel serverLevel) {
                            // The cache key is the block centre in x and z with zero yaw and
                            // pitch; for example, pos (10, 64, -3) gives (10.5, 64.0, -2.5).
                            TeleportUtils.invalidateCache(new TeleportUtils.FabricLocation(serverLevel,
                                    new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), 0, 0));
                        }
                        // The warp is removed here, before returning true, so the repository no
                        // longer holds it once the sign is gone.
                        warp.remove();
                        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.warp_destroyed");
                        return true;
                    }
                }
            }
        } else {
            // Check if the broken block is under a warp block sign
            if (SignUtils.hasWarpBlockSign(pos, world, plugin.getPluginConfig())) {
                // This branch checks no permission, so every player gets the same refusal message.
                MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.destroy_permission");
                return false;
            }
        }

        return true;
    }
}
