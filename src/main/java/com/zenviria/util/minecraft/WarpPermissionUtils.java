package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.util.core.MessageUtils;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;

/**
 * Access to private warps and the per-player warp limit.
 */
public final class WarpPermissionUtils {

    private static final String PRIVATE_USE_PERMISSION = "signwarp.private.use";

    private WarpPermissionUtils() {}

    /**
     * A private warp is closed to a player who is neither its creator nor invited and lacks
     * {@code signwarp.private.use} (operators and admins hold it).
     */
    public static boolean cannotUseWarpSilent(@NonNull ServerPlayer player, @NonNull Warp warp) {
        // The warp decides by creator and invite first; the permission is checked only when it
        // refuses, and silently.
        return warp.cannotUseWarp(player.getUUID().toString())
                && !PermissionUtils.hasPermissionSilent(player, PRIVATE_USE_PERMISSION);
    }

    /**
     * As {@link #cannotUseWarpSilent}, telling the player when access is denied.
     */
    public static boolean cannotUseWarp(@NonNull ServerPlayer player, @NonNull SWConfig config, @NonNull Warp warp) {
        if (cannotUseWarpSilent(player, warp)) {
            MessageUtils.sendConfigMessage(player, config, "messages.private_warp");
            return true;
        }
        return false;
    }

    /**
     * Operators and admins have no limit; others may own fewer than {@code max-warps-per-player}.
     */
    public static boolean canCreateWarp(@NonNull ServerPlayer player, @NonNull SWConfig config) {
        // Operators and admins skip the count query altogether.
        if (PermissionUtils.isOpOrAdmin(player)) {
            return true;
        }
        int maxWarps = config.getInt("max-warps-per-player", 10);
        // Strictly less: with the default 10, a player owning 10 cannot create an 11th, and a
        // limit of 0 or below blocks every non-admin.
        return WarpQueryRepository.getPlayerWarpCount(player.getUUID().toString()) < maxWarps;
    }
}
