package com.zenviria.util.core;

import com.zenviria.signwarpx.api.SWConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;

/**
 * Per-player cooldowns, kept in memory until they run out.
 */
public final class CooldownUtils {

    /**
     * The time, in epoch milliseconds, at which each player's cooldown ends.
     */
    private static final Map<UUID, Long> COOLDOWN_ENDS = new ConcurrentHashMap<>();

    private CooldownUtils() {}

    /**
     * Returns true when the player may go on; while a cooldown runs the player is told the
     * seconds left and false is returned.
     */
    public static boolean checkCooldown(@NonNull ServerPlayer player, @NonNull SWConfig config) {
        Long end = COOLDOWN_ENDS.get(player.getUUID());
        if (end == null) {
            return true;
        }
        // Wall-clock time; 2500 ms left is shown as 3 seconds.
        long remainingMs = end - System.currentTimeMillis();
        if (remainingMs <= 0) {
            // Removes the entry only if it still holds this end, so a cooldown set meanwhile by
            // another thread survives.
            COOLDOWN_ENDS.remove(player.getUUID(), end);
            return true;
        }
        // Rounded up, so the last fraction of a second still shows as 1.
        long remainingSeconds = (remainingMs + 999) / 1000;
        MessageUtils.sendConfigMessage(player, config, "messages.teleport_cooldown",
                Map.of("{time}", String.valueOf(remainingSeconds)));
        return false;
    }

    /**
     * Starts a cooldown of the seconds configured at {@code key}; 0 or less sets none.
     */
    public static void setCooldown(@NonNull ServerPlayer player, @NonNull SWConfig config, @NonNull String key) {
        // A missing key reads as 0, which clears any running cooldown.
        int seconds = config.getInt(key, 0);
        if (seconds <= 0) {
            COOLDOWN_ENDS.remove(player.getUUID());
            return;
        }
        // The long factor keeps the product from overflowing int; 30 seconds sets the end 30000 ms
        // from now, replacing any earlier end.
        COOLDOWN_ENDS.put(player.getUUID(), System.currentTimeMillis() + seconds * 1000L);
    }
}
