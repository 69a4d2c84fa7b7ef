package com.zenviria.signwarpx.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Warp 主表(warps)的 schema 升级 / Schema migrations for the `warps` table.
 *
 * <p>维护说明 / Maintenance:
 *  - 用 DatabaseMetaData 探测列是否存在，仅当"列不存在"才 ALTER；
 *    其它 SQLException 一律上抛给调用方处理。
 *
 * <p>新库由 {@link SchemaProvider#CREATE_WARPS_TABLE} 建表时已经包含全部新列；
 * 如果未来加新列，只需在 {@link #runMigrations(Connection)} 里追加即可。
 */
public final class WarpTableMigrations {

    private static final Logger logger = Logger.getLogger("SignWarpX");

    private WarpTableMigrations() { /* utility class */ }

    /**
     * 对指定连接执行所有 warps 表的 schema 升级。
     *
     * @param conn 一个已打开的 JDBC 连接
     * @throws SQLException 任意一次 ALTER 失败时上抛（不吞错）
     */
    public static void runMigrations(Connection conn) throws SQLException {
        // The metadata object is fetched once and reused for each column probe.
        DatabaseMetaData meta = conn.getMetaData();

        // 后续新增的列
        addColumnIfNotExists(conn, meta, "is_private",   "INTEGER DEFAULT 0");
        // Each added column must also be present in SchemaProvider.CREATE_WARPS_TABLE so that new
        // and migrated databases end up with the same schema.
        addColumnIfNotExists(conn, meta, "creator",      "TEXT");
        addColumnIfNotExists(conn, meta, "creator_uuid", "TEXT");
        addColumnIfNotExists(conn, meta, "player_x",     "INTEGER");
        addColumnIfNotExists(conn, meta, "player_y",     "INTEGER");
        addColumnIfNotExists(conn, meta, "player_z",     "INTEGER");
        addColumnIfNotExists(conn, meta, "icon_base64",  "TEXT");
    }

    /**
     * 仅当目标列不存在时才 ALTER TABLE ADD COLUMN。
     * 列是否存在由 {@code DatabaseMetaData.getColumns(...)} 决定，
     * 避免 catch SQLException 之后误把"磁盘满 / 锁表"等真实错误也吞掉。
     */
    public static void addColumnIfNotExists(Connection conn, DatabaseMetaData meta,
                                            String columnName, String columnDef) throws SQLException {
        // The table name is passed as lowercase "warps"; the probe depends on the driver matching
        // this name as stored, and a case mismatch would report the column missing and the ALTER
        // would then fail as a duplicate.
        try (ResultSet rs = meta.getColumns(null, null, "warps", columnName)) {
            if (!rs.next()) { // 列不存在，才真正执行 ALTER
                // columnName and columnDef are joined straight into the SQL, so only fixed
                // literals from runMigrations may be passed here.
                String alterSql = "ALTER TABLE warps ADD COLUMN " + columnName + " " + columnDef;
                try (Statement alterStmt = conn.createStatement()) {
                    alterStmt.execute(alterSql);
                    logger.info("Migrated warps table: added column " + columnName);
                }
            }
            // 列已存在，什么都不做（启动期幂等）
        }
    }
}
