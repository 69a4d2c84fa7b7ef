/*
 * Builds and runs an embedded Javalin HTTP and WebSocket server for the web panel. It also holds a
 * Caffeine cache of computed API data and a virtual-thread executor for pushing live updates. The
 * constructor reads the web settings and creates the JSON mapper, auth handler, WebSocket handler,
 * cache and executor. startWebServer then wires these into the Javalin config together with static
 * files, CORS, headers, route providers and error handlers, and starts it. Route classes get this
 * manager and read data through getData. The broadcast methods drop the affected cache keys, then
 * serialize an update on the executor and hand it to the WebSocket handler.
 */
package com.zenviria.signwarpx.fabric.web;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.signwarpx.fabric.web.route.FabricAuthRoutes;
import com.zenviria.signwarpx.fabric.web.route.FabricHealthRoutes;
import com.zenviria.signwarpx.fabric.web.route.FabricPlayerRoutes;
import com.zenviria.signwarpx.fabric.web.route.FabricStatsRoutes;
import com.zenviria.signwarpx.fabric.web.route.FabricWarpRoutes;
import com.zenviria.signwarpx.web.WebSocketHandler;
import com.zenviria.signwarpx.web.dto.WarpDTO;
import com.zenviria.signwarpx.web.route.RouteProvider;
import com.zenviria.signwarpx.web.util.ApiResponseHelper;
import com.zenviria.signwarpx.web.util.FastUtilModule;

import io.javalin.Javalin;
import io.javalin.compression.CompressionStrategy;
import io.javalin.config.JavalinConfig;
import io.javalin.http.staticfiles.Location;
import io.javalin.json.JavalinJackson3;
import io.javalin.util.JavalinLogger;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.NonNull;

import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.module.blackbird.BlackbirdModule;

/**
 * Runs the Javalin web panel and API for the Fabric platform.
 */
public class FabricWebApiManager {

    /**
     * A request path matching any of these prefixes or suffixes, or the root "/", gets no-store
     * headers. For example "/js/app.js" matches by prefix, "/data.json" matches by suffix, and
     * "/img/a.png" matches neither.
     */
    private static final List<String> CACHE_CONTROL_PREFIXES = List.of("/js/", "/languages/", "/css/");
    private static final List<String> CACHE_CONTROL_SUFFIXES = List.of(".json", ".html", ".css");
    /**
     * The cache holds at most 20000 entries, and an entry is dropped 10 minutes after it was last
     * read or written.
     */
    private static final int CACHE_MAXIMUM_SIZE = 20000;
    private static final int CACHE_EXPIRE_MINUTES = 10;

    @Getter private final FabricSWPlugin plugin;
    @Getter private final MinecraftServer server;

    /**
     * One mapper is shared by Javalin's JSON output and request bodies, the error bodies below and
     * both broadcast messages.
     */
    private final JsonMapper objectMapper;
    @Getter private final WebSocketHandler webSocketHandler;
    private final FabricWebAuthHandler authHandler;

    private final String host;
    private final int port;
    private final Cache<String, Object> cache;
    private final ExecutorService webExecutor;
    @Getter private final ApiResponseHelper responseHelper;
    private final boolean debugMode;
    /**
     * Assigned inside startWebServer once Javalin.create returns; until then it is null, which
     * stopWebServer checks.
     */
    private Javalin app;

    public FabricWebApiManager(@NonNull FabricSWPlugin plugin, @NonNull MinecraftServer server) {
        this.plugin = plugin;
        this.server = server;
        // This is read before the mapper is built because createOptimizedObjectMapper consults
        // debugMode; moving it below would always produce compact JSON.
        this.debugMode = plugin.getPluginConfig().getBoolean("web.debug", false);

        this.objectMapper = createOptimizedObjectMapper();
        this.responseHelper = new ApiResponseHelper();
        this.authHandler = new FabricWebAuthHandler(plugin);
        // The WebSocket handler gets the same auth handler instance that guards HTTP, so a token
        // validator set later on it applies to both.
        this.webSocketHandler = new WebSocketHandler(authHandler);

        this.host = plugin.getPluginConfig().getString("web.host", "0.0.0.0");
        this.port = plugin.getPluginConfig().getInt("web.port", 8080);
        // Each submitted broadcast runs on its own virtual thread, so the caller never waits for
        // serialization or sending.
        this.webExecutor = Executors.newVirtualThreadPerTaskExecutor();

        // recordStats turns on Caffeine's hit and miss counters for this cache.
        this.cache = Caffeine.newBuilder()
                .maximumSize(CACHE_MAXIMUM_SIZE)
                .expireAfterAccess(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
                .recordStats()
                .build();
    }

    /**
     * Adds the Blackbird module and the project's FastUtilModule to the mapper. Pretty-printed
     * output is enabled only when web.debug is true.
     */
    private JsonMapper createOptimizedObjectMapper() {
        JsonMapper.Builder builder = JsonMapper.builder()
                .addModule(new BlackbirdModule())
                .addModule(new FastUtilModule());

        if (debugMode) {
            builder.enable(SerializationFeature.INDENT_OUTPUT);
        }

        return builder.build();
    }

    /**
     * Returns the cached value for key, or runs the supplier once, stores its result and returns
     * it. Caffeine runs the load atomically per key, so concurrent callers for the same key wait
     * for one computation. If the supplier returns null, nothing is stored and null is returned.
     * If it throws, the error is logged, null is returned and nothing is cached, so the next call
     * tries again. Example: the first getData("stats", s) runs s, and later calls within ten
     * minutes of the last access return the stored object.
     */
    public Object getData(@NonNull String key, @NonNull Supplier<Object> supplier) {
        try {
            return this.cache.get(key, k -> supplier.get());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load data for key " + key + ": " + e.getMessage());
            return null;
        }
    }


    private void configureWebLogging() {
        // Turns off Javalin's own startup info logging; the two calls below raise Jetty and
        // Javalin java.util.logging loggers to WARNING.
        JavalinLogger.startupInfo = false;
        setJulLoggerLevel("org.eclipse.jetty");
        setJulLoggerLevel("io.javalin");
    }

    private void setJulLoggerLevel(String loggerName) {
        Logger.getLogger(loggerName).setLevel(Level.WARNING);
    }

    public void startWebServer() {
        configureWebLogging();
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        // Javalin and Jetty are created with their own class loader set as the thread's context
        // loader; the previous loader is saved so it can be put back, whether startup succeeds or
        // fails.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            plugin.getLogger().info("Starting web server...");
            // The static folder is config/signwarpx/web in the server's config folder.
            Path webRoot = FabricLoader.getInstance().getConfigDir().resolve("signwarpx").resolve("web");
            extractDefaultPages(webRoot);
            Thread.currentThread().setContextClassLoader(Javalin.class.getClassLoader());
            app = Javalin.create(config -> {
                // Location.EXTERNAL serves files from this filesystem path, not from the
                // classpath.
                config.staticFiles.add(webRoot.toString(), Location.EXTERNAL);
                // Bind explicitly ("0.0.0.0" = all IPv4)
                config.jetty.host = this.host;
                config.jetty.port = this.port;
                config.startup.showJavalinBanner = false;
                config.concurrency.useVirtualThreads = true;
                config.http.compressionStrategy = CompressionStrategy.GZIP;
                // Async requests time out after 30000 ms, that is 30 seconds.
                config.http.asyncTimeout = 30000L;
                config.jsonMapper(new JavalinJackson3(objectMapper, true));
                // WebSocket connections on /ws are handled entirely by the shared
                // WebSocketHandler's four callbacks.
                config.routes.ws("/ws", ws -> {
                    ws.onConnect(webSocketHandler::onConnect);
                    ws.onClose(webSocketHandler::onClose);
                    ws.onMessage(webSocketHandler::onMessage);
                    ws.onError(webSocketHandler::onError);
                });
                // Before-handlers run in registration order, so authentication and rate limiting
                // run ahead of the header handler and any provider before-handlers.
                config.routes.before(authHandler);
                setupCors(config);
                setupStaticCacheControl(config);
                registerRouteProviders(config);
                setupExceptionHandlers(config);
            });
            // Startup binds to the configured port; a port already in use throws here and lands in
            // the catch below.
            app.start(this.port);

            Thread.currentThread().setContextClassLoader(classLoader);
            String displayHost = "0.0.0.0".equals(this.host) ? "localhost" : this.host;
            plugin.getLogger().info("Web Panel : http://" + displayHost + ":" + this.port);
        } catch (Exception e) {
            // The context loader is restored on failure too, so the calling thread never keeps
            // Javalin's loader.
            Thread.currentThread().setContextClassLoader(classLoader);
            plugin.getLogger().severe("Failed to start web server: " + e.getMessage());
            plugin.getLogger().severe("Please check:");
            plugin.getLogger().severe("1. Is port " + this.port + " already in use?");
            plugin.getLogger().severe("2. Is the firewall blocking port " + this.port + "?");
            // The stack trace is written line by line through the plugin logger instead of
            // standard error.
            for (StackTraceElement element : e.getStackTrace()) {
                plugin.getLogger().severe(element.toString());
            }
        }
    }

    /**
     * Javalin refuses to start without its static folder, so a missing one is created with the
     * plain pages shipped in the mod's resources.
     */
    private void extractDefaultPages(Path webRoot) throws IOException {
        // An existing folder is left untouched even if the pages are missing from it, so
        // user-edited pages are never overwritten.
        if (Files.exists(webRoot)) return;
        Files.createDirectories(webRoot);
        for (String page : List.of("index.html", "login.html")) {
            try (InputStream in = FabricWebApiManager.class.getResourceAsStream("/web/" + page)) {
                // A missing bundled resource throws a NullPointerException naming the page;
                // startWebServer catches it, logs it and does not start the server.
                Files.copy(Objects.requireNonNull(in, page), webRoot.resolve(page));
            }
        }
    }

    /**
     * Each provider adds its routes through one registrar that wraps this config, and they
     * register in list order.
     */
    private void registerRouteProviders(JavalinConfig config) {
        FabricWebRouteRegistrar registrar = new FabricWebRouteRegistrar(config);

        FabricAuthRoutes authRoutes = new FabricAuthRoutes(this, responseHelper, authHandler);
        // The auth routes' cleanup task is started while the config is still being built, before
        // the server starts.
        authRoutes.startCleanupTask();

        List<RouteProvider> providers = List.of(
                new FabricHealthRoutes(this, responseHelper),
                authRoutes,
                new FabricWarpRoutes(this, responseHelper),
                new FabricStatsRoutes(this, responseHelper),
                new FabricPlayerRoutes(this, responseHelper)
        );

        for (RouteProvider provider : providers) {
            provider.registerRoutes(registrar);
        }
    }

    /**
     * CORS is configured only when web.cors.enabled is true. If the allowed-origins list contains
     * "*", any host is allowed even if other entries exist; otherwise each listed origin is added.
     * An empty list adds a rule with no hosts. Credentials are not allowed, and browsers may cache
     * the preflight answer for 3600 seconds.
     */
    private void setupCors(JavalinConfig config) {
        boolean corsEnabled = this.plugin.getPluginConfig().getBoolean("web.cors.enabled", false);

        if (corsEnabled) {
            List<String> allowedOrigins = this.plugin.getPluginConfig().getStringList("web.cors.allowed-origins");
            config.bundledPlugins.enableCors(cors -> {
                cors.addRule(rule -> {
                    if (allowedOrigins.contains("*")) {
                        rule.anyHost();
                    } else {
                        allowedOrigins.forEach(rule::allowHost);
                    }
                    rule.allowCredentials = false;
                    rule.maxAge = 3600;
                });
            });
        }
    }

    /**
     * Adds a before-handler for every request. Page, script, style and JSON paths, plus "/", get
     * no-store headers so browsers refetch them each time. For example, "/index.html" matches by
     * suffix, while "/api/warps" gets no cache headers at all. The security headers and the
     * Content-Security-Policy are set on every response.
     */
    private void setupStaticCacheControl(JavalinConfig config) {
        config.routes.before(ctx -> {
            String path = ctx.path();
            boolean matchesPrefix = CACHE_CONTROL_PREFIXES.stream().anyMatch(path::startsWith);
            boolean matchesSuffix = CACHE_CONTROL_SUFFIXES.stream().anyMatch(path::endsWith);
            boolean includeRoot = "/".equals(path);

            if (matchesPrefix || matchesSuffix || includeRoot) {
                ctx.header("Cache-Control", "no-store, no-cache, must-revalidate");
                ctx.header("Expires", "0");
            }

            ctx.header("X-Content-Type-Options", "nosniff");
            ctx.header("X-Frame-Options", "DENY");
            ctx.header("Referrer-Policy", "strict-origin-when-cross-origin");
            ctx.header("Permissions-Policy", "geolocation=(), microphone=(), camera=()");
            ctx.header("Cross-Origin-Opener-Policy", "same-origin");
            ctx.header("Cross-Origin-Embedder-Policy", "same-origin");
            ctx.header("Cross-Origin-Resource-Policy", "same-origin");

            ctx.header("Content-Security-Policy",
                    "default-src 'self'; " +
                    "script-src 'self' 'unsafe-inline' https://cdn.jsdelivr.net; " +
                    "style-src 'self' 'unsafe-inline' https://cdn.jsdelivr.net https://cdnjs.cloudflare.com https://fonts.googleapis.com; " +
                    "font-src 'self' https://fonts.gstatic.com https://fonts.googleapis.com https://cdnjs.cloudflare.com; " +
                    "img-src 'self' data:; " +
                    "connect-src 'self' wss://localhost:* https://cdn.jsdelivr.net https://cdnjs.cloudflare.com; " +
                    "frame-ancestors 'self'"
            );
        });
    }

    /**
     * Any exception thrown by a route is logged with its stack trace and answered with status 500
     * and a JSON error body. If the mapper itself fails, a hand-written JSON literal with the same
     * text is sent instead.
     */
    private void setupExceptionHandlers(JavalinConfig config) {
        config.routes.exception(Exception.class, (e, ctx) -> {
            plugin.getLogger().severe("API request handling exception: " + e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                plugin.getLogger().severe("    " + element);
            }

            ctx.status(500);
            ctx.contentType("application/json");
            try {
                ctx.result(objectMapper.writeValueAsString(Map.of("error", "Internal Server Error")));
            } catch (Exception ignored) {
                ctx.result("{\"error\": \"Internal Server Error\"}");
            }
        });

        // Every 404 that no route answered, including static paths, gets a JSON body; a route's
        // own 404 answer (such as "Warp not found") is kept.
        config.routes.error(404, ctx -> {
            if (ctx.endpoint().method.isHttpMethod()) return;
            ctx.contentType("application/json");
            try {
                ctx.result(objectMapper.writeValueAsString(Map.of("error", "API endpoint not found")));
            } catch (Exception ignored) {
                ctx.result("{\"error\": \"API endpoint not found\"}");
            }
        });
    }

    public void invalidateCache(@NonNull String key) {
        this.cache.invalidate(key);
    }

    /**
     * Removes every key that starts with prefix. Example: "player-history:" removes
     * "player-history:abc" but keeps "player-history". An empty prefix clears every key.
     * Invalidating while streaming the key view is allowed because it is a concurrent map view.
     */
    public void invalidateCacheByPrefix(@NonNull String prefix) {
        this.cache.asMap().keySet().stream()
                .filter(key -> key.startsWith(prefix))
                .forEach(this.cache::invalidate);
    }

    /**
     * Cache keys are dropped on the caller's thread before the task is queued, so any read after
     * this call recomputes stats, world lists, the named warp and all player histories. The
     * message then carries the event type, the warp as a WarpDTO and the current time in
     * milliseconds.
     */
    public void broadcastWarpUpdate(@NonNull String eventType, @NonNull Warp warp) {
        invalidateCache("stats");
        invalidateCache("enhanced-stats");
        invalidateCache("teleport-stats");
        invalidateCache("warp:" + warp.warpName());
        invalidateCacheByPrefix("player-history:");
        invalidateCache("worlds");

        // Serialization and sending run on the executor; a failure there is only logged and never
        // reaches the caller.
        this.webExecutor.submit(() -> {
            try {
                Map<String, Object> update = new Object2ObjectOpenHashMap<>();
                update.put("type", eventType);
                update.put("warp", WarpDTO.fromWarp(warp));
                update.put("timestamp", System.currentTimeMillis());

                String json = objectMapper.writeValueAsString(update);
                webSocketHandler.broadcast(json);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to broadcast warp update: " + e.getMessage());
            }
        });
    }

    /**
     * Only the "stats" key is dropped here. The counts are read inside the task, so they reflect
     * the state when the task runs, not when it was submitted.
     */
    public void broadcastStatsUpdate() {
        invalidateCache("stats");

        this.webExecutor.submit(() -> {
            try {
                Map<String, Object> warpStats = WarpCacheManager.getCounts();
                // A missing count becomes 0. A value that is not an Integer throws
                // ClassCastException, which the catch below logs, and no message is sent.
                int totalWarps = (Integer) warpStats.getOrDefault("totalWarps", 0);
                int publicWarps = (Integer) warpStats.getOrDefault("publicWarps", 0);
                int privateWarps = (Integer) warpStats.getOrDefault("privateWarps", 0);

                Map<String, Object> statsUpdate = new Object2ObjectOpenHashMap<>();
                statsUpdate.put("type", "stats_update");
                statsUpdate.put("totalWarps", totalWarps);
                statsUpdate.put("publicWarps", publicWarps);
                statsUpdate.put("privateWarps", privateWarps);
                statsUpdate.put("timestamp", System.currentTimeMillis());

                String json = objectMapper.writeValueAsString(statsUpdate);
                webSocketHandler.broadcast(json);

            } catch (Exception e) {
                plugin.getLogger().warning("Failed to broadcast stats update: " + e.getMessage());
            }
        });
    }

    /**
     * Shutdown order: clear the cache, then let queued broadcasts finish for up to 5 seconds
     * before forcing the executor down. After that, close the sockets and stop Javalin. If the
     * wait is interrupted, the executor is forced down and the thread's interrupt flag is set
     * again. Any other failure is logged as a warning.
     */
    public void stopWebServer() {
        try {
            cache.invalidateAll();

            if (this.webExecutor != null && !this.webExecutor.isShutdown()) {
                this.webExecutor.shutdown();
                try {
                    if (!this.webExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                        this.webExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    this.webExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            this.webSocketHandler.closeAllConnections();

            if (app != null) {
                app.stop();
            }

        } catch (Exception e) {
            plugin.getLogger().warning("Error stopping Web API server: " + e.getMessage());
        }
    }

    /**
     * Returns the configured port, which is also the port passed to app.start.
     */
    public int getCurrentPort() {
        return this.port;
    }
}
