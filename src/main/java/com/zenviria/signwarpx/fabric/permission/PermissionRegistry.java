/*
 * Holds one default per permission name in a static concurrent map that register fills and the
 * other methods read.
 */
package com.zenviria.signwarpx.fabric.permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Static registry of permissions used by SignWarpX.
 */
public final class PermissionRegistry {

    private static final Map<String, PermissionDefault> PERMISSIONS = new ConcurrentHashMap<>();

    private PermissionRegistry() {}

    public static void register(@NonNull SWServicesPermission permission) {
        // A second registration with the same name replaces the earlier default; the description
        // is not stored.
        PERMISSIONS.put(permission.name(), permission.defaultValue());
    }

    @Nullable
    public static PermissionDefault getDefault(@NonNull String permission) {
        // Returns null for a name that was never registered.
        return PERMISSIONS.get(permission);
    }

    public static boolean isRegistered(@NonNull String permission) {
        return PERMISSIONS.containsKey(permission);
    }

    public static int size() {
        return PERMISSIONS.size();
    }

    public static void clear() {
        PERMISSIONS.clear();
    }
}
