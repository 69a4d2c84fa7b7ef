/*
 * Handles the player trade subcommands: args[1] selects accepting a pending request, listing trade
 * logs (operators or admins only), or sending an offer that names a target player in args[2] and a
 * warp in args[3]. An offer is sent only when the target is online, is not the sender, and the
 * warp's creator UUID matches the sender; the offer is then stored in the trade manager and
 * announced to both players. Accepting re-reads the warp after invalidating its cache entry and
 * rechecks that the initiator is online and still owns it. The request is then removed and the
 * trade started. Log lookups run asynchronously and send their chat lines back as zero-delay
 * scheduled tasks.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.trade.FabricTradeLogRepository;
import com.zenviria.signwarpx.fabric.trade.FabricWarpTradeManager;
import com.zenviria.signwarpx.trade.TradeLog;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.minecraft.PermissionUtils;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class TradeCommandHandler {

    private final SWConfig config;
    /**
     * When this is null, both the offer and the accept paths reply that trading is unavailable and
     * never touch the manager.
     */
    private final @Nullable FabricWarpTradeManager warpTradeManager;

    public TradeCommandHandler(@NonNull SWConfig config) {
        this(config, null);
    }

    /**
     * The parameter is typed as Object. Any argument that is not a FabricWarpTradeManager,
     * including null, leaves the manager null, which turns trading off instead of failing here.
     */
    public TradeCommandHandler(@NonNull SWConfig config, @Nullable Object warpTradeManager) {
        this.config = config;
        this.warpTradeManager = warpTradeManager instanceof FabricWarpTradeManager m ? m : null;
    }

    public void handleTradeCommand(CommandSourceStack source, String[] args) {
        // A source that is not a player, such as the console, yields null and is answered on the
        // source itself, because sendConfigMessage needs a ServerPlayer.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                    config.getString("messages.trade_player_only", "<red>Only players can trade."))));
            return;
        }

        // args[1] holds the subcommand, so fewer than two entries means none was given.
        if (args.length < 2) {
            sendHelp(player);
            return;
        }

        // Lowercasing lets "Accept" or "LOGS" match. Any other word falls through to the offer
        // path, where args[1] is otherwise ignored.
        String subCommand = args[1].toLowerCase();

        if (subCommand.equals("accept")) {
            handleAccept(player);
            return;
        }

        if (subCommand.equals("logs")) {
            // Permission is checked before usage, so a non-admin never sees the logs usage text.
            if (!PermissionUtils.isOpOrAdmin(player)) {
                sendConfigMessage(player, "messages.trade_logs_no_permission");
                return;
            }
            if (args.length < 3) {
                sendConfigMessage(player, "messages.trade_logs_usage");
                return;
            }
            handleLogs(player, args[2]);
            return;
        }

        // args[3] is warp name
        if (args.length < 4) {
            sendHelp(player);
            return;
        }

        String targetName = args[2];
        String warpName = args[3];

        // Get the server and player list
        net.minecraft.server.MinecraftServer server = SuggestionProviderFactory.getServer();
        net.minecraft.server.players.PlayerList playerList = server.getPlayerList();
        
        // Find target player by name
        ServerPlayer target = playerList.getPlayerByName(targetName);
        // Only players in the online player list are found, so an offline name is reported as not
        // found.
        if (target == null) {
            sendConfigMessage(player, "messages.player_not_found", Map.of("{player}", targetName));
            return;
        }
        
        if (target.equals(player)) {
            sendConfigMessage(player, "messages.trade_cannot_trade_self");
            return;
        }

        // Get the warp by name
        Warp warp = WarpRepository.getByName(warpName);
        if (warp == null) {
            sendConfigMessage(player, "messages.warp_not_found", Map.of("{warp-name}", warpName));
            return;
        }
        
        // Ownership compares the stored creator UUID string with the sender's UUID in string form.
        if (!warp.creatorUuid().equals(player.getUUID().toString())) {
            sendConfigMessage(player, "messages.trade_not_owner", Map.of("{warp-name}", warpName));
            return;
        }
        
        if (warpTradeManager == null) {
            sendMessage(player, "<red>Trading is not available.");
            return;
        }
        
        // Create the trade request
        warpTradeManager.createRequest(player, target, warp);
        // The reply uses the target's scoreboard name and the stored warp name, not the raw typed
        // arguments.
        sendConfigMessage(player, "messages.trade_request_sent", Map.of("{player}", target.getScoreboardName(), "{warp-name}", warp.warpName()));
        
        // Send notification to target
        sendConfigMessage(target, "messages.trade_request_received", Map.of("{player}", player.getScoreboardName(), "{warp-name}", warp.warpName()));
    }

    /**
     * The lookup runs through runAsync. Every reply, including errors, is scheduled separately
     * with zero delay rather than sent from the async task.
     */
    private void handleLogs(ServerPlayer player, String targetName) {
        SchedulingUtils.runAsync(() -> {
            net.minecraft.server.MinecraftServer server = SuggestionProviderFactory.getServer();
            net.minecraft.server.players.PlayerList playerList = server.getPlayerList();
            
            // Find target player by name and get their UUID
            ServerPlayer targetPlayer = playerList.getPlayerByName(targetName);
            // The UUID comes from the online player list, so logs can only be looked up for a
            // player who is currently online.
            String targetUuid = targetPlayer != null ? targetPlayer.getUUID().toString() : null;
            
            if (targetUuid == null) {
                SchedulingUtils.runTaskLater(() -> sendConfigMessage(player, "messages.player_not_found", Map.of("{player}", targetName)), 0L);
                return;
            }
            
            // Asks the repository for at most 20 recent entries; the header's {count} is the size
            // actually returned.
            List<TradeLog> logs = FabricTradeLogRepository.getRecentLogs(targetUuid, 20);
            
            if (logs.isEmpty()) {
                SchedulingUtils.runTaskLater(() -> sendConfigMessage(player, "messages.trade_logs_not_found", Map.of("{player}", targetName)), 0L);
                return;
            }

            SchedulingUtils.runTaskLater(() -> {
                sendConfigMessage(player, "messages.trade_logs_header", Map.of("{player}", targetName, "{count}", String.valueOf(logs.size())));
                
                for (TradeLog log : logs) {
                    // Names are resolved when the logs are shown, so a participant who is offline
                    // appears as a UUID prefix.
                    String sellerName = resolvePlayerName(log.sellerUuid());
                    String buyerName = resolvePlayerName(log.buyerUuid());
                    
                    // A status beginning with SUCCESS is green, and any other is red. The label is
                    // read from messages.trade_status_ plus the lowercased status; for example,
                    // FAILED reads messages.trade_status_failed and falls back to the raw status
                    // when that key is absent.
                    String color = log.status().startsWith("SUCCESS") ? "<green>" : "<red>";
                    String statusTrans = config.getString("messages.trade_status_" + log.status().toLowerCase(), log.status());

                    // Main line
                    String messageTemplate = config.getString("messages.trade_log_format", "<gray>- {color}[{status}] <white>Warp: <aqua>{warp-name} <white>| Seller: <yellow>{seller} <white>| Buyer: <yellow>{buyer} <white>| Price: <gold>{price}");
                    // The warp and player names pass through escapeTags so that tags inside them
                    // are not parsed as formatting. The color and status are inserted as markup.
                    String message = messageTemplate
                            .replace("{color}", color)
                            .replace("{status}", statusTrans)
                            .replace("{warp-name}", MessageUtils.escapeTags(log.warpName()))
                            .replace("{seller}", MessageUtils.escapeTags(sellerName))
                            .replace("{buyer}", MessageUtils.escapeTags(buyerName))
                            .replace("{price}", String.valueOf(log.price()));
                    
                    player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message), player.level().registryAccess()));

                    // Second line: Seller items
                    String sellerItemsTemplate = config.getString("messages.trade_log_seller_items", "  <gray>Seller items: {items}");
                    player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(sellerItemsTemplate.replace("{items}", log.sellerItems())), player.level().registryAccess()));
                    
                    // Third line: Buyer items
                    String buyerItemsTemplate = config.getString("messages.trade_log_buyer_items", "  <gray>Buyer items: {items}");
                    player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(buyerItemsTemplate.replace("{items}", log.buyerItems())), player.level().registryAccess()));
                }
            }, 0L);
        });
    }

    private void handleAccept(ServerPlayer target) {
        if (warpTradeManager == null) {
            sendMessage(target, "<red>Trading is not available.");
            return;
        }
        
        // The pending request is keyed by the receiving player, who is the one typing accept.
        FabricWarpTradeManager.TradeRequest request = warpTradeManager.getRequest(target);
        
        if (request == null) {
            sendConfigMessage(target, "messages.trade_no_pending_request");
            return;
        }
        
        ServerPlayer initiator = request.initiator();
        // The stored initiator is checked for null and then looked up by UUID in the current
        // player list to confirm they are still online. The request is dropped so it does not
        // linger.
        if (initiator == null || SuggestionProviderFactory.getServer().getPlayerList().getPlayer(initiator.getUUID()) == null) {
            sendConfigMessage(target, "messages.trade_initiator_offline");
            warpTradeManager.removeRequest(target);
            return;
        }

        // Fetch fresh warp data to verify ownership
        Warp warp = request.warp();
        String warpName = warp.warpName();
        // Invalidating first makes getByName read fresh data, which catches a warp deleted or
        // transferred since the offer was made.
        WarpCacheManager.invalidateWarp(warpName);
        Warp freshWarp = WarpRepository.getByName(warpName);
        
        if (freshWarp == null) {
             sendConfigMessage(target, "messages.trade_no_such_warp");
             warpTradeManager.removeRequest(target);
             return;
        }

        // Verify ownership
        if (!freshWarp.creatorUuid().equals(initiator.getUUID().toString())) {
            sendConfigMessage(target, "messages.trade_initiator_not_owner");
            warpTradeManager.removeRequest(target);
            return;
        }
        
        // The request is removed before the trade starts, so a second accept finds no pending
        // request.
        warpTradeManager.removeRequest(target);
        warpTradeManager.startTrade(initiator, target, warp);
    }
    

    private void sendHelp(ServerPlayer player) {
        sendConfigMessage(player, "messages.trade_usage");
    }

    private void sendMessage(ServerPlayer player, String message) {
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }

    /**
     * A missing or empty config value sends nothing, so blanking a key silences that message.
     */
    private void sendConfigMessage(ServerPlayer player, String configKey) {
        String msg = config.getString(configKey, "");
        if (!msg.isEmpty()) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(msg)));
        }
    }

    /**
     * Each placeholder key is replaced literally wherever it appears. For example, "{player}
     * offers {warp-name}" with {player}→Player1 and {warp-name}→spawn becomes "Player1 offers
     * spawn" before parsing.
     */
    private void sendConfigMessage(ServerPlayer player, String configKey, Map<String, String> placeholders) {
        String msg = config.getString(configKey, "");
        if (!msg.isEmpty()) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                msg = msg.replace(entry.getKey(), entry.getValue());
            }
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(msg)));
        }
    }

    /**
     * Scans the online players for a matching UUID string and returns that player's scoreboard
     * name. Otherwise it returns the first eight characters, e.g.
     * "123e4567-e89b-12d3-a456-426614174000" gives "123e4567".
     */
    private String resolvePlayerName(String uuid) {
        net.minecraft.server.MinecraftServer server = SuggestionProviderFactory.getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getUUID().toString().equals(uuid)) {
                return p.getScoreboardName();
            }
        }
        return uuid.substring(0, 8);
    }
}
