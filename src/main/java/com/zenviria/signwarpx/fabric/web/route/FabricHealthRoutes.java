/*
 * Answers GET /api/health with a fixed OK status, the current epoch-millisecond time, the
 * WebSocket connection count and whether a Hikari pool MXBean is available.
 */
package com.zenviria.signwarpx.fabric.web.route;

import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.signwarpx.web.WebRouteRegistrar;
import com.zenviria.signwarpx.web.route.RouteProvider;
import com.zenviria.signwarpx.web.util.ApiResponseHelper;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import org.jspecify.annotations.NonNull;

/**
 * Health check route for the Fabric web server.
 */
public class FabricHealthRoutes implements RouteProvider {

    private final FabricWebApiManager manager;
    private final ApiResponseHelper responseHelper;

    public FabricHealthRoutes(FabricWebApiManager manager, ApiResponseHelper responseHelper) {
        this.manager = manager;
        this.responseHelper = responseHelper;
    }

    @Override
    public void registerRoutes(@NonNull WebRouteRegistrar registrar) {
        registrar.get("/api/health", exchange -> {
            var health = new Object2ObjectOpenHashMap<String, Object>();
            health.put("status", "OK");
            health.put("timestamp", System.currentTimeMillis());
            health.put("connections", manager.getWebSocketHandler().getConnectionCount());

            // Reports true only when DatabaseManager returns a non-null pool MXBean, which lets
            // callers see whether pool metrics can be read.
            boolean hikariMonitorRunning = DatabaseManager.getHikariPoolMXBean() != null;
            health.put("hikariMonitorRunning", hikariMonitorRunning);

            responseHelper.sendJson(exchange, health);
        });
    }
}
