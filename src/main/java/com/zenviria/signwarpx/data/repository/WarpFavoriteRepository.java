package com.zenviria.signwarpx.data.repository;

import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.util.WarpMapper;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Logger;

/**
 * Repository for warp favorite data access operations.
 * Provides CRUD operations for player warp favorites.
 */
public final class WarpFavoriteRepository {

    private static final Logger logger = Logger.getLogger("SignWarpX");

    private WarpFavoriteRepository() {
    }

    /**
     * Gets all favorite warp names for a specific player (read-only, no threading needed).
     *
     * @param playerUuid    The player UUID
     * @return              List of favorite warp names
     */
    public static List<String> getFavoriteWarpNames(String playerUuid) {
        // Reads go straight to the database, not through the write queue, so a favorite added or
        // removed just before may not show yet.
        List<String> names = new ObjectArrayList<>();

        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT warp_name FROM warp_favorites WHERE player_uuid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        names.add(rs.getString("warp_name"));
                    }
                }
            }
        } catch (SQLException e) {
            // On failure the empty or partly filled list is returned.
            logger.severe("Failed to get favorite warp names for player: " + e.getMessage());
        }
        return names;
    }

    /**
     * Asynchronously adds a warp to player's favorites.
     *
     * @param playerUuid    The player UUID
     * @param warpName      The warp name to add
     */
    public static void addFavorite(String playerUuid, String warpName) {
        // The timestamp is taken at call time, not when the queued task runs, so added_at follows
        // the order of requests.
        String timestamp = LocalDateTime.now().toString();
        DatabaseQueue.submit(() -> {
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                // OR IGNORE skips a row that would break a table constraint without raising an
                // error.
                String sql = "INSERT OR IGNORE INTO warp_favorites (player_uuid, warp_name, added_at) VALUES (?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, playerUuid);
                    pstmt.setString(2, warpName);
                    pstmt.setString(3, timestamp);
                    pstmt.executeUpdate();
                }
            } catch (SQLException e) {
                logger.severe("Failed to add favorite warp '" + warpName + "' for player: " + e.getMessage());
            }
        }, "addFavorite:" + playerUuid + ":" + warpName);
    }

    /**
     * Adds all existing warps not yet in favorites.
     * Uses a single INSERT ... SELECT with relaxed PRAGMA settings during the write.
     *
     * @param playerUuid    The player UUID
     * @return              Number of warps added to favorites
     */
    public static int addAllFavorites(String playerUuid) {
        // Unlike the other writes, this runs on the caller's thread and returns the row count
        // directly.
        try (Connection conn = DatabaseManager.getConnectionForWrite()) {
            try (Statement pragmaStmt = conn.createStatement()) {
                // Durability is relaxed for this bulk insert and restored to NORMAL and WAL below.
                pragmaStmt.execute("PRAGMA synchronous = OFF");
                pragmaStmt.execute("PRAGMA journal_mode = MEMORY");
            }

            conn.setAutoCommit(false);

            // Every inserted row gets the same added_at, so getFavorites gives no set order among
            // these warps. Warps the player already favorited are excluded by the subquery.
            String sql = "INSERT OR IGNORE INTO warp_favorites (player_uuid, warp_name, added_at) " +
                         "SELECT ?, name, ? FROM warps WHERE name NOT IN " +
                         "(SELECT warp_name FROM warp_favorites WHERE player_uuid = ?)";
            int successCount;
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                String timestamp = LocalDateTime.now().toString();
                pstmt.setString(1, playerUuid);
                pstmt.setString(2, timestamp);
                pstmt.setString(3, playerUuid);
                // This is the number of rows inserted, and it is 0 when every warp was already a
                // favorite.
                successCount = pstmt.executeUpdate();
                conn.commit();
            }
            conn.setAutoCommit(true);

            try (Statement pragmaStmt = conn.createStatement()) {
                pragmaStmt.execute("PRAGMA synchronous = NORMAL");
                pragmaStmt.execute("PRAGMA journal_mode = WAL");
            }

            return successCount;
        } catch (SQLException e) {
            logger.severe("Failed to add all favorites for player: " + e.getMessage());
            // A return of 0 here cannot be told apart from a run that had nothing to add.
            return 0;
        }
    }

    /**
     * Asynchronously removes a warp from player's favorites.
     *
     * @param playerUuid    The player UUID
     * @param warpName      The warp name to remove
     */
    public static void removeFavorite(String playerUuid, String warpName) {
        // Removing a favorite that does not exist deletes nothing and is not an error.
        DatabaseQueue.submit(() -> {
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                String sql = "DELETE FROM warp_favorites WHERE player_uuid = ? AND warp_name = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, playerUuid);
                    pstmt.setString(2, warpName);
                    pstmt.executeUpdate();
                }
            } catch (SQLException e) {
                logger.severe("Failed to remove favorite warp '" + warpName + "' for player: " + e.getMessage());
            }
        }, "removeFavorite:" + playerUuid + ":" + warpName);
    }

    /**
     * Checks if a warp is in player's favorites (read-only, no threading needed).
     *
     * @param playerUuid    The player UUID
     * @param warpName      The warp name to check
     * @return              true if warp is favorited, false otherwise
     */
    public static boolean isFavorite(String playerUuid, String warpName) {
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT 1 FROM warp_favorites WHERE player_uuid = ? AND warp_name = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid);
                pstmt.setString(2, warpName);

                try (ResultSet rs = pstmt.executeQuery()) {
                    // Only the existence of a row matters, so the first row is enough.
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to check favorite status for warp '" + warpName + "': " + e.getMessage());
            // A query failure reads as not favorited.
            return false;
        }
    }

    /**
     * Gets all favorite warps for a player (read-only, no threading needed).
     *
     * @param playerUuid    The player UUID
     * @return              List of favorite warps
     */
    public static List<Warp> getFavorites(String playerUuid) {
        List<Warp> favorites = new ObjectArrayList<>();

        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            // The inner join drops favorites whose warp no longer exists in warps. The newest
            // favorites come first.
            String sql = "SELECT w.* FROM warps w " +
                        "INNER JOIN warp_favorites f ON w.name = f.warp_name " +
                        "WHERE f.player_uuid = ? ORDER BY f.added_at DESC";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid);

                try (ResultSet rs = pstmt.executeQuery()) {
                    WarpMapper.mapResultSetToWarpList(rs, favorites);
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get favorites for player: " + e.getMessage());
        }

        return favorites;
    }
}
