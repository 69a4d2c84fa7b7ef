// Stand-in for Minecraft's CommandSourceStack (called members only): the console or a player running a command.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final @Nullable ServerPlayer player;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, String textName) {
        this.server = server;
        this.player = player;
        this.textName = textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    /**
     * This stub throws an unchecked IllegalStateException; Minecraft's version throws the checked
     * CommandSyntaxException that Brigadier reports to the user.
     */
    public ServerPlayer getPlayerOrException() {
        if (player == null) throw new IllegalStateException("A player is required to run this command here");
        return player;
    }

    public @Nullable Entity getEntity() {
        return player;
    }

    public boolean isPlayer() {
        return player != null;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return Component.literal(textName);
    }

    public ServerLevel getLevel() {
        return player != null ? player.level() : server.overworld();
    }

    public Vec3 getPosition() {
        return player != null ? player.position() : Vec3.ZERO;
    }

    /** The console and operators hold every level; other players level 0. */
    public boolean hasPermission(int level) {
        return player == null || level <= 0 || server.getPlayerList().isOp(player.nameAndId());
    }

    public void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[console] " + message.getString());
        }
    }

    /**
     * broadcastToAdmins is ignored here, so nothing reaches other operators, whereas Minecraft's
     * version also relays the message to them when it is true.
     */
    public void sendSuccess(java.util.function.Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    /**
     * The message goes out as it is, while Minecraft styles a failure message red before sending
     * it.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }
}
