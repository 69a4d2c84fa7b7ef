/*
 * Holds the CREATE TABLE statements for every table of the warp store as string constants,
 * together with the matching index builders. The constants are only text and callers execute them.
 * Each index method runs its CREATE INDEX IF NOT EXISTS statements on a Statement it is handed.
 * createAllIndexes opens one Statement and runs every group in turn, so the tables must exist
 * first, since indexing a missing table fails. On an older database, the warps columns added by
 * WarpTableMigrations must also be present before the warps indexes are built.
 */
package com.zenviria.signwarpx.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Schema 提供者 / Schema provider
 * 集中管理所有表创建 SQL 与索引。
 * Single source of truth for table creation SQL and indexes.
 *
 * 说明 / Notes:
 * - 与 {@link WarpTableMigrations} 配合：本类负责"从零开始"建表，Migrations 负责"老库 ALTER"。
 */
public final class SchemaProvider {

    /**
     * Every member is static, so instantiation is blocked.
     */
    private SchemaProvider() {}

    // ============ CREATE TABLE 语句 / Table DDL ============

    /** warps 主表（新库 / 完整 schema，不需要 ALTER 即可使用） / Main warps table. */
    public static final String CREATE_WARPS_TABLE =
        "CREATE TABLE IF NOT EXISTS warps (" +
        "name TEXT PRIMARY KEY, " +
        "world TEXT, " +
        "x REAL, y REAL, z REAL, " +
        "created_at TEXT, " +
        "creator TEXT, " +
        "creator_uuid TEXT, " +
        "is_private INTEGER DEFAULT 0, " +
        "player_x INTEGER, player_y INTEGER, player_z INTEGER, " +
        "icon_base64 TEXT" +
        ")";

    /** warp_invites / Warp 邀请表 */
    public static final String CREATE_INVITES_TABLE =
        "CREATE TABLE IF NOT EXISTS warp_invites (" +
        "warp_name TEXT, " +
        "invited_uuid TEXT, " +
        "invited_name TEXT, " +
        "invited_at TEXT, " +
        "PRIMARY KEY (warp_name, invited_uuid), " +
        "FOREIGN KEY (warp_name) REFERENCES warps(name) ON DELETE CASCADE" +
        ")";

    /** warp_favorites / Warp 收藏表 */
    public static final String CREATE_FAVORITES_TABLE =
        "CREATE TABLE IF NOT EXISTS warp_favorites (" +
        "player_uuid TEXT, " +
        "warp_name TEXT, " +
        "added_at TEXT, " +
        "PRIMARY KEY (player_uuid, warp_name), " +
        "FOREIGN KEY (warp_name) REFERENCES warps(name) ON DELETE CASCADE" +
        ")";

    /** scroll_daily_usage / 卷轴每日使用计数表 */
    public static final String CREATE_SCROLL_USAGE_TABLE =
        "CREATE TABLE IF NOT EXISTS scroll_daily_usage (" +
        "player_uuid TEXT NOT NULL, " +
        "usage_date TEXT NOT NULL, " +
        "used_count INTEGER NOT NULL DEFAULT 0, " +
        "PRIMARY KEY (player_uuid, usage_date)" +
        ")";

    /** trade_logs / 买卖日志 / Trade audit log */
    public static final String CREATE_TRADE_LOGS_TABLE =
        "CREATE TABLE IF NOT EXISTS trade_logs (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "seller_uuid TEXT NOT NULL, " +
        "buyer_uuid TEXT NOT NULL, " +
        "warp_name TEXT NOT NULL, " +
        "price REAL NOT NULL, " +
        "seller_items TEXT, " +
        "buyer_items TEXT, " +
        "status TEXT NOT NULL, " +
        "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
        ")";

    /** player_cache / 玩家 UUID<->名字 缓存 / Player name cache. */
    public static final String CREATE_PLAYER_CACHE_TABLE =
        "CREATE TABLE IF NOT EXISTS player_cache (" +
        "uuid TEXT PRIMARY KEY, " +
        "name TEXT NOT NULL, " +
        "last_seen TEXT NOT NULL" +
        ")";

    /** teleport_history / 传送历史 / Teleport history */
    public static final String CREATE_TELEPORT_HISTORY_TABLE =
        "CREATE TABLE IF NOT EXISTS teleport_history (" +
        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "player_name TEXT NOT NULL, " +
        "player_uuid TEXT NOT NULL, " +
        "warp_name TEXT NOT NULL, " +
        "from_world TEXT NOT NULL, " +
        "to_world TEXT NOT NULL, " +
        "teleported_at TEXT NOT NULL" +
        ")";

    // ============ 索引创建 / Index creation ============

    /**
     * 创建 warps 表的查询加速索引（幂等，IF NOT EXISTS）。
     * Create query-acceleration indexes for the warps table (idempotent).
     */
    public static void createWarpsIndexes(Statement stmt) throws SQLException {
        // IF NOT EXISTS makes each statement a no-op when the index is already there, so the whole
        // method can run on every startup. The first statement that fails throws, and the rest of
        // the method is skipped.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_creator_uuid ON warps(creator_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_world ON warps(world)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_is_private ON warps(is_private)");
        // Composite index for filters on world together with is_private, e.g. listing the public
        // warps of one world.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_world_private ON warps(world, is_private)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_name ON warps(name)");
        // Lets queries filter on is_private and then seek or order by name within that privacy
        // group.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_private_name ON warps(is_private, name)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warps_world_name ON warps(world, name)");
    }

    public static void createInvitesIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warp_invites_warp ON warp_invites(warp_name)");
        // The primary key leads with warp_name, so finding all invites for one player needs this
        // separate index on invited_uuid.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warp_invites_uuid ON warp_invites(invited_uuid)");
    }

    public static void createFavoritesIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warp_favorites_player ON warp_favorites(player_uuid)");
        // The primary key starts with player_uuid, so finding the favorites of one warp relies on
        // this index. That includes the cascade delete when a warp row is removed.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_warp_favorites_warp ON warp_favorites(warp_name)");
    }

    public static void createScrollUsageIndexes(Statement stmt) throws SQLException {
        // The primary key (player_uuid, usage_date) cannot serve queries on usage_date alone, such
        // as selecting every row of one day.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_scroll_usage_date ON scroll_daily_usage(usage_date)");
    }

    public static void createTradeLogsIndexes(Statement stmt) throws SQLException {
        // Trade logs are indexed by each party and by warp, so either side's history or one warp's
        // trades can be looked up without a full scan.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_trade_logs_seller ON trade_logs(seller_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_trade_logs_buyer ON trade_logs(buyer_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_trade_logs_warp ON trade_logs(warp_name)");
    }

    public static void createTeleportHistoryIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_teleport_history_player_uuid ON teleport_history(player_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_teleport_history_warp_name ON teleport_history(warp_name)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_teleport_history_teleported_at ON teleport_history(teleported_at)");
        // Expression index: only queries that use the same DATE(teleported_at) expression, e.g.
        // WHERE DATE(teleported_at) = ?, can use it, not comparisons on the raw column.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_teleport_history_date ON teleport_history(DATE(teleported_at))");
        // Serves filters on from_world alone or on the from_world and to_world pair, but not on
        // to_world alone.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_teleport_history_worlds ON teleport_history(from_world, to_world)");
    }

    /**
     * 一次性创建所有表的索引。
     * Convenience: create all indexes on the given connection.
     */
    public static void createAllIndexes(Connection conn) throws SQLException {
        // try-with-resources closes the shared Statement even when a group throws. An exception
        // stops the groups that follow it.
        try (Statement stmt = conn.createStatement()) {
            createWarpsIndexes(stmt);
            createInvitesIndexes(stmt);
            createFavoritesIndexes(stmt);
            createScrollUsageIndexes(stmt);
            createTradeLogsIndexes(stmt);
            createTeleportHistoryIndexes(stmt);
        }
    }
}
