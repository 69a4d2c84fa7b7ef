/*
 * Flattens a Warp and its location into one record whose components become the JSON fields of warp
 * answers.
 */
package com.zenviria.signwarpx.web.dto;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.Warp;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * JSON view of a warp for the web API.
 */
public record WarpDTO(String name, String world, double x, double y, double z, String creator,
                      String creatorUuid, String createdAt, boolean isPrivate, @Nullable String iconBase64) {

    /**
     * The world name and coordinates are copied out of the location so the JSON has no nested
     * location object; iconBase64 may be null.
     */
    public static @NonNull WarpDTO fromWarp(@NonNull Warp warp) {
        SWLocation location = warp.location();
        return new WarpDTO(warp.warpName(), location.worldName(), location.x(), location.y(), location.z(),
                warp.creator(), warp.creatorUuid(), warp.createdAt(), warp.isPrivate(), warp.iconBase64());
    }
}
