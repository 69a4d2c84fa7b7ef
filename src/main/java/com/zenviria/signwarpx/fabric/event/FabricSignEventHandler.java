/*
 * Handles a player's click on a sign that holds a valid warp. Once any legacy layout has been
 * migrated and the sign data read, the sign is waxed if needed. A [Warp] sign then teleports
 * through the teleport handler. A [WarpTarget] sign first offers a return trip tied to its own
 * location, and otherwise teleports the same way.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.SignData;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.minecraft.SignUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FabricSignEventHandler {

    private final FabricSWPlugin plugin;
    private final FabricTeleportEventHandler teleportHandler;

    public FabricSignEventHandler(FabricSWPlugin plugin, FabricTeleportEventHandler teleportHandler) {
        this.plugin = plugin;
        this.teleportHandler = teleportHandler;
    }

    /**
     * Returns true only when a warp or target sign took the click; anything else returns false.
     */
    public boolean handleSignClick(ServerPlayer player, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        if (!(state.getBlock() instanceof SignBlock)) return false;

        SignBlockEntity signBlock = SignUtils.getSignFromBlock(level, pos);
        if (signBlock == null) return false;

        // Migration runs before getSignData, so any rewrite it makes is the text that gets read.
        SignUtils.migrateLegacySignIfNeeded(signBlock, plugin.getPluginConfig());

        SignData signData = SignUtils.getSignData(level, pos, plugin.getPluginConfig());
        if (signData == null) return false;

        if (!signData.isValidWarpName()) return false;

        // Waxing stops players from editing the sign's text again, and the block update sends that
        // state to clients.
        if (!signBlock.isWaxed()) {
            signBlock.setWaxed(true);
            level.sendBlockUpdated(pos, state, state, 3);
        }

        if (signData.isWarp()) {
            teleportHandler.handleSignClickTeleport(player, signData.getWarpName());
            return true;
        }

        if (signData.isWarpTarget()) {
            SWLocation signLocation = new SWLocation(
                    level.dimension().identifier().toString(),
                    pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f
            );

            // The sign's centre is given so the handler can match a return to this target. When it
            // does not take the click, a normal teleport runs.
            if (!teleportHandler.tryHandleTeleportReturn(player, signData.getWarpName(), signLocation)) {
                teleportHandler.handleSignClickTeleport(player, signData.getWarpName());
            }
            return true;
        }

        return false;
    }
}
