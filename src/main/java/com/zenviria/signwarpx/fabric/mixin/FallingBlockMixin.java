/*
 * Stops a falling block such as sand or gravel from reacting to neighbour changes when a warp sign
 * is on it or on the block directly above it, on the server only. A head injection into
 * updateShape checks the configured sign rules through SignUtils and, on a match, returns the
 * block's current state, which cancels the vanilla method.
 */
package com.zenviria.signwarpx.fabric.mixin;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.minecraft.SignUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to keep falling blocks such as sand/gravel unchanged when they hold or carry a warp sign.
 */
@Mixin(FallingBlock.class)
public class FallingBlockMixin {

    @Inject(method = "updateShape", at = @At("HEAD"), cancellable = true)
    private void onUpdateShape(BlockState state, LevelReader levelReader, ScheduledTickAccess ticks,
                               BlockPos pos, Direction directionToNeighbour, BlockPos neighbourPos,
                               BlockState neighbourState, RandomSource random,
                               CallbackInfoReturnable<BlockState> cir) {
        // Shape updates can arrive with a reader that is not a full Level, such as a
        // world-generation region; those are left to vanilla because the sign check needs a Level.
        if (!(levelReader instanceof Level level)) {
            return;
        }

        // Only handle server side
        if (level.isClientSide()) {
            return;
        }

        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        // Until the plugin instance exists, the block behaves as in vanilla.
        if (plugin == null) return;
        SWConfig config = plugin.getPluginConfig();

        // Check if sign is on top of this block
        boolean hasSignAbove = SignUtils.hasWarpBlockSign(pos.above(), level, config);
        // The block above is checked first; a sign standing on top of this block is enough to keep
        // it in place.
        if (hasSignAbove) {
            // Setting the unchanged state as the return value cancels vanilla updateShape, so
            // nothing it would do on a neighbour change happens for this block.
            cir.setReturnValue(state);
            return;
        }

        // Check if sign is on this block
        boolean hasSignOnBlock = SignUtils.hasWarpBlockSign(pos, level, config);
        if (hasSignOnBlock) {
            cir.setReturnValue(state);
        }
    }
}
