package com.zenviria.signwarpx.service;

import org.jspecify.annotations.NonNull;

/**
 * Decides which interactions with the navigation compass are refused while a navigation runs.
 */
public final class InventoryGuardService {

    private InventoryGuardService() {}

    /**
     * Each check returns ALLOW unless a navigation runs and the item is the compass; the three
     * deny values let callers tell which action was refused.
     */
    public enum CompassInteractionResult {
        ALLOW,
        DENY_DROP,
        DENY_MOVE,
        DENY_INTERACT
    }

    /**
     * Outside a navigation, or for any other item, a drop is allowed.
     */
    public static @NonNull CompassInteractionResult checkCompassDrop(boolean navigating, boolean isCompass) {
        return navigating && isCompass ? CompassInteractionResult.DENY_DROP : CompassInteractionResult.ALLOW;
    }

    /**
     * The quick-move and player-inventory flags do not change the result: any move of the compass
     * during navigation is refused.
     */
    public static @NonNull CompassInteractionResult checkCompassInventoryClick(boolean navigating, boolean isCompass,
                                                                               boolean quickMove,
                                                                               boolean playerInventory) {
        return navigating && isCompass ? CompassInteractionResult.DENY_MOVE : CompassInteractionResult.ALLOW;
    }

    /**
     * Same rule as the other checks, reported as DENY_INTERACT.
     */
    public static @NonNull CompassInteractionResult checkCompassBlockDamage(boolean navigating, boolean isCompass) {
        return navigating && isCompass ? CompassInteractionResult.DENY_INTERACT : CompassInteractionResult.ALLOW;
    }
}
