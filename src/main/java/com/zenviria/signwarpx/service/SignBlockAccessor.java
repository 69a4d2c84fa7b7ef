package com.zenviria.signwarpx.service;

import com.zenviria.signwarpx.data.SignData;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Reads signs from the world for {@link SignBlockService}.
 */
public interface SignBlockAccessor {

    /**
     * The front text of the sign at the position, or null when no sign is there.
     */
    @Nullable SignData getSignData(@NonNull BlockPosition position);

    /**
     * The facing of the wall sign at the position, or null when no wall sign is there.
     */
    @Nullable BlockDirection getWallSignFacing(@NonNull BlockPosition position);
}
