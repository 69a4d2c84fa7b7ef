package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.minecraft.LuckPermsUtils;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.TeleportUtils;
import com.zenviria.util.minecraft.WarpPermissionUtils;
import com.zenviria.util.minecraft.WorldUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.NonNull;

/**
 * Server-side scroll-use handler for the Fabric/Mojang-named platform.
 *
 * <p>Checks whether a player is holding a scroll and, if so, validates the request (permission, warp existence,
 * world availability) and then initiates a teleport with warmup effects from {@link FabricTeleportEffects}.
 */
public class FabricScrollUseHandler {

    private final FabricSWPlugin plugin;
    private final FabricScrollItemManager scrollItemManager;
    private final FabricTeleportEffects teleportEffects;
    /** Tracks daily scroll usage limits per player. */
    private final FabricScrollDailyLimitManager scrollDailyLimitManager;
    /** Maps player UUID → pending teleport entry for two-step (confirm-then-instant) scroll teleports. */
    private final Map<UUID, PendingTeleport> pendingTeleport = new ConcurrentHashMap<>();
    /**
     * Players with a warmup in progress; removal from this set is the single claim that decides
     * which path runs the final cleanup.
     */
    private final Set<UUID> activeScrollTeleports = ConcurrentHashMap.newKeySet();

    /** Tracks which scroll ItemStack was deducted per player so it can be restored on cancel/fail. */
    private final Map<UUID, ItemStack> pendingScrollItems = new ConcurrentHashMap<>();

    private final ScheduledExecutorService cleanupExecutor;

    public FabricScrollUseHandler(FabricSWPlugin plugin,
                                  FabricScrollItemManager scrollItemManager,
                                  FabricTeleportEffects teleportEffects,
                                  FabricScrollDailyLimitManager scrollDailyLimitManager) {
        this.plugin = plugin;
        this.scrollItemManager = scrollItemManager;
        this.teleportEffects = teleportEffects;
        this.scrollDailyLimitManager = scrollDailyLimitManager;
        this.cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SignWarpX-PendingCleanup");
            // A daemon thread keeps the sweeper from blocking JVM exit if shutdown is never
            // called.
            t.setDaemon(true);
            return t;
        });
        // The first sweep runs 30 s after construction and then every 30 s, so an expired
        // confirmation can stay in the map for up to 90 s in total.
        this.cleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredPending, 30, 30, TimeUnit.SECONDS);
    }

    /** Appends a teleport entry to the {@code teleport_history} table via {@link DatabaseQueue}. */
    private static void recordTeleportHistory(String playerName, String playerUuid,
                                              String warpName, String fromWorld, String toWorld) {
        // The timestamp is taken when the teleport happens, not when the queued write runs, so a
        // backlog does not shift the recorded time.
        String timestamp = LocalDateTime.now().toString();
        DatabaseQueue.submit(() -> {
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                String sql = "INSERT INTO teleport_history " +
                        "(player_name, player_uuid, warp_name, from_world, to_world, teleported_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, playerName);
                    pstmt.setString(2, playerUuid);
                    pstmt.setString(3, warpName);
                    pstmt.setString(4, fromWorld);
                    pstmt.setString(5, toWorld);
                    pstmt.setString(6, timestamp);
                    pstmt.executeUpdate();
                }
            } catch (SQLException e) {
                // A failed insert is only logged; the teleport has already completed and is not
                // rolled back.
                Logger.getLogger("signwarpx").severe("Failed to record teleport history: " + e.getMessage());
            }
        }, "recordTeleport");
    }

    /** Shuts down the scroll pending-cleanup scheduler. */
    public void shutdown() {
        // Stops only the sweeper thread; pending and active maps are left as they are.
        cleanupExecutor.shutdownNow();
    }

    /**
     * Returns the live {@link SWConfig}.
     *
     * @return the plugin configuration
     */
    private SWConfig getConfig() {
        return plugin.getPluginConfig();
    }

    /**
     * Entry point for scroll use.
     *
     * <p>Validates scroll type, permissions and warp binding.
     * If the player has already armed a confirmation for the same warp within 60 seconds it initiates the teleport;
     * otherwise it sets a 60-second confirmation window and prompts the player.</p>
     *
     * @param player     the player using the scroll
     * @param itemInHand the item stack in the player's interacting hand
     */
    public void onScrollUse(@NonNull ServerPlayer player, @NonNull ItemStack itemInHand) {
        if (scrollItemManager.isScrollDisabled()) return;
        if (scrollItemManager.isBlankScroll(itemInHand)) return;
        if (!scrollItemManager.isScrollItem(itemInHand)) return;
        if (scrollItemManager.isUnboundScroll(itemInHand)) return;

        if (!LuckPermsUtils.isInScrollAllowedGroup(player, getConfig())) {
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.no_permission");
            return;
        }

        String warpName = scrollItemManager.getScrollWarpName(itemInHand);
        if (warpName == null) {
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.teleport_fail");
            return;
        }

        Warp warp = WarpRepository.getByName(warpName);
        if (warp == null) {
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.teleport_fail");
            return;
        }

        if (WarpPermissionUtils.cannotUseWarpSilent(player, warp)) {
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.teleport_no_perm");
            return;
        }

        UUID playerId = player.getUUID();
        // A warmup is already running for this player; further uses are ignored, so a second
        // scroll is never deducted and no second confirmation is armed.
        if (activeScrollTeleports.contains(playerId)) return;

        PendingTeleport pending = pendingTeleport.get(playerId);
        // The second use only confirms when it names the same warp within 60000 ms (60 s) of the
        // first; a different warp or an older entry re-arms the window with the new warp and time.
        if (pending != null && pending.warpName.equals(warpName)
                && (System.currentTimeMillis() - pending.timestamp) < 60000) {
            // Removed before teleporting, so the next use after this one starts a new confirmation
            // instead of firing again.
            pendingTeleport.remove(playerId);
            executeTeleport(player, warp, itemInHand);
        } else {
            pendingTeleport.put(playerId, new PendingTeleport(warpName, System.currentTimeMillis()));
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.teleport_confirm",
                    Map.of("{warp}", warpName));
        }
    }

    /**
     * Executes the full scroll teleport sequence after all pre-conditions are met.
     *
     * <p>Steps: cross-dimension check → daily limit check → scroll deduction → teleport effects.</p>
     *
     * @param player     the player teleporting
     * @param warp       the destination warp
     * @param itemInHand the scroll item used
     */
    private void executeTeleport(ServerPlayer player, Warp warp, ItemStack itemInHand) {
        // Order matters: the world and cross-dimension check runs before the daily use is
        // consumed, and the daily use is consumed before the scroll is deducted, so a rejection at
        // any step leaves nothing to refund.
        if (!canTeleport(player, warp)) return;

        if (!checkAndConsumeDailyUse(player)) return;

        applyScrollDeduction(player, itemInHand);

        int delay = LuckPermsUtils.getTeleportDelay(player, getConfig());

        scheduleTeleportWithEffects(player, warp, delay);
    }

    /**
     * Checks the player's daily scroll-use limit and consumes one use if available.
     *
     * <p>Ops bypass the daily limit entirely.
     * Sends an action bar showing usage progress when a non-negative limit is configured.</p>
     *
     * @param player the player using the scroll
     * @return true if the player may use the scroll (limit not reached or bypassed);
     * false if the daily limit has been reached
     */
    private boolean checkAndConsumeDailyUse(ServerPlayer player) {
        // Ops are never charged a daily use, and refundDailyUse skips them for the same reason,
        // keeping charges and refunds balanced.
        if (PermissionUtils.isOp(player)) {
            return true;
        }

        int limit = LuckPermsUtils.getScrollDailyLimit(player, getConfig());
        UUID playerId = player.getUUID();

        // Consumes one use only when it returns true; a refusal consumes nothing, so no refund is
        // needed on this path.
        if (!scrollDailyLimitManager.checkAndConsume(playerId, limit)) {
            int used = scrollDailyLimitManager.getUsedCount(playerId);
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.daily_limit_reached",
                    Map.of("{used}", String.valueOf(used), "{limit}", String.valueOf(limit)));
            return false;
        }

        // A negative limit is treated here as having no bounded count to show, so the action bar
        // appears only for limits of zero or more.
        if (limit >= 0) {
            showDailyLimitActionBar(player, limit);
        }

        return true;
    }

    /**
     * Displays an action bar notification with the player's current daily scroll usage.
     *
     * @param player the player to notify
     * @param limit  the configured daily limit
     */
    private void showDailyLimitActionBar(ServerPlayer player, int limit) {
        UUID playerId = player.getUUID();
        int used = scrollDailyLimitManager.getUsedCount(playerId);
        int remaining = scrollDailyLimitManager.getRemainingUses(playerId, limit);

        String actionBarTemplate = getConfig().getString("messages.scroll.daily_limit_actionbar",
                "<yellow>Scroll uses today: <white>{used}<gray>/<white>{limit} <gray>| <green>{remaining} remaining");

        String actionBarText = actionBarTemplate
                .replace("{used}", String.valueOf(used))
                .replace("{limit}", String.valueOf(limit))
                .replace("{remaining}", String.valueOf(remaining));

        player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(actionBarText)), true);
    }

    /**
     * Removes one scroll from the stack in the player's selected slot at confirmation time
     * and stores a single-item copy so it can be restored on cancel/fail.
     *
     * @param player     the player holding the scroll
     * @param itemInHand the scroll item stack in the player's main hand
     */
    private void applyScrollDeduction(ServerPlayer player, ItemStack itemInHand) {
        // Capture a snapshot copy for potential restoration (cancel/fail)
        ItemStack singleScroll = itemInHand.copy();
        // The snapshot holds exactly one item, so a restore after a cancel or fail gives back one
        // scroll, not the whole stack as it was before shrinking.
        singleScroll.setCount(1);
        pendingScrollItems.put(player.getUUID(), singleScroll);

        // The shrink happens at confirmation time, before the warmup, so the scroll cannot be used
        // again or moved while the teleport is pending; it is written back to the selected slot,
        // so the main hand is assumed to be that slot.
        itemInHand.shrink(1);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), itemInHand);
    }

    /**
     * Finalises the scroll deduction after a successful teleport.
     * Removes the pending item tracker and gives back the scroll with one use deducted, if it has uses left;
     * it is dropped if the inventory is full.
     */
    private void finalizeScrollDeduction(ServerPlayer player) {
        ItemStack original = pendingScrollItems.remove(player.getUUID());
        if (original == null) return;

        ItemStack updated = scrollItemManager.decrementScrollUses(original);
        if (updated != null && !player.getInventory().add(updated)) {
            player.drop(updated, false);
        }
    }

    /**
     * Gives the deducted scroll back to the player and removes the pending tracker.
     * The scroll is added to the inventory, or dropped if the inventory is full.
     *
     * @param player the player to return the scroll to
     */
    private void returnScrollToPlayer(ServerPlayer player) {
        ItemStack original = pendingScrollItems.remove(player.getUUID());
        if (original == null) return;

        // An inventory with no room leaves the scroll on the ground at the player, so it is never
        // lost.
        if (!player.getInventory().add(original)) {
            player.drop(original, false);
        }
    }

    /**
     * Prepares a delayed scroll teleport by showing a pre-teleport message and
     * starting warmup effects, then scheduling the actual move.
     *
     * @param player  the player teleporting
     * @param warp    the destination warp
     * @param delaySec teleport warmup in seconds (0 = instant)
     */
    private void scheduleTeleportWithEffects(ServerPlayer player, Warp warp, int delaySec) {
        if (delaySec > 0) {
            Map<String, String> placeholders = Map.of(
                    "{warp-name}", warp.getName(),
                    "{time}", String.valueOf(delaySec));
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.teleport", placeholders);
        }

        teleportEffects.start(player, delaySec);

        UUID playerId = player.getUUID();
        // Marked active only after the effects start; from here until the callback, cancel, fail
        // or disconnect can each claim this entry exactly once.
        activeScrollTeleports.add(playerId);

        // Run the actual teleport once the warmup has elapsed
        SchedulingUtils.runTaskLater(() -> executeAsyncTeleport(player, warp), delaySec * 1000L);
    }

    /**
     * Resolves the target location and safe landing spot, then performs the teleport.
     *
     * <p>Called after the warmup delay. The stored player coordinates are preferred when present and safe;
     * otherwise the warp location is used.</p>
     *
     * @param player the player to be teleported
     * @param warp   the target warp
     */
    private void executeAsyncTeleport(ServerPlayer player, Warp warp) {
        // A cancel, fail or disconnect during the warmup removes the entry, which turns this
        // delayed task into a no-op.
        if (!activeScrollTeleports.contains(player.getUUID())) return;

        SWLocation loc = warp.location();
        ServerLevel targetWorld = resolveWorld(player, loc.worldName());
        if (targetWorld == null) {
            failScrollTeleport(player);
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.warp_world_not_found");
            return;
        }

        // Checked after the world lookup, so a missing world takes the fail path first, and that
        // path returns the scroll through the inventory instead of dropping it.
        if (player.hasDisconnected()) {
            // The remove doubles as a claim, so only one of the disconnect, fail or cancel paths
            // drops the held scroll and refunds the use; the scroll is dropped at the player's
            // position instead of returned, since the inventory cannot be updated for a player who
            // has left.
            if (activeScrollTeleports.remove(player.getUUID())) {
                ItemStack scroll = pendingScrollItems.remove(player.getUUID());
                if (scroll != null) player.drop(scroll, false);
                refundDailyUse(player);
            }
            return;
        }

        SWLocation targetLocation;
        // The stored player coordinates are used only if present and safe; a null player location
        // or an unsafe spot falls back to the warp's own location.
        if (warp.hasPlayerCoordinates()) {
            SWLocation playerSWLoc = warp.getPlayerLocation();
            targetLocation = playerSWLoc != null ? playerSWLoc : loc;
            TeleportUtils.FabricLocation playerFabricLoc = TeleportUtils.toFabricLocation(targetLocation);
            if (!TeleportUtils.isSafeForTeleport(playerFabricLoc)) {
                targetLocation = loc;
            }
        } else {
            targetLocation = loc;
        }

        final SWLocation finalTarget = targetLocation;
        TeleportUtils.getCachedSafeLocation(
                player.getUUID(),
                TeleportUtils.toFabricLocation(finalTarget),
                plugin,
                safeLocation -> safeTeleportTo(player, warp, safeLocation),
                error -> {
                    // Marshal back to the main thread before touching any Minecraft API.
                    SchedulingUtils.runTaskLater(() -> {
                        failScrollTeleport(player);
                        MessageUtils.sendConfigMessage(player, getConfig(), "messages.teleport_failed");
                    }, 0L);
                });
    }

    /**
     * Performs the actual player teleport to the resolved safe location.
     * Finalizes scroll deduction and records teleport history on success.
     *
     * @param player         the player being teleported
     * @param warp           the destination warp
     * @param targetLocation the resolved safe landing position
     */
    private void safeTeleportTo(ServerPlayer player, Warp warp, TeleportUtils.FabricLocation targetLocation) {
        if (player.hasDisconnected()) {
            // Same claim as in the warmup callback: the safe-location lookup can finish after the
            // player leaves, and only the path that removes the active entry may drop the scroll
            // and refund.
            if (activeScrollTeleports.remove(player.getUUID())) {
                ItemStack scroll = pendingScrollItems.remove(player.getUUID());
                if (scroll != null) player.drop(scroll, false);
                refundDailyUse(player);
            }
            return;
        }

        String fromWorldName = player.level().dimension().identifier().toString();
        String toWorldName = targetLocation.level().dimension().identifier().toString();

        ServerLevel targetWorld = targetLocation.level();
        player.teleportTo(
                targetWorld,
                targetLocation.pos().x,
                targetLocation.pos().y,
                targetLocation.pos().z,
                Set.of(),
                targetLocation.yaw(),
                targetLocation.pitch(),
                false);

        // Runs after the teleport, so a concurrent cancel or fail that already claimed the active
        // entry wins: the player still moves, but the scroll and daily use are not finalized here,
        // and history and the success message are skipped.
        if (!activeScrollTeleports.remove(player.getUUID())) {
            return;
        }

        // The single-item snapshot taken at deduction is replaced by a copy with one use fewer; if
        // decrementing yields null, the scroll is used up and nothing is given back.
        finalizeScrollDeduction(player);
        teleportEffects.complete(player);

        recordTeleportHistory(
                player.getName().getString(),
                player.getUUID().toString(),
                warp.getName(),
                fromWorldName,
                toWorldName
        );

        MessageUtils.sendConfigMessage(player, getConfig(), "messages.teleport-success",
                Map.of("{warp-name}", warp.getName()));
    }

    /**
     * Marks a scroll teleport as failed: cancels effects, returns the scroll, and refunds the daily use.
     * Only acts if the player still has an active teleport record to avoid double-cleanup.
     *
     * @param player the player whose teleport failed
     */
    private void failScrollTeleport(ServerPlayer player) {
        if (!activeScrollTeleports.remove(player.getUUID())) {
            return;
        }

        teleportEffects.cancel(player);
        returnScrollToPlayer(player);
        refundDailyUse(player);
    }

    /**
     * Returns one consumed daily scroll use to the player; ops are skipped since they never consume one.
     */
    private void refundDailyUse(ServerPlayer player) {
        if (!PermissionUtils.isOp(player)) {
            scrollDailyLimitManager.refundUse(player.getUUID());
        }
    }

    /**
     * Cancels an in-progress scroll teleport warmup at the player's request.
     *
     * <p>Removes the active teleport record if present, cancels warmup effects,
     * gives the scroll back to the player, and refunds one daily scroll use.
     * If no teleport is active the call is a no-op and no message is sent.</p>
     *
     * @param player the player whose teleport should be cancelled
     */
    public void tryCancel(ServerPlayer player) {
        UUID playerId = player.getUUID();
        if (!activeScrollTeleports.remove(playerId)) return;

        teleportEffects.cancel(player);
        // Also clears an armed confirmation, so after a cancel the next use has to confirm again.
        pendingTeleport.remove(playerId);
        returnScrollToPlayer(player);
        refundDailyUse(player);

        MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.teleport_cancelled");
    }

    /**
     * Discards any teleport state the player has when they disconnect.
     * Clears the pending confirmation entry, drops a deducted scroll if any, and refunds the daily use
     * if a warmup was active.
     *
     * @param player the player disconnecting
     */
    public void cancelForDisconnect(ServerPlayer player) {
        UUID playerId = player.getUUID();
        pendingTeleport.remove(playerId);

        ItemStack scroll = pendingScrollItems.remove(playerId);
        if (scroll != null) {
            player.drop(scroll, false);
        }

        // The deducted scroll is dropped even when no warmup is active, but the daily use is
        // refunded only if this call claimed the active entry, so a later callback cannot refund
        // it a second time.
        if (!activeScrollTeleports.remove(playerId)) return;
        refundDailyUse(player);
    }

    /**
     * Checks whether the player may teleport to the warp's world under the cross-dimension rules.
     * Ops and admins get the cross-dimension bypass.
     *
     * @param player the player attempting to teleport
     * @param warp   the target warp
     * @return true if the teleport is allowed; false if cross-dimension is disabled or the world is missing
     */
    private boolean canTeleport(ServerPlayer player, Warp warp) {
        boolean hasCrossDimensionBypass = PermissionUtils.isOpOrAdmin(player);
        SWLocation loc = warp.location();
        ServerLevel targetWorld = resolveWorld(player, loc.worldName());

        if (WorldUtils.cannotCrossDimensionTeleport(getConfig(), player.level(), targetWorld, hasCrossDimensionBypass)) {
            // A null target world also fails the cross-dimension check, so a missing world is
            // reported with its own message instead of the cross-dimension one.
            if (targetWorld == null) {
                MessageUtils.sendConfigMessage(player, getConfig(), "messages.warp_world_not_found");
            } else {
                String targetWorldName = WorldUtils.getDisplayWorldName(getConfig(), loc.worldName());
                MessageUtils.sendConfigMessage(player, getConfig(), "messages.cross_dimension_disabled",
                        Map.of("{target-world}", targetWorldName));
            }
            return false;
        }
        return true;
    }

    /**
     * Resolves a {@link ServerLevel} by iterating all available server levels and matching
     * by dimension identifier, then falling back to a direct {@link ResourceKey} lookup.
     *
     * @param player    the player whose server is used for level resolution
     * @param worldName the fully-qualified dimension identifier string
     * @return the matching {@link ServerLevel}, or null if not found
     */
    private ServerLevel resolveWorld(ServerPlayer player, String worldName) {
        MinecraftServer server = player.level().getServer();
        // Exact string match against each loaded dimension first; the ResourceKey lookup is only a
        // fallback, and Identifier.parse may throw on a malformed name.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(worldName)) {
                return level;
            }
        }
        // A bare name without a namespace is parsed as an identifier in the default namespace by
        // this lookup, so it can still match a loaded level.
        ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, Identifier.parse(worldName));
        return server.getLevel(dimensionKey);
    }

    /**
     * Evicts pending teleport confirmations older than 60 seconds.
     * Called every 30 seconds by the cleanup executor to prevent unbounded map growth.
     */
    private void cleanupExpiredPending() {
        long now = System.currentTimeMillis();
        // Entries are dropped strictly after 60000 ms, while a confirm needs under 60000 ms, so an
        // entry exactly at the boundary can no longer confirm but stays until the next sweep at
        // most 30 s later.
        pendingTeleport.entrySet().removeIf(e -> (now - e.getValue().timestamp) > 60000);
    }

    /**
     * Value record that stores a pending (unconfirmed) scroll teleport.
     *
     * @param warpName  name of the warp linked to the scroll
     * @param timestamp epoch millis at which the pending state was created (60-second window)
     */
    private record PendingTeleport(String warpName, long timestamp) {}
}
