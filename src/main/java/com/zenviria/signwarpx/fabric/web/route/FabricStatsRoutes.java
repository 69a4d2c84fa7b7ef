/*
 * Serves statistics endpoints for teleports, warps, usage trends and the database connection pool.
 * Each endpoint except /api/pool builds its map in a supplier passed to manager.getData under a
 * fixed or parameterised key. Each of those endpoints answers 500 if getData returns null and 500
 * with the exception text if anything throws. Teleport records that come back as TeleportHistory
 * objects are swapped for DTO maps before the map is returned.
 */
package com.zenviria.signwarpx.fabric.web.route;

import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.signwarpx.web.WebRouteRegistrar;
import com.zenviria.signwarpx.web.route.RouteProvider;
import com.zenviria.signwarpx.web.util.ApiResponseHelper;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * Stats and analytics routes for the Fabric web server.
 */
public class FabricStatsRoutes implements RouteProvider {

    private final FabricWebApiManager manager;
    private final ApiResponseHelper responseHelper;

    public FabricStatsRoutes(FabricWebApiManager manager, ApiResponseHelper responseHelper) {
        this.manager = manager;
        this.responseHelper = responseHelper;
    }

    /**
     * Mutates the given map: the recentTeleports list of TeleportHistory objects is replaced by
     * DTO maps under the same key, so the JSON carries plain maps. If the key is absent, nothing
     * changes.
     */
    private static void convertRecentTeleportsInPlace(Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        var recentTeleports = (List<TeleportHistory>) data.get("recentTeleports");
        if (recentTeleports != null) {
            data.put("recentTeleports", TeleportHistory.toDtoMaps(recentTeleports));
        }
    }

    @Override
    public void registerRoutes(@NonNull WebRouteRegistrar registrar) {

        // GET /api/teleport-stats
        registrar.get("/api/teleport-stats", exchange -> {
            try {
                Map<String, Object> stats = (Map<String, Object>) manager.getData("teleport-stats", () -> {
                    // The batch call's map is returned after editing, so this supplier relies on
                    // it being mutable.
                    Map<String, Object> data = TeleportHistory.getTeleportStatsInBatch();
                    convertRecentTeleportsInPlace(data);
                    return data;
                });
                if (stats == null) {
                    responseHelper.sendError(exchange, 500, "Failed to get teleport stats");
                    return;
                }
                responseHelper.sendJson(exchange, stats);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get teleport stats: " + e.getMessage());
            }
        });

        // GET /api/enhanced-stats
        registrar.get("/api/enhanced-stats", exchange -> {
            try {
                Map<String, Object> enhancedStats = (Map<String, Object>) manager.getData("enhanced-stats", () -> {
                    Map<String, Object> data = TeleportHistory.getEnhancedStatsInBatch();
                    // worldStats comes from the warp cache rather than the teleport batch, and
                    // becomes an empty map if the cache has no such entry.
                    Map<String, Object> warpStats = WarpCacheManager.getStats();
                    @SuppressWarnings("unchecked")
                    Map<String, Long> worldStats = (Map<String, Long>) warpStats
                            .getOrDefault("worldStats", new Object2ObjectOpenHashMap<String, Long>());
                    data.put("worldStats", worldStats);
                    // The conversion runs last, after worldStats is added, so the returned map is
                    // complete before getData receives it.
                    convertRecentTeleportsInPlace(data);
                    return data;
                });
                if (enhancedStats == null) {
                    responseHelper.sendError(exchange, 500, "Failed to get enhanced stats");
                    return;
                }
                responseHelper.sendJson(exchange, enhancedStats);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get enhanced stats: " + e.getMessage());
            }
        });

        // GET /api/warp-trend
        registrar.get("/api/warp-trend", exchange -> {
            try {
                String warpName = exchange.queryParam("name");
                // A name that is only whitespace is rejected, but the name as sent, untrimmed, is
                // used for the key and the query.
                if (warpName == null || warpName.trim().isEmpty()) {
                    responseHelper.sendError(exchange, 400, "Warp name is required");
                    return;
                }
                String daysStr = exchange.queryParam("days");
                // days defaults to 30 and is passed on as parsed. Non-numeric input throws and
                // ends in the 500 branch.
                int days = Integer.parseInt(daysStr != null ? daysStr : "30");

                // The key combines name and days, so for example name spawn with days 7 gives
                // warp-trend:spawn:7, and each pair gets its own entry.
                String cacheKey = "warp-trend:" + warpName + ":" + days;
                Map<String, Object> response = (Map<String, Object>) manager.getData(cacheKey, () -> {
                    List<Map<String, Object>> trendData =
                            TeleportHistory.getWarpUsageTrend(warpName, days);
                    var data = new Object2ObjectOpenHashMap<String, Object>();
                    data.put("warpName", warpName);
                    data.put("days", days);
                    data.put("trendData", trendData);
                    data.put("lastUpdated", System.currentTimeMillis());
                    return data;
                });
                if (response == null) {
                    responseHelper.sendError(exchange, 500, "Failed to get warp trend");
                    return;
                }
                responseHelper.sendJson(exchange, response);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get warp trend: " + e.getMessage());
            }
        });

        // GET /api/stats
        registrar.get("/api/stats", exchange -> {
            try {
                Map<String, Object> stats = (Map<String, Object>) manager.getData("stats", () -> {
                    Map<String, Object> warpStats = WarpCacheManager.getStats();
                    // Missing counts default to 0. The cast to int expects the warp cache to store
                    // these counts as Integer values.
                    int totalWarps = (int) warpStats.getOrDefault("totalWarps", 0);
                    int publicWarps = (int) warpStats.getOrDefault("publicWarps", 0);
                    int privateWarps = (int) warpStats.getOrDefault("privateWarps", 0);
                    @SuppressWarnings("unchecked")
                    Map<String, Long> worldStats = (Map<String, Long>) warpStats
                            .getOrDefault("worldStats", new Object2ObjectOpenHashMap<String, Long>());
                    var data = new Object2ObjectOpenHashMap<String, Object>();
                    data.put("totalWarps", totalWarps);
                    data.put("publicWarps", publicWarps);
                    data.put("privateWarps", privateWarps);
                    data.put("worldStats", worldStats);
                    // The connection count is read when the supplier runs, so it reflects that
                    // moment and not necessarily the moment of the request.
                    data.put("connections", manager.getWebSocketHandler().getConnectionCount());
                    data.put("lastUpdated", System.currentTimeMillis());
                    data.put("apiUrl", "");
                    data.put("wsUrl", "");
                    return data;
                });
                if (stats == null) {
                    responseHelper.sendError(exchange, 500, "Failed to get stats");
                    return;
                }
                responseHelper.sendJson(exchange, stats);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get stats: " + e.getMessage());
            }
        });

        // GET /api/pool
        registrar.get("/api/pool", exchange -> {
            try {
                // Unlike the other routes, connection info is read directly from DatabaseManager
                // on every request, with no getData key.
                Map<String, Object> connectionInfo = DatabaseManager.getConnectionInfo();
                responseHelper.sendJson(exchange, connectionInfo);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get connection info: " + e.getMessage());
            }
        });
    }
}
