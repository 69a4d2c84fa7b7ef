/*
 * Serves three player endpoints: names of players currently online, a name-to-true status map, and
 * one player's teleport history. Each response is built inside a supplier passed to
 * manager.getData under a string key. The two online endpoints read the live player list from the
 * Fabric server, and history comes from TeleportHistory. Any exception becomes a 500 whose message
 * includes the exception text.
 */
package com.zenviria.signwarpx.fabric.web.route;

import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.signwarpx.web.WebRouteRegistrar;
import com.zenviria.signwarpx.web.route.RouteProvider;
import com.zenviria.signwarpx.web.util.ApiResponseHelper;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * Player routes for the Fabric web server.
 * Uses the Fabric server's direct player list API.
 */
public class FabricPlayerRoutes implements RouteProvider {

    private static final String ONLINE_STATUS_CACHE_KEY = "online-status";

    private final FabricWebApiManager manager;
    private final ApiResponseHelper responseHelper;

    public FabricPlayerRoutes(FabricWebApiManager manager, ApiResponseHelper responseHelper) {
        this.manager = manager;
        this.responseHelper = responseHelper;
    }

    @Override
    public void registerRoutes(@NonNull WebRouteRegistrar registrar) {

        // GET /api/players/online-status
        registrar.get("/api/players/online-status", exchange -> {
            try {
                @SuppressWarnings("unchecked")
                var onlineStatus = (Map<String, Boolean>) manager.getData(ONLINE_STATUS_CACHE_KEY, () -> {
                    var status = new Object2ObjectOpenHashMap<String, Boolean>();
                    // On Fabric: iterate all players in the server's player list
                    manager.getServer().getPlayerList().getPlayers().forEach(player ->
                            status.put(player.getName().getString(), true)
                    );
                    return status;
                });
                responseHelper.sendJson(exchange, Map.of("onlineStatus", onlineStatus));
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get player status: " + e.getMessage());
            }
        });

        // GET /api/player-history/{uuid}
        registrar.get("/api/player-history/{uuid}", exchange -> {
            try {
                String playerUuid = exchange.pathParam("uuid");
                String limitStr = exchange.queryParam("limit");
                // A missing limit defaults to 50. A non-numeric limit throws NumberFormatException
                // and ends in the 500 branch.
                int limit = Integer.parseInt(limitStr != null ? limitStr : "50");
                // The limit is forced into 1 to 200, so for example 500 becomes 200, 0 becomes 1
                // and 75 stays 75.
                limit = Math.clamp(limit, 1, 200);
                final int finalLimit = limit;

                // The key includes both the uuid and the clamped limit, so requests for the same
                // player with limits 50 and 100 use separate entries.
                String cacheKey = "player-history:" + playerUuid + ":" + finalLimit;
                Map<String, Object> response = (Map<String, Object>) manager.getData(cacheKey, () -> {
                    var playerHistory = TeleportHistory.getPlayerHistory(playerUuid, finalLimit);
                    var historyDTOs = TeleportHistory.toDtoMaps(playerHistory);
                    var data = new Object2ObjectOpenHashMap<String, Object>();
                    data.put("history", historyDTOs);
                    // totalRecords is the size of the returned page, at most the limit, not the
                    // player's full history count.
                    data.put("totalRecords", historyDTOs.size());
                    return data;
                });
                responseHelper.sendJson(exchange, response);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get player history: " + e.getMessage());
            }
        });

        // GET /api/players/online
        registrar.get("/api/players/online", exchange -> {
            try {
                // The whole response under this key includes the timestamp taken when the supplier
                // ran, so the timestamp marks when the list was built.
                var response = (Map<String, Object>) manager.getData("players-online", () -> {
                    var onlinePlayers = new ObjectArrayList<String>();
                    manager.getServer().getPlayerList().getPlayers().forEach(player ->
                            onlinePlayers.add(player.getName().getString())
                    );
                    var data = new Object2ObjectOpenHashMap<String, Object>();
                    data.put("players", onlinePlayers);
                    data.put("count", onlinePlayers.size());
                    data.put("timestamp", System.currentTimeMillis());
                    return data;
                });
                responseHelper.sendJson(exchange, response);
            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to get online players: " + e.getMessage());
            }
        });
    }
}
