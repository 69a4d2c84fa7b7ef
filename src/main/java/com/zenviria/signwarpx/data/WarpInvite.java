package com.zenviria.signwarpx.data;

/**
 * Represents a warp invite.
 */
public record WarpInvite(String warpName, String invitedUuid, String invitedName, String invitedAt) {
}
