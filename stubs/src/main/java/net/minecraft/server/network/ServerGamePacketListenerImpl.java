// Stand-in for Minecraft's ServerGamePacketListenerImpl (called members only).
package net.minecraft.server.network;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Vanilla: strip formatting codes, then write the lines into the sign on the server thread. */
    public void handleSignUpdate(ServerboundSignUpdatePacket packet) {
        List<String> lines = Arrays.stream(packet.getLines())
                .map(line -> line == null ? "" : line.replaceAll("(?i)\u00A7[0-9A-FK-OR]", ""))
                .toList();
        // Vanilla runs the stripped lines through the server's text filter before writing them;
        // here they skip it, and a null line becomes an empty string.
        server.execute(() -> updateSignText(packet, lines));
    }

    private void updateSignText(ServerboundSignUpdatePacket packet, List<String> lines) {
        ServerLevel level = player.level();
        BlockPos pos = packet.getPos();
        if (level.hasChunkAt(pos)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof SignBlockEntity sign) {
                sign.updateSignText(player, packet.isFrontText(), lines);
            }
        }
    }
}
