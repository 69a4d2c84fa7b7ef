package com.zenviria.util.core;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The main permission nodes, each with the message sent when it is lacking.
 */
@Getter
public enum PermissionType {
    /**
     * DESTROY alone has its own denial message; USE, CREATE and ADMIN share the generic one.
     */
    USE("signwarp.use", "messages.not_permission"),
    CREATE("signwarp.create", "messages.not_permission"),
    DESTROY("signwarp.destroy", "messages.destroy_permission"),
    ADMIN("signwarp.admin", "messages.not_permission");

    private final String permission;
    /**
     * Null means the denial is silent and the caller tells the player.
     */
    private final @Nullable String messageKey;

    PermissionType(String permission, @Nullable String messageKey) {
        this.permission = permission;
        this.messageKey = messageKey;
    }
}
