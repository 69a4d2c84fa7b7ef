package com.zenviria.signwarpx.api;

import org.jspecify.annotations.NonNull;

/**
 * Pure-Java seam for opening the platform-specific Warp GUI.
 */
public interface WarpGuiProvider {
    /**
     * Receives a page number, and the range that is valid is left to the implementation.
     */
    void openWarpGui(@NonNull SWPlayer player, int page);
}
