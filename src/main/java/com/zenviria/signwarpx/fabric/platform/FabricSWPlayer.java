/*
 * Adapts a server-side player to the plugin's player interface, answering identity, messaging,
 * location and teleport calls from the wrapped ServerPlayer. Worlds are named by dimension
 * identifier strings, and getLocation produces names of that form. Equality and hashing use only
 * the UUID.
 */
package com.zenviria.signwarpx.fabric.platform;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.api.SWPlayer;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class FabricSWPlayer implements SWPlayer {
    private final ServerPlayer player;

    public FabricSWPlayer(@NonNull ServerPlayer player) {
        this.player = player;
    }

    public @NonNull ServerPlayer getHandle() {
        return player;
    }

    @Override
    public @NonNull UUID getUniqueId() {
        return player.getUUID();
    }

    @Override
    public @NonNull String getName() {
        return player.getName().getString();
    }

    @Override
    public boolean hasPermission(@NonNull String permission) {
        // The result depends only on whether the player is an operator on the server's player
        // list; the permission string is not looked at.
        return player.level().getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile()));
    }

    @Override
    public boolean isOp() {
        return player.level().getServer().getPlayerList().isOp(new NameAndId(player.getGameProfile()));
    }

    @Override
    public void teleportAsync(@NonNull SWLocation location) {
        MinecraftServer srv = player.level().getServer();
        ServerLevel targetWorld = null;
        // Find world by dimension name
        for (ServerLevel level : srv.getAllLevels()) {
            // Matches full identifiers such as minecraft:the_nether against the location's world
            // name.
            if (level.dimension().identifier().toString().equals(location.worldName())) {
                targetWorld = level;
                break;
            }
        }
        if (targetWorld == null) {
            // The fallback parses the name as an identifier, where a name without a namespace gets
            // the minecraft namespace; a name that is not a valid identifier makes parse throw.
            ResourceKey<Level> dimensionKey =
                    ResourceKey.create(Registries.DIMENSION, Identifier.parse(location.worldName()));
            targetWorld = srv.getLevel(dimensionKey);
        }
        // An unknown world leaves the player where they are, with no message.
        if (targetWorld == null) return;

        // The empty relative set makes all coordinates and angles absolute, and the teleport runs
        // within this call.
        player.teleportTo(targetWorld, location.x(), location.y(), location.z(),
                Set.of(), location.yaw(), location.pitch(), false);
    }

    @Override
    public void sendMessage(@Nullable Object message) {
        // Components are sent as they are, other objects as their toString text, and null sends
        // nothing.
        if (message instanceof Component component) {
            player.sendSystemMessage(component);
        } else if (message != null) {
            player.sendSystemMessage(Component.literal(message.toString()));
        }
    }

    @Override
    public @Nullable SWLocation getLocation() {
        // The block position floors the coordinates, so a player at x = -0.5 reports x = -1 and
        // fractional positions are lost.
        BlockPos pos = player.blockPosition();
        ServerLevel level = player.level();
        return new SWLocation(
                level.dimension().identifier().toString(),
                pos.getX(), pos.getY(), pos.getZ(),
                player.getYRot(), player.getXRot()
        );
    }

    @Override
    public boolean isOnline() {
        return !player.hasDisconnected();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FabricSWPlayer that)) return false;
        // Two wrappers with the same UUID are equal, including wrappers around different
        // ServerPlayer objects for the same account.
        return player.getUUID().equals(that.player.getUUID());
    }

    @Override
    public int hashCode() {
        return Objects.hash(player.getUUID());
    }
}
