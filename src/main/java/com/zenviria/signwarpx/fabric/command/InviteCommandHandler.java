/*
 * Handles the invite subcommand, where args[1] selects the action, args[2] is a player or warp
 * name, and args[3] is an optional warp name. Add, remove and revoke are limited to the warp's
 * creator, matched by UUID string. Accept, reject and list work from pending invites gathered by
 * scanning every warp's invite list for the player's UUID. Add and accept write through
 * Warp.invitePlayer, while reject, remove and revoke delete rows in WarpInviteRepository. Only
 * revoke runs in a CompletableFuture task; the other actions do their repository work on the
 * calling thread. Messages are config templates with placeholders replaced, then parsed into chat
 * components.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpInvite;
import com.zenviria.signwarpx.data.repository.WarpInviteRepository;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.util.core.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;

public class InviteCommandHandler {
    private final SWConfig config;
    
    public InviteCommandHandler(@NonNull SWConfig config) {
        this.config = config;
    }
    
    /**
     * A source that is not a player is rejected before the arguments are read. Fewer than two
     * arguments means there is no action word at args[1], so the usage message is shown.
     */
    public void handleInviteCommand(CommandSourceStack source, String[] args) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.player_only_command", "<red>This command can only be run by a player!"))));
            return;
        }
        
        if (args.length < 2) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_usage", "<red>Usage: /wp invite <add|remove|accept|reject|list|revoke>"))));
            return;
        }
        
        String subCommand = args[1].toLowerCase();
        
        switch (subCommand) {
            case "add", "remove" -> {
                // Add and remove need a target player name at args[2]. The warp name at args[3] is
                // passed as null when absent, which makes handleAddOrRemove fall back to the
                // player's first own warp.
                if (args.length < 3) {
                    player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                        config.getString("messages.invite_usage", "<red>Usage: /wp invite <add|remove|accept|reject|list|revoke>"))));
                    return;
                }
                handleAddOrRemove(player, subCommand.equals("add"), args[2], args.length > 3 ? args[3] : null);
            }
            case "accept" -> handleAccept(player);
            case "reject" -> handleReject(player);
            case "list" -> handleList(player);
            case "revoke" -> {
                if (args.length < 3) {
                    player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                        config.getString("messages.invite_revoke_usage", "<red>Usage: /wp invite revoke <warp>"))));
                    return;
                }
                handleRevoke(player, args[2]);
            }
            default -> player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_usage", "<red>Usage: /wp invite <add|remove|accept|reject|list|revoke>"))));
        }
    }

    /**
     * Accepts one invite per call: the last one returned by findPlayerPendingInvites, whose order
     * follows warp-name iteration and then each warp's invite list.
     */
    private void handleAccept(ServerPlayer player) {
        String playerUuid = player.getUUID().toString();
        
        List<WarpInvite> allInvites = findPlayerPendingInvites(playerUuid);
        if (allInvites.isEmpty()) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_no_pending", "<red>You have no pending invites."))));
            return;
        }

        WarpInvite invite = allInvites.getLast();

        String warpName = invite.warpName();

        // Add to warp and remove from invites
        Warp warp = WarpRepository.getByName(warpName);
        // If the invited warp no longer exists, the player gets a not-found message and no invite
        // is written or removed.
        if (warp == null) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.warp_not_found", "<red>Warp not found."))));
            return;
        }

        // The invite row is also the access grant, so it stays after accepting.
        warp.invitePlayer(player.getUUID().toString(), player.getName().getString());
        
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
            config.getString("messages.invite_accept_success", "<green>Accepted invitation to warp {warp-name}.")
                .replace("{warp-name}", warpName))));
    }
    
    /**
     * The creator of the named warp (else of the player's first own warp) invites an online player,
     * or removes that player's invite.
     */
    private void handleAddOrRemove(ServerPlayer player, boolean add, String targetName, String warpName) {
        String playerUuid = player.getUUID().toString();
        // The target must be online, because the name is resolved through the server's current
        // player list; an offline or misspelled name stops here.
        ServerPlayer target = player.level().getServer().getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.player_not_found", "<red>Player {player} not found.")
                    .replace("{player}", targetName))));
            return;
        }

        // The player's own warps are fetched even when a warp name is given, but they are only
        // used when warpName is null.
        List<Warp> ownWarps = WarpQueryRepository.getPlayerWarps(playerUuid);
        // With no warp name and no own warps, warp is null and the not-found message is sent with
        // an empty name in place of {warp-name}.
        Warp warp = warpName != null ? WarpRepository.getByName(warpName) : (ownWarps.isEmpty() ? null : ownWarps.getFirst());
        if (warp == null) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.warp_not_found", "<red>Warp '{warp-name}' not found!")
                    .replace("{warp-name}", warpName != null ? warpName : ""))));
            return;
        }

        // Ownership is an exact comparison between the warp's creator UUID string and the caller's
        // UUID string.
        if (!warp.creatorUuid().equals(playerUuid)) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_not_owner", "<red>You are not the owner of warp '{warp-name}'.")
                    .replace("{warp-name}", warp.warpName()))));
            return;
        }

        String invitedName = target.getName().getString();
        // Only adding notifies the target player. Removing deletes the invite silently on the
        // target's side, and the caller gets a confirmation either way.
        if (add) {
            warp.invitePlayer(target.getUUID().toString(), invitedName);
            target.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_received", "<green>{player} invited you to warp {warp-name}.")
                    .replace("{player}", player.getName().getString())
                    .replace("{warp-name}", warp.warpName()))));
        } else {
            // The warp's stored name is used here rather than the typed one, so the delete keys on
            // the same name that invitePlayer stored.
            WarpInviteRepository.removeInvite(warp.warpName(), target.getUUID().toString());
        }
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
            config.getString(add ? "messages.invite_add_success" : "messages.invite_remove_success",
                    add ? "<green>Invited {player} to warp {warp-name}." : "<green>Removed {player}'s invite to warp {warp-name}.")
                .replace("{player}", invitedName)
                .replace("{warp-name}", warp.warpName()))));
    }

    /**
     * Rejects the same last-found invite that accept would take, because both call
     * findPlayerPendingInvites and then getLast.
     */
    private void handleReject(ServerPlayer player) {
        String playerUuid = player.getUUID().toString();

        List<WarpInvite> allInvites = findPlayerPendingInvites(playerUuid);
        if (allInvites.isEmpty()) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_no_pending", "<red>You have no pending invites."))));
            return;
        }

        WarpInvite invite = allInvites.getLast();
        String warpName = invite.warpName();

        // Deleting this invite row is the whole effect of rejecting; the warp object itself is not
        // loaded or changed.
        WarpInviteRepository.removeInvite(warpName, playerUuid);
        
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
            config.getString("messages.invite_reject_success", "<green>Rejected invitation to warp {warp-name}.")
                .replace("{warp-name}", warpName))));
    }
    
    private void handleList(ServerPlayer player) {
        String playerUuid = player.getUUID().toString();
        
        List<WarpInvite> invites = findPlayerPendingInvites(playerUuid);
        if (invites.isEmpty()) {
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                config.getString("messages.invite_no_pending_list", "<gray>You have no pending invites."))));
            return;
        }
        
        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
            config.getString("messages.invite_list_header", "<green>=== Pending Invites ==="))));
        
        // The loop prints every invite found for the player, in the same order that accept and
        // reject use when picking the last one.
        for (WarpInvite invite : invites) {
            // Only a warp's creator can invite, so the inviter slot is filled from the creator;
            // both values are tag-escaped before formatting.
            String message = config.getString("messages.invite_list_format", "<gray>- {warp-name} from {inviter}")
                .replace("{warp-name}", MessageUtils.escapeTags(invite.warpName()))
                .replace("{inviter}", MessageUtils.escapeTags(WarpRepository.getByName(invite.warpName()).creator()));
            
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
        }
    }
    
    /**
     * Walks every warp name and uses isPlayerInvited as a filter before loading that warp's invite
     * list. From each list it keeps only the entries whose invited UUID equals the player's. It
     * returns an empty list when nothing matches, and the work grows with the total number of
     * warps.
     */
    private List<WarpInvite> findPlayerPendingInvites(String playerUuid) {
        List<WarpInvite> allInvites = new ArrayList<>();

        for (String warpName : WarpRepository.getAllNames()) {
            if (WarpInviteRepository.isPlayerInvited(warpName, playerUuid)) {
                List<WarpInvite> invites = WarpInviteRepository.getInvitedPlayers(warpName);
                for (WarpInvite invite : invites) {
                    if (invite.invitedUuid().equals(playerUuid)) {
                        allInvites.add(invite);
                    }
                }
            }
        }

        return allInvites;
    }

    /**
     * The UUID is read on the calling thread. The lookup, the ownership check and all deletions
     * then run inside one async task.
     */
    private void handleRevoke(ServerPlayer player, String warpName) {
        String playerUuid = player.getUUID().toString();
        
        CompletableFuture.runAsync(() -> {
            Warp warp = WarpRepository.getByName(warpName);
            
            if (warp == null) {
                player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                    config.getString("messages.warp_not_found", "<red>Warp '{warp-name}' not found!")
                        .replace("{warp-name}", warpName))));
                return;
            }
            
            if (!warp.creatorUuid().equals(playerUuid)) {
                player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                    config.getString("messages.invite_not_owner", "<red>You are not the owner of warp '{warp-name}'.")
                        .replace("{warp-name}", warpName))));
                return;
            }
            
            // Each invite for the warp is removed one call at a time, and the counter records how
            // many removeInvite calls were made for {count}.
            List<WarpInvite> invites = WarpInviteRepository.getInvitedPlayers(warpName);
            int revokedCount = 0;
            
            for (WarpInvite invite : invites) {
                WarpInviteRepository.removeInvite(warpName, invite.invitedUuid());
                revokedCount++;
            }
            
            // A warp with no invites takes the else branch and sends the no-pending message
            // instead of the success line.
            if (revokedCount > 0) {
                player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                    config.getString("messages.invite_revoke_success", "<green>Revoked all invites for warp {warp-name}.")
                        .replace("{warp-name}", warpName)
                        .replace("{count}", String.valueOf(revokedCount)))));
            } else {
                player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                    config.getString("messages.invite_no_pending", "<red>No pending invites for warp {warp-name}.")
                        .replace("{warp-name}", warpName))));
            }
        });
    }
}
