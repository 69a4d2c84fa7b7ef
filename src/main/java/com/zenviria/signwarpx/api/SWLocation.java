/*
 * Holds a world name, a position and a facing; the four-number constructor sets yaw and pitch to
 * zero.
 */
package com.zenviria.signwarpx.api;

import org.jspecify.annotations.NonNull;

public record SWLocation(@NonNull String worldName, double x, double y, double z, float yaw, float pitch) {

    public SWLocation(@NonNull String worldName, double x, double y, double z) {
        this(worldName, x, y, z, 0.0f, 0.0f);
    }
}
