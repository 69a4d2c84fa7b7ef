package com.zenviria.signwarpx.service;

import org.jspecify.annotations.NonNull;

/**
 * A block position, independent of the platform's own position type.
 */
public record BlockPosition(int x, int y, int z) {

    /**
     * The neighbouring position one step toward the given face.
     */
    public @NonNull BlockPosition relative(@NonNull BlockDirection direction) {
        // Returns a new record and leaves this one unchanged: (0, 64, 0) toward NORTH gives (0,
        // 64, -1).
        return new BlockPosition(x + direction.stepX(), y + direction.stepY(), z + direction.stepZ());
    }
}
