/*
 * Handles a player's favorite-warps subcommand and returns name lists filtered by a
 * case-insensitive prefix. The action and warp arguments are checked on the calling thread.
 * Repository reads and writes then run in a CompletableFuture.runAsync task, which reports each
 * result to the player. Every message is a template looked up by key in SWConfig with a built-in
 * default. Placeholders are replaced with plain string substitution, and the markup is parsed into
 * a native chat component. The list path reads all of its templates before going async, so the
 * background task only substitutes values and sends.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpFavoriteRepository;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.minecraft.WorldUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;

public class FavoriteCommandHandler {
    /**
     * Source of every message template; each lookup passes a default that is used when the key is
     * absent.
     */
    private final SWConfig config;
    
    public FavoriteCommandHandler(@NonNull SWConfig config) {
        this.config = config;
    }
    
    /**
     * Non-player sources are rejected first because each branch keys its data on the player's
     * UUID. The action must not be null, since it is lowercased before the switch, which also
     * makes "ADD" and "add" equivalent.
     */
    public void handleFavoriteCommand(CommandSourceStack source, String action, String warp) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendConfigMessage(source, "messages.player_only_command",
                "<red>This command can only be run by a player!");
            return;
        }
        
        String subCommand = action.toLowerCase();
        switch (subCommand) {
            case "add" -> {
                // Add and remove both require a non-empty warp name. List ignores the warp
                // argument, and any other action falls through to the general usage message.
                if (warp == null || warp.isEmpty()) {
                    sendConfigMessage(source, "messages.favorite_add_usage",
                        "<red>/wp favorite add <warp name>");
                    return;
                }
                handleFavoriteAdd(player, warp);
            }
            case "remove" -> {
                if (warp == null || warp.isEmpty()) {
                    sendConfigMessage(source, "messages.favorite_remove_usage",
                        "<red>/wp favorite remove <warp name>");
                    return;
                }
                handleFavoriteRemove(player, warp);
            }
            case "list" -> handleFavoriteList(player);
            default -> sendConfigMessage(source, "messages.favorite_usage",
                "<red>/wp favorite <add|remove|list> [warp name]");
        }
    }
    
    /**
     * The UUID string is read on the calling thread. Lookup, access check, duplicate check and
     * insert then run in that order inside one async task. The first check that fails sends its
     * message and ends the task, so nothing is written.
     */
    private void handleFavoriteAdd(ServerPlayer player, String typedName) {
        String playerUuid = player.getUUID().toString();
        
        CompletableFuture.runAsync(() -> {
            Warp warp = WarpRepository.getByName(typedName);
            
            if (warp == null) {
                sendConfigMessage(player, "messages.warp_not_found",
                    "<red>The specified warp does not exist!", "{warp-name}", typedName);
                return;
            }
            // The warp is found ignoring case; its own name is what favorites store and join on.
            String warpName = warp.getName();
            
            // A public warp passes this check unconditionally; a private one passes only when
            // cannotUseWarp returns false for this player's UUID.
            if (warp.isPrivate() && warp.cannotUseWarp(playerUuid)) {
                sendConfigMessage(player, "messages.favorite_no_access",
                    "<red>You can only favorite public warps or warps you have access to!");
                return;
            }
            
            // An existing favorite is reported as already favorited, and addFavorite is not called
            // for it.
            if (WarpFavoriteRepository.isFavorite(playerUuid, warpName)) {
                sendConfigMessage(player, "messages.already_favorited",
                    "<yellow>You have already favorited warp '{warp-name}'.", "{warp-name}", warpName);
                return;
            }
            
            WarpFavoriteRepository.addFavorite(playerUuid, warpName);
            
            sendConfigMessage(player, "messages.favorite_success",
                "<green>Successfully added warp '{warp-name}' to your favorites!", "{warp-name}", warpName);
        });
    }
    
    /**
     * Unlike add, the typed name goes straight to the favorites repository without resolving the
     * warp first, so whether it matches depends only on how isFavorite and removeFavorite compare
     * names.
     */
    private void handleFavoriteRemove(ServerPlayer player, String warpName) {
        String playerUuid = player.getUUID().toString();
        
        CompletableFuture.runAsync(() -> {
            if (!WarpFavoriteRepository.isFavorite(playerUuid, warpName)) {
                sendConfigMessage(player, "messages.not_favorited",
                    "<yellow>Warp '{warp-name}' is not in your favorites.", "{warp-name}", warpName);
                return;
            }
            
            WarpFavoriteRepository.removeFavorite(playerUuid, warpName);
            
            sendConfigMessage(player, "messages.unfavorite_success",
                "<green>Removed warp '{warp-name}' from your favorites.", "{warp-name}", warpName);
        });
    }
    
    private void handleFavoriteList(ServerPlayer player) {
        String playerUuid = player.getUUID().toString();

        // Fetch config messages before going async
        String loadingMsg = getLoadingMsg();
        String headerMsg = getHeaderMsg();
        String noFavoritesMsg = getNoFavoritesMsg();
        String format = getListFormat();
        String visPrivate = getVisibilityPrivate();
        String visPublic = getVisibilityPublic();
        String totalFavoritesMsg = getTotalFavoritesMsg();

        // The loading line is sent before the async task starts. The header and entries follow
        // only once the favorites query has returned.
        sendMessage(player, loadingMsg);
        
        CompletableFuture.runAsync(() -> {
            List<Warp> favorites = WarpFavoriteRepository.getFavorites(playerUuid);
            
            sendMessage(player, headerMsg);
            
            // With no favorites the player sees the header and the empty-list line, and no total
            // line.
            if (favorites.isEmpty()) {
                sendMessage(player, noFavoritesMsg);
                return;
            }
            
            for (int i = 0; i < favorites.size(); i++) {
                Warp w = favorites.get(i);
                String visibility = w.isPrivate() ? visPrivate : visPublic;

                // An empty world name skips the display-name lookup and shows the literal "Unknown
                // World".
                String warpWorld = w.location().worldName();
                String worldName = !warpWorld.isEmpty() ?
                    WorldUtils.getDisplayWorldName(config, warpWorld) : "Unknown World";
                    
                // Names, world and creator are tag-escaped before they go into the template, so
                // their text cannot inject formatting; the visibility words come from config and
                // are left as markup. The index is 1-based and the coordinates are rounded down to
                // the sign's block, so x = -3.5 shows as -4.
                String formatted = format
                    .replace("{index}", String.valueOf(i + 1))
                    .replace("{warp-name}", MessageUtils.escapeTags(w.getName()))
                    .replace("{visibility}", visibility)
                    .replace("{world}", MessageUtils.escapeTags(worldName))
                    .replace("{x}", String.valueOf((int) Math.floor(w.location().x())))
                    .replace("{y}", String.valueOf((int) Math.floor(w.location().y())))
                    .replace("{z}", String.valueOf((int) Math.floor(w.location().z())))
                    .replace("{creator}", MessageUtils.escapeTags(w.creator()));
                
                sendMessage(player, formatted);
            }
            
            // The count is the size of the list just printed, so three favorites give "You have 3
            // favorite warp(s)." with the default template.
            String totalMsg = totalFavoritesMsg.replace("{count}", String.valueOf(favorites.size()));
            sendMessage(player, totalMsg);
        });
    }
    
    /**
     * Runs synchronously on the caller's thread. Both the name and the prefix are lowercased
     * before the comparison, so prefix "sp" matches "Spawn" and "SPIRE", and an empty prefix keeps
     * every name.
     */
    public List<String> getPublicWarpsNotFavorited(ServerPlayer player, String prefix) {
        String playerUuid = player.getUUID().toString();
        
        return WarpQueryRepository.getAccessibleNotFavoritedWarpNames(playerUuid).stream()
            .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
            .toList();
    }
    
    /**
     * Same prefix filter as above, applied to the names of the player's favorites.
     */
    public List<String> getFavoritedWarps(ServerPlayer player, String prefix) {
        String playerUuid = player.getUUID().toString();
        
        return WarpFavoriteRepository.getFavoriteWarpNames(playerUuid).stream()
            .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
            .toList();
    }
    
    // Config message helpers
    private String getHeaderMsg() {
        return config.getString("messages.favorites_header",
            "<green>=== My Favorite Warps ===");
    }
    
    private String getNoFavoritesMsg() {
        return config.getString("messages.no_favorites",
            "<gray>You don't have any favorite warps.");
    }
    
    private String getTotalFavoritesMsg() {
        return config.getString("messages.total_favorites",
            "<gray>You have {count} favorite warp(s).");
    }
    
    private String getListFormat() {
        return config.getString("messages.favorite_list_format",
            "<white>{index}. <aqua>{warp-name} <gray>({visibility}) - <yellow>{world} <gray>({x}, {y}, {z})");
    }
    
    private String getVisibilityPrivate() {
        return config.getString("messages.visibility_private", "Private");
    }
    
    private String getVisibilityPublic() {
        return config.getString("messages.visibility_public", "Public");
    }

    private String getLoadingMsg() {
        return config.getString("messages.favorites_loading", "<gray>Loading your favorites...");
    }
    
    // Message helpers
    private void sendMessage(CommandSourceStack source, String message) {
        source.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }
    
    private void sendMessage(ServerPlayer player, String message) {
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }
    
    /**
     * Replacements are read as placeholder/value pairs. For example, ("{warp-name}", "Spawn")
     * replaces every occurrence of "{warp-name}". The loop bound length - 1 means an odd trailing
     * element is ignored. A null template from config falls back to the default.
     */
    private void sendConfigMessage(CommandSourceStack source, String configKey, String defaultMessage, String... replacements) {
        String message = config.getString(configKey, defaultMessage);
        if (message == null) {
            message = defaultMessage;
        }
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        sendMessage(source, message);
    }
    
    /**
     * Player-targeted twin of the method above. The async tasks use this one, because they capture
     * the player rather than the command source.
     */
    private void sendConfigMessage(ServerPlayer player, String configKey, String defaultMessage, String... replacements) {
        String message = config.getString(configKey, defaultMessage);
        if (message == null) {
            message = defaultMessage;
        }
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        sendMessage(player, message);
    }
}
