/*
 * Each method returns a cloud blockingStrings provider whose lambda runs every time suggestions
 * are asked for. The lambda gathers names from the warp repositories, the plugin config or the
 * online player list, depending on whether the sender is a player and whether that player is an op
 * or admin, and then narrows them by the last typed token. The server kept in a static volatile
 * field is set once by setServer. onlinePlayerNames reads it here, and the command handlers use it
 * to look up players.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.minecraft.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.incendo.cloud.suggestion.SuggestionProvider;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Tab-completion sources for the /wp arguments, and the running server for the command handlers.
 * Every provider keeps the names that start with the typed text, ignoring case.
 */
public final class SuggestionProviderFactory {

    /** Set on SERVER_STARTING, before any command can run. */
    private static volatile MinecraftServer server;

    /**
     * Has only static members and is never instantiated.
     */
    private SuggestionProviderFactory() {}

    public static void setServer(@NonNull MinecraftServer minecraftServer) {
        server = minecraftServer;
    }

    /**
     * Returns null until setServer has run.
     */
    public static MinecraftServer getServer() {
        return server;
    }

    /**
     * The configured public and private words that /wp set and /wp list warps accept.
     */
    public static SuggestionProvider<CommandSourceStack> visibilityOptions() {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            FabricSWPlugin plugin = FabricSWPlugin.getInstance();
            // Gives no suggestions if the plugin instance is not set.
            if (plugin == null) return List.of();
            // asList, not List.of, since a config value may be null.
            List<String> options = Arrays.asList(
                plugin.getPluginConfig().getString("messages.command_visibility_public", "Public"),
                plugin.getPluginConfig().getString("messages.command_visibility_private", "Private"));
            return filter(options, input.lastRemainingToken());
        });
    }

    /**
     * Warps the sender created, of one visibility or (null) both; admins get every warp.
     */
    public static SuggestionProvider<CommandSourceStack> playerOwnedWarps(@Nullable Boolean isPrivate) {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            // The console gets no suggestions, since ownership depends on a player UUID.
            if (player == null) return List.of();
            // A null isPrivate asks for both visibilities; the admin flag lets the repository
            // return every warp.
            List<String> names = WarpQueryRepository.getPlayerOwnedWarpNamesByVisibility(
                player.getUUID().toString(), isPrivate, PermissionUtils.isOpOrAdmin(player));
            return filter(names, input.lastRemainingToken());
        });
    }

    /**
     * Only admins may list another player's warps, so only they get the creator names.
     */
    public static SuggestionProvider<CommandSourceStack> ownedTarget() {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            if (player == null || !PermissionUtils.isOpOrAdmin(player)) return List.of();
            return filter(WarpQueryRepository.getDistinctCreatorNames(), input.lastRemainingToken());
        });
    }

    /**
     * The history target is a warp name, or for admins also a player name.
     */
    public static SuggestionProvider<CommandSourceStack> historyTarget() {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            if (player == null) return List.of();
            boolean isAdmin = PermissionUtils.isOpOrAdmin(player);
            // Copied into a new list so that player names can be added to it.
            List<String> names = new ArrayList<>(
                WarpQueryRepository.getAccessibleWarpNames(player.getUUID().toString(), isAdmin));
            if (isAdmin) {
                // Player names follow the warp names; a name that is both appears twice.
                names.addAll(onlinePlayerNames());
            }
            return filter(names, input.lastRemainingToken());
        });
    }

    public static SuggestionProvider<CommandSourceStack> favoriteAddWarps(@NonNull FavoriteCommandHandler handler) {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            if (player == null) return List.of();
            // The handler narrows by the typed text itself, so filter is not applied here.
            return handler.getPublicWarpsNotFavorited(player, input.lastRemainingToken());
        });
    }

    public static SuggestionProvider<CommandSourceStack> favoriteRemoveWarps(@NonNull FavoriteCommandHandler handler) {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            if (player == null) return List.of();
            return handler.getFavoritedWarps(player, input.lastRemainingToken());
        });
    }

    public static SuggestionProvider<CommandSourceStack> onlinePlayers() {
        return SuggestionProvider.blockingStrings((ctx, input) -> filter(onlinePlayerNames(), input.lastRemainingToken()));
    }

    /**
     * Warps the sender may use; the console gets every warp.
     */
    public static SuggestionProvider<CommandSourceStack> accessibleWarps() {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            // The console gets every warp name.
            List<String> names = player == null
                ? WarpRepository.getAllNames()
                : WarpQueryRepository.getAccessibleWarpNames(player.getUUID().toString(), PermissionUtils.isOpOrAdmin(player));
            return filter(names, input.lastRemainingToken());
        });
    }

    /**
     * Warps the sender may use in the dimension the sender stands in.
     */
    public static SuggestionProvider<CommandSourceStack> accessibleWarpsInSameWorld() {
        return SuggestionProvider.blockingStrings((ctx, input) -> {
            ServerPlayer player = ctx.sender().getPlayer();
            if (player == null) return List.of();
            List<String> names = WarpQueryRepository.getAccessibleWarpNamesInWorld(player.getUUID().toString(),
                player.level().dimension().identifier().toString(), PermissionUtils.isOpOrAdmin(player));
            return filter(names, input.lastRemainingToken());
        });
    }

    public static SuggestionProvider<CommandSourceStack> allWarpNames() {
        return SuggestionProvider.blockingStrings((ctx, input) -> filter(WarpRepository.getAllNames(), input.lastRemainingToken()));
    }

    public static SuggestionProvider<CommandSourceStack> scrollGiveAmounts() {
        // Typing "6" leaves only "64", and typing "1" leaves "1" and "16".
        return SuggestionProvider.blockingStrings((ctx, input) -> filter(List.of("1", "16", "64"), input.lastRemainingToken()));
    }

    private static List<String> onlinePlayerNames() {
        // Reads the volatile field once, so the null check and its use see the same server.
        MinecraftServer current = server;
        if (current == null) return List.of();
        return current.getPlayerList().getPlayers().stream()
            .map(p -> p.getGameProfile().name())
            .toList();
    }

    private static List<String> filter(List<String> options, String prefix) {
        // Locale.ROOT keeps lower-casing from depending on the server's locale. An empty prefix
        // keeps every option that is not null, and null options are always skipped.
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
            .filter(option -> option != null && option.toLowerCase(Locale.ROOT).startsWith(lowerPrefix))
            .toList();
    }
}
