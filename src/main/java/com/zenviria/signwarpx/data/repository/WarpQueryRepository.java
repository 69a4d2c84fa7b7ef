/*
 * Reads warp records from the database for paged listings, counts and lists of warp names.
 * Filtered paging first looks up WarpCacheManager's paged-result cache under a key built from all
 * five arguments. On a miss, it filters the in-memory warp set if every warp is loaded, or else
 * builds a parameterized SQL query. Both of those paths store a successful result under that key.
 * Connections come from DatabaseManager.getConnectionForRead and are closed by try-with-resources,
 * and SQL failures are logged and turned into empty lists, zero or partial results instead of
 * being thrown.
 */
package com.zenviria.signwarpx.data.repository;

import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.data.util.WarpMapper;
import com.zenviria.signwarpx.database.DatabaseManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WarpQueryRepository {
    /**
     * Failures are logged at SEVERE with only the message; the two paging methods also add the
     * full stack trace at FINE.
     */
    private static final Logger logger = Logger.getLogger("SignWarpX");

    private WarpQueryRepository() {}

    /**
     * Rows come back oldest first by created_at. With offset 20 and limit 10, rows 21 to 30 are
     * returned. On an SQL failure, the list is returned empty or holding whatever was mapped
     * before the error.
     */
    public static List<Warp> getPaged(int offset, int limit) {
        List<Warp> warps = new ObjectArrayList<>();

        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT * FROM warps ORDER BY created_at ASC LIMIT ? OFFSET ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                // The SQL reads LIMIT ? OFFSET ?, so limit binds to index 1 and offset to index 2,
                // the reverse of the argument order.
                pstmt.setInt(1, limit);
                pstmt.setInt(2, offset);
                try (ResultSet rs = pstmt.executeQuery()) {
                    WarpMapper.mapResultSetToWarpList(rs, warps);
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get paged warps: " + e.getMessage());
            // The stack trace is only rendered into a string when FINE output would actually be
            // kept.
            if (logger.isLoggable(Level.FINE)) {
                StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) { e.printStackTrace(pw); }
                logger.fine(sw.toString());
            }
        }
        return warps;
    }

    /**
     * The result holds the page items, the count of all matches and the count of all warps.
     * Lookups try the cache, then memory, then the database, so a cached result is returned as is
     * even if warps changed after it was stored.
     */
    public static PagedResult<Warp> getFilteredPagedWithCounts(
            String search, String visibility, String world, int offset, int limit) {

        String cacheKey = WarpCacheManager.buildPagedCacheKeyPublic(search, visibility, world, offset, limit);
    	
        PagedResult<Warp> cached = WarpCacheManager.getCachedPagedResult(cacheKey);
        
        if (cached != null) {
            return cached;
        }
        
        // When every warp is already in memory, filtering happens there and no database round trip
        // is made.
        if (WarpCacheManager.isAllWarpsLoaded()) {
            return getFilteredPagedFromMemory(search, visibility, world, offset, limit, cacheKey);
        }
        
        return getFilteredPagedFromDB(search, visibility, world, offset, limit, cacheKey);
    }
    
    private static PagedResult<Warp> getFilteredPagedFromMemory(
            String search, String visibility, String world, int offset, int limit, String cacheKey) {
        List<Warp> candidates;
        // Any world value other than null or "all" (case-insensitive) starts from the per-world
        // list rather than the full set.
        if (world != null && !"all".equalsIgnoreCase(world)) {
            candidates = WarpCacheManager.getWarpsByWorld(world);
        } else {
            candidates = WarpCacheManager.getAllWarpsFromMemory();
        }

        // The unfiltered total is the size of the whole loaded set, whatever filters are applied.
        int unfilteredTotal = WarpCacheManager.getAllWarpsFromMemory().size();

        List<Warp> filtered = new ObjectArrayList<>();

        // The search is trimmed and lowercased once, outside the loop. A null or blank search lets
        // every name through.
        final String searchLower = (search != null) ? search.trim().toLowerCase() : null;

        for (Warp warp : candidates) {
            // This is a case-insensitive substring test on the name: a search of " Spawn " becomes
            // "spawn" and matches "MainSpawn".
            if (searchLower != null && !searchLower.isEmpty() && !warp.warpName().toLowerCase().contains(searchLower)) continue;
            // "public" drops private warps and "private" drops public ones. Any other value,
            // including "all", applies no visibility filter.
            if (visibility != null && !visibility.isEmpty() && !"all".equalsIgnoreCase(visibility)) {
                if ("public".equalsIgnoreCase(visibility) && warp.isPrivate()) continue;
                if ("private".equalsIgnoreCase(visibility) && !warp.isPrivate()) continue;
            }
            // The world is checked again as an exact, case-sensitive match on the location's world
            // name. Warps with no location or an empty world name are dropped.
            if (world != null && !world.isEmpty() && !"all".equalsIgnoreCase(world)) {
                if (warp.location() == null || warp.location().worldName().isEmpty() || !world.equals(warp.location().worldName())) continue;
            }

            filtered.add(warp);
        }

        int filteredTotal = filtered.size();
        // Both ends are clamped to the list size so subList never runs past the end. With 25
        // matches, offset 20 and limit 10, the page is indexes 20 to 25 (5 items). With offset 30,
        // both ends are 25 and the page is empty.
        int fromIndex = Math.min(offset, filtered.size());
        int toIndex = Math.min(offset + limit, filtered.size());
        
        // The page is copied out of the sub-list view before caching
        List<Warp> pageItems = filtered.subList(fromIndex, toIndex);
        PagedResult<Warp> result = new PagedResult<>(new ObjectArrayList<>(pageItems), filteredTotal, unfilteredTotal);
        // Later identical requests get this same result object back from the cache.
        WarpCacheManager.cachePagedResult(cacheKey, result);
        
        return result;
    }
    
    private static PagedResult<Warp> getFilteredPagedFromDB(
            String search, String visibility, String world, int offset, int limit, String cacheKey) {
        List<Warp> warps = new ObjectArrayList<>();
        int filteredTotal = 0;
        // The unfiltered total comes from the cached counts map under "totalWarps", or 0 when that
        // key is absent.
        int unfilteredTotal = WarpCacheManager.getCounts().containsKey("totalWarps") ? (int) WarpCacheManager.getCounts().get("totalWarps") : 0;
        
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            // Fallback if cache isn't primed
            if (unfilteredTotal == 0) {
                // A real total of zero also lands here, so an empty table is recounted on each
                // uncached call.
                try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM warps")) {
                    if (rs.next()) unfilteredTotal = rs.getInt(1);
                }
            }

            StringBuilder sql = new StringBuilder();
            List<Object> params = new ArrayList<>();

            // COUNT(*) OVER() puts the number of filtered rows, taken before LIMIT and OFFSET, on
            // every returned row, so one query yields both the page and its total. When the page
            // has no rows, no row carries the total and the holder keeps its starting 0. WHERE 1=1
            // lets each filter below be appended uniformly as " AND ...".
            sql.append("SELECT *, COUNT(*) OVER() AS filtered_total FROM warps WHERE 1=1");

            if (search != null && !search.trim().isEmpty()) {
                sql.append(" AND LOWER(name) LIKE ?");
                // The search is wrapped in % for a substring match. Lowercasing both the column
                // and the pattern makes the match case-insensitive, like the memory path.
                params.add("%" + search.trim().toLowerCase() + "%");
            }

            if (visibility != null && !visibility.isEmpty() && !"all".equalsIgnoreCase(visibility)) {
                // The visibility conditions are fixed literals, so they add no parameter.
                // Unrecognized values add no condition.
                if ("public".equalsIgnoreCase(visibility)) {
                    sql.append(" AND is_private = 0");
                } else if ("private".equalsIgnoreCase(visibility)) {
                    sql.append(" AND is_private = 1");
                }
            }

            if (world != null && !world.isEmpty() && !"all".equalsIgnoreCase(world)) {
                // Each placeholder's value is added to params in the same order its "?" is
                // appended, which the binding loop depends on.
                sql.append(" AND world = ?");
                params.add(world);
            }

            sql.append(" ORDER BY created_at ASC LIMIT ? OFFSET ?");
            // Limit and offset are added last because LIMIT ? OFFSET ? closes the statement.
            params.add(limit);
            params.add(offset);

            try (PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
                // Parameters bind by position starting at 1. With both search and world given,
                // params is [pattern, world, limit, offset] at indexes 1 to 4. Only String and
                // Integer values are bound, which are the only types added above.
                for (int i = 0; i < params.size(); i++) {
                    Object param = params.get(i);
                    if (param instanceof String s) {
                        pstmt.setString(i + 1, s);
                    } else if (param instanceof Integer in) {
                        pstmt.setInt(i + 1, in);
                    }
                }
                try (ResultSet rs = pstmt.executeQuery()) {
                    // The one-element array lets the mapper hand the window-count total back
                    // through a parameter.
                    int[] totalHolder = new int[1];
                    WarpMapper.mapResultSetToWarpListWithTotal(rs, warps, totalHolder);
                    filteredTotal = totalHolder[0];
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get filtered paged warps with counts: " + e.getMessage());
            if (logger.isLoggable(Level.FINE)) {
                StringWriter sw = new StringWriter();
                try (PrintWriter pw = new PrintWriter(sw)) { e.printStackTrace(pw); }
                logger.fine(sw.toString());
            }
            // A failed query's empty or partial result is returned but not cached, so later calls
            // query again.
            return new PagedResult<>(warps, filteredTotal, unfilteredTotal);
        }

        PagedResult<Warp> result = new PagedResult<>(warps, filteredTotal, unfilteredTotal);
        // Only a fully successful query reaches this point and gets cached.
        WarpCacheManager.cachePagedResult(cacheKey, result);
        
        return result;
    }

    /**
     * Lists each non-null creator once, in no guaranteed order. The list comes back empty on
     * failure.
     */
    public static List<String> getDistinctCreatorNames() {
        List<String> creators = new ObjectArrayList<>();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT DISTINCT creator FROM warps WHERE creator IS NOT NULL";
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) { creators.add(rs.getString("creator")); }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get distinct creator names: " + e.getMessage());
        }
        return creators;
    }

    /**
     * The distinct world list is built and then thrown away; this method returns nothing and does
     * not fill any cache.
     */
    public static void getDistinctWorlds() {
        List<String> worlds = new ObjectArrayList<>();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT DISTINCT world FROM warps WHERE world IS NOT NULL ORDER BY world";
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) { worlds.add(rs.getString("world")); }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get distinct worlds: " + e.getMessage());
        }
    }

    /**
     * Counts warps whose creator_uuid matches. A failure also returns 0, the same as having no
     * warps.
     */
    public static int getPlayerWarpCount(String playerUuid) {
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT COUNT(*) FROM warps WHERE creator_uuid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) { return rs.getInt(1); }
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get player warp count for UUID '" + playerUuid + "': " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns every warp created by that UUID, in no guaranteed order.
     */
    public static List<Warp> getPlayerWarps(String playerUuid) {
        List<Warp> warps = new ObjectArrayList<>();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String sql = "SELECT * FROM warps WHERE creator_uuid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, playerUuid);
                try (ResultSet rs = pstmt.executeQuery()) {
                    WarpMapper.mapResultSetToWarpList(rs, warps);
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get player warps for UUID '" + playerUuid + "': " + e.getMessage());
        }
        return warps;
    }

    /**
     * There are four branches. Admins ignore playerUuid and see every creator's warps, while
     * others see only their own. A null isPrivate applies no visibility filter, and true or false
     * binds as 1 or 0 against is_private.
     */
    public static List<String> getPlayerOwnedWarpNamesByVisibility(String playerUuid, Boolean isPrivate, boolean isAdmin) {
        List<String> names = new ObjectArrayList<>();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            if (isAdmin) {
                if (isPrivate == null) {
                    String sql = "SELECT name FROM warps";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql);
                         ResultSet rs = pstmt.executeQuery()) {
                        while (rs.next()) { names.add(rs.getString("name")); }
                    }
                } else {
                    String sql = "SELECT name FROM warps WHERE is_private = ?";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setInt(1, isPrivate ? 1 : 0);
                        try (ResultSet rs = pstmt.executeQuery()) {
                            while (rs.next()) { names.add(rs.getString("name")); }
                        }
                    }
                }
            } else {
                if (isPrivate == null) {
                    String sql = "SELECT name FROM warps WHERE creator_uuid = ?";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setString(1, playerUuid);
                        try (ResultSet rs = pstmt.executeQuery()) {
                            while (rs.next()) { names.add(rs.getString("name")); }
                        }
                    }
                } else {
                    String sql = "SELECT name FROM warps WHERE creator_uuid = ? AND is_private = ?";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setString(1, playerUuid);
                        pstmt.setInt(2, isPrivate ? 1 : 0);
                        try (ResultSet rs = pstmt.executeQuery()) {
                            while (rs.next()) { names.add(rs.getString("name")); }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get player owned warp names by visibility for UUID '" + playerUuid + "': " + e.getMessage());
        }
        return names;
    }

    public static List<String> getAccessibleWarpNames(String playerUuid, boolean isAdmin) {
        // The admin case returns before the try block, so it uses none of the SQL below.
        if (isAdmin) return WarpRepository.getAllNames();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            // A warp is accessible if it is public, created by the player, or has a warp_invites
            // row naming the player. The UUID is bound twice, once for each placeholder.
            String sql = "SELECT w.name FROM warps w WHERE w.is_private = 0 OR w.creator_uuid = ? OR EXISTS (SELECT 1 FROM warp_invites wi WHERE wi.warp_name = w.name AND wi.invited_uuid = ?)";
            return executeNameQuery(conn, sql, playerUuid, playerUuid);
        } catch (SQLException e) {
            logger.severe("Failed to get accessible warp names for player: " + e.getMessage());
            return new ObjectArrayList<>();
        }
    }

    public static List<String> getAccessibleWarpNamesInWorld(String playerUuid, String worldName, boolean isAdmin) {
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            if (isAdmin) {
                String sql = "SELECT name FROM warps WHERE world = ?";
                return executeNameQuery(conn, sql, worldName);
            }
            // The parentheses keep the world condition applied to all three access alternatives.
            // Without them, a public or owned warp in any world would match. Admins skip the
            // access test but keep the world filter.
            String sql = "SELECT w.name FROM warps w WHERE w.world = ? AND (w.is_private = 0 OR w.creator_uuid = ? OR EXISTS (SELECT 1 FROM warp_invites wi WHERE wi.warp_name = w.name AND wi.invited_uuid = ?))";
            return executeNameQuery(conn, sql, worldName, playerUuid, playerUuid);
        } catch (SQLException e) {
            logger.severe("Failed to get accessible warp names in world '" + worldName + "': " + e.getMessage());
            return new ObjectArrayList<>();
        }
    }

    public static List<String> getAccessibleNotFavoritedWarpNames(String playerUuid) {
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            // Names in the player's warp_favorites are excluded before the usual access test
            // applies. No admin bypass exists here, and the UUID is bound to all three
            // placeholders.
            String sql = "SELECT w.name FROM warps w WHERE w.name NOT IN (SELECT warp_name FROM warp_favorites WHERE player_uuid = ?) " +
                         "AND (w.is_private = 0 OR w.creator_uuid = ? OR EXISTS (SELECT 1 FROM warp_invites wi WHERE wi.warp_name = w.name AND wi.invited_uuid = ?))";
            return executeNameQuery(conn, sql, playerUuid, playerUuid, playerUuid);
        } catch (SQLException e) {
            logger.severe("Failed to get accessible not favorited warp names for player: " + e.getMessage());
            return new ObjectArrayList<>();
        }
    }

    /**
     * Binds each string, in order, to placeholders 1 to n and reads the column labelled "name".
     * The SQL must select a column with that label, as w.name does. The caller owns and closes the
     * connection, and any SQLException goes to the caller to be logged.
     */
    private static List<String> executeNameQuery(Connection conn, String sql, String... params) throws SQLException {
        List<String> names = new ObjectArrayList<>();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) { names.add(rs.getString("name")); }
            }
        }
        return names;
    }
}
