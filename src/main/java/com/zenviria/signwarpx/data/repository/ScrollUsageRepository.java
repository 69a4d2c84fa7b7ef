package com.zenviria.signwarpx.data.repository;

import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Logger;

import org.jspecify.annotations.NonNull;

/**
 * Data access layer for scroll daily usage statistics.
 * Stateless utility class — all queries go through DatabaseManager
 * connections with ON CONFLICT upsert for idempotent writes.
 */
public final class ScrollUsageRepository {

    private static final Logger LOGGER = Logger.getLogger(ScrollUsageRepository.class.getName());

    private ScrollUsageRepository() {
    }

    /**
     * Loads daily usage records for a specific date from the database.
     *
     * @param date the date to query
     * @return map of player UUID string to used count for that date
     */
    public static @NonNull Object2IntMap<String> loadUsageByDate(@NonNull String date) {
        Object2IntMap<String> result = new Object2IntOpenHashMap<>();
        String sql = "SELECT player_uuid, used_count FROM scroll_daily_usage WHERE usage_date = ?";
        try (Connection conn = DatabaseManager.getConnectionForRead();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, date);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String uuid = rs.getString("player_uuid");
                    int count = rs.getInt("used_count");
                    // Rows with a zero or negative count are dropped, so a player missing from the
                    // map means no usage that day.
                    if (count > 0) {
                        result.put(uuid, count);
                    }
                }
            }
        } catch (SQLException e) {
            // On failure the empty or partly filled map is returned rather than an exception.
            LOGGER.severe("ScrollUsageRepository: Failed to load daily usage for date=" + date + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Upserts a batch of daily usage records for the given date.
     * Uses ON CONFLICT(player_uuid, usage_date) DO UPDATE — idempotent.
     *
     * @param date   the date
     * @param counts map of player UUID to used count (entries with a negative count are skipped; 0 stores a reset or refunded count)
     */
    public static void upsertBatch(@NonNull String date, @NonNull Object2IntMap<UUID> counts) {
        // An empty map queues nothing. A map holding only negative counts still queues a task
        // that runs an empty batch.
        if (counts.isEmpty()) {
            return;
        }

        // The write runs later on the queue. The map is read when the task runs, not at submit
        // time, so changes made to it after this call may end up in the write.
        DatabaseQueue.submit(() -> {
            String sql = "INSERT INTO scroll_daily_usage (player_uuid, usage_date, used_count) "
                    + "VALUES (?, ?, ?) "
                    + "ON CONFLICT(player_uuid, usage_date) DO UPDATE SET used_count = excluded.used_count";
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                // The whole batch is one transaction. On failure the rollback leaves no partial
                // batch, and rethrowing lets the outer catch log it.
                conn.setAutoCommit(false);
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    for (Object2IntMap.Entry<UUID> entry : counts.object2IntEntrySet()) {
                        int count = entry.getIntValue();
                        if (count < 0) {
                            continue;
                        }
                        pstmt.setString(1, entry.getKey().toString());
                        pstmt.setString(2, date);
                        pstmt.setInt(3, count);
                        pstmt.addBatch();
                    }
                    pstmt.executeBatch();
                    conn.commit();
                } catch (SQLException e) {
                    conn.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                LOGGER.severe("ScrollUsageRepository: Failed to upsert usage for date=" + date + ": " + e.getMessage());
            }
        }, "upsertBatch:" + date);
    }

    /**
     * Deletes all daily usage records older than the specified date.
     *
     * @param beforeDate cleanup threshold (records with date < beforeDate are deleted)
     */
    public static void deleteRecordsBefore(@NonNull String beforeDate) {
        DatabaseQueue.submit(() -> {
            // Dates are compared as text, so older rows are only removed correctly when the date
            // strings sort in date order, as ISO yyyy-MM-dd does.
            String sql = "DELETE FROM scroll_daily_usage WHERE usage_date < ?";
            try (Connection conn = DatabaseManager.getConnectionForWrite();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, beforeDate);
                int deleted = pstmt.executeUpdate();
                if (deleted > 0) {
                    LOGGER.info("ScrollUsageRepository: Cleaned " + deleted + " expired scroll records before " + beforeDate);
                }
            } catch (SQLException e) {
                LOGGER.warning("ScrollUsageRepository: Failed to clean expired records: " + e.getMessage());
            }
        }, "deleteRecordsBefore:" + beforeDate);
    }
}
