package com.zenviria.signwarpx.fabric.mixin;

import com.zenviria.signwarpx.fabric.event.FabricSignChangeHandler;

import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to hand sign edits to the warp sign handler before vanilla writes them.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public class ServerGamePacketListenerImplMixin {

    /**
     * Shadowed so the injected method reads this listener's own player.
     */
    @Shadow
    public ServerPlayer player;

    /**
     * Runs at HEAD, before vanilla filters the text, on the network thread; the handler moves its
     * own world work to the server thread. A true result means the handler writes the sign itself,
     * so vanilla is skipped.
     */
    @Inject(method = "handleSignUpdate", at = @At("HEAD"), cancellable = true)
    private void onHandleSignUpdate(ServerboundSignUpdatePacket packet, CallbackInfo ci) {
        if (FabricSignChangeHandler.handleSignUpdate(player.level().getServer(), player, packet)) {
            // Cancelled at HEAD, vanilla neither filters nor applies the text. A false result
            // leaves the packet to vanilla unchanged.
            ci.cancel();
        }
    }
}
