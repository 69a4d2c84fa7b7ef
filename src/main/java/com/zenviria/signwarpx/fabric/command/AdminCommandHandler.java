package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.api.WarpGuiProvider;
import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.signwarpx.fabric.SignWarpXFabric;
import com.zenviria.signwarpx.fabric.platform.FabricSWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlayer;
import com.zenviria.signwarpx.fabric.service.FabricWarpNavigator;
import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.util.core.DateUtils;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.PermissionType;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.minecraft.PermissionUtils;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles administrative commands: reload, set visibility, set icon, tp (op), version, clear.
 *
 * <p>Delegates GUI and navigation logic to injected services, keeping the handler
 * focused on admin-specific command logic.</p>
 */
public class AdminCommandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");

    private final SWConfig config;
    private final WarpGuiProvider guiProvider;
    private final WarpGuiProvider playerGuiProvider;

    /**
     * The warp navigator is mutable so it can be replaced after construction.
     * See {@link #setWarpNavigator(Object)}.
     */
    private volatile @Nullable Object warpNavigator;
    private volatile @Nullable SignWarpXFabric signWarpX;

    public AdminCommandHandler(@NonNull SWConfig config,
                               @NonNull WarpGuiProvider guiProvider,
                               @NonNull WarpGuiProvider playerGuiProvider,
                               @Nullable Object warpNavigator) {
        this.config = config;
        this.guiProvider = guiProvider;
        this.playerGuiProvider = playerGuiProvider;
        this.warpNavigator = warpNavigator;
    }

    /**
     * Updates the warp navigator reference after service re-initialization.
     *
     * @param warpNavigator the new warp navigator instance
     */
    public void setWarpNavigator(@Nullable Object warpNavigator) {
        this.warpNavigator = warpNavigator;
    }

    /**
     * Sets the reference to the plugin instance for web server management.
     *
     * @param signWarpX the SignWarpXFabric instance
     */
    public void setSignWarpX(@Nullable SignWarpXFabric signWarpX) {
        this.signWarpX = signWarpX;
    }

    /**
     * Handles the GUI command.
     *
     * @param source the command source
     */
    public void handleGuiCommand(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by the player.");
            return;
        }

        if (PermissionUtils.lacksPermission(player, config, PermissionType.USE)) {
            return;
        }

        if (guiProvider == null || playerGuiProvider == null) {
            sendMessage(source, "<red>GUI is not available in Fabric yet.");
            return;
        }

        if (PermissionUtils.isOpOrAdmin(player)) {
            guiProvider.openWarpGui(new FabricSWPlayer(player), 0);
        } else {
            playerGuiProvider.openWarpGui(new FabricSWPlayer(player), 0);
        }
    }

    /**
     * Handles the reload command.
     *
     * @param source the command source
     */
    public void handleReloadCommand(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player != null && PermissionUtils.lacksPermission(player, config, "signwarp.reload", "messages.not_permission")) {
            return;
        }

        config.reload();
        DateUtils.clearCache();
        if (config instanceof FabricSWConfig fabricConfig) {
            fabricConfig.reload();
        }

        if (signWarpX != null) {
            handleWebServerConfigChange();
        }

        sendConfigMessage(source, "messages.reload_success", "<green>Configuration reloaded.");
    }

    /**
     * Starts, stops or restarts the web server to match the reloaded configuration.
     */
    private void handleWebServerConfigChange() {
        if (signWarpX == null) return;

        boolean webEnabled = config.getBoolean("web.enabled", false);
        int newPort = config.getInt("web.port", 8080);

        SchedulingUtils.runAsync(() -> {
            FabricWebApiManager currentManager = signWarpX.getWebApiManager();

            if (currentManager != null) {
                int currentPort = currentManager.getCurrentPort();

                if (!webEnabled) {
                    signWarpX.unbindWebApiManager();
                    try {
                        currentManager.stopWebServer();
                        signWarpX.setWebApiManager(null);
                        LOGGER.info("Web server has been disabled.");
                    } catch (Exception e) {
                        signWarpX.setWebApiManager(null);
                        LOGGER.warn("Failed to stop web server: {}", e.getMessage());
                    }
                } else if (newPort != currentPort) {
                    signWarpX.unbindWebApiManager();
                    try {
                        currentManager.stopWebServer();
                        FabricWebApiManager newManager = new FabricWebApiManager(signWarpX.getPlugin(), signWarpX.getServer());
                        newManager.startWebServer();
                        signWarpX.setWebApiManager(newManager);
                        signWarpX.bindWebApiManager(newManager);
                    } catch (Exception e) {
                        signWarpX.setWebApiManager(null);
                        LOGGER.error("Failed to restart web server on new port: " + e.getMessage());
                    }
                } else {
                    signWarpX.unbindWebApiManager();
                    try {
                        currentManager.stopWebServer();
                        FabricWebApiManager newManager = new FabricWebApiManager(signWarpX.getPlugin(), signWarpX.getServer());
                        newManager.startWebServer();
                        signWarpX.setWebApiManager(newManager);
                        signWarpX.bindWebApiManager(newManager);
                        LOGGER.info("Web server configuration reloaded (port: {})", newPort);
                    } catch (Exception e) {
                        signWarpX.setWebApiManager(null);
                        LOGGER.error("Failed to reload web server: " + e.getMessage());
                    }
                }
            } else {
                if (webEnabled) {
                    try {
                        FabricWebApiManager newManager = new FabricWebApiManager(signWarpX.getPlugin(), signWarpX.getServer());
                        newManager.startWebServer();
                        signWarpX.setWebApiManager(newManager);
                        signWarpX.bindWebApiManager(newManager);
                        LOGGER.info("Web server has been enabled, port: {}", newPort);
                    } catch (Exception e) {
                        signWarpX.setWebApiManager(null);
                        LOGGER.error("Failed to start web server: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Handles the set visibility command.
     *
     * @param source     the command source
     * @param visibility the visibility value
     * @param name       the warp name
     */
    public void handleSetCommand(CommandSourceStack source, String visibility, String name) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by a player.");
            return;
        }

        String privateText = config.getString("messages.command_visibility_private", "Private");
        String publicText = config.getString("messages.command_visibility_public", "Public");

        boolean isPrivate;
        if (visibility.equals(privateText)) {
            isPrivate = true;
        } else if (visibility.equals(publicText)) {
            isPrivate = false;
        } else {
            sendConfigMessage(source, "messages.invalid_visibility", "<red>Visibility must be 'Public' or 'Private'.");
            return;
        }

        CompletableFuture.runAsync(() -> {
            Warp warp = WarpRepository.getByName(name);
            if (warp == null) {
                sendMessage(player, "<red>Warp not found: " + name);
                return;
            }

            if (cannotModifyWarp(player, warp)) {
                sendConfigMessage(source, "messages.cant_modify_others_warp", "<red>You can only modify warps you created!");
                return;
            }

            Warp updated = new Warp(
                warp.warpName(), warp.location(), warp.createdAt(),
                warp.creator(), warp.creatorUuid(), isPrivate,
                warp.playerX(), warp.playerY(), warp.playerZ(),
                warp.iconBase64()
            );
            CompletableFuture.runAsync(() -> {
                updated.save();
                sendConfigMessage(source, "messages.warp_visibility_changed", "<green>Warp {warp-name}'s visibility has been changed to {visibility}.",
                    "{warp-name}", name, "{visibility}", visibility);
            });
        });
    }

    /**
     * Handles the set icon command.
     *
     * @param source   the command source
     * @param name     the warp name
     * @param base64   the base64 string
     */
    public void handleSetIconCommand(CommandSourceStack source, String name, String base64) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by a player.");
            return;
        }

        // 验证 Base64 字符串
        if (!base64.matches("^[a-zA-Z0-9+/]+={0,2}$")) {
            sendConfigMessage(source, "messages.seticon_invalid_base64", "<red>Invalid Base64 string!");
            return;
        }

        // 限制长度
        if (base64.length() > 5000) {
            sendConfigMessage(source, "messages.seticon_too_long", "<red>Base64 string is too long! (Max 5000 characters)");
            return;
        }

        CompletableFuture.runAsync(() -> {
            Warp warp = WarpRepository.getByName(name);
            if (warp == null) {
                sendConfigMessage(source, "messages.warp_not_found", "<red>Warp not found: {warp-name}", "{warp-name}", name);
                return;
            }

            // 权限检查
            if (cannotModifyWarp(player, warp)) {
                sendConfigMessage(source, "messages.cant_modify_others_warp", "<red>You can only modify warps you created!");
                return;
            }

            Warp updated = new Warp(
                warp.warpName(), warp.location(), warp.createdAt(),
                warp.creator(), warp.creatorUuid(), warp.isPrivate(),
                warp.playerX(), warp.playerY(), warp.playerZ(),
                base64
            );

            CompletableFuture.runAsync(() -> {
                updated.save();
                sendConfigMessage(source, "messages.seticon_success", "<green>Successfully updated icon for warp {warp-name}!", "{warp-name}", name);
            });
        });
    }

    /**
     * Handles the tp (op teleport) command.
     *
     * @param source   the command source
     * @param warpName the warp name
     */
    public void handleWptCommand(CommandSourceStack source, String warpName) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by players.");
            return;
        }

        if (!PermissionUtils.isOpOrAdmin(player)) {
            sendConfigMessage(source, "messages.tp_op_only", "<red>Only server operators or players with signwarp.admin can use this command.");
            return;
        }

        CompletableFuture.runAsync(() -> {
            Warp warp = WarpRepository.getByName(warpName);
            if (warp == null) {
                sendConfigMessage(source, "messages.warp_not_found", "<red>Warp not found: {warp-name}", "{warp-name}", warpName);
                return;
            }

            SWLocation swLoc = warp.location();
            if (swLoc == null || swLoc.worldName().isEmpty()) {
                sendMessage(source, "<red>Warp " + warp.getName() + " has an invalid location!");
                return;
            }

            SuggestionProviderFactory.getServer().execute(() -> {
                FabricSWPlayer fabricPlayer = new FabricSWPlayer(player);
                fabricPlayer.teleportAsync(swLoc);
                sendConfigMessage(source, "messages.tp_success", "<green>Teleported to: {warp-name} (Creator: {creator})",
                    "{warp-name}", warp.getName(), "{creator}", warp.creator());
            });
        });
    }

    /**
     * Handles the version command.
     *
     * @param source the command source
     */
    public void handleVersionCommand(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player != null && !PermissionUtils.isOpOrAdmin(player)) {
            sendConfigMessage(source, "messages.version_op_only", "<red>Requires server operator or signwarp.admin permission.");
            return;
        }

        if (signWarpX != null) {
            String currentVersion = signWarpX.getPlugin().getVersion();
            sendMessage(source, "<gray>Checking for updates...");
            sendMessage(source, "<green>=== SignWarpX Version Info ===");
            sendMessage(source, "<white>current Version: <aqua>" + currentVersion);
            sendMessage(source, "<white>Project Page: <aqua><click:open_url:'https://modrinth.com/plugin/signwarpx'><hover:show_text:'<gray>Click to open'><underlined>https://modrinth.com/plugin/signwarpx</underlined></hover></click>");

            boolean playerOnly = (player != null);
            SchedulingUtils.runAsync(() -> {
                signWarpX.checkVersion(playerOnly);
            });
        } else {
            sendMessage(source, "<red>Plugin not initialized.");
        }
    }

    /**
     * Handles the navigate command.
     *
     * @param source the command source
     * @param args   the full command arguments
     */
    public void handleNavigateCommand(CommandSourceStack source, String[] args) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendConfigMessage(source, "messages.player_only_command", "<red>This command can only be run by a player!");
            return;
        }

        if (PermissionUtils.lacksPermission(player, config, PermissionType.USE)) {
            return;
        }

        if (!config.getBoolean("navigation.enabled", true)) {
            sendConfigMessage(source, "messages.navigation_disabled", "<red>Navigation service is currently disabled in the configuration.");
            return;
        }

        if (args.length < 2) {
            sendConfigMessage(source, "messages.navigate_usage", "<red>/wp navigate <start|stop> [warp name]");
            return;
        }

        if (warpNavigator == null) {
            sendMessage(source, "<red>Navigation service is not initialized.");
            return;
        }

        FabricWarpNavigator fabricNavigator = (FabricWarpNavigator) warpNavigator;

        String subCommand = args[1];
        if (subCommand.equalsIgnoreCase("start")) {
            if (args.length < 3) {
                sendConfigMessage(source, "messages.navigate_start_usage", "<red>/wp navigate start <warp name>");
                return;
            }

            String warpName = args[2];
            fabricNavigator.startNavigation(player, warpName);

        } else if (subCommand.equalsIgnoreCase("stop")) {
            if (!fabricNavigator.stopNavigation(player)) {
                sendConfigMessage(source, "messages.navigation_not_active", "<red>You are not currently navigating to any warp.");
            }

        } else {
            sendConfigMessage(source, "messages.navigate_usage", "<red>/wp navigate <start|stop> [warp name]");
        }
    }

    // ── Helper Methods ──────────────────────────────────────────────

    private boolean cannotModifyWarp(ServerPlayer player, Warp warp) {
        if (PermissionUtils.isOpOrAdmin(player)) {
            return false;
        }
        return !warp.creatorUuid().equals(player.getUUID().toString());
    }

    // ── Clear Command Handlers ──────────────────────────────────────

    public void handleClearWarpCommand(CommandSourceStack source, String[] args) {
        if (source.getPlayer() == null) {
            sendConfigMessage(source, "messages.warp_clear_player_only", "<red>This command can only be executed by players.");
            return;
        }

        if (args.length >= 3 && !args[2].equalsIgnoreCase("confirm")) {
            String warpName = args[2];
            CompletableFuture.runAsync(() -> {
                Warp warp = WarpRepository.getByName(warpName);
                if (warp == null) {
                    sendConfigMessage(source, "messages.warp_clear_not_found", "<red>Warp '{warp-name}' not found!", "{warp-name}", warpName);
                    return;
                }

                CompletableFuture.runAsync(() -> {
                    warp.remove();
                    sendConfigMessage(source, "messages.warp_clear_single_success", "<green>Successfully cleared warp '{warp-name}'.", "{warp-name}", warpName);
                });
            });
            return;
        }

        handleClearCommandWithConfirm(source, args,
            "messages.command_clear_warp_confirm",
            "<yellow>Warning: This will delete ALL warps! Type <click:run_command:'/wp clear warp confirm'><hover:show_text:'<red>Click to confirm deletion of all warps'><green><bold>/wp clear warp confirm</bold></green></hover></click> to proceed.",
            "messages.warp_clear_all_success",
            "<green>Successfully cleared {count} warp(s).",
            "messages.warp_clear_all_empty",
            "<yellow>No warps to clear.",
            WarpRepository::removeAll
        );
    }

    public void handleClearHistoriesCommand(CommandSourceStack source, String[] args) {
        if (source.getPlayer() == null) {
            sendConfigMessage(source, "messages.clear_histories_player_only", "<red>This command can only be executed by players.");
            return;
        }

        if (args.length >= 3 && !args[2].equalsIgnoreCase("confirm")) {
            sendConfigMessage(source, "messages.command_clear_history_usage", "<red>Usage: /wp clear histories [confirm]");
            return;
        }

        handleClearCommandWithConfirm(source, args,
            "messages.command_clear_history_confirm",
            "<yellow>Warning: This will delete ALL teleport history! Type <click:run_command:'/wp clear histories confirm'><hover:show_text:'<red>Click to confirm deletion of all history'><green><bold>/wp clear histories confirm</bold></green></hover></click> to proceed.",
            "messages.clear_histories_success",
            "<green>Successfully cleared {count} history record(s).",
            "messages.clear_histories_empty",
            "<yellow>No history records to clear.",
            TeleportHistory::removeAll
        );
    }

    private void handleClearCommandWithConfirm(
        CommandSourceStack source, String[] args,
        String confirmMsgKey, String confirmDefault,
        String successMsgKey, String successDefault,
        String emptyMsgKey, String emptyDefault,
        Supplier<Integer> clearAction
    ) {
        if (args.length >= 3 && args[2].equalsIgnoreCase("confirm")) {
            DatabaseQueue.submit(() -> {
                int count = clearAction.get();
                String msgKey = count > 0 ? successMsgKey : emptyMsgKey;
                String defaultMsg = count > 0 ? successDefault : emptyDefault;
                String finalMsg = config.getString(msgKey, defaultMsg).replace("{count}", String.valueOf(count));
                sendMessage(source, finalMsg);
            }, "clearAll");
            return;
        }

        sendConfigMessage(source, confirmMsgKey, confirmDefault);
    }

    // ── Message Helpers ─────────────────────────────────────────────

    private void sendMessage(CommandSourceStack source, String message) {
        source.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }

    private void sendMessage(ServerPlayer player, String message) {
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }

    private void sendConfigMessage(CommandSourceStack source, String configKey, String defaultMessage, String... replacements) {
        String message = config.getString(configKey, defaultMessage);
        if (message == null) message = defaultMessage;

        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        sendMessage(source, message);
    }
}
