package com.zenviria.signwarpx.service;

import com.zenviria.signwarpx.data.Warp;

import java.util.UUID;

import org.jspecify.annotations.NonNull;

/**
 * Decides whether a player may break a warp target sign.
 */
public final class BlockProtectionService {

    private BlockProtectionService() {}

    public enum WarpBreakResult {
        ALLOW,
        DENY_NO_PERMISSION
    }

    /**
     * The destroy permission or being the warp's creator allows the break; anyone else is denied.
     */
    public static @NonNull WarpBreakResult checkWarpSignBreak(@NonNull UUID player, boolean hasDestroyPermission,
                                                              @NonNull Warp warp) {
        // The creator is matched on the UUID's text form, ignoring case, since the warp stores it
        // as a string; a null stored creator never matches.
        if (hasDestroyPermission || player.toString().equalsIgnoreCase(warp.creatorUuid())) {
            return WarpBreakResult.ALLOW;
        }
        return WarpBreakResult.DENY_NO_PERMISSION;
    }
}
