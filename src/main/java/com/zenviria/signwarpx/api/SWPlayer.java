/*
 * Declares a player handle with an identity, permission checks, messaging and asynchronous
 * teleporting.
 */
package com.zenviria.signwarpx.api;

import java.util.UUID;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstraction over a platform-specific player handle.
 */
public interface SWPlayer {

    @NonNull UUID getUniqueId();

    @NonNull String getName();

    boolean hasPermission(@NonNull String permission);

    boolean isOp();

    void teleportAsync(@NonNull SWLocation location);

    void sendMessage(@Nullable Object message);

    /**
     * Declared nullable, so callers must check the location before using it, for example before
     * passing it to teleportAsync.
     */
    @Nullable SWLocation getLocation();

    boolean isOnline();
}
