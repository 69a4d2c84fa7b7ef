/*
 * Each handler first checks that the manager it needs is present, then finds the target player,
 * acts, and replies through sendConfigMessage. sendConfigMessage takes the configured text, or the
 * built-in default, fills in the placeholders and sends the parsed result. Both managers arrive as
 * plain Object and are narrowed once in the constructor. A missing manager, an unknown player or
 * an unknown warp each end the command after one message.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.event.FabricScrollDailyLimitManager;
import com.zenviria.signwarpx.fabric.event.FabricScrollItemManager;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.minecraft.LuckPermsUtils;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Handles the /wp scroll subcommands: the sender's daily usage and held scroll, resetting a
 * player's daily usage, and giving blank or bound scrolls.
 */
public class ScrollCommandHandler {

    private final SWConfig config;
    private final @Nullable FabricScrollItemManager scrollItemManager;
    private final @Nullable FabricScrollDailyLimitManager scrollDailyLimitManager;

    public ScrollCommandHandler(@NonNull SWConfig config, @Nullable Object scrollItemManager,
                                @Nullable Object scrollDailyLimitManager) {
        this.config = config;
        // Anything that is not the expected manager, including null, is stored as null, and the
        // commands then report that scrolls are not available.
        this.scrollItemManager = scrollItemManager instanceof FabricScrollItemManager m ? m : null;
        this.scrollDailyLimitManager = scrollDailyLimitManager instanceof FabricScrollDailyLimitManager m ? m : null;
    }

    /**
     * Shows the sender's scroll uses today (-1 as limit means unlimited) and the warp and uses
     * left of the scroll in the main hand.
     */
    public void handleInfo(CommandSourceStack source) {
        // Null when the source is not a player, such as the console.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            sendConfigMessage(source, "messages.player_only_command",
                "<red>This command can only be run by a player!");
            return;
        }
        if (scrollItemManager == null || scrollDailyLimitManager == null) {
            sendConfigMessage(source, "messages.scroll.not_available", "<red>Scrolls are not available.");
            return;
        }

        UUID playerId = player.getUUID();
        // The limit is looked up for each player; a negative value means no limit, and then
        // remaining uses are not asked for.
        int limit = LuckPermsUtils.getScrollDailyLimit(player, config);
        int used = scrollDailyLimitManager.getUsedCount(playerId);
        if (limit < 0) {
            sendConfigMessage(source, "messages.scroll.info_usage_unlimited",
                "<yellow>Scroll uses today: <white>{used} <gray>(unlimited)",
                "{used}", String.valueOf(used));
        } else {
            int remaining = scrollDailyLimitManager.getRemainingUses(playerId, limit);
            sendConfigMessage(source, "messages.scroll.info_usage",
                "<yellow>Scroll uses today: <white>{used}<gray>/<white>{limit} <gray>| <green>{remaining} remaining",
                "{used}", String.valueOf(used), "{limit}", String.valueOf(limit),
                "{remaining}", String.valueOf(remaining));
        }

        ItemStack held = player.getMainHandItem();
        // A bound scroll is checked before a blank one. If the main hand holds neither, only the
        // usage line is sent.
        if (scrollItemManager.isBoundScroll(held)) {
            String warpName = scrollItemManager.getScrollWarpName(held);
            // Tags in the warp name are escaped so the name shows as plain text instead of being
            // read as formatting.
            sendConfigMessage(source, "messages.scroll.info_held",
                "<yellow>Held scroll: <white>{warp} <gray>({uses} uses left)",
                "{warp}", MessageUtils.escapeTags(warpName != null ? warpName : ""),
                "{uses}", String.valueOf(scrollItemManager.getScrollUsesRemaining(held)));
        } else if (scrollItemManager.isBlankScroll(held)) {
            sendConfigMessage(source, "messages.scroll.info_held_blank", "<yellow>Held scroll: <gray>blank (not bound)");
        }
    }

    /**
     * Clears today's scroll uses of an online player.
     */
    public void handleReset(CommandSourceStack source, String playerName) {
        if (scrollDailyLimitManager == null) {
            sendConfigMessage(source, "messages.scroll.not_available", "<red>Scrolls are not available.");
            return;
        }
        ServerPlayer target = findOnlinePlayer(source, playerName);
        // findOnlinePlayer has already sent the not-found message, so nothing more is said.
        if (target == null) return;

        // Resets by UUID, the same key that handleInfo reads the counts by.
        scrollDailyLimitManager.resetPlayer(target.getUUID());
        sendConfigMessage(source, "messages.scroll.reset_success",
            "<green>Reset today's scroll uses of {player}.", "{player}", target.getGameProfile().name());
    }

    public void handleGiveBlank(CommandSourceStack source, String playerName, int amount) {
        if (scrollItemManager == null) {
            sendConfigMessage(source, "messages.scroll.not_available", "<red>Scrolls are not available.");
            return;
        }
        ServerPlayer target = findOnlinePlayer(source, playerName);
        if (target == null) return;

        // One template stack; giveScrolls copies it once per scroll.
        ItemStack scroll = scrollItemManager.createBlankScroll();
        // Null means scrolls are switched off in the config.
        if (scroll == null) {
            sendConfigMessage(source, "messages.scroll.not_available", "<red>Scrolls are not available.");
            return;
        }
        // With an amount of 0 or less the loop gives nothing, but the success message below is
        // still sent.
        giveScrolls(target, scroll, amount);
        sendConfigMessage(source, "messages.scroll.give_blank_success",
            "<green>Gave {amount} blank scroll(s) to {player}.",
            "{amount}", String.valueOf(amount), "{player}", target.getGameProfile().name());
    }

    /**
     * Gives scrolls bound to an existing warp; the warp's stored name is written on the scroll.
     */
    public void handleGiveBound(CommandSourceStack source, String playerName, String warpName, int amount) {
        if (scrollItemManager == null) {
            sendConfigMessage(source, "messages.scroll.not_available", "<red>Scrolls are not available.");
            return;
        }
        ServerPlayer target = findOnlinePlayer(source, playerName);
        if (target == null) return;

        Warp warp = WarpRepository.getByName(warpName);
        // The reply uses the warp_not_found text with the typed name escaped under {warp-name}.
        if (warp == null) {
            sendConfigMessage(source, "messages.warp_not_found",
                "<red>The specified warp does not exist!", "{warp-name}", MessageUtils.escapeTags(warpName));
            return;
        }

        ItemStack scroll = scrollItemManager.createBoundScroll(warp.getName());
        if (scroll == null) {
            sendConfigMessage(source, "messages.scroll.not_available", "<red>Scrolls are not available.");
            return;
        }
        giveScrolls(target, scroll, amount);
        sendConfigMessage(source, "messages.scroll.give_bound_success",
            "<green>Gave {amount} scroll(s) bound to {warp} to {player}.",
            "{amount}", String.valueOf(amount), "{warp}", MessageUtils.escapeTags(warp.getName()),
            "{player}", target.getGameProfile().name());
    }

    /**
     * Adds the scrolls one by one, so they stack as far as the item allows; what does not fit is
     * dropped at the player.
     */
    private void giveScrolls(ServerPlayer target, ItemStack scroll, int amount) {
        for (int i = 0; i < amount; i++) {
            // Each copy is set to a count of 1, so the template's own count does not matter. An
            // amount of 16 makes 16 separate adds.
            ItemStack one = scroll.copy();
            one.setCount(1);
            // add returns false when the stack does not fit. With a single item it either goes in
            // whole or is dropped whole at the player.
            if (!target.getInventory().add(one)) {
                target.drop(one, false);
            }
        }
    }

    private @Nullable ServerPlayer findOnlinePlayer(CommandSourceStack source, String playerName) {
        // An exact name lookup among online players, on the server stored by
        // SuggestionProviderFactory.setServer.
        ServerPlayer target = SuggestionProviderFactory.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            sendConfigMessage(source, "messages.player_not_found",
                "<red>Player {player} was not found.", "{player}", MessageUtils.escapeTags(playerName));
        }
        return target;
    }

    /**
     * The replacements are read as pairs of placeholder and value.
     */
    private void sendConfigMessage(CommandSourceStack source, String configKey, String defaultMessage,
                                   String... replacements) {
        String message = config.getString(configKey, defaultMessage);
        // getString can still return null, so the default is used here again.
        if (message == null) {
            message = defaultMessage;
        }
        // Pairs are applied in order, and an odd last element is skipped because the loop stops at
        // length - 1; with five elements, i is 0 and 2. A value that contains a later placeholder
        // is replaced as well.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        source.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }
}
