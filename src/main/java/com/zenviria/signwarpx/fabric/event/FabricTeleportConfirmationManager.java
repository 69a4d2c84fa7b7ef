/*
 * Implements a click-twice confirmation for warps. The first request for a warp stores a pending
 * entry for that player and shows an action-bar countdown. A repeat request for the same warp
 * within the timeout confirms it. The cache's removal listener and the countdownActive flags tie
 * the countdown to that entry, so expiry, eviction or cancellation stop the messages.
 */
package com.zenviria.signwarpx.fabric.event;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks pending confirmations for warps that require "confirmation" behavior.
 */
public final class FabricTeleportConfirmationManager {

    /**
     * Keyed by player UUID, so each player has at most one pending warp. An entry is dropped
     * confirmationTimeoutSeconds after its last put, or when the 20,000-entry bound is exceeded.
     */
    private final Cache<UUID, ConfirmationRequest> pendingConfirmations;
    /**
     * Holds the flag of the countdown each player currently sees. Every task of a countdown
     * captures its own flag, so clearing that flag silences all of its remaining tasks, even after
     * a newer countdown has started.
     */
    private final Map<UUID, AtomicBoolean> countdownActive = new ConcurrentHashMap<>();
    @Getter
    private final int confirmationTimeoutSeconds;
    private final FabricSWPlugin plugin;

    public FabricTeleportConfirmationManager(FabricSWPlugin plugin, int confirmationTimeoutSeconds) {
        if (confirmationTimeoutSeconds < 1) {
            throw new IllegalArgumentException(
                "confirmationTimeoutSeconds must be at least 1, got: " + confirmationTimeoutSeconds
            );
        }

        this.plugin = plugin;
        this.confirmationTimeoutSeconds = confirmationTimeoutSeconds;
        // A replaced entry already had its countdown restarted by startCountdown; skip it here
        this.pendingConfirmations = Caffeine.newBuilder()
                                            .expireAfterWrite(confirmationTimeoutSeconds, TimeUnit.SECONDS)
                                            .maximumSize(20_000)
                                            // The listener runs on the thread that removes the
                                            // entry, before a new countdown can be started.
                                            .executor(Runnable::run)
                                            .<UUID, ConfirmationRequest>removalListener((key, value, cause) -> {
                                                // Expiry, size eviction and explicit invalidation
                                                // all stop the countdown, so the action bar stops
                                                // counting once the request is gone.
                                                if (cause != RemovalCause.REPLACED) {
                                                    cancelCountdown(key);
                                                }
                                            })
                                            .build();
    }

    public boolean checkAndConfirm(UUID playerId, String warpName, ServerPlayer player) {
        ConfirmationRequest existingRequest = pendingConfirmations.getIfPresent(playerId);

        // Warp names must match exactly, including case. A request for another warp falls through
        // and replaces the pending one.
        if (existingRequest != null && existingRequest.warpName().equals(warpName)) {
            pendingConfirmations.invalidate(playerId);
            cancelCountdown(playerId);
            return true;
        }

        // A put over an existing entry removes it with cause REPLACED, so the listener leaves the
        // countdown alone and startCountdown restarts it.
        pendingConfirmations.put(playerId, new ConfirmationRequest(warpName, System.currentTimeMillis()));
        startCountdown(playerId, player, warpName);
        return false;
    }

    private void startCountdown(UUID playerId, ServerPlayer player, String warpName) {
        // Stops any previous countdown first, so two countdowns never write to the action bar at
        // once.
        cancelCountdown(playerId);

        AtomicBoolean active = new AtomicBoolean(true);
        countdownActive.put(playerId, active);
        // This counter is shared by the countdown's tasks. With a timeout of 3, the tasks at
        // delays 0, 1000 and 2000 read 3, 2 and 1 in turn.
        AtomicInteger remaining = new AtomicInteger(confirmationTimeoutSeconds);

        // One task a second for the length of the timeout, each run once, so none outlives it.
        for (int i = 0; i < confirmationTimeoutSeconds; i++) {
            SchedulingUtils.runTaskLater(() -> {
                if (!active.get()) {
                    return;
                }

                int sec = remaining.getAndDecrement();
                // Once the count is used up the task does nothing.
                if (sec <= 0) {
                    return;
                }

                try {
                    String template = plugin.getPluginConfig().getString(
                        "messages.teleport-confirm-actionbar",
                        "<gray>⏱ <white>Click again to teleport to <gold>{warp-name}</gold> <dark_gray>|</dark_gray> <green>{remaining}s</green></white></gray>"
                    );
                    String message = template
                        .replace("{warp-name}", warpName)
                        .replace("{remaining}", String.valueOf(sec));
                    player.sendSystemMessage(
                        MessageUtils.toNativeComponent(
                            MessageUtils.parseMessage(message),
                            player.level().registryAccess()
                        ),
                        true
                    );
                } catch (Exception ignored) {
                    // Any failure while building or sending the message turns off the rest of this
                    // countdown instead of retrying each second.
                    active.set(false);
                }
            }, i * 1000L);
        }
    }

    /**
     * Removes and clears the flag. If no countdown is registered, this does nothing.
     */
    private void cancelCountdown(UUID playerId) {
        AtomicBoolean active = countdownActive.remove(playerId);
        if (active != null) {
            active.set(false);
        }
    }

    public boolean hasPendingConfirmation(UUID playerId) {
        return pendingConfirmations.getIfPresent(playerId) != null;
    }

    public void cancelConfirmation(UUID playerId) {
        pendingConfirmations.invalidate(playerId);
        cancelCountdown(playerId);
    }

    private record ConfirmationRequest(String warpName, long timestamp) {}
}
