package com.zenviria.signwarpx.data;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.repository.WarpInviteRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.util.core.DateUtils;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * A warp: the sign's location, its creator and visibility, the optional arrival point saved from
 * the creating player's position, and an optional icon.
 */
public record Warp(String warpName, @Nullable SWLocation location, String createdAt, String creator, String creatorUuid,
                   boolean isPrivate, @Nullable Integer playerX, @Nullable Integer playerY, @Nullable Integer playerZ,
                   @Nullable String iconBase64) {

    /**
     * The same warp without an icon.
     */
    public Warp(String warpName, @Nullable SWLocation location, String createdAt, String creator, String creatorUuid,
                boolean isPrivate, @Nullable Integer playerX, @Nullable Integer playerY, @Nullable Integer playerZ) {
        this(warpName, location, createdAt, creator, creatorUuid, isPrivate, playerX, playerY, playerZ, null);
    }

    /**
     * The same warp without an arrival point or icon.
     */
    public Warp(String warpName, @Nullable SWLocation location, String createdAt, String creator, String creatorUuid,
                boolean isPrivate) {
        this(warpName, location, createdAt, creator, creatorUuid, isPrivate, null, null, null, null);
    }

    public String getName() {
        return warpName;
    }

    public String getFormattedCreatedAt() {
        return DateUtils.format(createdAt);
    }

    public void save() {
        WarpRepository.save(this);
    }

    public void remove() {
        WarpRepository.remove(this);
    }

    public CompletableFuture<Boolean> createIfAbsent() {
        return WarpRepository.createIfAbsent(this);
    }

    public void invitePlayer(String uuid, String name) {
        WarpInviteRepository.addInvite(warpName, uuid, name);
    }

    /**
     * True when the warp is private and the player is neither its creator nor invited.
     */
    public boolean cannotUseWarp(String playerUuid) {
        // && stops early, so public warps and the creator never reach the invite lookup.
        return isPrivate && !playerUuid.equals(creatorUuid) && !WarpInviteRepository.isPlayerInvited(warpName, playerUuid);
    }

    public boolean hasPlayerCoordinates() {
        return playerX != null && playerY != null && playerZ != null;
    }

    /**
     * The saved arrival point at the centre of its block, turned to face the sign; null when it is
     * not saved.
     */
    public @Nullable SWLocation getPlayerLocation() {
        // The sign location is needed for both the world and the facing.
        if (!hasPlayerCoordinates() || location == null) {
            return null;
        }
        // Adding 0.5 centres the point in the block. Y is kept as saved.
        double x = playerX + 0.5;
        double z = playerZ + 0.5;
        // Turns to face the sign. A sign in +z of the point gives yaw 0; a sign in +x gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(x - location.x(), location.z() - z));
        return new SWLocation(location.worldName(), x, playerY, z, yaw, 0.0f);
    }
}
