package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.data.repository.ScrollUsageRepository;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.jspecify.annotations.NonNull;

/**
 * Tracks per-player daily scroll usage for a Fabric server, persisted to the database.
 *
 * <p>Usage is stored in memory for fast reads and periodically flushed to the
 * database so that data survives server restarts. When a new calendar day has
 * started, the player's counter is reset on next access.
 */
public class FabricScrollDailyLimitManager {

    private static final Logger LOGGER = Logger.getLogger( FabricScrollDailyLimitManager.class.getName() );

    /** How many days of usage data to retain in the database. */
    private static final int RETENTION_DAYS = 7;

    /** player UUID -> number of scrolls used today */
    private final ConcurrentHashMap<UUID, Integer> usageCounts = new ConcurrentHashMap<>();

    /** player UUID -> the calendar date (as ISO string) the counter was last set */
    private final ConcurrentHashMap<UUID, String> usageDates = new ConcurrentHashMap<>();

    /** Configured timezone. */
    private final ZoneId zoneId;

    /** Last observed date string, used to detect day changes in the background refresh. */
    private final AtomicReference<String> cachedToday;

    /** Background scheduler that refreshes cachedToday every 60 seconds and flushes to DB. */
    private final ScheduledExecutorService dateRefreshScheduler;

    public FabricScrollDailyLimitManager( @NonNull String timezone ) {
        ZoneId resolved;
        try {
            resolved = ZoneId.of( timezone );
        } catch( Exception e ) {
            // An unknown or malformed zone id falls back to the JVM default rather than failing
            // construction.
            LOGGER.warning( "無效的時區設定「" + timezone + "」，已 fallback 至系統時區：" + e.getMessage() );
            resolved = ZoneId.systemDefault();
        }
        this.zoneId = resolved;
        this.cachedToday = new AtomicReference<>( LocalDate.now( zoneId ).toString() );
        // Daemon thread so the scheduler never keeps the JVM alive at shutdown.
        this.dateRefreshScheduler = Executors.newSingleThreadScheduledExecutor( r -> {
            Thread t = new Thread( r, "SignWarpX-DateRefresh" );
            t.setDaemon( true );
            return t;
        } );
        // First run after one second, then every sixty seconds; each run flushes today's counts
        // and detects a day change.
        this.dateRefreshScheduler.scheduleAtFixedRate(
                this::refreshAndFlush,
                1, 60, TimeUnit.SECONDS
        );
    }

    /**
     * Attempts to consume one scroll use for a player.
     *
     * @param playerId   the player's UUID
     * @param dailyLimit the maximum uses allowed per day (negative = unlimited)
     * @return {@code true} if the use was permitted; {@code false} if the daily limit is reached
     */
    public boolean checkAndConsume( @NonNull UUID playerId, int dailyLimit ) {
        if ( dailyLimit < 0 ) return true;

        // The date is recomputed on every call rather than read from cachedToday, so a reset
        // applies immediately at midnight instead of waiting for the next refresh.
        String today = LocalDate.now( zoneId ).toString();
        resetIfNewDay( playerId, today );

        // The one-element array lets the compute lambda report whether it incremented, since
        // lambdas cannot assign captured locals.
        boolean[] consumed = {false};
        // compute runs atomically per key, so two concurrent calls cannot both take the last
        // allowed use.
        usageCounts.compute( playerId, ( id, count ) -> {
            int current = count == null ? 0 : count;
            if ( current < dailyLimit ) {
                consumed[0] = true;
                return current + 1;
            }
            // Returning the original value leaves the map unchanged; when count was null and the
            // limit is zero this keeps the key absent.
            return count;
        } );

        if ( consumed[0] ) {
            // The date is recorded only on success, which is what lets flushToDatabase pick this
            // count up as today's.
            usageDates.put( playerId, today );
            return true;
        }
        return false;
    }

    /**
     * Returns the number of scrolls the player has used today.
     *
     * @param playerId the player's UUID
     * @return today's usage count
     */
    public int getUsedCount( @NonNull UUID playerId ) {
        String today = LocalDate.now( zoneId ).toString();
        resetIfNewDay( playerId, today );
        return usageCounts.getOrDefault( playerId, 0 );
    }

    /**
     * Returns the number of scrolls the player still has available today.
     *
     * @param playerId   the player's UUID
     * @param dailyLimit the maximum uses allowed per day (negative = unlimited)
     * @return remaining uses, or {@link Integer#MAX_VALUE} if unlimited
     */
    public int getRemainingUses( @NonNull UUID playerId, int dailyLimit ) {
        if ( dailyLimit < 0 ) return Integer.MAX_VALUE;
        int used = getUsedCount( playerId );
        // Clamped at zero so a lowered limit never yields a negative remainder, e.g. limit 3 with
        // 5 used gives 0.
        return Math.max( 0, dailyLimit - used );
    }

    /**
     * Refunds one use to the player's daily counter.
     *
     * @param playerId the player's UUID
     */
    public void refundUse( @NonNull UUID playerId ) {
        // Only existing entries are touched, and the count never drops below zero; a player with
        // no record gets nothing refunded.
        usageCounts.computeIfPresent( playerId, ( id, count ) -> count > 0 ? count - 1 : 0 );
    }

    /**
     * Sets a player's usage today back to zero.
     *
     * @param playerId the player's UUID
     */
    public void resetPlayer( @NonNull UUID playerId ) {
        // Kept as today's 0 rather than removed, so the next flush overwrites the stored count.
        usageCounts.put( playerId, 0 );
        usageDates.put( playerId, LocalDate.now( zoneId ).toString() );
    }

    // ==================== Database Persistence ====================

    /**
     * Loads today's usage records from the database into the in-memory cache.
     */
    public void loadFromDatabase() {
        String today = LocalDate.now( zoneId ).toString();
        try {
            Object2IntMap< String > rows = ScrollUsageRepository.loadUsageByDate( today );
            for ( Object2IntMap.Entry< String > entry : rows.object2IntEntrySet() ) {
                try {
                    UUID uuid = UUID.fromString( entry.getKey() );
                    int count = entry.getIntValue();
                    // Zero or negative rows are skipped so they never create in-memory entries.
                    if ( count > 0 ) {
                        usageCounts.put( uuid, count );
                        usageDates.put( uuid, today );
                    }
                } catch ( IllegalArgumentException e ) {
                    LOGGER.warning( "FabricScrollDailyLimitManager: 略過無效 UUID「" + entry.getKey() + "」" );
                }
            }
        } catch ( Exception e ) {
            LOGGER.severe( "FabricScrollDailyLimitManager: 從資料庫載入使用記錄失敗：" + e.getMessage() );
        }
    }

    /**
     * Flushes today's in-memory usage records to the database using batch upsert
     * and deletes records older than the retention period.
     */
    public void flushToDatabase() {
        flushToDatabase( true );
    }

    /**
     * Flushes all in-memory usage records to the database using batch upsert.
     * Only records whose date matches today are written.
     *
     * @param cleanupOld whether to delete records older than the retention period
     */
    private void flushToDatabase( boolean cleanupOld ) {
        String today = LocalDate.now( zoneId ).toString();

        Object2IntOpenHashMap< UUID > snapshot = new Object2IntOpenHashMap<>();
        for ( Map.Entry< UUID, Integer > entry : usageCounts.entrySet() ) {
            String recordedDate = usageDates.get( entry.getKey() );
            // Entries without today's date, including counts left over from yesterday, are not
            // written, so a stale count can never be stored under today's date. A count of 0 is
            // written so a reset or refund replaces a count stored earlier today.
            if ( today.equals( recordedDate ) && entry.getValue() >= 0 ) {
                snapshot.put( entry.getKey(), entry.getValue().intValue() );
            }
        }

        if ( !snapshot.isEmpty() ) {
            ScrollUsageRepository.upsertBatch( today, snapshot );
        }

        if ( cleanupOld ) {
            // E.g. today 2000-01-10 with 7 retention days gives cutoff 2000-01-03.
            String cutoffDate = LocalDate.now( zoneId ).minusDays( RETENTION_DAYS ).toString();
            ScrollUsageRepository.deleteRecordsBefore( cutoffDate );
        }
    }

    /**
     * Shuts down the background date refresh scheduler.
     */
    public void shutdown() {
        dateRefreshScheduler.shutdownNow();
    }

    // ==================== Internal Helpers ====================

    private void refreshAndFlush() {
        String previousDate = cachedToday.get();
        String newDate = LocalDate.now( zoneId ).toString();

        // Flushing before updating cachedToday means the flush uses the current date; counts from
        // the day that just ended are not written, since their recorded date no longer matches.
        flushToDatabase( false );
        cachedToday.set( newDate );

        // Eviction and cleanup run only on the first refresh after the date changes, not every
        // minute.
        if ( !previousDate.equals( newDate ) ) {
            evictStaleEntries( newDate );
            String cutoffDate = LocalDate.now( zoneId ).minusDays( RETENTION_DAYS ).toString();
            ScrollUsageRepository.deleteRecordsBefore( cutoffDate );
        }
    }

    /** Resets a player's counter if the calendar date has changed since last access. */
    private void resetIfNewDay( @NonNull UUID playerId, @NonNull String today ) {
        String lastDate = usageDates.get( playerId );
        // A player with no recorded date keeps whatever count exists, since there is nothing to
        // compare against.
        if ( lastDate != null && !lastDate.equals( today ) ) {
            usageCounts.remove( playerId );
            usageDates.remove( playerId );
        }
    }

    /** Evicts entries that are not the current date, keeping the in-memory maps small. */
    private void evictStaleEntries( @NonNull String today ) {
        // Removing through the entry-set iterator keeps the two maps in step for every evicted
        // player.
        usageDates.entrySet().removeIf( entry -> {
            if ( !today.equals( entry.getValue() ) ) {
                usageCounts.remove( entry.getKey() );
                return true;
            }
            return false;
        } );
    }
}
