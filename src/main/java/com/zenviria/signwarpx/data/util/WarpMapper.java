package com.zenviria.signwarpx.data.util;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.Warp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Logger;

/**
 * Maps database ResultSets to Warp objects.
 *
 * This utility class centralizes the logic for converting JDBC ResultSets
 * into Warp instances, handling various data types and edge cases.
 *
 * Service State: STATELESS - no state required.
 */
public final class WarpMapper {
    private static final Logger logger = Logger.getLogger(WarpMapper.class.getName());

    private WarpMapper() {
        // Private constructor - static utility class
    }

    /**
     * Maps a database ResultSet to a Warp object.
     * Handles various data types and edge cases like null values and type conversions.
     *
     * @param rs The ResultSet to map
     * @return The mapped Warp object, or null if the world is missing
     * @throws SQLException if a database access error occurs
     */
    public static Warp mapResultSetToWarp(ResultSet rs) throws SQLException {
        String name = rs.getString("name");

        String worldName = rs.getString("world");
        // A null or empty world yields null instead of a Warp; mapResultSetToWarpList and
        // mapResultSetToWarpListWithTotal drop such rows rather than failing the whole result.
        if (worldName == null || worldName.isEmpty()) {
            logger.warning("World '" + worldName + "' not found for warp '" + name + "'. Skipping this warp.");
            return null;
        }

        double x = rs.getDouble("x");
        double y = rs.getDouble("y");
        double z = rs.getDouble("z");
        String createdAt = rs.getString("created_at");
        String creator = rs.getString("creator");
        String creatorUuid = rs.getString("creator_uuid");
        // Only the value 1 counts as private; 0, any other number and SQL NULL (read as 0 by
        // getInt) all map to public.
        boolean isPrivate = rs.getInt("is_private") == 1;

        Integer playerX = null;
        Integer playerY = null;
        Integer playerZ = null;
        String iconBase64 = null;

        // One try covers all four optional columns, so if any one is missing the reads after it
        // are skipped and those fields stay null even when present.
        try {
            int px = rs.getInt("player_x");
            // getInt returns 0 for SQL NULL, so wasNull is checked to keep a stored NULL distinct
            // from a real coordinate of 0.
            if (!rs.wasNull()) playerX = px;
            int py = rs.getInt("player_y");
            if (!rs.wasNull()) playerY = py;
            int pz = rs.getInt("player_z");
            if (!rs.wasNull()) playerZ = pz;
            iconBase64 = rs.getString("icon_base64");
        } catch (SQLException ignored) {
            // These columns may be absent from the query
        }

        String finalCreator = creator != null ? creator : "unknown";
        String finalCreatorUuid = creatorUuid != null ? creatorUuid : "";
        // A missing creation time is filled with the current local time at mapping, so the same
        // row can map to a different value on each read.
        String finalCreatedAt = createdAt != null ? createdAt : LocalDateTime.now().toString();

        SWLocation location = new SWLocation(worldName, x, y, z);

        return new Warp(name, location, finalCreatedAt, finalCreator, finalCreatorUuid, isPrivate, playerX, playerY, playerZ, iconBase64);
    }

    /**
     * Maps all rows in a ResultSet to a List of Warp objects.
     * Skips warps that cannot be mapped (e.g., missing world).
     *
     * @param rs The ResultSet to map
     * @param warps The list to add mapped warps to
     * @throws SQLException if a database access error occurs
     */
    public static void mapResultSetToWarpList(ResultSet rs, List<Warp> warps) throws SQLException {
        while (rs.next()) {
            Warp warp = mapResultSetToWarp(rs);
            if (warp != null) {
                warps.add(warp);
            }
        }
    }

    /**
     * Maps all rows in a ResultSet to a List of Warp objects with a total count.
     * The total is read from the "filtered_total" column while it is still zero.
     * Skips warps that cannot be mapped (e.g., missing world).
     *
     * <p>Usage example:
     * <pre>
     * List&lt;Warp&gt; warps = new ArrayList&lt;&gt;();
     * int[] total = new int[]{0};
     * mapResultSetToWarpListWithTotal(rs, warps, total);
     * // total[0] now contains the filtered_total from SQL
     * </pre>
     *
     * @param rs The ResultSet to map (must contain "filtered_total" column)
     * @param warps The list to add mapped warps to
     * @param filteredTotal Array holding single int to receive total value
     * @throws SQLException if a database access error occurs
     */
    public static void mapResultSetToWarpListWithTotal(ResultSet rs, List<Warp> warps, int[] filteredTotal) throws SQLException {
        while (rs.next()) {
            // The total is read on the first row and again on each later row while it stays 0, so
            // a real total of 0 is re-read every row; a nonzero value passed in is kept.
            if (filteredTotal[0] == 0) {
                filteredTotal[0] = rs.getInt("filtered_total");
            }
            // The total is taken before the world check, so a row that is skipped still supplies
            // it.
            Warp warp = mapResultSetToWarp(rs);
            if (warp != null) {
                warps.add(warp);
            }
        }
    }
}
