/*
 * Cancels a piston move when any block it would push or break carries a warp sign. The injection
 * at the head of moveBlocks resolves the piston structure itself, checks each pushed and destroyed
 * position through SignUtils, and makes moveBlocks return false on the first match.
 */
package com.zenviria.signwarpx.fabric.mixin;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.minecraft.SignUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to prevent piston movement of blocks under warp sign blocks.
 */
@Mixin(PistonBaseBlock.class)
public class PistonBlockMixin {

    @Inject(method = "moveBlocks", at = @At("HEAD"), cancellable = true)
    private void onMoveBlocks(Level level, BlockPos pos, Direction dir, boolean extending,
                              CallbackInfoReturnable<Boolean> cir) {
        // Null means the structure could not be resolved or resolution threw; vanilla then runs
        // unchanged and does its own resolution.
        List<BlockPos> affectedBlocks = getAffectedBlocks(level, pos, dir, extending);
        if (affectedBlocks == null) return;

        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        if (plugin == null) return;
        SWConfig config = plugin.getPluginConfig();

        for (BlockPos bp : affectedBlocks) {
            if (SignUtils.hasWarpBlockSign(bp, level, config)) {
                // Returning false cancels the move before vanilla touches any block, so the piston
                // neither extends nor retracts.
                cir.setReturnValue(false);
                return;
            }
        }
    }

    private List<BlockPos> getAffectedBlocks(Level level, BlockPos pistonPos, Direction dir, boolean extending) {
        try {
            // A separate resolver built with the same arguments yields the block lists for this
            // move without running the move itself.
            PistonStructureResolver resolver = new PistonStructureResolver(level, pistonPos, dir, extending);
            if (!resolver.resolve()) return null;

            // Destroyed blocks are included too, so a sign on a block the piston would break also
            // stops the move.
            List<BlockPos> all = new ArrayList<>(resolver.getToPush());
            all.addAll(resolver.getToDestroy());
            return all;
        } catch (Exception e) {
            return null;
        }
    }
}
