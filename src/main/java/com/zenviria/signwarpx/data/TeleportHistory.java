/*
 * Stores each teleport as a row in teleport_history and reads the table back as record lists,
 * counts, top-ten rankings and day-by-day trends. Inserts go through DatabaseQueue under a task
 * key built from player and warp. Reads open their own read connection; on an SQL error they log
 * and return an empty list, zero, or a map holding only what was read before the failure. A range
 * text is turned by cutoff into a time text that is compared with teleported_at using >=.
 * Listeners registered here are told which cached stats a new row makes stale, once the insert has
 * been submitted; shutdown drops all of them.
 */
package com.zenviria.signwarpx.data;

import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.util.core.DateUtils;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * One row of {@code teleport_history}, with the static reads and writes of that table. Times are
 * {@link LocalDateTime} text, so ranges compare as text; every list is newest first.
 */
public record TeleportHistory(String playerName, String playerUuid, String warpName, String fromWorld, String toWorld,
                              String teleportedAt) {

    private static final Logger logger = Logger.getLogger("SignWarpX");
    /**
     * Digits followed by h or d. Callers lower-case the text first, so "24H" matches too; "1w",
     * "24" or "h" do not.
     */
    private static final Pattern TIME_RANGE = Pattern.compile("(\\d+)([hd])");
    /**
     * Listed in the same order as the record components and the insert's placeholders; query reads
     * the columns by name, so the order matters only for the insert.
     */
    private static final String COLUMNS = "player_name, player_uuid, warp_name, from_world, to_world, teleported_at";
    /**
     * Copy-on-write lets a listener be added or removed while recordTeleport is looping over the
     * list, without a ConcurrentModificationException.
     */
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();

    public String getFormattedTeleportedAt() {
        return DateUtils.format(teleportedAt);
    }

    public static void addCacheInvalidationListener(Consumer<String> listener) {
        LISTENERS.add(listener);
    }

    public static void removeCacheInvalidationListener(Consumer<String> listener) {
        LISTENERS.remove(listener);
    }

    public static void shutdown() {
        LISTENERS.clear();
    }

    /**
     * Queues the insert, then tells the listeners which web caches the new row makes stale.
     */
    public static void recordTeleport(String playerName, String playerUuid, String warpName, String fromWorld, String toWorld) {
        // Taken when the method is called, not when the queued task runs, so the row keeps the
        // time of the teleport even if the queue is behind.
        String timestamp = LocalDateTime.now().toString();
        DatabaseQueue.submit(() -> {
            String sql = "INSERT INTO teleport_history (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?)";
            try (Connection conn = DatabaseManager.getConnectionForWrite();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, playerName);
                pstmt.setString(2, playerUuid);
                pstmt.setString(3, warpName);
                pstmt.setString(4, fromWorld);
                pstmt.setString(5, toWorld);
                pstmt.setString(6, timestamp);
                pstmt.executeUpdate();
            } catch (SQLException e) {
                logger.severe("Failed to record teleport to '" + warpName + "': " + e.getMessage());
            }
        }, "recordTeleport:" + playerUuid + ":" + warpName);
        // Runs on the caller's thread right after submission, and may run before the row is
        // written. Each listener gets one call per key, in this order, so two listeners mean six
        // calls.
        for (String key : List.of("teleport-stats", "enhanced-stats", "stats")) {
            for (Consumer<String> listener : LISTENERS) {
                listener.accept(key);
            }
        }
    }

    /**
     * Deletes every row at once; the caller already runs on the database writer thread.
     */
    public static int removeAll() {
        try (Connection conn = DatabaseManager.getConnectionForWrite();
             Statement stmt = conn.createStatement()) {
            // Returns the number of deleted rows; a failure also returns 0, so 0 alone does not
            // show whether the delete worked.
            return stmt.executeUpdate("DELETE FROM teleport_history");
        } catch (SQLException e) {
            logger.severe("Failed to remove teleport history: " + e.getMessage());
            return 0;
        }
    }

    public static List<TeleportHistory> getPlayerHistory(String playerUuid, int limit) {
        // id DESC breaks ties between rows with the same teleported_at text, putting the higher id
        // first.
        return query("SELECT " + COLUMNS + " FROM teleport_history WHERE player_uuid = ? ORDER BY teleported_at DESC, id DESC LIMIT ?",
                playerUuid, limit);
    }

    public static List<TeleportHistory> getWarpHistory(String warpName, int limit) {
        // COLLATE NOCASE makes the name match ignoring case, so "Spawn" also finds rows stored as
        // "spawn".
        return query("SELECT " + COLUMNS + " FROM teleport_history WHERE warp_name = ? COLLATE NOCASE ORDER BY teleported_at DESC, id DESC LIMIT ?",
                warpName, limit);
    }

    public static List<TeleportHistory> getWarpHistoryForPlayer(String warpName, String playerUuid, int limit) {
        return query("SELECT " + COLUMNS + " FROM teleport_history WHERE warp_name = ? COLLATE NOCASE AND player_uuid = ? ORDER BY teleported_at DESC, id DESC LIMIT ?",
                warpName, playerUuid, limit);
    }

    public static List<TeleportHistory> getRecentTeleports(int limit) {
        return query("SELECT " + COLUMNS + " FROM teleport_history ORDER BY teleported_at DESC, id DESC LIMIT ?", limit);
    }

    /**
     * One page (numbered from 1) of all rows within the time range.
     */
    public static List<TeleportHistory> getAllHistoriesPaged(int page, int pageSize, @Nullable String range) {
        // Null, "all" and any text that does not match TIME_RANGE all give a null cutoff, so an
        // invalid range reads every row; use isValidTimeRange to reject such text first.
        String cutoff = cutoff(range);
        // Pages count from 1, and 0 or a negative page counts as 1. For example, page 3 with
        // pageSize 10 skips 20 rows.
        int offset = (Math.max(1, page) - 1) * pageSize;
        if (cutoff == null) {
            return query("SELECT " + COLUMNS + " FROM teleport_history ORDER BY teleported_at DESC, id DESC LIMIT ? OFFSET ?",
                    pageSize, offset);
        }
        return query("SELECT " + COLUMNS + " FROM teleport_history WHERE teleported_at >= ? ORDER BY teleported_at DESC, id DESC LIMIT ? OFFSET ?",
                cutoff, pageSize, offset);
    }

    /**
     * Uses the same cutoff filter as getAllHistoriesPaged, so the two agree on how many rows the
     * range holds.
     */
    public static int getAllHistoriesCount(@Nullable String range) {
        String cutoff = cutoff(range);
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            return cutoff == null
                    ? count(conn, "SELECT COUNT(*) FROM teleport_history")
                    : count(conn, "SELECT COUNT(*) FROM teleport_history WHERE teleported_at >= ?", cutoff);
        } catch (SQLException e) {
            logger.severe("Failed to count teleport history: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Null and {@code all} mean no range; otherwise a number of hours or days, such as {@code 24h}
     * or {@code 7d}.
     */
    public static boolean isValidTimeRange(@Nullable String range) {
        // Accepts "all" and null, which cutoff treats as no limit. Mixed case works because the
        // text is lower-cased before matching, so "7D" is valid.
        return range == null || range.equalsIgnoreCase("all") || TIME_RANGE.matcher(range.toLowerCase(Locale.ROOT)).matches();
    }

    /**
     * The earliest time within the range, or null when the range has no limit (or is not valid).
     */
    private static @Nullable String cutoff(@Nullable String range) {
        if (range == null) {
            return null;
        }
        Matcher m = TIME_RANGE.matcher(range.toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        // For example, "24h" gives now minus 24 hours and "7d" gives now minus seven days, both as
        // LocalDateTime text like the stored times.
        long amount = Long.parseLong(m.group(1));
        LocalDateTime now = LocalDateTime.now();
        return (m.group(2).equals("h") ? now.minusHours(amount) : now.minusDays(amount)).toString();
    }

    /**
     * Turns the records into maps keyed by the camelCase component names. Each entry is a fresh
     * hash map, so key order is not fixed.
     */
    public static List<Map<String, Object>> toDtoMaps(List<TeleportHistory> histories) {
        List<Map<String, Object>> maps = new ObjectArrayList<>(histories.size());
        for (TeleportHistory h : histories) {
            Map<String, Object> map = new Object2ObjectOpenHashMap<>();
            map.put("playerName", h.playerName());
            map.put("playerUuid", h.playerUuid());
            map.put("warpName", h.warpName());
            map.put("fromWorld", h.fromWorld());
            map.put("toWorld", h.toWorld());
            map.put("teleportedAt", h.teleportedAt());
            maps.add(map);
        }
        return maps;
    }

    /**
     * Totals, the most used warps and the ten latest teleports (as records, under
     * {@code recentTeleports}), read on one connection.
     */
    public static Map<String, Object> getTeleportStatsInBatch() {
        Map<String, Object> stats = new Object2ObjectOpenHashMap<>();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            // All counts share the one connection; if any of them throws, the keys already put
            // stay and the rest are missing.
            stats.put("totalTeleports", count(conn, "SELECT COUNT(*) FROM teleport_history"));
            // LocalDate text is the bare date, which sorts as text before every time on that day,
            // so this counts rows since midnight today.
            stats.put("todayTeleports", count(conn, "SELECT COUNT(*) FROM teleport_history WHERE teleported_at >= ?",
                    LocalDate.now().toString()));
            stats.put("uniquePlayers", count(conn, "SELECT COUNT(DISTINCT player_uuid) FROM teleport_history"));
            stats.put("topWarps", ranking(conn, "warp_name", "warpName"));
        } catch (SQLException e) {
            logger.severe("Failed to get teleport stats: " + e.getMessage());
        }
        // Put outside the try, so the key is present even when the counts failed.
        // getRecentTeleports opens its own connection after the first one has closed.
        stats.put("recentTeleports", getRecentTeleports(10));
        return stats;
    }

    /**
     * The teleport stats plus the last week's count, the most active players and a seven-day trend.
     */
    public static Map<String, Object> getEnhancedStatsInBatch() {
        // Adds to the basic stats map. weekTeleports is a rolling seven days from the current
        // time, while todayTeleports starts at midnight.
        Map<String, Object> stats = getTeleportStatsInBatch();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            stats.put("weekTeleports", count(conn, "SELECT COUNT(*) FROM teleport_history WHERE teleported_at >= ?",
                    LocalDateTime.now().minusDays(7).toString()));
            stats.put("topPlayers", ranking(conn, "player_name", "playerName"));
        } catch (SQLException e) {
            logger.severe("Failed to get enhanced teleport stats: " + e.getMessage());
        }
        // Seven calendar days ending today, across all warps.
        stats.put("dailyTrend", trend(null, 7));
        return stats;
    }

    /**
     * One map ({@code date}, {@code count}) for each of the last {@code days} days, oldest first.
     */
    public static List<Map<String, Object>> getWarpUsageTrend(String warpName, int days) {
        return trend(warpName, days);
    }

    private static List<Map<String, Object>> trend(@Nullable String warpName, int days) {
        // A days value below 1 counts as 1. With days = 7, first is six days ago, which gives
        // seven entries including today.
        LocalDate first = LocalDate.now().minusDays(Math.max(1, days) - 1L);
        Map<String, Integer> counts = new Object2ObjectOpenHashMap<>();
        // The SQLite DATE function takes the date part of the stored time, giving day keys in the
        // same form as LocalDate.toString, which the loop below looks up.
        String sql = "SELECT DATE(teleported_at) AS day, COUNT(*) AS count FROM teleport_history WHERE teleported_at >= ?"
                + (warpName != null ? " AND warp_name = ? COLLATE NOCASE" : "") + " GROUP BY day";
        try (Connection conn = DatabaseManager.getConnectionForRead();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // A bare date, so the range starts at midnight of the first day.
            pstmt.setString(1, first.toString());
            if (warpName != null) {
                pstmt.setString(2, warpName);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    counts.put(rs.getString("day"), rs.getInt("count"));
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get usage trend: " + e.getMessage());
        }
        List<Map<String, Object>> trend = new ObjectArrayList<>();
        // Days with no rows get a count of 0, so the list has one entry per day with no gaps;
        // after an SQL error every count is 0. LocalDate.now() is read again on each pass.
        for (LocalDate day = first; !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
            Map<String, Object> entry = new Object2ObjectOpenHashMap<>();
            entry.put("date", day.toString());
            entry.put("count", counts.getOrDefault(day.toString(), 0));
            trend.add(entry);
        }
        return trend;
    }

    private static List<Map<String, Object>> ranking(Connection conn, String column, String key) throws SQLException {
        List<Map<String, Object>> top = new ObjectArrayList<>();
        // The column name is joined into the SQL text and is one of two fixed names passed in this
        // class. Rows with equal counts come back in no set order.
        String sql = "SELECT " + column + ", COUNT(*) AS count FROM teleport_history GROUP BY " + column + " ORDER BY count DESC LIMIT 10";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> entry = new Object2ObjectOpenHashMap<>();
                entry.put(key, rs.getString(column));
                entry.put("count", rs.getInt("count"));
                top.add(entry);
            }
        }
        return top;
    }

    private static int count(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            bind(pstmt, params);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Returns 0 if the query gives no row.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    private static List<TeleportHistory> query(String sql, Object... params) {
        List<TeleportHistory> histories = new ObjectArrayList<>();
        try (Connection conn = DatabaseManager.getConnectionForRead();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            bind(pstmt, params);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    histories.add(new TeleportHistory(rs.getString("player_name"), rs.getString("player_uuid"),
                            rs.getString("warp_name"), rs.getString("from_world"), rs.getString("to_world"),
                            rs.getString("teleported_at")));
                }
            }
        } catch (SQLException e) {
            // An error while reading rows leaves the rows read so far in the returned list.
            logger.severe("Failed to read teleport history: " + e.getMessage());
        }
        return histories;
    }

    private static void bind(PreparedStatement pstmt, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters start at 1. setObject lets the driver choose the SQL type for both
            // the String and the Integer values passed here.
            pstmt.setObject(i + 1, params[i]);
        }
    }
}
