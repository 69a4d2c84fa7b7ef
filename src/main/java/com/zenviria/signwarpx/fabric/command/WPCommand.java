/*
 * Builds every /wp subcommand route on a cloud CommandManager and hands each parsed call to a
 * feature handler. The constructor stores the config and manager, creates the handlers, then
 * registers the routes, so each route's suggestions and handlers can rely on those fields. Each
 * handler reads typed arguments from the cloud context, fills in defaults for missing optional
 * ones, and calls a handler method. Some handlers take the String[] layout that buildArgs or an
 * array literal produces, with the subcommand name at index 0. Description text and the scroll
 * on/off switch are read from SWConfig only when the routes are built.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.WarpGuiProvider;
import com.zenviria.signwarpx.fabric.SignWarpXFabric;
import com.zenviria.util.core.MessageUtils;

import java.util.List;

import lombok.Getter;

import net.minecraft.commands.CommandSourceStack;

import org.incendo.cloud.CommandManager;
import org.incendo.cloud.description.Description;
import org.incendo.cloud.minecraft.extras.MinecraftHelp;
import org.incendo.cloud.parser.standard.IntegerParser;
import org.incendo.cloud.parser.standard.StringParser;
import org.incendo.cloud.suggestion.SuggestionProvider;
import org.jspecify.annotations.Nullable;

/**
 * WP command registration.
 * 
 * Registers all /wp subcommands with tab completion.
 */
public final class WPCommand {

    private final SWConfig config;
    /**
     * Comes from the wrapper; each register method adds its routes to this manager, and they all
     * share the "wp" root literal.
     */
    private final CommandManager<CommandSourceStack> manager;
    
    private final @Nullable TestCommandHandler testCommandHandler;
    private final FavoriteCommandHandler favoriteCommandHandler;
    private final InviteCommandHandler inviteCommandHandler;
    private final TradeCommandHandler tradeCommandHandler;
    /**
     * Exposed through a Lombok getter so code outside this class can reach the same handler
     * instance that the owned, history and list routes use.
     */
    @Getter private final WarpInfoCommandHandler warpInfoCommandHandler;
    private final AdminCommandHandler adminCommandHandler;
    private final ScrollCommandHandler scrollCommandHandler;
    /**
     * Answers /wp help queries against the routes registered on the same manager.
     */
    private final MinecraftHelp<CommandSourceStack> minecraftHelp;
    
    /**
     * @param warpTradeManager warp trade manager
     * @param warpNavigator warp navigator
     * @param scrollItemManager scroll item manager
     * @param scrollDailyLimitManager scroll daily limit manager
     */
    public WPCommand(SWConfig config,
            FabricCommandManagerWrapper commandManagerWrapper,
            WarpGuiProvider guiProvider,
            WarpGuiProvider playerGuiProvider,
            @Nullable Object warpTradeManager,
            @Nullable Object warpNavigator,
            @Nullable Object scrollItemManager,
            @Nullable Object scrollDailyLimitManager) {
        this.config = config;
        this.manager = commandManagerWrapper.getCommandManager();
        
        this.testCommandHandler = null;
        // Each handler is built once here and shared by every route that uses it; the untyped
        // manager objects are passed through as given, possibly null.
        this.favoriteCommandHandler = new FavoriteCommandHandler(config);
        this.inviteCommandHandler = new InviteCommandHandler(config);
        this.tradeCommandHandler = new TradeCommandHandler(config, warpTradeManager);
        this.warpInfoCommandHandler = new WarpInfoCommandHandler(config);
        this.adminCommandHandler = new AdminCommandHandler(config, guiProvider, playerGuiProvider, warpNavigator);
        this.scrollCommandHandler = new ScrollCommandHandler(config, scrollItemManager, scrollDailyLimitManager);
        this.minecraftHelp = commandManagerWrapper.getMinecraftHelp();
        
        // Must run last, because favoriteAddWarps and favoriteRemoveWarps receive
        // favoriteCommandHandler as a value at build time, and the scroll switch and descriptions
        // read config, so calling it earlier would capture null fields.
        registerCommands();
    }

    /**
     * Builds an args array from a subcommand literal and optional raw arguments.
     * Used by invite and trade handlers that expect String[] with subcommand as args[0].
     */
    private static String[] buildArgs(String literal, String rest) {
        // Null, empty or whitespace-only rest gives a one-element array, for example
        // buildArgs("trade", "  ") returns ["trade"].
        if (rest == null || rest.isBlank()) {
            return new String[] { literal };
        }
        // Trimming first stops a leading space from producing an empty first token; for example "
        // offer  Bob 5 " splits to ["offer", "Bob", "5"].
        String[] restParts = rest.trim().split("\\s+");
        // One slot more than the tokens, so the literal sits at index 0 and tokens shift right:
        // ["trade", "offer", "Bob", "5"].
        String[] result = new String[1 + restParts.length];
        result[0] = literal;
        System.arraycopy(restParts, 0, result, 1, restParts.length);
        return result;
    }
    
    /**
     * Each method registers separate routes under "wp"; registerScrollCommands adds nothing when
     * scroll is disabled in config.
     */
    private void registerCommands() {
        registerHelpCommand();
        registerGuiCommand();
        registerReloadCommand();
        registerVersionCommand();
        registerSetCommand();
        registerSetIconCommand();
        registerOwnedCommand();
        registerHistoryCommand();
        registerFavoriteCommands();
        registerInviteCommands();
        registerTradeCommands();
        registerNavigateCommands();
        registerTpCommand();
        registerListCommand();
        registerScrollCommands();
        registerTestCommands();
        registerClearCommands();
        registerGroupCommand();
        registerDebugCommand();
    }
    
    private void registerGroupCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal("group")
            .handler(ctx -> {
                var sender = ctx.sender();
                // Uses the configured message when present, otherwise the built-in text; either is
                // parsed as MiniMessage-style markup before being sent as a system message.
                String removeMsg = config.getString("messages.group_feature_removed",
                    "<red>The group functionality has been removed. Please use individual warp invitations instead (/wp invite).");
                sender.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(removeMsg)));
            })
            .build());
    }
    
    private void registerHelpCommand() {
        // The greedy parser takes the whole rest of the line, so "/wp help favorite add" passes
        // "favorite add" as one query, and no query passes "".
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.HELP.getLiteral())
            .optional("query", StringParser.greedyStringParser())
            .handler(ctx -> handleHelpCommand(ctx.sender(), ctx.<String>getOrDefault("query", "")))
            .build());
    }
    
    private void registerGuiCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.GUI.getLiteral())
            .permission(WPSubCommand.GUI.getPermission())
            .commandDescription(descFromMessages("messages.help_desc_gui", "Open warp management GUI"))
            .handler(ctx -> adminCommandHandler.handleGuiCommand(ctx.sender()))
            .build());
    }
    
    private void registerReloadCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.RELOAD.getLiteral())
            .permission(WPSubCommand.RELOAD.getPermission())
            .commandDescription(descFromMessages("messages.help_desc_reload", "Reload plugin configuration"))
            .handler(ctx -> adminCommandHandler.handleReloadCommand(ctx.sender()))
            .build());
    }
    
    private void registerVersionCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.VERSION.getLiteral())
            .permission(WPSubCommand.VERSION.getPermission())
            .commandDescription(descFromMessages("messages.help_desc_version", "Show plugin version info"))
            .handler(ctx -> adminCommandHandler.handleVersionCommand(ctx.sender()))
            .build());
    }
    
    private void registerSetCommand() {
        // Both arguments are single-word strings; visibility suggestions are only hints, so any
        // word reaches handleSetCommand for it to check.
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.SET.getLiteral())
            .required("visibility", StringParser.stringParser(),
                SuggestionProviderFactory.visibilityOptions())
            .required("name", StringParser.stringParser(),
                SuggestionProviderFactory.playerOwnedWarps(null))
            .commandDescription(descFromMessages("messages.help_desc_set", "Set warp visibility"))
            .handler(ctx -> adminCommandHandler.handleSetCommand(
                ctx.sender(),
                ctx.<String>get("visibility"),
                ctx.<String>get("name")
            ))
            .build());
    }
    
    private void registerSetIconCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.SETICON.getLiteral())
            .required("name", StringParser.stringParser(),
                SuggestionProviderFactory.playerOwnedWarps(null))
            .required("base64", StringParser.stringParser())
            .commandDescription(descFromMessages("messages.help_desc_seticon", "Set custom skull icon for warp"))
            .handler(ctx -> adminCommandHandler.handleSetIconCommand(
                ctx.sender(),
                ctx.<String>get("name"),
                ctx.<String>get("base64")
            ))
            .build());
    }
    
    /**
     * Both arguments are optional and positional, so a page can only be given after a target; for
     * example "/wp owned Steve 2".
     */
    private void registerOwnedCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.OWNED.getLiteral())
            .optional("target", StringParser.stringParser(),
                SuggestionProviderFactory.ownedTarget())
            .optional("page", IntegerParser.integerParser(1),
                SuggestionProvider.blockingStrings((c, i) -> List.of("1", "2", "3", "4", "5")))
            .commandDescription(descFromMessages("messages.help_desc_owned", "List your warps"))
            .handler(ctx -> {
                // A missing target arrives as null, which the handler receives as-is.
                String target = ctx.<String>getOrDefault("target", null);
                // integerParser(1) rejects values below 1 before the handler runs; a missing page
                // defaults to 1, and the "1" to "5" suggestions do not cap larger pages.
                int page = ctx.<Integer>getOrDefault("page", 1);
                warpInfoCommandHandler.handleMyWarpsCommand(ctx.sender(), target, page);
            })
            .build());
    }
    
    private void registerHistoryCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.HISTORY.getLiteral())
            .optional("target", StringParser.stringParser(),
                SuggestionProviderFactory.historyTarget())
            .commandDescription(descFromMessages("messages.help_desc_history", "View teleport history"))
            .handler(ctx -> {
                // Null means no target was typed; the handler decides whose history that shows.
                String target = ctx.<String>getOrDefault("target", null);
                warpInfoCommandHandler.handleHistoryCommand(ctx.sender(), target);
            })
            .build());
    }
    
    private void registerFavoriteCommands() {
        // Cloud builders return a new builder from each call, so base can be extended three times
        // with "add", "remove" and "list" without one branch changing another; all three share the
        // description.
        var base = manager.commandBuilder("wp")
            .literal(WPSubCommand.FAVORITE.getLiteral())
            .commandDescription(descFromMessages("messages.help_desc_favorite", "Manage favorite warps"));
        
        // Add and remove get different suggestion lists from the same handler but call one method,
        // with the action passed as a string; list passes a null warp.
        manager.command(base.literal("add")
            .required("warp", StringParser.stringParser(),
                    SuggestionProviderFactory.favoriteAddWarps(favoriteCommandHandler))
            .handler(ctx -> favoriteCommandHandler.handleFavoriteCommand(ctx.sender(), "add", ctx.<String>get("warp")))
            .build());
        
        manager.command(base.literal("remove")
            .required("warp", StringParser.stringParser(),
                    SuggestionProviderFactory.favoriteRemoveWarps(favoriteCommandHandler))
            .handler(ctx -> favoriteCommandHandler.handleFavoriteCommand(ctx.sender(), "remove", ctx.<String>get("warp")))
            .build());
        
        manager.command(base.literal("list")
            .handler(ctx -> favoriteCommandHandler.handleFavoriteCommand(ctx.sender(), "list", null))
            .build());
    }
    
    private void registerInviteCommands() {
        var base = manager.commandBuilder("wp")
            .literal(WPSubCommand.INVITE.getLiteral())
            .commandDescription(descFromMessages("messages.help_desc_invite", "Invite players to your private warp"));
        
        manager.command(base.literal("add")
            .required("player", StringParser.stringParser(),
                SuggestionProviderFactory.onlinePlayers())
            .optional("warp", StringParser.stringParser(),
                SuggestionProviderFactory.accessibleWarps())
            .handler(ctx -> {
                // Rebuilds the layout the invite handler expects; for player "Bob" and warp "home"
                // this gives ["invite", "add", "Bob", "home"], and without a warp ["invite",
                // "add", "Bob"]. Splitting on spaces keeps each value intact because both parsers
                // accept only single words.
                String[] args = buildArgs("invite", "add " + ctx.<String>get("player") + (ctx.contains("warp") ? " " + ctx.<String>get("warp") : ""));
                inviteCommandHandler.handleInviteCommand(ctx.sender(), args);
            })
            .build());
        
        manager.command(base.literal("remove")
            .required("player", StringParser.stringParser(),
                SuggestionProviderFactory.onlinePlayers())
            .optional("warp", StringParser.stringParser(),
                SuggestionProviderFactory.accessibleWarps())
            .handler(ctx -> {
                String[] args = buildArgs("invite", "remove " + ctx.<String>get("player") + (ctx.contains("warp") ? " " + ctx.<String>get("warp") : ""));
                inviteCommandHandler.handleInviteCommand(ctx.sender(), args);
            })
            .build());
        
        // Accept, reject and list take no arguments, so their arrays are written out directly in
        // the same "invite", action layout.
        manager.command(base.literal("accept")
            .handler(ctx -> inviteCommandHandler.handleInviteCommand(ctx.sender(), new String[] { "invite", "accept" }))
            .build());
        
        manager.command(base.literal("reject")
            .handler(ctx -> inviteCommandHandler.handleInviteCommand(ctx.sender(), new String[] { "invite", "reject" }))
            .build());
        
        manager.command(base.literal("list")
            .handler(ctx -> inviteCommandHandler.handleInviteCommand(ctx.sender(), new String[] { "invite", "list" }))
            .build());
        
        // Revoke takes exactly one warp, placed at index 2.
        manager.command(base.literal("revoke")
            .required("warp", StringParser.stringParser(),
                SuggestionProviderFactory.playerOwnedWarps(null))
            .handler(ctx -> inviteCommandHandler.handleInviteCommand(ctx.sender(), new String[] { "invite", "revoke", ctx.<String>get("warp") }))
            .build());
    }
    
    private void registerTradeCommands() {
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.TRADE.getLiteral())
            .optional("args", StringParser.greedyStringParser())
            .commandDescription(descFromMessages("messages.help_desc_trade", "Trade warps with other players"))
            .handler(ctx -> {
                // The greedy string holds everything after "trade", and buildArgs splits it into
                // words; "/wp trade offer Bob 5" becomes ["trade", "offer", "Bob", "5"], and a
                // bare "/wp trade" becomes ["trade"].
                String[] args = buildArgs("trade", ctx.<String>getOrDefault("args", ""));
                tradeCommandHandler.handleTradeCommand(ctx.sender(), args);
            })
            .build());
    }
    
    private void registerNavigateCommands() {
        var base = manager.commandBuilder("wp")
            .literal(WPSubCommand.NAVIGATE.getLiteral())
            .commandDescription(descFromMessages("messages.help_desc_navigate", "Start or stop navigation to a warp"));
        
        // Start suggests only warps in the sender's current world, but any single word is passed
        // on; start and stop use the same array layout, "navigate" followed by the action.
        manager.command(base.literal("start")
            .required("warp", StringParser.stringParser(),
                    SuggestionProviderFactory.accessibleWarpsInSameWorld())
            .handler(ctx -> adminCommandHandler.handleNavigateCommand(ctx.sender(), new String[] {
                "navigate", "start", ctx.<String>get("warp")
            }))
            .build());
        
        manager.command(base.literal("stop")
            .handler(ctx -> adminCommandHandler.handleNavigateCommand(ctx.sender(), new String[] {
                "navigate", "stop"
            }))
            .build());
    }
    
    private void registerTpCommand() {
        // The permission check is the builder's, so senders without the TP node never reach
        // handleWptCommand.
        manager.command(manager.commandBuilder("wp")
            .literal(WPSubCommand.TP.getLiteral())
            .permission(WPSubCommand.TP.getPermission())
            .required("warp", StringParser.stringParser(), SuggestionProviderFactory.allWarpNames())
            .commandDescription(descFromMessages("messages.help_desc_tp", "Admin teleport to warp directly"))
            .handler(ctx -> adminCommandHandler.handleWptCommand(ctx.sender(), ctx.<String>get("warp")))
            .build());
    }
    
    private void registerListCommand() {
        // The LIST permission is set on the shared base, so it applies to both the warps and
        // histories routes.
        var base = manager.commandBuilder("wp")
            .literal(WPSubCommand.LIST.getLiteral())
            .permission(WPSubCommand.LIST.getPermission());
        
        manager.command(base.literal("warps")
            .optional("filter", StringParser.stringParser(),
                SuggestionProviderFactory.visibilityOptions())
            .commandDescription(descFromMessages("messages.help_desc_list", "List all server warps"))
            .handler(ctx -> {
                // No filter gives null; visibility suggestions are hints, so other words also
                // reach the handler.
                String filter = ctx.<String>getOrDefault("filter", null);
                warpInfoCommandHandler.handleListAllWarpsCommand(ctx.sender(), filter);
            })
            .build());
        
        manager.command(base.literal("histories")
            .optional("page", IntegerParser.integerParser(1))
            .optional("timeRange", StringParser.stringParser(),
                SuggestionProvider.blockingStrings((c, i) -> List.of("7d", "24h", "30d", "all")))
            .commandDescription(descFromMessages("messages.help_desc_all_histories", "View all teleport histories (admin)"))
            .handler(ctx -> {
                // Page must be at least 1 and defaults to 1; timeRange defaults to "all" and is
                // passed on unchecked, so values other than the suggested "7d", "24h", "30d" and
                // "all" are left to the handler.
                int page = ctx.<Integer>getOrDefault("page", 1);
                String timeRange = ctx.<String>getOrDefault("timeRange", "all");
                warpInfoCommandHandler.handleAllHistoriesCommand(ctx.sender(), page, timeRange);
            })
            .build());
    }
    
    private void registerScrollCommands() {
        // Read once when the routes are built; with scroll.enabled false (default true), no /wp
        // scroll routes exist until they are registered again.
        if (!config.getBoolean("scroll.enabled", true)) {
            return;
        }
        
        var base = manager.commandBuilder("wp")
            .literal(WPSubCommand.SCROLL.getLiteral());
        
        manager.command(base.literal("info")
            .handler(ctx -> scrollCommandHandler.handleInfo(ctx.sender()))
            .build());
        
        // Info has no permission of its own, while reset and both give routes require
        // signwarp.admin.
        manager.command(base.literal("reset")
            .permission("signwarp.admin")
            .required("player", StringParser.stringParser(),
                SuggestionProviderFactory.onlinePlayers())
            .handler(ctx -> scrollCommandHandler.handleReset(ctx.sender(),
                ctx.<String>get("player")))
            .build());
        
        // "give blank" and "give bound" are separate two-literal routes; amount must be at least 1
        // and defaults to 1, for example "/wp scroll give blank Steve" gives one.
        manager.command(base.literal("give")
            .literal("blank")
            .permission("signwarp.admin")
            .required("player", StringParser.stringParser(),
                SuggestionProviderFactory.onlinePlayers())
            .optional("amount", IntegerParser.integerParser(1),
                SuggestionProviderFactory.scrollGiveAmounts())
            .handler(ctx -> scrollCommandHandler.handleGiveBlank(ctx.sender(),
                ctx.<String>get("player"), ctx.<Integer>getOrDefault("amount", 1)))
            .build());
        
        // Bound adds a required warp before the optional amount, so "/wp scroll give bound Steve
        // home 3" passes player "Steve", warp "home", amount 3.
        manager.command(base.literal("give")
            .literal("bound")
            .permission("signwarp.admin")
            .required("player", StringParser.stringParser(),
                SuggestionProviderFactory.onlinePlayers())
            .required("warp", StringParser.stringParser(),
                SuggestionProviderFactory.accessibleWarps())
            .optional("amount", IntegerParser.integerParser(1),
                SuggestionProviderFactory.scrollGiveAmounts())
            .handler(ctx -> scrollCommandHandler.handleGiveBound(ctx.sender(),
                ctx.<String>get("player"), ctx.<String>get("warp"),
                ctx.<Integer>getOrDefault("amount", 1)))
            .build());
    }
    
    private void registerTestCommands() {
        // No test commands are registered
    }
    
    private void registerClearCommands() {
        var base = manager.commandBuilder("wp")
            .literal(WPSubCommand.CLEAR.getLiteral())
            .permission(WPSubCommand.CLEAR.getPermission());
        
        manager.command(base.literal("warp")
            .optional("target", StringParser.greedyStringParser())
            .commandDescription(descFromMessages("messages.help_desc_clear_warp", "Clear warps (admin)"))
            .handler(ctx -> {
                // Unlike trade, the greedy target is not split; "/wp clear warp a b" passes
                // ["clear", "warp", "a b"], and no target passes the two-element array.
                String target = ctx.<String>getOrDefault("target", "");
                String[] args = target.isEmpty() ? new String[] { "clear", "warp" } 
                    : new String[] { "clear", "warp", target };
                adminCommandHandler.handleClearWarpCommand(ctx.sender(), args);
            })
            .build());
        
        manager.command(base.literal("histories")
            .optional("target", StringParser.greedyStringParser())
            .commandDescription(descFromMessages("messages.help_desc_clear_histories", "Clear teleport histories (admin)"))
            .handler(ctx -> {
                String target = ctx.<String>getOrDefault("target", "");
                // Same layout as the warp branch: the whole remaining text as one element at index
                // 2, or nothing when empty.
                String[] args = target.isEmpty() ? new String[] { "clear", "histories" }
                    : new String[] { "clear", "histories", target };
                adminCommandHandler.handleClearHistoriesCommand(ctx.sender(), args);
            })
            .build());
    }
    
    private void registerDebugCommand() {
        manager.command(manager.commandBuilder("wp")
            .literal("debug")
            .permission("signwarp.admin")
            .optional("action", StringParser.stringParser(),
                    SuggestionProvider.blockingStrings((c, i) -> List.of("on", "off", "status")))
            .handler(ctx -> {
                var sender = ctx.sender();
                // A missing action defaults to "status".
                String action = ctx.<String>getOrDefault("action", "status");
                
                // Lowercasing makes matching case-insensitive, so "ENABLE" selects the enabled
                // reply; each branch only picks the reply text, and any word outside the listed
                // synonyms gets the usage line.
                String msg = switch (action.toLowerCase()) {
                    case "on", "true", "enable" -> {
                        yield "<green>Debug mode enabled (no backend configured)";
                    }
                    case "off", "false", "disable" -> {
                        yield "<red>Debug mode disabled";
                    }
                    case "status" -> {
                        yield "<yellow>Debug status: <gray>no backend";
                    }
                    default -> "<red>Usage: /wp debug <on|off|status>";
                };

                sender.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(msg)));
            })
            .build());
    }

    // ====================== Helper Methods ======================
    
    private Description descFromMessages(String key, String fallback) {
        // The text is read once when the route is built, so the description shown in help stays as
        // it was at registration.
        String text = config.getString(key, fallback);
        return Description.of(text);
    }
    
    private void handleHelpCommand(CommandSourceStack sender, String query) {
        // Null and blank both become "", and other input is trimmed, so the help query is never
        // null.
        String trimmedQuery = (query == null || query.isBlank()) ? "" : query.trim();
        minecraftHelp.queryCommands(trimmedQuery, sender);
    }
    
    // ====================== External Setters ======================
    
    public void setWarpNavigator(@Nullable Object warpNavigator) {
        // Forwards to the admin handler, which lets a navigator supplied after construction
        // replace the one passed to the constructor.
        adminCommandHandler.setWarpNavigator(warpNavigator);
    }
    
    /**
     * Forwards the plugin instance to the admin handler after construction.
     */
    public void setSignWarpX(SignWarpXFabric signWarpX) {
        adminCommandHandler.setSignWarpX(signWarpX);
    }
    
    // ====================== Cleanup ======================
    
    public void cleanupAllTestTasks() {
        // Guarded because the field is nullable.
        if (testCommandHandler != null) {
            testCommandHandler.cleanupAllTestTasks();
        }
    }
    
    public void cleanupAllListTasks() {
        if (warpInfoCommandHandler != null) {
            warpInfoCommandHandler.cleanupAllListTasks();
        }
    }

}
