/*
 * Holds per-player warp return records in two stages. recordPending keeps a record for up to 60
 * seconds, and consumePending takes it out once. activateReturn then holds the record for the
 * configured return window; getReturn reads it without removing it, consumeReturn takes it out,
 * and clearAll drops both stages. Null player ids or records are ignored, and the lookups return
 * null for them.
 */
package com.zenviria.signwarpx.fabric.event;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Scheduler;
import com.zenviria.signwarpx.api.SWLocation;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class FabricTeleportReturnManager {

    private static final int DEFAULT_PENDING_TTL_SECONDS = 60;

    private final Cache<UUID, TeleportReturnRecord> pendingReturns;
    private final Cache<UUID, TeleportReturnRecord> activeReturns;

    public FabricTeleportReturnManager(int returnWindowSeconds) {
        // A window below one second is raised to 1, so a setting of 0 or a negative value still
        // gives a one-second window.
        int validWindowSeconds = Math.max(1, returnWindowSeconds);
        // Pending returns use a fixed TTL; active returns expire after the configured window.
        this.pendingReturns = Caffeine.newBuilder()
            .expireAfterWrite(DEFAULT_PENDING_TTL_SECONDS, TimeUnit.SECONDS)
            .maximumSize(20_000)
            .scheduler(Scheduler.systemScheduler())
            .build();
        // With the system scheduler, expired entries are removed on a timer instead of only when
        // the cache is next accessed.
        this.activeReturns = Caffeine.newBuilder()
            .expireAfterWrite(validWindowSeconds, TimeUnit.SECONDS)
            .maximumSize(20_000)
            .scheduler(Scheduler.systemScheduler())
            .build();
    }

    public void recordPending(UUID playerId, TeleportReturnRecord record) {
        if (playerId == null || record == null) {
            return;
        }
        pendingReturns.put(playerId, record);
    }

    public @Nullable TeleportReturnRecord consumePending(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        // Reading and then invalidating makes each pending record single-use; a second call
        // returns null.
        TeleportReturnRecord record = pendingReturns.getIfPresent(playerId);
        pendingReturns.invalidate(playerId);
        return record;
    }

    public void activateReturn(UUID playerId, TeleportReturnRecord record) {
        if (playerId == null || record == null) {
            return;
        }
        activeReturns.put(playerId, record);
    }

    public @Nullable TeleportReturnRecord getReturn(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        // Unlike consumeReturn, this leaves the record in place until the window expires.
        return activeReturns.getIfPresent(playerId);
    }

    public @Nullable TeleportReturnRecord consumeReturn(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        TeleportReturnRecord record = activeReturns.getIfPresent(playerId);
        activeReturns.invalidate(playerId);
        return record;
    }

    public void clearAll(UUID playerId) {
        if (playerId == null) {
            return;
        }

        pendingReturns.invalidate(playerId);
        activeReturns.invalidate(playerId);
    }

    public record TeleportReturnRecord(
        String warpName,
        SWLocation originLocation,
        SWLocation destinationLocation,
        String useItem,
        int useCost
    ) {
        /**
         * Returns true only when the warp names match ignoring case and the destination's x, y and
         * z equal the sign location's exactly. The world names must also match, case-sensitively.
         * For example, "Spawn" and "spawn" pass the name check.
         */
        public boolean matchesDestination(String targetWarpName, SWLocation signLocation) {
            if (targetWarpName == null || signLocation == null) {
                return false;
            }

            if (!warpName.equalsIgnoreCase(targetWarpName)) {
                return false;
            }

            if (destinationLocation == null) {
                return false;
            }

            return destinationLocation.x() == signLocation.x()
                && destinationLocation.y() == signLocation.y()
                && destinationLocation.z() == signLocation.z()
                && destinationLocation.worldName().equals(signLocation.worldName());
        }
    }
}
