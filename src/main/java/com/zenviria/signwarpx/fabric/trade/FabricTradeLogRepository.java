/*
 * Writes and reads trade records in the trade_logs table. Saving is handed to DatabaseQueue as a
 * labelled task using a write connection, so the caller does not wait; reading runs on the
 * caller's thread with a read connection. Neither method throws on database errors: failures are
 * logged, and reading returns whatever rows it has collected.
 */
package com.zenviria.signwarpx.fabric.trade;

import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.signwarpx.trade.TradeLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FabricTradeLogRepository {

    private static final Logger LOGGER = Logger.getLogger("signwarpx");

    /**
     * Static helpers only; no instances are made.
     */
    private FabricTradeLogRepository() {
    }

    public static void saveLogAsync(TradeLog log) {
        DatabaseQueue.submit(() -> {
                    // Placeholders follow the TradeLog fields in order, seller first; created_at
                    // is not set by this insert.
                    final String sql = "INSERT INTO trade_logs (seller_uuid, buyer_uuid, warp_name, price, seller_items, buyer_items, status) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    try (Connection conn = DatabaseManager.getConnectionForWrite();
                         PreparedStatement ps = conn.prepareStatement(sql)) {
                        ps.setString(1, log.sellerUuid());
                        ps.setString(2, log.buyerUuid());
                        ps.setString(3, log.warpName());
                        ps.setDouble(4, log.price());
                        ps.setString(5, log.sellerItems());
                        ps.setString(6, log.buyerItems());
                        ps.setString(7, log.status());
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        // Both catches log and swallow, so nothing escapes the queued task; the
                        // record is simply not stored.
                        LOGGER.log(Level.SEVERE, "Failed to save trade log for warp: " + log.warpName(), e);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unexpected error saving trade log: " + log.warpName(), e);
                    }
                },
                "saveTradeLog:" + log.warpName());
    }

    public static List<TradeLog> getRecentLogs(String playerUuid, int limit) {
        List<TradeLog> logs = new ArrayList<>();
        // Matches trades where the player was on either side, newest first by created_at; a limit
        // of 10 returns at most 10 rows.
        final String sql = "SELECT * FROM trade_logs WHERE seller_uuid = ? OR buyer_uuid = ? ORDER BY created_at DESC LIMIT ?";

        try (Connection conn = DatabaseManager.getConnectionForRead();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid);
            ps.setString(2, playerUuid);
            ps.setInt(3, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by name in the same order the insert writes them.
                    logs.add(new TradeLog(
                            rs.getString("seller_uuid"),
                            rs.getString("buyer_uuid"),
                            rs.getString("warp_name"),
                            rs.getDouble("price"),
                            rs.getString("seller_items"),
                            rs.getString("buyer_items"),
                            rs.getString("status")
                    ));
                }
            }
        } catch (SQLException e) {
            // Rows read before the failure stay in the returned list; if none were read it is
            // empty.
            LOGGER.log(Level.SEVERE, "Failed to get trade logs for uuid: " + playerUuid, e);
        }

        return logs;
    }
}
