/*
 * Reads invites straight from a read connection and returns at once, while adds and removes are
 * queued on DatabaseQueue and run later. A warp name is stored exactly as given, but every read
 * and delete matches it ignoring case. On an SQL error, reads log and return an empty list or
 * false, and queued writes log and do nothing else. Warp.cannotUseWarp relies on isPlayerInvited,
 * so a failed check counts as not invited.
 */
package com.zenviria.signwarpx.data.repository;

import com.zenviria.signwarpx.data.WarpInvite;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Logger;

/**
 * Repository for warp invites; a row in {@code warp_invites} marks the invite and grants access to
 * a private warp. Warp names are matched ignoring case, because callers may pass the lower-cased
 * names of the warp cache.
 */
public final class WarpInviteRepository {

    private static final Logger logger = Logger.getLogger("SignWarpX");

    private WarpInviteRepository() {
    }

    public static List<WarpInvite> getInvitedPlayers(String warpName) {
        List<WarpInvite> invites = new ObjectArrayList<>();
        // invited_at is LocalDateTime text, so sorting it as text lists the oldest invite first.
        String sql = "SELECT warp_name, invited_uuid, invited_name, invited_at FROM warp_invites WHERE warp_name = ? COLLATE NOCASE ORDER BY invited_at";
        try (Connection conn = DatabaseManager.getConnectionForRead();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, warpName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    invites.add(new WarpInvite(rs.getString("warp_name"), rs.getString("invited_uuid"),
                            rs.getString("invited_name"), rs.getString("invited_at")));
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get invites for warp '" + warpName + "': " + e.getMessage());
        }
        return invites;
    }

    /**
     * Any matching row counts, and a lookup error gives false, which leaves a private warp closed
     * to that player.
     */
    public static boolean isPlayerInvited(String warpName, String playerUuid) {
        String sql = "SELECT 1 FROM warp_invites WHERE warp_name = ? COLLATE NOCASE AND invited_uuid = ?";
        try (Connection conn = DatabaseManager.getConnectionForRead();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, warpName);
            pstmt.setString(2, playerUuid);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.severe("Failed to check invite for warp '" + warpName + "': " + e.getMessage());
            return false;
        }
    }

    public static void addInvite(String warpName, String playerUuid, String playerName) {
        // Recorded when the call is made, not when the queued insert runs.
        String timestamp = LocalDateTime.now().toString();
        DatabaseQueue.submit(() -> {
            // With OR REPLACE, a row that conflicts on a unique constraint is replaced rather than
            // making the insert fail; the warp name here is not matched ignoring case.
            String sql = "INSERT OR REPLACE INTO warp_invites (warp_name, invited_uuid, invited_name, invited_at) VALUES (?, ?, ?, ?)";
            try (Connection conn = DatabaseManager.getConnectionForWrite();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, warpName);
                pstmt.setString(2, playerUuid);
                pstmt.setString(3, playerName);
                pstmt.setString(4, timestamp);
                pstmt.executeUpdate();
            } catch (SQLException e) {
                logger.severe("Failed to add invite to warp '" + warpName + "': " + e.getMessage());
            }
        }, "addInvite:" + warpName + ":" + playerUuid);
    }

    public static void removeInvite(String warpName, String playerUuid) {
        DatabaseQueue.submit(() -> {
            // Matching ignoring case lets a lower-cased cache name delete a row that was stored
            // with capitals.
            String sql = "DELETE FROM warp_invites WHERE warp_name = ? COLLATE NOCASE AND invited_uuid = ?";
            try (Connection conn = DatabaseManager.getConnectionForWrite();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, warpName);
                pstmt.setString(2, playerUuid);
                pstmt.executeUpdate();
            } catch (SQLException e) {
                logger.severe("Failed to remove invite from warp '" + warpName + "': " + e.getMessage());
            }
        }, "removeInvite:" + warpName + ":" + playerUuid);
    }
}
