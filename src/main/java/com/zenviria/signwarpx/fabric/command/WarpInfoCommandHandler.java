/*
 * Answers four chat commands that report warps and teleport history to the player who ran them,
 * reading from WarpRepository, WarpQueryRepository and TeleportHistory, mostly inside async tasks,
 * and sending tag strings that MessageUtils parses into chat components. The full server list is
 * sent in timed batches whose cancel flags live in a static map keyed by player UUID, so a new
 * list request, a per-player cancel or cleanupAllListTasks stops batches that have not yet run.
 * Owned warps and all-history views are paged ten entries at a time and end with a clickable bar
 * whose links rerun the same command for another page. Message text comes from SWConfig keys with
 * built-in defaults, and placeholders are filled by plain string replacement, with names passed
 * through MessageUtils.escapeTags.
 */
package com.zenviria.signwarpx.fabric.command;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.WorldUtils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;

import net.kyori.adventure.text.Component;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;

/**
 * Warp information query command handler for Fabric.
 *
 * <p>Handles the following commands:
 * <ul>
 *   <li>/wp list [public|private] - List all warps with optional filtering</li>
 *   <li>/wp owned [target] [page] - List player's warps with pagination</li>
 *   <li>/wp history [player/warp] - Show unified teleport history</li>
 *   <li>/wp list histories [page] [time] - List all teleport histories with pagination</li>
 * </ul>
 */
public class WarpInfoCommandHandler {

    // ==================== Constants ====================

    private final SWConfig config;

    /**
     * Page size for /wp owned and /wp list histories; with this value page 1 holds entries 1-10,
     * page 2 entries 11-20, and so on.
     */
    private static final int ITEMS_PER_PAGE = 10;
    /**
     * Number of page links shown on each side of the current page, so the bar aims for 2 * 2 + 1 =
     * 5 numbered links.
     */
    private static final int PAGE_NAV_WINDOW = 2;
    /**
     * Entries sent per scheduled batch by /wp list; 450 warps become three batches of 200, 200 and
     * 50.
     */
    private static final int LIST_BATCH_SIZE = 200;
    /**
     * Spacing factor for batch delays: batch n, counted from zero, is scheduled at (n + 1) * this
     * * 50, giving 100, 200 and 300 for the first three batches.
     */
    private static final int LIST_BATCH_DELAY = 2;
    /**
     * Fixed entry layout for /wp list; unlike the owned list it is not read from config, and
     * buildWarpEntryComponent fills each of its placeholders.
     */
    private static final String WARP_LIST_ENTRY_FORMAT =
        "<white>{index}. <aqua>{warp-name} <gray>({visibility}) - <yellow>{world} <gray>({x}, {y}, {z})";

    /**
     * One cancel flag per player with a running /wp list, shared by every handler instance because
     * it is static; the async task puts the flag, each scheduled batch reads it, and the last
     * batch or a cancel call removes it.
     */
    private static final Map<UUID, AtomicBoolean> batchCancelledFlags = new ConcurrentHashMap<>();

    /**
     * The config supplies every message template and world display name used by the handlers
     * below.
     */
    public WarpInfoCommandHandler(@NonNull SWConfig config) {
        this.config = config;
    }

    // ==================== Inner Types ====================

    private record PageCommandArgs(String targetPlayerName, String targetPlayerUuid, int page, boolean isViewingOthers) {}

    // ==================== Task Cancellation ====================

    /**
     * Cancels an ongoing list batch task for the specified player.
     *
     * @param playerUuid player's UUID
     */
    public static void cancelListTaskByPlayer(UUID playerUuid) {
        // Removing before setting means the map no longer holds the flag, while batches already
        // scheduled still hold it and see true on their next check.
        AtomicBoolean flag = batchCancelledFlags.remove(playerUuid);
        // A player with no entry has nothing running, so a missing flag is simply ignored.
        if (flag != null) {
            flag.set(true);
        }
    }

    /**
     * Cancels an ongoing list batch task for the specified player.
     *
     * @param playerUuid player's UUID
     */
    public void cancelListTask(UUID playerUuid) {
        // Delegates to the static version, so both forms act on the same static map.
        cancelListTaskByPlayer(playerUuid);
    }

    /**
     * Cancels all active batch tasks.
     */
    public void cleanupAllListTasks() {
        // Iterates a copy of the keys, since each cancel removes its own entry from the map.
        for (UUID uuid : new ArrayList<>(batchCancelledFlags.keySet())) {
            cancelListTaskByPlayer(uuid);
        }
        // Also drops any entry added after the key copy was taken, leaving the map empty.
        batchCancelledFlags.clear();
    }

    // ==================== Public Commands ====================

    /**
     * Handles /wp list [public|private] command.
     */
    public void handleListAllWarpsCommand(CommandSourceStack source, String filter) {
        // getPlayer returns null for sources that are not players, such as the server console, and
        // those are turned away below.
        ServerPlayer player = source.getPlayer();

        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by a player.");
            return;
        }

        // Check permissions (OP can view all warps)
        if (!PermissionUtils.isOpOrAdmin(player)) {
            // Only users with permission can view warp list
            sendMessage(source, "<red>Insufficient permissions!");
            return;
        }

        // Parse filter parameter (null means show all)
        String filterKey = null;
        // A null or empty filter leaves filterKey null, which means every warp is shown.
        if (filter != null && !filter.isEmpty()) {
            // The accepted filter words come from config and are compared ignoring case, then
            // mapped to the fixed keys "public" and "private" used inside the task; with the
            // defaults, "PUBLIC" selects public warps.
            String cmdPublic = config.getString("messages.command_visibility_public", "public");
            String cmdPrivate = config.getString("messages.command_visibility_private", "private");

            if (filter.equalsIgnoreCase(cmdPublic)) {
                filterKey = "public";
            } else if (filter.equalsIgnoreCase(cmdPrivate)) {
                filterKey = "private";
            } else {
                // Any other non-empty word only shows the usage message; no task is started and no
                // earlier run is cancelled.
                sendConfigMessage(source, "messages.list_usage",
                    "<red>Usage: /wp list [public|private]");
                return;
            }
        }

        final UUID playerUUID = player.getUUID();
        // Stops batches of an earlier /wp list by the same player before a new run starts, so two
        // lists are not interleaved in chat.
        cancelListTaskByPlayer(playerUUID);

        // Send loading message
        String loadingMsg = config.getString("messages.list_loading", "<gray>Loading server warps...");
        sendMessage(player, loadingMsg);

        // Cache config values
        final Map<String, String> worldDisplayNames = WorldUtils.getAllDisplayNames(config);

        final String visibilityPrivate = config.getString("messages.visibility_private", "Private");
        final String visibilityPublic = config.getString("messages.visibility_public", "Public");

        final String noWarpsMsgAll = config.getString("messages.list_no_warps", "<gray>There are no warps on the server.");
        final String noWarpsMsgPrivate = config.getString("messages.list_no_warps_private", "<gray>There are no private warps on the server.");
        final String noWarpsMsgPublic = config.getString("messages.list_no_warps_public", "<gray>There are no public warps on the server.");
        final String filterDisplayAll = config.getString("messages.list_filter_all", "All");
        final String filterDisplayPrivate = config.getString("messages.list_filter_private", "Private");
        final String filterDisplayPublic = config.getString("messages.list_filter_public", "Public");

        final String headerTemplate = config.getString("messages.list_header",
            "<green>=== Server Warp List (Filter: {filter}) ===");
        final String footerTemplate = config.getString("messages.list_footer", "<gray>Showing {count} warps, total {total}");

        // A final copy is needed because the lambda cannot capture filterKey, which is assigned
        // more than once.
        final String effectiveFilter = filterKey;
        SchedulingUtils.runAsync(() -> {
            // The full list is kept alongside the filtered one: its size is the footer's total,
            // while the filtered size is the shown count.
            List<Warp> allWarps = WarpRepository.getAll();
            List<Warp> filteredWarps;
            if (effectiveFilter == null) {
                filteredWarps = allWarps;
            } else if ("private".equals(effectiveFilter)) {
                filteredWarps = allWarps.stream().filter(Warp::isPrivate).toList();
            } else {
                filteredWarps = allWarps.stream().filter(w -> !w.isPrivate()).toList();
            }
            final int totalWarps = filteredWarps.size();

            // An empty result sends only the matching no-warps message; no header, footer or
            // cancel flag is created.
            if (totalWarps == 0) {
                String noWarpsMsg;
                if (effectiveFilter == null) {
                    noWarpsMsg = noWarpsMsgAll;
                } else if ("private".equals(effectiveFilter)) {
                    noWarpsMsg = noWarpsMsgPrivate;
                } else {
                    noWarpsMsg = noWarpsMsgPublic;
                }
                String finalNoWarpsMsg = noWarpsMsg;

                // The message is handed to the scheduler with zero delay instead of being sent
                // from inside the async task.
                SchedulingUtils.runTaskLater(
                    () -> sendMessage(player, finalNoWarpsMsg), 0L);
                return;
            }

            // Counts batches, not chat pages: 450 warps give ceil(450 / 200.0) = 3.
            int totalPages = (int) Math.ceil(totalWarps / (double) LIST_BATCH_SIZE);
            String filterDisplay;
            if (effectiveFilter == null) {
                filterDisplay = filterDisplayAll;
            } else if ("private".equals(effectiveFilter)) {
                filterDisplay = filterDisplayPrivate;
            } else {
                filterDisplay = filterDisplayPublic;
            }
            final String finalHeaderMsg = headerTemplate.replace("{filter}", filterDisplay);
            final int totalAllWarps = allWarps.size();

            // A fresh flag for this run; if the player starts another list, cancelListTaskByPlayer
            // sets this one to true before the new flag replaces it.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            // put replaces any flag left for this player, while batches of an older run keep their
            // own captured flag.
            batchCancelledFlags.put(playerUUID, cancelled);

            // Send header
            SchedulingUtils.runTaskLater(
                () -> sendMessage(player, finalHeaderMsg), 0L);

            // Schedule batch sending
            for (int i = 0; i < totalPages; i++) {
                final int currentBatch = i;
                final int startIndex = currentBatch * LIST_BATCH_SIZE;
                final int endIndex = Math.min(startIndex + LIST_BATCH_SIZE, totalWarps);

                // The delay grows with the batch number so batches go out in order and spaced
                // apart; the header, at delay 0, is scheduled ahead of the first batch at 100.
                long delayTicks = (currentBatch + 1) * LIST_BATCH_DELAY * 50L;

                SchedulingUtils.runTaskLater(() -> {
                    // A cancelled run skips the whole batch, including the footer when this is the
                    // last one.
                    if (cancelled.get()) {
                        return;
                    }

                    // j indexes the filtered list, so numbering continues across batches: the
                    // first entry of the second batch is shown as 201.
                    for (int j = startIndex; j < endIndex; j++) {
                        Warp warp = filteredWarps.get(j);
                        Component entry = buildWarpEntryComponent(
                            warp, j,
                            visibilityPrivate, visibilityPublic,
                            worldDisplayNames);
                        player.sendSystemMessage(MessageUtils.toNativeComponent(entry));
                    }

                    // Only the final batch sends the footer and drops the map entry; count is the
                    // filtered size and total the unfiltered size, for example "Showing 12 warps,
                    // total 40" with the private filter.
                    if (currentBatch == totalPages - 1) {
                        String footerMsg = footerTemplate
                            .replace("{count}", String.valueOf(totalWarps))
                            .replace("{total}", String.valueOf(totalAllWarps));
                        sendMessage(player, footerMsg);

                        batchCancelledFlags.remove(playerUUID);
                    }
                }, delayTicks);
            }
        });
    }

    /**
     * Builds a warp list entry component.
     */
    private Component buildWarpEntryComponent(
            Warp warp,
            int index,
            String visibilityPrivate,
            String visibilityPublic,
            Map<String, String> worldDisplayNames) {
        // An empty world name shows as "Unknown World", and a name with no configured display name
        // is shown as is.
        String worldKey = warp.location().worldName();
        String worldName = !worldKey.isEmpty()
            ? worldDisplayNames.getOrDefault(worldKey, worldKey)
            : "Unknown World";
        String visibility = warp.isPrivate() ? visibilityPrivate : visibilityPublic;

        // Rounded down to the sign's block, so -3.5 shows as -4 and 3.5 shows as 3.
        int x = (int) Math.floor(warp.location().x());
        int y = (int) Math.floor(warp.location().y());
        int z = (int) Math.floor(warp.location().z());

        // index is zero-based, so the first entry prints as 1; only the warp name is escaped, so
        // tags inside it show as text while the other values are inserted as given.
        String entry = WARP_LIST_ENTRY_FORMAT
            .replace("{index}", String.valueOf(index + 1))
            .replace("{warp-name}", MessageUtils.escapeTags(warp.getName()))
            .replace("{visibility}", visibility)
            .replace("{world}", worldName)
            .replace("{x}", String.valueOf(x))
            .replace("{y}", String.valueOf(y))
            .replace("{z}", String.valueOf(z));

        return MessageUtils.parseMessage(entry);
    }

    /**
     * Handles /wp owned [target] [page] command.
     */
    public void handleMyWarpsCommand(CommandSourceStack source, String target, int page) {
        ServerPlayer player = source.getPlayer();

        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by the player.");
            return;
        }

        // A null result means an error was already sent to the player, so the handler stops here.
        PageCommandArgs parsedArgs = parseOwnedCommandArgs(player, target, page);
        if (parsedArgs == null) {
            return;
        }

        final String targetPlayerName = parsedArgs.targetPlayerName;
        // The UUID is null only when an admin named a player who is not online; it is then
        // resolved inside the task from warp creator names.
        String targetPlayerUuid = parsedArgs.targetPlayerUuid;
        final int requestedPage = parsedArgs.page;
        final boolean isViewingOthers = parsedArgs.isViewingOthers;

        // Cache config values for performance
        final String warpListFormat = config.getString("messages.warp_list_format",
            "<white>{index}. <aqua>{warp-name} <gray>({visibility}) - <yellow>{world} <gray>({x}, {y}, {z})");

        // Visibility labels are read once here and reused for every entry on the page.
        final String visibilityPrivate = config.getString("messages.visibility_private", "Private");
        final String visibilityPublic = config.getString("messages.visibility_public", "Public");

        // Query player's warps
        CompletableFuture.runAsync(() -> {
            String resolvedUuid = targetPlayerUuid;
            // For the caller's own list the UUID is always known; for others, an offline player
            // who has created no warp cannot be resolved and gets the not-found message.
            if (resolvedUuid == null && isViewingOthers) {
                resolvedUuid = getPlayerUuidByName(targetPlayerName);
                if (resolvedUuid == null) {
                    sendConfigMessage(source, "messages.player_not_found_or_no_warps",
                        "<red>Player '{player}' not found or has no warps.",
                        "{player}", MessageUtils.escapeTags(targetPlayerName));
                    return;
                }
            }

            List<Warp> playerWarps = WarpQueryRepository.getPlayerWarps(resolvedUuid);
            int totalWarps = playerWarps.size();

            if (playerWarps.isEmpty()) {
                String noWarpsMsg;
                if (isViewingOthers) {
                    noWarpsMsg = config.getString("messages.no_warps_owned_others",
                        "<gray>{player} has no warps.")
                        .replace("{player}", MessageUtils.escapeTags(targetPlayerName));
                } else {
                    noWarpsMsg = config.getString("messages.no_warps_owned_self",
                        "<gray>You have no warps.");
                }
                player.sendSystemMessage(
                    MessageUtils.toNativeComponent(MessageUtils.parseMessage(noWarpsMsg))
                );
                return;
            }

            // playerWarps is non-empty here, so totalPages is at least 1; 23 warps give ceil(23 /
            // 10.0) = 3 pages.
            int totalPages = (int) Math.ceil(totalWarps / (double) ITEMS_PER_PAGE);
            // An out-of-range request is clamped: asking for page 7 of 3 shows page 3, and the max
            // keeps the low end at 1.
            int currentPage = Math.min(requestedPage, totalPages);
            currentPage = Math.max(1, currentPage);

            // Page 3 of 23 warps covers indices 20 to 22, with endIndex cut to the list size.
            int startIndex = (currentPage - 1) * ITEMS_PER_PAGE;
            int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, totalWarps);

            // Build page components
            final List<Component> pageComponents = new ObjectArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
                // Passing the absolute index i keeps numbering continuous across pages: the first
                // entry of page 2 is numbered 11.
                String formattedMsg = formatWarpListEntryFast(
                    playerWarps.get(i), i, warpListFormat,
                    visibilityPrivate, visibilityPublic);
                pageComponents.add(MessageUtils.parseMessage(formattedMsg));
            }

            // Build pagination bar
            final Component paginationComponent = buildPaginationComponent(
                targetPlayerName,
                currentPage,
                totalPages,
                isViewingOthers);

            // The header for another player's list names that player as typed, escaped, while the
            // caller's own list uses a separate template without a name.
            final String headerMsg = isViewingOthers
                ? config.getString("messages.pagination_header_others",
                    "<green>=== {player}'s Warps <gray>(Page {page}/{total}) ===")
                    .replace("{player}", MessageUtils.escapeTags(targetPlayerName))
                    .replace("{page}", String.valueOf(currentPage))
                    .replace("{total}", String.valueOf(totalPages))
                : config.getString("messages.pagination_header_self",
                    "<green>=== Your Warps <gray>(Page {page}/{total}) ===")
                    .replace("{page}", String.valueOf(currentPage))
                    .replace("{total}", String.valueOf(totalPages));

            // Send all messages
            player.sendSystemMessage(
                MessageUtils.toNativeComponent(MessageUtils.parseMessage(headerMsg))
            );

            for (Component component : pageComponents) {
                player.sendSystemMessage(MessageUtils.toNativeComponent(component));
            }

            player.sendSystemMessage(
                MessageUtils.toNativeComponent(paginationComponent)
            );
        });
    }

    // ==================== Private Helpers ====================

    /**
     * Parses arguments for /wp owned [target] [page] command.
     */
    private PageCommandArgs parseOwnedCommandArgs(ServerPlayer player, String target, int page) {
        // Defaults describe the caller viewing their own warps at the requested page.
        String targetPlayerName = player.getName().getString();
        String targetPlayerUuid = player.getUUID().toString();
        int requestedPage = page;
        boolean isViewingOthers = false;

        // A null or empty target keeps the defaults, so only the page argument counts.
        if (target != null && !target.isEmpty()) {
            boolean isAdmin = PermissionUtils.isOpOrAdmin(player);

            // Try to parse as page number first
            Integer parsedPage = tryParsePageNumber(target);

            // A numeric target is a page of the caller's own list, so "/wp owned 3" pages even
            // when a player named "3" exists.
            if (parsedPage != null) {
                // Parsed as page number
                requestedPage = parsedPage;
            } else {
                // Cannot parse as number, treat as player name
                if (!isAdmin) {
                    // Non-admin players cannot view other players' warp lists
                    sendConfigMessage(player, "messages.invalid_page_number",
                        "<red>Invalid page number: '{page}'.",
                        "{page}", MessageUtils.escapeTags(target));
                    // A non-admin with a non-numeric target gets the invalid page message and the
                    // command stops.
                    return null;
                }

                // Admins with a non-numeric target view that player's warps, and the name is kept
                // exactly as typed.
                targetPlayerName = target;
                isViewingOthers = true;

                // Try to find online player UUID
                ServerPlayer targetPlayer = SuggestionProviderFactory.getServer()
                    .getPlayerList().getPlayerByName(targetPlayerName);
                // An offline target leaves the UUID null for the later lookup by name.
                targetPlayerUuid = targetPlayer != null
                    ? targetPlayer.getUUID().toString()
                    : null;
            }
        }

        return new PageCommandArgs(targetPlayerName, targetPlayerUuid, requestedPage, isViewingOthers);
    }

    /**
     * Attempts to parse a value as a page number.
     */
    private Integer tryParsePageNumber(String arg) {
        // Parsing as a double accepts forms like "2.7" or "1e1"; the value is floored and raised
        // to at least 1, so "2.7" gives 2 while "-3" and "0" give 1.
        try {
            double value = Double.parseDouble(arg);
            int page = (int) Math.floor(value);
            return Math.max(1, page);
        } catch (NumberFormatException e) {
            // null tells the caller the argument is not a number, which it then treats as a player
            // name.
            return null;
        }
    }

    /**
     * Builds an interactive pagination navigation bar for owned warps.
     */
    private Component buildPaginationComponent(
            String targetPlayerName,
            int currentPage,
            int totalPages,
            boolean isViewingOthers) {
        String firstLabel = config.getString("messages.pagination_first", "<aqua>[First]</aqua>");
        // The builder gives each page its /wp owned link, with or without the target name.
        return buildPaginationComponentInternal(
            currentPage, totalPages, firstLabel,
            page -> buildOwnedCommand(targetPlayerName, page, isViewingOthers));
    }

    /**
     * Builds an interactive pagination navigation bar for all histories.
     */
    private Component buildAllHistoriesPaginationComponent(int currentPage, int totalPages, String timeRange) {
        String firstLabel = config.getString("messages.pagination_first", "<aqua>[First]</aqua>");
        // Links keep the current time range, so paging preserves the filter, for example "/wp list
        // histories 2 7d".
        return buildPaginationComponentInternal(
            currentPage, totalPages, firstLabel,
            page -> "/wp list histories " + page + " " + timeRange);
    }

    /**
     * Internal method to build pagination navigation bar with customizable command generation.
     */
    private Component buildPaginationComponentInternal(
            int currentPage, int totalPages, String firstLabel,
            IntFunction<String> commandBuilder) {
        String currentLabelTemplate = config.getString("messages.pagination_current",
            "<yellow>{page}</yellow>");
        String pageLabelTemplate = config.getString("messages.pagination_page",
            "<gray>{page}</gray>");

        StringBuilder navigationBuilder = new StringBuilder();

        // First page
        if (currentPage > 1) {
            // Page 1 gets a click link only when the viewer is not already on it; otherwise the
            // label is plain text.
            String cmd = commandBuilder.apply(1);
            // The command is wrapped in single quotes inside the click tag.
            navigationBuilder.append("<click:run_command:'")
                .append(cmd)
                .append("'>")
                .append(firstLabel)
                .append("</click>");
        } else {
            navigationBuilder.append(firstLabel);
        }
        navigationBuilder.append(" ");

        // Calculate page range to display
        int startPage = Math.max(1, currentPage - PAGE_NAV_WINDOW);
        // Starts with up to two pages on each side of the current one, clipped to 1 and
        // totalPages.
        int endPage = Math.min(totalPages, currentPage + PAGE_NAV_WINDOW);

        // Adjust to ensure 5 pages are displayed
        if (endPage - startPage + 1 < PAGE_NAV_WINDOW * 2 + 1) {
            // Near an edge the window is stretched on the other side to reach five: current 1 of
            // 10 gives 1-3, widened to 1-5; current 9 of 10 gives 7-10, widened to 6-10; with only
            // 3 pages it stays 1-3.
            if (startPage == 1) {
                endPage = Math.min(totalPages, startPage + PAGE_NAV_WINDOW * 2);
            } else if (endPage == totalPages) {
                startPage = Math.max(1, endPage - PAGE_NAV_WINDOW * 2);
            }
        }

        // Generate page numbers
        for (int p = startPage; p <= endPage; p++) {
            // The current page uses its own template and has no link; every other number links to
            // its page.
            if (p == currentPage) {
                navigationBuilder.append(currentLabelTemplate
                    .replace("{page}", String.valueOf(p)));
            } else {
                String cmd = commandBuilder.apply(p);
                String pageLabel = pageLabelTemplate.replace("{page}", String.valueOf(p));

                navigationBuilder.append("<click:run_command:'")
                    .append(cmd)
                    .append("'>")
                    .append(pageLabel)
                    .append("</click>");
            }

            // Spaces go only between numbers, not after the last one.
            if (p < endPage) {
                navigationBuilder.append(" ");
            }
        }

        return MessageUtils.parseMessage(navigationBuilder.toString());
    }

    /**
     * Builds the followup command for pagination navigation.
     */
    private String buildOwnedCommand(String targetPlayerName, int page, boolean isViewingOthers) {
        // Links for another player's list include the name so the follow-up keeps showing that
        // player; links for the caller's own list carry only the page.
        if (isViewingOthers) {
            return "/wp owned " + targetPlayerName + " " + page;
        }
        return "/wp owned " + page;
    }

    /**
     * Handles /wp history [player/warp] command.
     */
    public void handleHistoryCommand(CommandSourceStack source, String target) {
        ServerPlayer player = source.getPlayer();

        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by the player.");
            return;
        }

        // Check if target is warp name or player name
        if (target != null && !target.isEmpty()) {
            // A warp name takes priority: if a warp with this name exists, its history is shown
            // even when a player has the same name.
            Warp warp = WarpRepository.getByName(target);
            if (warp != null) {
                // Target is a warp, show warp history
                handleWarpHistory(player, target);
                return;
            }

            // Only admins can view other players' history
            if (PermissionUtils.isOpOrAdmin(player)) {
                // Online players are found through the server's player list, and their current
                // name, not the typed text, goes into the header.
                ServerPlayer targetPlayer = SuggestionProviderFactory.getServer()
                    .getPlayerList().getPlayerByName(target);
                if (targetPlayer != null) {
                    // Player is online, use player's UUID
                    String onlinePlayerUuid = targetPlayer.getUUID().toString();
                    String onlinePlayerName = targetPlayer.getName().getString();
                    handlePlayerHistory(player, onlinePlayerUuid, onlinePlayerName, true);
                } else {
                    // Player is not online, try to query by name asynchronously
                    String loadingMsg = config.getString("messages.history_loading",
                        "<gray>Loading teleport history...");
                    sendMessage(player, loadingMsg);

                    // Offline players are looked up in recent teleport records inside an async
                    // task, and the typed name goes into the header.
                    CompletableFuture.runAsync(() -> {
                        String offlinePlayerUuid = getPlayerUuidFromHistory(target);
                        if (offlinePlayerUuid == null) {
                            sendConfigMessage(source, "messages.player_not_found_in_history",
                                "<red>No teleport records found for player '{player}'.",
                                "{player}", MessageUtils.escapeTags(target));
                        } else {
                            handlePlayerHistory(player, offlinePlayerUuid, target, true);
                        }
                    });
                }
            } else {
                // Non-admins naming anything other than an existing warp get the permission
                // message.
                sendConfigMessage(source, "messages.not_permission",
                    "<red>Insufficient permissions!");
            }
        } else {
            // No target specified, show current player's history
            handlePlayerHistory(player, player.getUUID().toString(),
                player.getName().getString(), false);
        }
    }

    /**
     * Handles player teleport history display.
     */
    private void handlePlayerHistory(ServerPlayer viewer, String targetPlayerUuid,
                                    String targetPlayerName, boolean isViewingOthers) {
        // At most ten records are requested.
        final int HISTORY_LIMIT = 10;

        String loadingMsg = config.getString("messages.history_loading",
            "<gray>Loading teleport history...");
        sendMessage(viewer, loadingMsg);

        // The query and all output for this view run in the async task; the header is sent before
        // either the records or the empty message.
        CompletableFuture.runAsync(() -> {
            List<TeleportHistory> history = TeleportHistory.getPlayerHistory(targetPlayerUuid, HISTORY_LIMIT);

            String headerMsg;
            String noHistoryMsg;

            if (isViewingOthers) {
                headerMsg = config.getString("messages.history_header_others",
                    "<green>=== {player}'s Teleport History ===")
                    .replace("{player}", MessageUtils.escapeTags(targetPlayerName));
                noHistoryMsg = config.getString("messages.no_history_others",
                    "<gray>{player} has no teleport records.")
                    .replace("{player}", MessageUtils.escapeTags(targetPlayerName));
            } else {
                headerMsg = config.getString("messages.history_header_self",
                    "<green>=== My Teleport History ===");
                noHistoryMsg = config.getString("messages.no_history_self",
                    "<gray>You have no teleport records.");
            }

            sendMessage(viewer, headerMsg);

            if (history.isEmpty()) {
                sendMessage(viewer, noHistoryMsg);
            } else {
                String historyFormat = config.getString("messages.history_format",
                    "<white>{index}. <aqua>{warp-name} <gray>({from-world} -> {to-world}) <yellow>{time}");

                for (int i = 0; i < history.size(); i++) {
                    TeleportHistory record = history.get(i);
                    // Numbering starts at 1 in the order getPlayerHistory returns the records.
                    String formatted = historyFormat
                        .replace("{index}", String.valueOf(i + 1))
                        .replace("{warp-name}", MessageUtils.escapeTags(record.warpName()))
                        .replace("{from-world}", getWorldDisplayName(record.fromWorld()))
                        .replace("{to-world}", getWorldDisplayName(record.toWorld()))
                        .replace("{time}", record.getFormattedTeleportedAt());
                    sendMessage(viewer, formatted);
                }

                // count is the number of records shown, at most HISTORY_LIMIT.
                String totalMsg = config.getString("messages.history_total",
                    "<gray>Showing last {count} records")
                    .replace("{count}", String.valueOf(history.size()));
                sendMessage(viewer, totalMsg);
            }
        });
    }

    /**
     * Handles warp teleport history display.
     */
    private void handleWarpHistory(ServerPlayer viewer, String warpName) {
        final int HISTORY_LIMIT = 10;

        String loadingMsg = config.getString("messages.history_loading",
            "<gray>Loading teleport history...");
        sendMessage(viewer, loadingMsg);

        CompletableFuture.runAsync(() -> {
            // Admins get the full warp history, regular players only their own records
            List<TeleportHistory> history;
            // Admins see every player's use of the warp, other players only their own records for
            // it.
            if (PermissionUtils.isOpOrAdmin(viewer)) {
                history = TeleportHistory.getWarpHistory(warpName, HISTORY_LIMIT);
            } else {
                history = TeleportHistory.getWarpHistoryForPlayer(warpName, viewer.getUUID().toString(), HISTORY_LIMIT);
            }

            // Check permissions: admins can view any warp's history, regular players cannot see other players' private warps
            Warp targetWarp = WarpRepository.getByName(warpName);
            if (!PermissionUtils.isOpOrAdmin(viewer)) {
                if (targetWarp == null) {
                    sendMessage(viewer, config.getString("messages.warp_not_found", "<red>Warp not found."));
                    return;
                }
                // creatorUuid is compared with the viewer's UUID as strings.
                if (targetWarp.isPrivate() && !targetWarp.creatorUuid().equals(viewer.getUUID().toString())) {
                    sendMessage(viewer, config.getString("messages.warp_not_found", "<red>Warp not found."));
                    return;
                }
            }

            String headerMsg = config.getString("messages.warp_history_header",
                "<green>=== Warp '{warp-name}' Usage History ===")
                .replace("{warp-name}", MessageUtils.escapeTags(warpName));
            sendMessage(viewer, headerMsg);

            if (history.isEmpty()) {
                String noHistoryMsg = config.getString("messages.no_warp_history",
                    "<gray>Warp '{warp-name}' has no usage records.")
                    .replace("{warp-name}", MessageUtils.escapeTags(warpName));
                sendMessage(viewer, noHistoryMsg);
            } else {
                String historyFormat = config.getString("messages.warp_history_format",
                    "<white>{index}. <aqua>{player-name} <gray>({from-world} -> {to-world}) <yellow>{time}");

                for (int i = 0; i < history.size(); i++) {
                    TeleportHistory record = history.get(i);
                    String formatted = historyFormat
                        .replace("{index}", String.valueOf(i + 1))
                        .replace("{player-name}", MessageUtils.escapeTags(record.playerName()))
                        .replace("{from-world}", getWorldDisplayName(record.fromWorld()))
                        .replace("{to-world}", getWorldDisplayName(record.toWorld()))
                        .replace("{time}", record.getFormattedTeleportedAt());
                    sendMessage(viewer, formatted);
                }

                String totalMsg = config.getString("messages.warp_history_total",
                    "<gray>Showing last {count} usage records")
                    .replace("{count}", String.valueOf(history.size()));
                sendMessage(viewer, totalMsg);
            }
        });
    }

    /**
     * Formats an owned warp list entry.
     */
    private String formatWarpListEntryFast(
            Warp warp, int index,
            String warpListFormat,
            String visibilityPrivate,
            String visibilityPublic) {
        String visibility = warp.isPrivate() ? visibilityPrivate : visibilityPublic;

        // An empty world name shows as "Unknown World"; otherwise WorldUtils gives the display
        // name for each entry, where the list-all path uses a map fetched once.
        String warpWorld = warp.location().worldName();
        String worldName = !warpWorld.isEmpty()
            ? WorldUtils.getDisplayWorldName(config, warpWorld) : "Unknown World";

        // Coordinates are floored like the list-all entries; {creator} and {created-at} only take
        // effect if the configured format contains them.
        return warpListFormat
            .replace("{index}", String.valueOf(index + 1))
            .replace("{warp-name}", MessageUtils.escapeTags(warp.getName()))
            .replace("{visibility}", visibility)
            .replace("{world}", worldName)
            .replace("{x}", String.valueOf((int) Math.floor(warp.location().x())))
            .replace("{y}", String.valueOf((int) Math.floor(warp.location().y())))
            .replace("{z}", String.valueOf((int) Math.floor(warp.location().z())))
            .replace("{creator}", warp.creator())
            .replace("{created-at}", warp.getFormattedCreatedAt());
    }

    /**
     * Gets player UUID from history records by player name.
     */
    private String getPlayerUuidFromHistory(String playerName) {
        // Scans the records returned for a limit of 1000 and returns the UUID of the first one
        // whose player name matches ignoring case; a name absent from those records gives null.
        List<TeleportHistory> recentHistory = TeleportHistory.getRecentTeleports(1000);
        for (TeleportHistory record : recentHistory) {
            if (record.playerName().equalsIgnoreCase(playerName)) {
                return record.playerUuid();
            }
        }
        return null;
    }

    /**
     * Gets the display name for a world from config.
     *
     * @param worldName internal world name
     * @return display name or internal name if no display name is configured
     */
    private String getWorldDisplayName(String worldName) {
        // A null world name becomes "Unknown World", matching the list entries for an empty world
        // name.
        if (worldName == null) {
            return "Unknown World";
        }

        // Try to get display name from config
        String displayName = config.getString("world-display-names." + worldName);

        // A blank configured name, such as "  ", counts as unset, and the internal name is
        // returned.
        if (displayName != null && !displayName.trim().isEmpty()) {
            return displayName;
        }

        // Fallback to internal name if no display name is configured
        return worldName;
    }

    /**
     * Gets player UUID by name from warp creator records.
     */
    private String getPlayerUuidByName(String playerName) {
        // Resolves a name through warp creators: the first warp whose creator matches ignoring
        // case supplies the UUID, so a player who never created a warp gives null.
        List<Warp> allWarps = WarpRepository.getAll();
        for (Warp warp : allWarps) {
            if (warp.creator().equalsIgnoreCase(playerName)) {
                return warp.creatorUuid();
            }
        }
        return null;
    }

    // ==================== Admin Commands ====================

    /**
     * Handles /wp list histories [page] [time] command - View all teleport history (admin only, with pagination).
     *
     * @param page Page number (values below 1 are treated as 1)
     * @param timeRange Time range filter (e.g. 7d, 24h; null or "all" for no filter)
     */
    public void handleAllHistoriesCommand(CommandSourceStack source, int page, String timeRange) {
        ServerPlayer player = source.getPlayer();

        if (player == null) {
            sendMessage(source, "<red>This command can only be executed by a player.");
            return;
        }

        // Admins only
        if (!PermissionUtils.isOpOrAdmin(player)) {
            sendConfigMessage(source, "messages.not_permission",
                "<red>Insufficient permissions!");
            return;
        }

        // Validate time range format
        if (!TeleportHistory.isValidTimeRange(timeRange)) {
            // isValidTimeRange runs before the null default below, so it receives the raw
            // argument, null included.
            sendConfigMessage(source, "messages.all_histories_invalid_time_range",
                "<red>Invalid time range format! Use number + unit (e.g., 7d, 24h, 30d).");
            return;
        }

        // Page size matches the owned list; a page below 1 is raised to 1 and a null time range
        // becomes "all".
        final int pageSize = ITEMS_PER_PAGE;
        final int requestedPage = Math.max(1, page);
        final String finalTimeRange = timeRange != null ? timeRange : "all";

        // Send loading message
        String loadingMsg = config.getString("messages.all_histories_loading",
            "<gray>Loading all teleport histories...");
        sendMessage(player, loadingMsg);

        CompletableFuture.runAsync(() -> {
            // Get total count with time filter
            int totalRecords = TeleportHistory.getAllHistoriesCount(finalTimeRange);

            // Counting first lets an empty result stop before any paged query is made.
            if (totalRecords == 0) {
                String emptyMsg = config.getString("messages.all_histories_empty",
                    "<gray>No teleport records found.");
                sendMessage(player, emptyMsg);
                return;
            }

            // Calculate pagination
            int totalPages = (int) Math.ceil(totalRecords / (double) pageSize);
            // A request past the end shows the last page: page 9 with 35 records gives 4 pages and
            // shows page 4.
            int currentPage = Math.min(requestedPage, totalPages);

            // Query histories for current page
            List<TeleportHistory> histories = TeleportHistory.getAllHistoriesPaged(
                currentPage, pageSize, finalTimeRange);

            // Build header
            String filterDisplay = finalTimeRange.equalsIgnoreCase("all")
                ? config.getString("messages.all_histories_filter_all", "All")
                : finalTimeRange;
            // The header shows the literal time range, or the configured word for "all" when no
            // range applies.
            String headerTemplate = config.getString("messages.all_histories_header",
                "<green>=== All Teleport Histories <gray>(Page {page}/{total} | {filter}) ===");
            String headerMsg = headerTemplate
                .replace("{page}", String.valueOf(currentPage))
                .replace("{total}", String.valueOf(totalPages))
                .replace("{filter}", filterDisplay);
            sendMessage(player, headerMsg);

            // Display history records
            String historyFormat = config.getString("messages.all_histories_format",
                "<white>{index}. <aqua>{player-name} <gray>→ <aqua>{warp-name} <gray>({from-world} → {to-world}) <yellow>{time}");

            // One-based position of the first row on this page: page 3 with a page size of 10
            // starts at 21.
            int startIndex = (currentPage - 1) * pageSize + 1;
            for (int i = 0; i < histories.size(); i++) {
                TeleportHistory record = histories.get(i);
                String formatted = historyFormat
                    .replace("{index}", String.valueOf(startIndex + i))
                    .replace("{player-name}", MessageUtils.escapeTags(record.playerName()))
                    .replace("{warp-name}", MessageUtils.escapeTags(record.warpName()))
                    .replace("{from-world}", getWorldDisplayName(record.fromWorld()))
                    .replace("{to-world}", getWorldDisplayName(record.toWorld()))
                    .replace("{time}", record.getFormattedTeleportedAt());
                sendMessage(player, formatted);
            }

            // Display footer
            int endIndex = Math.min(startIndex + histories.size() - 1, totalRecords);
            // The end value is start plus rows minus 1, capped at the total: 4 rows on page 4 of
            // 34 records give 31-34.
            String footerTemplate = config.getString("messages.all_histories_footer",
                "<gray>Showing {start}-{end} / {total} records");
            String footerMsg = footerTemplate
                .replace("{start}", String.valueOf(startIndex))
                .replace("{end}", String.valueOf(endIndex))
                .replace("{total}", String.valueOf(totalRecords));
            sendMessage(player, footerMsg);

            // Send pagination component
            if (totalPages > 1) {
                // The bar is built and sent only when there is more than one page.
                Component paginationComponent = buildAllHistoriesPaginationComponent(
                    currentPage, totalPages, finalTimeRange);
                player.sendSystemMessage(MessageUtils.toNativeComponent(paginationComponent));
            }
        });
    }

    // ==================== Message Helpers ====================

    /**
     * Sends a direct message to CommandSourceStack.
     */
    private void sendMessage(CommandSourceStack source, String message) {
        source.sendSystemMessage(
            MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }

    /**
     * Sends a direct message to player.
     */
    private void sendMessage(ServerPlayer player, String message) {
        player.sendSystemMessage(
            MessageUtils.toNativeComponent(MessageUtils.parseMessage(message)));
    }

    /**
     * Sends a configured message to CommandSourceStack.
     */
    private void sendConfigMessage(CommandSourceStack source, String configKey,
                                   String defaultMessage, String... replacements) {
        // Falls back to the default both through getString's default argument and if it still
        // returns null.
        String message = config.getString(configKey, defaultMessage);
        if (message == null) {
            message = defaultMessage;
        }

        // Replacements are read as placeholder and value pairs; with an odd count the last lone
        // entry is ignored, because the loop needs i + 1 in range.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        sendMessage(source, message);
    }

    /**
     * Sends a configured message to player.
     */
    private void sendConfigMessage(ServerPlayer player, String configKey,
                                   String defaultMessage, String... replacements) {
        String message = config.getString(configKey, defaultMessage);
        if (message == null) {
            message = defaultMessage;
        }

        // Same pairing rule as the overload for a command source.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }

        sendMessage(player, message);
    }
}
