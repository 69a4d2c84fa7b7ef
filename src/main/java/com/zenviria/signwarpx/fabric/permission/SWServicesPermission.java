package com.zenviria.signwarpx.fabric.permission;

import org.jspecify.annotations.NonNull;

/**
 * A permission node with a default value and description.
 */
public record SWServicesPermission(
        @NonNull String name,
        @NonNull PermissionDefault defaultValue,
        @NonNull String description
) {}
