package com.zenviria.signwarpx.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * DatabaseManager - Core database access orchestrator with HikariCP connection pooling.
 *
 * This class maintains a connection pool for database access and starts
 * DatabaseQueue for background write operations.
 */
public final class DatabaseManager {

    private DatabaseManager() {
    }

    // Connection pool configuration constants
    private static final int MAX_POOL_SIZE = 10;
    /**
     * With a 10-connection cap and 2 kept idle, idle connections above 2 are retired after 5
     * minutes.
     */
    private static final int MIN_IDLE = 2;
    private static final long IDLE_TIMEOUT_MS = 300000; // 5 minutes
    /**
     * Connections are replaced after 30 minutes even when busy-free, independent of the idle
     * timeout.
     */
    private static final long MAX_LIFETIME_MS = 1800000; // 30 minutes
    /**
     * getConnectionForRead and getConnectionForWrite wait at most 10 seconds for a free connection
     * before throwing SQLException.
     */
    private static final long CONNECTION_TIMEOUT_MS = 10000; // 10 seconds

    // Monitoring statistics
    private static final AtomicLong queryCounter = new AtomicLong(0);

    private static final Object initLock = new Object();

    // A default logger, because migrateDatabase runs before initialize sets the caller's one.
    private static volatile Logger logger = Logger.getLogger("SignWarpX");
    private static volatile HikariDataSource dataSource;
    private static volatile long initializedAt;
    private static volatile long lastUsedTime;
    private static volatile boolean initialized = false;

    private static Logger getLogger() {
        return logger;
    }

    /**
     * Initializes the database connection pool and queue manager.
     *
     * Initialization is guarded by a lock so that only one pool is created,
     * even for concurrent calls.
     *
     * @param dbPath The path to the SQLite database file
     * @param log The logger instance
     */
    public static void initialize(String dbPath, Logger log) {
        // The logger is set before the lock so the error path inside can log even on a first call.
        logger = log;

        synchronized (initLock) {
            // A second call while the pool is open returns early but still reaches DatabaseQueue
            // setup below; a closed pool is rebuilt.
            if (initialized && dataSource != null && !dataSource.isClosed()) {
                return;
            }

            try {
                HikariConfig config = new HikariConfig();
                config.setPoolName("SignWarpX-Pool");
                config.setJdbcUrl("jdbc:sqlite:" + dbPath);

                config.setMaximumPoolSize(MAX_POOL_SIZE);
                config.setMinimumIdle(MIN_IDLE);
                config.setIdleTimeout(IDLE_TIMEOUT_MS);
                config.setMaxLifetime(MAX_LIFETIME_MS);
                config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
                config.setConnectionTestQuery("SELECT 1");

                // WAL journal mode lets readers run alongside one writer; shutdown switches it
                // back to DELETE.
                config.addDataSourceProperty("journal_mode", "WAL");
                config.addDataSourceProperty("synchronous", "NORMAL");
                config.addDataSourceProperty("busy_timeout", "10000");
                // A negative cache_size is read by SQLite as kibibytes, so -8000 is about 8000 KiB
                // of page cache per connection.
                config.addDataSourceProperty("cache_size", "-8000");
                config.addDataSourceProperty("temp_store", "MEMORY");
                // 268435456 bytes is 256 MiB of memory-mapped I/O.
                config.addDataSourceProperty("mmap_size", "268435456");
                config.addDataSourceProperty("page_size", "4096");

                dataSource = new HikariDataSource(config);
                initializedAt = System.currentTimeMillis();
                initialized = true;
            } catch (Exception e) {
                getLogger().severe("Failed to initialize HikariCP: " + e.getMessage());
                throw new RuntimeException("Failed to initialize database connection pool", e);
            }
        }

        DatabaseQueue.initialize(log);
        // DatabaseQueue.initialize() returns false when the writer was already started, so a
        // repeat call here logs the severe message even though writes work.
        if (!DatabaseQueue.initialize()) {
            getLogger().severe("Failed to initialize DatabaseQueue. Background database writes might not work correctly.");
        }
    }

    /**
     * Gets a connection for read operations.
     * Also records the last usage time and increments the query counter.
     *
     * @return A database connection
     * @throws SQLException if a database access error occurs
     */
    public static Connection getConnectionForRead() throws SQLException {
        ensureInitialized();
        // Only read connections update lastUsedTime and the query counter; write connections are
        // not counted.
        lastUsedTime = System.currentTimeMillis();
        queryCounter.incrementAndGet();
        return dataSource.getConnection();
    }

    /**
     * Gets a connection for write operations.
     *
     * Note: In most cases, it's better to use DatabaseQueue for async writes.
     * This method is provided for cases where synchronous writes are required.
     *
     * @return A database connection
     * @throws SQLException if a database access error occurs
     */
    public static Connection getConnectionForWrite() throws SQLException {
        ensureInitialized();
        return dataSource.getConnection();
    }

    /**
     * Ensures the database connection pool is initialized and not closed.
     * Throws SQLException if the pool is not properly initialized.
     *
     * @throws SQLException if pool is not initialized or has been closed
     */
    private static void ensureInitialized() throws SQLException {
        if (!initialized || dataSource == null || dataSource.isClosed()) {
            throw new SQLException("Database connection pool not initialized or has been closed");
        }
    }

    /**
     * Shuts down the write queue and the database connection pool.
     *
     * Before closing the pool, the WAL is checkpointed and the journal mode
     * is switched back to DELETE to remove temporary database files.
     */
    public static void shutdown() {
        // The queue is stopped first so pending writes finish or are aborted before the pool they
        // use is closed.
        DatabaseQueue.shutdown();

        synchronized (initLock) {
            if (dataSource != null && !dataSource.isClosed()) {
                // The pool is closed first: SQLite leaves WAL mode only on the sole open
                // connection, so the cleanup below runs on one connection of its own.
                dataSource.close();
                getLogger().info("HikariCP connection pool closed.");

                try (Connection conn = DriverManager.getConnection(dataSource.getJdbcUrl());
                     Statement stmt = conn.createStatement()) {
                    // busy_timeout of 5000 ms lets the checkpoint wait out other connections still
                    // holding locks.
                    stmt.execute("PRAGMA busy_timeout = 5000");
                    // TRUNCATE copies the WAL into the main file and empties it, so switching to
                    // DELETE mode afterwards leaves no -wal or -shm file behind.
                    stmt.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                    stmt.execute("PRAGMA journal_mode = DELETE");
                } catch (SQLException e) {
                    getLogger().warning("Failed to clean up database temporary files: " + e.getMessage());
                }
            }
            // State is cleared even when no pool existed, so a later initialize builds a fresh
            // pool.
            dataSource = null;
            initialized = false;
        }
    }

    /**
     * Migrates the database to the new directory structure and file name.
     *
     * @param dataFolder The plugin's data folder
     */
    public static void migrateDatabase(File dataFolder) {
        File dbDir = new File(dataFolder, "database");
        if (!dbDir.exists() && !dbDir.mkdirs()) {
            getLogger().severe("Failed to create database directory: " + dbDir.getAbsolutePath());
            return;
        }

        File newDb = new File(dbDir, "data.db");
        File oldRootDb = new File(dataFolder, "warps.db");
        // An existing data.db is never overwritten; the old file is left in place in that case.
        if (oldRootDb.exists() && !newDb.exists()) {
            getLogger().info("Migrating database from root folder...");
            try {
                // The main file moves first; if it fails, the -wal and -shm files stay with the
                // old name and nothing is half moved.
                Files.move(oldRootDb.toPath(), newDb.toPath());

                File oldWal = new File(dataFolder, "warps.db-wal");
                File newWal = new File(dbDir, "data.db-wal");
                if (oldWal.exists()) {
                    // The -wal file must travel with the main file, or writes not yet checkpointed
                    // would be lost on open.
                    Files.move(oldWal.toPath(), newWal.toPath());
                }

                File oldShm = new File(dataFolder, "warps.db-shm");
                File newShm = new File(dbDir, "data.db-shm");
                if (oldShm.exists()) {
                    Files.move(oldShm.toPath(), newShm.toPath());
                }
            } catch (Exception e) {
                getLogger().severe("Failed to migrate database: " + e.getMessage());
            }
        }

        // This second step also covers a warps.db already inside the database folder; after the
        // first step succeeds, newDb exists and it is skipped.
        File oldDb = new File(dbDir, "warps.db");
        if (oldDb.exists() && !newDb.exists()) {
            getLogger().info("Renaming warps.db to data.db...");
            try {
                Files.move(oldDb.toPath(), newDb.toPath());

                File oldWal = new File(dbDir, "warps.db-wal");
                File newWal = new File(dbDir, "data.db-wal");
                if (oldWal.exists()) {
                    Files.move(oldWal.toPath(), newWal.toPath());
                }

                File oldShm = new File(dbDir, "warps.db-shm");
                File newShm = new File(dbDir, "data.db-shm");
                if (oldShm.exists()) {
                    Files.move(oldShm.toPath(), newShm.toPath());
                }
            } catch (Exception e) {
                getLogger().severe("Failed to rename database: " + e.getMessage());
            }
        }
    }

    /**
     * Drops legacy group tables if they exist.
     * <p>
     * **Idempotency**: Uses DROP TABLE IF EXISTS, making it safe to call multiple times.
     */
    public static void cleanupLegacyTables() {
        // Throws SQLException when the pool is not initialized, which is caught and logged below.
        try (Connection conn = getConnectionForWrite()) {
            // Tables are dropped in this order, link tables before warp_groups.
            String[] dropSqls = {
                    "DROP TABLE IF EXISTS warp_group_warps",
                    "DROP TABLE IF EXISTS warp_group_members",
                    "DROP TABLE IF EXISTS warp_groups"
            };

            for (String sql : dropSqls) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(sql);
                }
            }
        } catch (SQLException e) {
            getLogger().warning("Failed to cleanup group tables: " + e.getMessage());
        }
    }

    /**
     * Gets connection pool and queue statistics.
     *
     * Pool figures come from HikariCP. "avgResponseTime" and "successRate"
     * are fixed placeholder values, as HikariCP does not expose them.
     *
     * @return A map containing connection statistics
     */
    public static Map<String, Object> getConnectionInfo() {
        Map<String, Object> info = new Object2ObjectOpenHashMap<>();
        Map<String, Object> hikariCP = new Object2ObjectOpenHashMap<>();
        Map<String, Object> pool = new Object2ObjectOpenHashMap<>();

        info.put("poolInitialized", initialized);
        // A pool never created counts as closed.
        info.put("poolClosed", dataSource == null || dataSource.isClosed());

        if (dataSource != null && !dataSource.isClosed()) {
            // The pool is re-read for each figure, so values come from slightly different moments
            // and may not add up.
            pool.put("activeConnections", dataSource.getHikariPoolMXBean().getActiveConnections());
            pool.put("idleConnections", dataSource.getHikariPoolMXBean().getIdleConnections());
            pool.put("totalConnections", dataSource.getHikariPoolMXBean().getTotalConnections());
            pool.put("threadsAwaitingConnection", dataSource.getHikariPoolMXBean().getThreadsAwaitingConnection());
            pool.put("maximumPoolSize", dataSource.getMaximumPoolSize());
            pool.put("minimumIdle", dataSource.getMinimumIdle());

            hikariCP.put("pool", pool);
            hikariCP.put("avgResponseTime", "< 1ms");
            hikariCP.put("successRate", "100%");
            hikariCP.put("totalRequests", queryCounter.get());
            hikariCP.put("totalConnections", dataSource.getHikariPoolMXBean().getTotalConnections());
        } else {
            pool.put("activeConnections", 0);
            pool.put("idleConnections", 0);
            pool.put("totalConnections", 0);
            pool.put("threadsAwaitingConnection", 0);
            pool.put("maximumPoolSize", 0);
            pool.put("minimumIdle", 0);

            hikariCP.put("pool", pool);
            hikariCP.put("avgResponseTime", "N/A");
            hikariCP.put("successRate", "N/A");
            hikariCP.put("totalRequests", 0);
            hikariCP.put("totalConnections", 0);
        }

        info.put("hikariCP", hikariCP);
        info.put("lastUsed", lastUsedTime);
        info.put("queryCount", queryCounter.get());
        info.put("initializedAt", initializedAt);
        info.put("queue", DatabaseQueue.getStats());

        return info;
    }

    /**
     * Gets the HikariPoolMXBean for advanced monitoring.
     * This provides access to detailed HikariCP metrics.
     *
     * @return the HikariPoolMXBean, or null if not initialized
     */
    public static HikariPoolMXBean getHikariPoolMXBean() {
        if (dataSource != null && !dataSource.isClosed()) {
            return dataSource.getHikariPoolMXBean();
        }
        return null;
    }
}
