/*
 * Keeps warp sign blocks through server explosions by filtering the explosion's target positions
 * before vanilla processes them. The injection does not cancel; it edits the list in place, so
 * vanilla then acts only on the remaining positions.
 */
package com.zenviria.signwarpx.fabric.mixin;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.minecraft.SignUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to protect warp sign blocks from explosion destruction.
 */
@Mixin(ServerExplosion.class)
public class ServerExplosionMixin {

    /**
     * Shadows the explosion's own level field so the sign check looks at the world being exploded.
     */
    @Shadow
    private ServerLevel level;

    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void onInteractWithBlocks(List<BlockPos> targetBlocks, CallbackInfo ci) {
        // Remove warp sign blocks from the list so they are not destroyed
        targetBlocks.removeIf(pos -> {
            FabricSWPlugin plugin = FabricSWPlugin.getInstance();
            // Without a plugin instance nothing is removed and the explosion behaves as in
            // vanilla.
            if (plugin == null) return false;
            SWConfig config = plugin.getPluginConfig();
            return SignUtils.hasWarpBlockSign(pos, level, config);
        });
    }
}
