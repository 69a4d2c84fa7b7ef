package com.zenviria.signwarpx.data.repository;

import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.data.util.WarpMapper;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Repository class for warp-related database operations.
 * Follows Repository pattern to separate data access logic from business logic.
 */
public final class WarpRepository {
    
    /**
     * All methods log through this one shared named logger, so every repository message lands
     * under the same logger name.
     */
    private static final Logger logger = Logger.getLogger("SignWarpX");

    /**
     * The class holds only static methods. The private constructor keeps it from being
     * instantiated.
     */
    private WarpRepository() {
        // Prevent instantiation
    }

    /**
     * Gets a warp by name from cache or database.
     * 
     * @param warpName The warp name
     * @return The warp if found, null otherwise
     */
    public static Warp getByName(final String warpName) {
        // First check memory cache from batch loading
        Warp memoryWarp = WarpCacheManager.getWarpFromMemory(warpName);
        // The memory map filled by batch loading is checked first. A hit here never touches the
        // per-name cache or the database.
        if (memoryWarp != null) {
            return memoryWarp;
        }

        // Skip database query if we know all warps are loaded
        if (WarpCacheManager.isAllWarpsLoaded()) {
            // Once every warp is in memory, a miss there means the warp does not exist. The
            // per-name cache and the database are then not consulted.
            return null;
        }

        // Check warp cache
        Optional<Warp> cached = WarpCacheManager.getCachedWarp(warpName);
        // An entry in the per-name cache is returned as it stands, without re-reading the row.
        if (cached.isPresent()) {
            return cached.get();
        }

        // Check if this is a known missing warp
        if (WarpCacheManager.isKnownMiss(warpName)) {
            // Names recorded as misses return null without a query. This happens until the cache
            // entry for that name is dropped.
            return null;
        }

        // Query database (only if we don't know it's missing)
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            final String sql = "SELECT * FROM warps WHERE name = ?";
            // The caches are keyed in lower case, so a name in another case is looked up ignoring
            // case before a miss is recorded for it.
            for (String query : new String[] {sql, sql + " COLLATE NOCASE"}) {
                try (PreparedStatement pstmt = conn.prepareStatement(query)) {
                    pstmt.setString(1, warpName);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            final Warp warp = WarpMapper.mapResultSetToWarp(rs);
                            // A found row is cached under the name that was asked for, so the next
                            // lookup of that name stops at the cache check above.
                            WarpCacheManager.cacheWarp(warpName, warp);
                            return warp;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // After logging, null is returned without caching a miss, so a failed query is not
            // recorded as a name with no row.
            logger.severe("Failed to get warp '" + warpName + "': " + e.getMessage());
            // Log full stack trace only at FINE level
            if (logger.isLoggable(java.util.logging.Level.FINE)) {
                final StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }
                logger.fine(sw.toString());
            }
            return null;
        }

        // Cache null result to prevent repeated queries for non-existent warps
        WarpCacheManager.cacheWarp(warpName, null);
        return null;
    }
    
    /**
     * Transfers ownership of a warp to a new player.
     * Executes in a background thread via DatabaseQueue.
     *
     * @param warpName The warp name
     * @param newCreatorUuid The new creator's UUID
     * @param newCreatorName The new creator's name
     * @return CompletableFuture that completes with true if successful, false if warp not found
     */
    public static java.util.concurrent.CompletableFuture<Boolean> transferOwnership(final String warpName, final String newCreatorUuid, final String newCreatorName) {
        // Passing null for the expected owner selects the unconditional UPDATE in the overload
        // below.
        return transferOwnership(warpName, newCreatorUuid, newCreatorName, null);
    }

    /**
     * Transfers ownership of a warp to a new player, only if the old creator matches expected UUID.
     * This prevents race conditions where ownership might have changed between check and transfer.
     * Executes in a background thread via DatabaseQueue.
     *
     * @param warpName The warp name
     * @param newCreatorUuid The new creator's UUID
     * @param newCreatorName The new creator's name
     * @param expectedOldCreatorUuid Expected current creator UUID (null to skip check)
     * @return CompletableFuture that completes with true if successful, false if warp not found or ownership changed
     */
    public static java.util.concurrent.CompletableFuture<Boolean> transferOwnership(final String warpName, final String newCreatorUuid, final String newCreatorName, final String expectedOldCreatorUuid) {
        // The future is completed only inside the queued task. Callers must not block on it from
        // the thread that drains DatabaseQueue, or it can never complete.
        java.util.concurrent.CompletableFuture<Boolean> future = new java.util.concurrent.CompletableFuture<>();
        
        DatabaseQueue.submit(() -> {
            final String sql;
            // With an expected owner, the row changes only if creator_uuid still equals it. If
            // another change got there first, the update matches zero rows and the future
            // completes with false.
            if (expectedOldCreatorUuid != null) {
                // Only transfer if current creator matches expected (prevents race condition)
                sql = "UPDATE warps SET creator_uuid = ?, creator = ? WHERE name = ? AND creator_uuid = ?";
            } else {
                // Unconditional transfer
                sql = "UPDATE warps SET creator_uuid = ?, creator = ? WHERE name = ?";
            }
            
            try (Connection conn = DatabaseManager.getConnectionForWrite();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, newCreatorUuid);
                pstmt.setString(2, newCreatorName);
                pstmt.setString(3, warpName);
                // Placeholder 4 exists only in the conditional statement. Binding it for the
                // three-parameter statement would be an index out of range.
                if (expectedOldCreatorUuid != null) {
                    pstmt.setString(4, expectedOldCreatorUuid);
                }
                
                int rows = pstmt.executeUpdate();
                // Zero rows means either no warp of that name or an owner mismatch. Callers cannot
                // tell the two apart from the result.
                if (rows > 0) {
                    // Update memory cache if loaded
                    Warp oldWarp = WarpCacheManager.getWarpFromMemory(warpName);
                    // The memory copy is rebuilt only when one is already loaded. Every field
                    // except the two creator fields is carried over unchanged. Otherwise the
                    // per-name entry is dropped, so the next read sees the new owner.
                    if (oldWarp != null) {
                        final Warp updatedWarp = new Warp(
                            oldWarp.warpName(),
                            oldWarp.location(),
                            oldWarp.createdAt(),
                            newCreatorName,
                            newCreatorUuid,
                            oldWarp.isPrivate(),
                            oldWarp.playerX(),
                            oldWarp.playerY(),
                            oldWarp.playerZ(),
                            oldWarp.iconBase64()
                        );
                        WarpCacheManager.updateWarpInMemory(updatedWarp);
                    } else {
                        WarpCacheManager.invalidateWarp(warpName);
                    }
                    // The future is completed only after the row is written and the memory copy
                    // replaced, so a dependent action sees the new owner in memory.
                    future.complete(true);
                } else {
                    future.complete(false);
                }
            } catch (SQLException e) {
                logger.log(java.util.logging.Level.SEVERE, "Failed to transfer ownership of warp: " + warpName, e);
                // Failures complete the future exceptionally rather than with false. Callers must
                // handle both outcomes.
                future.completeExceptionally(e);
            }
        }, "transferOwnership:" + warpName);
        
        return future;
    }

    /**
     * Gets all warps from the database.
     * 
     * @return List of all warps
     */
    public static List<Warp> getAll() {
        // On a read error the list built so far is returned, which may be empty or partial. No
        // exception reaches the caller.
        final List<Warp> warps = new ObjectArrayList<>();
        
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            final String sql = "SELECT * FROM warps";
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    final Warp warp = WarpMapper.mapResultSetToWarp(rs);
                    // Rows the mapper turns into null are dropped, so the list can be shorter than
                    // the table's row count.
                    if (warp != null) {
                        warps.add(warp);
                    }
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get all warps: " + e.getMessage());
            if (logger.isLoggable(java.util.logging.Level.FINE)) {
                final StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }
                logger.fine(sw.toString());
            }
        }

        return warps;
    }

    /**
     * Gets all warp names from the database.
     * Optimized to only retrieve the name column.
     * 
     * @return List of all warp names
     */
    public static List<String> getAllNames() {
        // Use cached names if all warps are loaded
        if (WarpCacheManager.isAllWarpsLoaded()) {
            // A fresh list is returned, so callers may modify it without touching the cache's name
            // collection.
            return new ObjectArrayList<>(WarpCacheManager.getAllWarpNames());
        }
        
        final List<String> names = new ObjectArrayList<>();
        
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            final String sql = "SELECT name FROM warps";
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    names.add(rs.getString("name"));
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get all warp names: " + e.getMessage());
        }

        // An error yields an empty or partial list, indistinguishable from a table with that many
        // names.
        return names;
    }

    /**
     * Gets the total count of warps in the database.
     * 
     * @return Total warp count
     */
    public static int getTotalCount() {
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            final String sql = "SELECT COUNT(*) FROM warps";
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    // COUNT(*) always yields one row. The trailing 0 is reached only on an error,
                    // which looks the same as an empty table.
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get total warp count: " + e.getMessage());
            if (logger.isLoggable(java.util.logging.Level.FINE)) {
                final StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }
                logger.fine(sw.toString());
            }
        }
        return 0;
    }

    /**
     * Sets warp parameters on a PreparedStatement (name, world and coordinates).
     * Helper method to reduce code duplication.
     * 
     * @param pstmt The PreparedStatement to set parameters on
     * @param warp The warp object containing the parameters
     * @throws SQLException If a database access error occurs
     */
    private static void setWarpParametersBase(final PreparedStatement pstmt, final Warp warp) throws SQLException {
        // This fills placeholders 1 to 5 in the order name, world, x, y, z. Every INSERT here
        // lists those columns first.
        pstmt.setString(1, warp.warpName());
        pstmt.setString(2, warp.location().worldName());
        pstmt.setDouble(3, warp.location().x());
        pstmt.setDouble(4, warp.location().y());
        pstmt.setDouble(5, warp.location().z());
    }

    /**
     * Sets warp parameters on a PreparedStatement (tail version for player tracking, creator, etc).
     * Helper method to reduce code duplication.
     * 
     * @param pstmt The PreparedStatement to set parameters on
     * @param warp The warp object containing the parameters
     * @param startIndex The starting parameter index
     * @throws SQLException If a database access error occurs
     */
    private static void setWarpParametersTail(final PreparedStatement pstmt, final Warp warp, final int startIndex) throws SQLException {
        // This fills seven placeholders from startIndex, in the order creator, creator_uuid,
        // is_private, player_x, player_y, player_z, icon_base64. With startIndex 7 that is
        // placeholders 7 to 13.
        pstmt.setString(startIndex, warp.creator());
        pstmt.setString(startIndex + 1, warp.creatorUuid());
        // Privacy is stored as an integer, 1 for private and 0 for public.
        pstmt.setInt(startIndex + 2, warp.isPrivate() ? 1 : 0);
        // Absent player coordinates are bound as SQL NULL rather than as zero, so a stored 0 stays
        // distinct from no value.
        if (warp.playerX() != null) {
            pstmt.setInt(startIndex + 3, warp.playerX());
        } else {
            pstmt.setNull(startIndex + 3, java.sql.Types.INTEGER);
        }
        if (warp.playerY() != null) {
            pstmt.setInt(startIndex + 4, warp.playerY());
        } else {
            pstmt.setNull(startIndex + 4, java.sql.Types.INTEGER);
        }
        if (warp.playerZ() != null) {
            pstmt.setInt(startIndex + 5, warp.playerZ());
        } else {
            pstmt.setNull(startIndex + 5, java.sql.Types.INTEGER);
        }
        if (warp.iconBase64() != null) {
            pstmt.setString(startIndex + 6, warp.iconBase64());
        } else {
            pstmt.setNull(startIndex + 6, java.sql.Types.VARCHAR);
        }
    }

    /**
     * Creates a warp in the database with a plain INSERT.
     * Executes in a background thread via DatabaseQueue.
     * 
     * @param warp The warp to create
     * @return CompletableFuture that completes with true if created, false if the insert failed
     */
    public static java.util.concurrent.CompletableFuture<Boolean> createIfAbsent(final Warp warp) {
        // The future completes false on any SQLException and true otherwise. It never completes
        // exceptionally.
        java.util.concurrent.CompletableFuture<Boolean> resultFuture = new java.util.concurrent.CompletableFuture<>();
        
        DatabaseQueue.submit(() -> {
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                final String sql = "INSERT INTO warps (name, world, x, y, z, created_at, creator, creator_uuid, is_private, player_x, player_y, player_z, icon_base64) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    // Placeholder layout is base 1 to 5, created_at 6, tail 7 to 13, matching the
                    // 13 columns listed.
                    setWarpParametersBase(pstmt, warp);
                    pstmt.setString(6, warp.createdAt());
                    setWarpParametersTail(pstmt, warp, 7);
                    pstmt.executeUpdate();
                }
                // Caches are updated only after the insert succeeds. A failed insert leaves memory
                // and cache untouched.
                WarpCacheManager.updateWarpInMemory(warp);
                WarpCacheManager.invalidateCache();
                resultFuture.complete(true);
            } catch (SQLException e) {
                // The exception is not logged here. The only trace of the failure is the false
                // result.
                resultFuture.complete(false);
            }
        }, "createWarp:" + warp.warpName());
        
        return resultFuture;
    }

    /**
     * Saves a warp to the database (insert or update).
     * Executes in a background thread via DatabaseQueue.
     * 
     * @param warp The warp to save
     */
    public static void save(final Warp warp) {
        DatabaseQueue.submit(() -> {
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                // REPLACE deletes and reinserts the row, so created_at is carried over by the
                // subquery. The warp's own value is used only when no row with that name exists
                // yet.
                final String sql = "INSERT OR REPLACE INTO warps (name, world, x, y, z, created_at, creator, creator_uuid, is_private, player_x, player_y, player_z, icon_base64) VALUES (?, ?, ?, ?, ?, COALESCE((SELECT created_at FROM warps WHERE name = ?), ?), ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    setWarpParametersBase(pstmt, warp);
                    // Preserve created_at if exists
                    pstmt.setString(6, warp.warpName());
                    pstmt.setString(7, warp.createdAt());
                    setWarpParametersTail(pstmt, warp, 8);
                    pstmt.executeUpdate();
                }
                // Update caches after successful write
                WarpCacheManager.updateWarpInMemory(warp);
                // The memory copy is replaced first. The per-name cache is then dropped so null
                // entries recorded as misses for this name do not outlive the save.
                WarpCacheManager.invalidateCache();
            } catch (SQLException e) {
                logger.severe("Failed to save warp '" + warp.warpName() + "': " + e.getMessage());
                // The supplier variant builds the stack trace text only if SEVERE is loggable.
                logger.severe(() -> {
                    final StringWriter sw = new StringWriter();
                    try (PrintWriter pw = new PrintWriter(sw)) {
                        e.printStackTrace(pw);
                    }
                    return sw.toString();
                });
            }
        }, "saveWarp:" + warp.warpName());
    }

    /**
     * Removes a warp from the database. Removes related rows in warp_invites
     * and warp_favorites first, then the warp, in one transaction.
     * Executes in a background thread via DatabaseQueue.
     * 
     * @param warp The warp to remove
     */
    public static void remove(final Warp warp) {
        // The whole removal runs on the queue thread. The caller returns before the row is gone.
        DatabaseQueue.submit(() -> {
            try (Connection conn = DatabaseManager.getConnectionForWrite()) {
                // Start transaction for atomic deletion
                conn.setAutoCommit(false);
                
                // Child rows are deleted before the warp, all in one transaction. A failure in any
                // step rolls back all three deletes.
                try {
                    // First, remove all related invites and favorites (foreign key constraints).
                    final String deleteInvitesSql = "DELETE FROM warp_invites WHERE warp_name = ?";
                    try (PreparedStatement pstmt = conn.prepareStatement(deleteInvitesSql)) {
                        pstmt.setString(1, warp.warpName());
                        pstmt.executeUpdate();
                    }
                    
                    final String deleteFavoritesSql = "DELETE FROM warp_favorites WHERE warp_name = ?";
                    try (PreparedStatement pstmt = conn.prepareStatement(deleteFavoritesSql)) {
                        pstmt.setString(1, warp.warpName());
                        pstmt.executeUpdate();
                    }
                    
                    // Then remove the warp itself.
                    final String sql = "DELETE FROM warps WHERE name = ?";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setString(1, warp.warpName());
                        pstmt.executeUpdate();
                    }
                    
                    conn.commit();
                    // Caches are cleared only after commit. On rollback they keep the warp, which
                    // is still in the table.
                    WarpCacheManager.invalidateWarp(warp.warpName());
                    WarpCacheManager.invalidateCache();
                    
                } catch (SQLException e) {
                    try {
                        conn.rollback();
                    } catch (SQLException rollbackEx) {
                        logger.severe("Failed to rollback transaction: " + rollbackEx.getMessage());
                    }
                    // The exception is rethrown after rollback so the outer handler logs it.
                    throw e;
                } finally {
                    try {
                        // Auto-commit is restored before the connection is closed by
                        // try-with-resources. This runs whether the transaction committed or
                        // rolled back.
                        conn.setAutoCommit(true);
                    } catch (SQLException autoCommitEx) {
                        logger.warning("Failed to reset auto-commit: " + autoCommitEx.getMessage());
                    }
                }
            } catch (SQLException e) {
                logger.severe("Failed to remove warp '" + warp.warpName() + "': " + e.getMessage());
                if (logger.isLoggable(java.util.logging.Level.FINE)) {
                    final StringWriter sw = new StringWriter();
                    try (PrintWriter pw = new PrintWriter(sw)) {
                        e.printStackTrace(pw);
                    }
                    logger.fine(sw.toString());
                }
            }
        }, "removeWarp:" + warp.warpName());
    }

    /**
     * Saves multiple warps to the database in batch.
     * More efficient than saving warps one by one.
     * Uses batch JDBC API. Configures SQLite PRAGMA settings
     * (synchronous=NORMAL, temp_store=MEMORY, cache_size=10000)
     * and processes warps in chunks, each in its own transaction;
     * auto-commit is restored after each chunk.
     * Runs synchronously on the calling thread.
     * 
     * @param warps List of warps to save
     * @return Number of warps successfully saved
     */
    public static int saveBatch(final List<Warp> warps) {
        // Null and empty input return 0 without opening a connection.
        if (warps == null || warps.isEmpty()) {
            return 0;
        }

        int successCount = 0;
        // Chunks are committed separately. For example, 2500 warps run as 0 to 1000, 1000 to 2000
        // and 2000 to 2500.
        final int batchSize = 1000; // Warps per chunk

        // Use a single write connection for the entire batch operation
        try (Connection conn = DatabaseManager.getConnectionForWrite()) {
            // Apply SQLite pragmas for batch operations
            try (Statement pragmaStmt = conn.createStatement()) {
                pragmaStmt.execute("PRAGMA synchronous = NORMAL");  // Faster writes
                pragmaStmt.execute("PRAGMA temp_store = MEMORY");   // Use memory for temp files
                pragmaStmt.execute("PRAGMA cache_size = 10000");     // Increase cache for batch operations
            }

            // Unlike save, this REPLACE writes the warp's own created_at and does not keep the
            // stored one.
            final String sql = "INSERT OR REPLACE INTO warps (name, world, x, y, z, created_at, creator, creator_uuid, is_private, player_x, player_y, player_z, icon_base64) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                
                // Process in chunks to allow partial success
                for (int i = 0; i < warps.size(); i += batchSize) {
                    // The last chunk is shortened to the list size. With 2500 warps, end is 2500
                    // for i equal to 2000.
                    final int end = Math.min(i + batchSize, warps.size());
                    final List<Warp> batchList = warps.subList(i, end);
                    
                    try {
                        // Start transaction for this chunk
                        conn.setAutoCommit(false);
                        
                        for (Warp warp : batchList) {
                            setWarpParametersBase(pstmt, warp);
                            pstmt.setString(6, warp.createdAt());
                            setWarpParametersTail(pstmt, warp, 7);
                            pstmt.addBatch();
                        }
                        
                        // Execute batch for this chunk
                        pstmt.executeBatch();
                        conn.commit();
                        // Only committed chunks add to the count. A failed chunk of 1000 leaves
                        // the count 1000 short.
                        successCount += batchList.size();
                        
                    } catch (SQLException e) {
                        // Log error but continue with next chunk
                        logger.severe("Failed to batch save warps (chunk " + i + "-" + end + "): " + e.getMessage());
                        if (logger.isLoggable(java.util.logging.Level.FINE)) {
                            final StringWriter sw = new StringWriter();
                            try (PrintWriter pw = new PrintWriter(sw)) {
                                e.printStackTrace(pw);
                            }
                            logger.fine(sw.toString());
                        }
                        try {
                            // Rollback discards that chunk's partial writes before the loop moves
                            // on to the next chunk.
                            conn.rollback();
                        } catch (SQLException rollbackEx) {
                            logger.severe("Failed to rollback transaction: " + rollbackEx.getMessage());
                        }
                    } finally {
                        // Restore auto-commit
                        conn.setAutoCommit(true);
                    }
                }
            }
            
            // Reset SQLite synchronous mode
            try (Statement pragmaStmt = conn.createStatement()) {
                // The synchronous mode is set to NORMAL here as well, the same value applied at
                // the start.
                pragmaStmt.execute("PRAGMA synchronous = NORMAL");
            }
            
        } catch (SQLException e) {
            // Log error with full stack trace only at FINE level
            logger.severe("Failed to establish database connection for batch save: " + e.getMessage());
            if (logger.isLoggable(java.util.logging.Level.FINE)) {
                final StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }
                logger.fine(sw.toString());
            }
        }

        // Invalidate cache once after all batches are processed
        if (successCount > 0) {
            // Only the per-name cache is dropped. The memory copies filled by batch loading are
            // not updated by this method.
            WarpCacheManager.invalidateCache();
        }

        // On a connection failure this returns the count of chunks committed before it, which may
        // be 0.
        return successCount;
    }

    /**
     * Removes all warps from the database. Removes warp_invites and
     * warp_favorites, then warps, in a transaction.
     * 
     * @return Number of warps removed
     */
    public static int removeAll() {
        // Use write connection for batch operations
        try (Connection conn = DatabaseManager.getConnectionForWrite()) {
            // Start transaction for atomic operation
            conn.setAutoCommit(false);
            
            // The count and all deletes share one transaction, so the returned number matches what
            // the deletes removed.
            try {
                // First, get count of warps to be deleted
                int deletedCount = 0;
                String countSql = "SELECT COUNT(*) FROM warps";
                try (Statement countStmt = conn.createStatement();
                     ResultSet rs = countStmt.executeQuery(countSql)) {
                    if (rs.next()) {
                        deletedCount = rs.getInt(1);
                    }
                }
                
                // An empty table commits the empty transaction and returns at once. The finally
                // block still restores auto-commit.
                if (deletedCount == 0) {
                    conn.commit();
                    return 0;
                }
                
                // Remove related invites and favorites first.
                final String deleteInvitesSql = "DELETE FROM warp_invites";
                // Invites and favorites are cleared even for rows whose warp no longer exists,
                // since both deletes have no condition.
                try (PreparedStatement pstmt = conn.prepareStatement(deleteInvitesSql)) {
                    pstmt.executeUpdate();
                }
                
                final String deleteFavoritesSql = "DELETE FROM warp_favorites";
                try (PreparedStatement pstmt = conn.prepareStatement(deleteFavoritesSql)) {
                    pstmt.executeUpdate();
                }
                
                // Execute single bulk delete
                final String deleteWarpsSql = "DELETE FROM warps";
                try (PreparedStatement pstmt = conn.prepareStatement(deleteWarpsSql)) {
                    pstmt.executeUpdate();
                }
                
                conn.commit();
                
                // Clear cache once after deletion
                WarpCacheManager.invalidateCache();
                
                // The finally block runs before this value reaches the caller.
                return deletedCount;
                
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    logger.severe("Failed to rollback transaction: " + rollbackEx.getMessage());
                }
                throw e;
            } finally {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException autoCommitEx) {
                    logger.warning("Failed to reset auto-commit: " + autoCommitEx.getMessage());
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to remove all warps: " + e.getMessage());
            if (logger.isLoggable(java.util.logging.Level.FINE)) {
                final StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }
                logger.fine(sw.toString());
            }
            // Failure and an empty table both return 0.
            return 0;
        }
    }

    /**
     * Deletes multiple warps by creator UUIDs in a single batch operation.
     * Also removes all related invites and favorites (foreign key constraints).
     * More efficient than deleting warps one-by-one.
     * Uses UUIDs instead of names to avoid issues when players change their names.
     * 
     * Optimized to use IN clauses instead of N+1 queries:
     * 1. Delete all invites for warps created by these UUIDs
     * 2. Delete all favorites for warps created by these UUIDs
     * 3. Delete all warps created by these UUIDs
     * 
     * @param creatorUuids List of creator UUIDs to delete warps for
     * @return Number of warps successfully deleted
     */
    public static int deleteWarpsByCreatorUuids(final List<String> creatorUuids) {
        // Null or empty input returns 0 before building an IN clause, which would otherwise be
        // empty.
        if (creatorUuids == null || creatorUuids.isEmpty()) {
            return 0;
        }
        
        int deletedCount = 0;
        try (Connection conn = DatabaseManager.getConnectionForWrite()) {
            // Start transaction for atomic operation
            conn.setAutoCommit(false);
            
            try {
                // Build IN clause for all UUIDs once
                StringBuilder placeholders = new StringBuilder();
                // One placeholder per UUID, joined by commas. For three UUIDs the text is "?,?,?".
                for (int i = 0; i < creatorUuids.size(); i++) {
                    placeholders.append("?");
                    if (i < creatorUuids.size() - 1) {
                        placeholders.append(",");
                    }
                }
                // The same clause text is reused for all three statements, and the UUID list is
                // bound again into each one.
                String inClause = placeholders.toString();
                
                // Step 1: Delete all invites for warps created by these UUIDs in one batch.
                String deleteInvites = "DELETE FROM warp_invites WHERE warp_name IN (SELECT name FROM warps WHERE creator_uuid IN (" + inClause + "))";
                try (PreparedStatement pstmt = conn.prepareStatement(deleteInvites)) {
                    for (int i = 0; i < creatorUuids.size(); i++) {
                        pstmt.setString(i + 1, creatorUuids.get(i));
                    }
                    pstmt.executeUpdate();
                }
                
                // Step 2: Delete all favorites for warps created by these UUIDs in one batch
                String deleteFavorites = "DELETE FROM warp_favorites WHERE warp_name IN (SELECT name FROM warps WHERE creator_uuid IN (" + inClause + "))";
                try (PreparedStatement pstmt = conn.prepareStatement(deleteFavorites)) {
                    for (int i = 0; i < creatorUuids.size(); i++) {
                        pstmt.setString(i + 1, creatorUuids.get(i));
                    }
                    pstmt.executeUpdate();
                }
                
                // Step 3: Delete all warps created by these UUIDs in one batch
                String deleteWarps = "DELETE FROM warps WHERE creator_uuid IN (" + inClause + ")";
                try (PreparedStatement pstmt = conn.prepareStatement(deleteWarps)) {
                    for (int i = 0; i < creatorUuids.size(); i++) {
                        pstmt.setString(i + 1, creatorUuids.get(i));
                    }
                    // Only warp rows are counted. Removed invites and favorites do not add to the
                    // result.
                    deletedCount = pstmt.executeUpdate();
                }
                
                // All three deletes commit together. A failure in any of them rolls back the other
                // two.
                conn.commit();
                
                // Clear cache once after deletion
                WarpCacheManager.invalidateCache();
                
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackEx) {
                    logger.severe("Failed to rollback transaction: " + rollbackEx.getMessage());
                }
                // The exception is rethrown after rollback so the outer handler logs it.
                throw e;
            } finally {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException autoCommitEx) {
                    logger.warning("Failed to reset auto-commit: " + autoCommitEx.getMessage());
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to delete warps by creator uuids: " + e.getMessage());
            if (logger.isLoggable(java.util.logging.Level.FINE)) {
                final StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) {
                    e.printStackTrace(pw);
                }
                logger.fine(sw.toString());
            }
        }
        
        // A UUID with no warps adds nothing, and duplicate UUIDs in the list do not double count.
        return deletedCount;
    }
}
