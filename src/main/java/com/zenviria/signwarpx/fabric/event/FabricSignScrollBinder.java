/*
 * Binds a blank scroll to a warp in two steps: a player holding one clicks a warp sign, is asked
 * to confirm, and clicks the same sign again within 30 seconds. Each player has at most one
 * pending request, keyed by UUID in a concurrent map. A repeating task started by the constructor
 * drops stale entries. The confirming click checks the warp and the player's permission, then
 * swaps one blank scroll in the held stack for a bound copy.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.SignData;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.minecraft.SignUtils;
import com.zenviria.util.minecraft.WarpPermissionUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.NonNull;

public class FabricSignScrollBinder {

    /**
     * A pending request is valid for 30,000 ms. The cleanup and the confirm check both measure age
     * against this value.
     */
    private static final long PENDING_EXPIRY_MS = 30_000L;

    private final FabricSWPlugin plugin;
    private final FabricScrollItemManager scrollItemManager;
    /**
     * A click on a different sign replaces the player's pending entry, so only the most recent
     * sign can be confirmed.
     */
    private final Map<UUID, PendingBind> pendingBind = new ConcurrentHashMap<>();

    public FabricSignScrollBinder(FabricSWPlugin plugin, FabricScrollItemManager scrollItemManager) {
        this.plugin = plugin;
        this.scrollItemManager = scrollItemManager;
        // Every instance starts its own cleanup timer, with 600 as both the delay and the period.
        startCleanupTask();
    }

    private void startCleanupTask() {
        plugin.getFabricScheduler().runTaskTimer(
                this::cleanupExpiredPending,
                600L,
                600L
        );
    }

    private void cleanupExpiredPending() {
        long now = System.currentTimeMillis();
        // Removes entries aged 30,000 ms or more, the same cutoff at which handleSignClick refuses
        // to confirm.
        pendingBind.entrySet().removeIf(e -> now - e.getValue().timestamp >= PENDING_EXPIRY_MS);
    }

    private SWConfig getConfig() {
        return plugin.getPluginConfig();
    }

    /**
     * Consumes the click only when the main hand holds a blank scroll; any other item returns
     * false and leaves the click alone.
     */
    public boolean handleSignClick(@NonNull ServerPlayer player, @NonNull Level level, @NonNull BlockHitResult hitResult) {
        if (scrollItemManager.isScrollDisabled()) return false;

        BlockPos clickedPos = hitResult.getBlockPos();
        SignBlockEntity signBlock = SignUtils.getSignFromBlock(level, clickedPos);
        if (signBlock == null) return false;

        // The warp a sign names is on the line below its [Warp]/[WarpTarget] header.
        SignData signData = SignUtils.getSignData(level, clickedPos, getConfig());
        if (signData == null || !signData.isWarpSign() || !signData.isValidWarpName()) return false;
        String warpName = signData.getWarpName();

        ItemStack itemInHand = player.getMainHandItem();

        if (scrollItemManager.isScrollItem(itemInHand) && scrollItemManager.isBlankScroll(itemInHand)) {
            UUID playerId = player.getUUID();
            
            PendingBind pending = pendingBind.get(playerId);
            // Confirmation needs the same block position, not the same warp name. A first click at
            // 0 ms confirms on a second click at 29,999 ms, while one at 30,000 ms starts a new
            // request and prompts again.
            if (pending != null && pending.pos.equals(clickedPos) && System.currentTimeMillis() - pending.timestamp < PENDING_EXPIRY_MS) {
                pendingBind.remove(playerId);
                handleConfirmBind(player, warpName);
            } else {
                pendingBind.put(playerId, new PendingBind(clickedPos, System.currentTimeMillis()));
                MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.bind_confirm", Map.of("{warp}", warpName));
            }
            return true;
        }

        return false;
    }

    /**
     * The warp is looked up again here, so one deleted after the first click is reported as not
     * found. If bindScrollToWarp returns null, nothing is consumed and no message is sent.
     */
    private void handleConfirmBind(ServerPlayer player, String warpName) {
        ItemStack itemInHand = player.getMainHandItem();

        Warp warp = WarpRepository.getByName(warpName);
        if (warp == null) {
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.bind_warp_not_found");
            return;
        }

        if (WarpPermissionUtils.cannotUseWarpSilent(player, warp)) {
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.bind_no_permission");
            return;
        }

        // Binding works on a copy of one scroll, and the held stack loses it only when binding
        // succeeds; the bound scroll takes the selected slot once that is empty.
        ItemStack boundScroll = scrollItemManager.bindScrollToWarp(itemInHand.copyWithCount(1), warpName);
        if (boundScroll != null) {
            itemInHand.shrink(1);
            if (itemInHand.isEmpty()) {
                player.getInventory().setItem(player.getInventory().getSelectedSlot(), boundScroll);
            } else if (!player.getInventory().add(boundScroll)) {
                player.drop(boundScroll, false);
            }
            MessageUtils.sendConfigMessage(player, getConfig(), "messages.scroll.bind_success", Map.of("{warp}", warpName));
        }
    }

    /**
     * Holds the position of the first click and its time in epoch milliseconds.
     */
    private record PendingBind(BlockPos pos, long timestamp) {
    }
}
