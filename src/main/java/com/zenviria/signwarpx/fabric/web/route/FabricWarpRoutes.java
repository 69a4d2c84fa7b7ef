/*
 * Serves warp data: a filtered, paged warp list read from WarpQueryRepository on every request,
 * the list of dimension ids loaded on the server, and one warp's detail looked up by name through
 * manager.getData. Query parameters are parsed and bounded before use, and warps are turned into
 * WarpDTOs for the JSON. Exceptions become a generic 500 with no exception text in the reply; the
 * worlds and detail routes also log the message.
 */
package com.zenviria.signwarpx.fabric.web.route;

import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.PagedResult;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.signwarpx.web.WebRouteRegistrar;
import com.zenviria.signwarpx.web.dto.WarpDTO;
import com.zenviria.signwarpx.web.route.RouteProvider;
import com.zenviria.signwarpx.web.util.ApiResponseHelper;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;

/**
 * Warp listing and detail routes for the Fabric web server.
 * Handles /api/warps, /api/warps/worlds, /api/warp-detail.
 */
public class FabricWarpRoutes implements RouteProvider {

    private static final String WORLDS_CACHE_KEY = "worlds";

    private final FabricWebApiManager manager;
    private final ApiResponseHelper responseHelper;

    public FabricWarpRoutes(FabricWebApiManager manager, ApiResponseHelper responseHelper) {
        this.manager = manager;
        this.responseHelper = responseHelper;
    }

    @Override
    public void registerRoutes(@NonNull WebRouteRegistrar registrar) {

        // GET /api/warps
        registrar.get("/api/warps", exchange -> {
            try {
                String pageStr = exchange.queryParam("page");
                String sizeStr = exchange.queryParam("size");
                String search = exchange.queryParam("search");
                String visibility = exchange.queryParam("visibility");
                String world = exchange.queryParam("world");

                // page defaults to 0 and size defaults to 15. Non-numeric values throw and end in
                // the 500 branch.
                int page = Integer.parseInt(pageStr != null ? pageStr : "0");
                int size = Integer.parseInt(sizeStr != null ? sizeStr : "15");

                // Negative pages become 0, and size is forced into 1 to 100, so for example size
                // 500 becomes 100.
                page = Math.max(0, page);
                size = Math.clamp(size, 1, 100);

                // A zero-based page times the page size gives the row offset: page 2 with size 15
                // starts at row 30.
                int offset = page * size;

                // A single call returns the page items together with both the filtered and the
                // unfiltered totals. search, visibility and world are passed on as given, and each
                // may be null.
                PagedResult<Warp> pagedResult =
                        WarpQueryRepository.getFilteredPagedWithCounts(
                                search, visibility, world, offset, size);

                var warpDTOs = new ObjectArrayList<WarpDTO>();
                for (var warp : pagedResult.items()) warpDTOs.add(WarpDTO.fromWarp(warp));

                // The page count is derived from the filtered total and the bounded size, and the
                // same PagedResult decides hasNext and hasPrevious.
                int totalPages = pagedResult.getTotalPages(size);

                Map<String, Object> response = new Object2ObjectOpenHashMap<>();
                response.put("warps", warpDTOs);
                response.put("currentPage", page);
                response.put("totalPages", totalPages);
                // totalElements and filteredCount carry the same filtered total, while
                // unfilteredTotal is the count before filters are applied.
                response.put("totalElements", pagedResult.filteredTotal());
                response.put("pageSize", size);
                response.put("hasNext", pagedResult.hasNext(page, size));
                response.put("hasPrevious", pagedResult.hasPrevious(page));
                response.put("unfilteredTotal", pagedResult.unfilteredTotal());
                response.put("filteredCount", pagedResult.filteredTotal());
                // This route reads the repository directly without getData, and cacheStatus is
                // always the literal MISS.
                response.put("cacheStatus", "MISS");

                responseHelper.sendJson(exchange, response);

            } catch (Exception e) {
                responseHelper.sendError(exchange, 500, "Failed to load warps: Internal Server Error");
            }
        });

        // GET /api/warps/worlds — lists all dimension IDs on the server
        registrar.get("/api/warps/worlds", exchange -> {
            try {
                // On Fabric: iterate all dimensions registered on the server
                var worlds = StreamSupport
                    .stream(manager.getServer().getAllLevels().spliterator(), false)
                    .map(level -> level.dimension().identifier().toString())
                    .toList();
                responseHelper.sendJson(exchange, Map.of("worlds", worlds));
            } catch (Exception e) {
                manager.getPlugin().getLogger().warning("Error loading worlds: " + e.getMessage());
                responseHelper.sendError(exchange, 500, "Failed to load worlds: Internal Server Error");
            }
        });

        // GET /api/warp-detail?name=<warpName>
        registrar.get("/api/warp-detail", exchange -> {
            try {
                String warpName = exchange.queryParam("name");
                if (warpName == null || warpName.isEmpty()) {
                    responseHelper.sendError(exchange, 400, "Warp name is required");
                    return;
                }

                String cacheKey = "warp:" + warpName;
                // A missing warp makes the supplier yield null, which leads to the 404 branch
                // below.
                Warp warp = (Warp) manager.getData(cacheKey, () ->
                        WarpRepository.getByName(warpName));

                if (warp == null) {
                    responseHelper.sendError(exchange, 404, "Warp not found");
                    return;
                }
                // Only the DTO form is sent, so fields of Warp that WarpDTO leaves out never reach
                // the client.
                responseHelper.sendJson(exchange, WarpDTO.fromWarp(warp));
            } catch (Exception e) {
                manager.getPlugin().getLogger().warning("Error loading warp detail: " + e.getMessage());
                responseHelper.sendError(exchange, 500, "Failed to get warp: Internal Server Error");
            }
        });
    }
}
