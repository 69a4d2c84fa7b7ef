package com.zenviria.signwarpx.fabric.web;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.signwarpx.database.SchemaProvider;
import com.zenviria.signwarpx.database.WarpTableMigrations;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.TestHost;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static org.junit.jupiter.api.Assertions.*;

/** The web API on a local port, started and joined to the warp cache the way SignWarpXFabric does it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebApiTest {

    private static final String KEY = "Secret123";
    private static final String ALEX = "00000000-0000-0000-0000-00000000000a";
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Path WEB_ROOT = Path.of("config/signwarpx/web");

    @TempDir
    static Path dir;
    private static boolean webRootExisted;
    private static FabricSWPlugin plugin;
    private static FabricWebApiManager manager;
    private static String base;
    private static Path settings;

    @BeforeAll
    static void start() throws Exception {
        webRootExisted = Files.exists(WEB_ROOT);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        MinecraftServer server = TestHost.server(dir);
        settings = dir.resolve("config/signwarpx/settings.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, """
                {"web": {"enabled": true, "host": "127.0.0.1", "port": %d,
                  "auth": {"enabled": true, "api-key": "%s", "rate-limit": {"requests-per-minute": 45}}}}
                """.formatted(port, KEY));
        plugin = new FabricSWPlugin();
        plugin.onEnable();
        plugin.setServer(server);

        File dataFolder = dir.resolve("config/signwarpx").toFile();
        DatabaseManager.migrateDatabase(dataFolder);
        DatabaseManager.initialize(dataFolder + File.separator + "database" + File.separator + "data.db", Logger.getLogger("test"));
        try (Connection conn = DatabaseManager.getConnectionForWrite(); Statement stmt = conn.createStatement()) {
            for (String sql : List.of(SchemaProvider.CREATE_WARPS_TABLE, SchemaProvider.CREATE_INVITES_TABLE,
                    SchemaProvider.CREATE_FAVORITES_TABLE, SchemaProvider.CREATE_PLAYER_CACHE_TABLE,
                    SchemaProvider.CREATE_SCROLL_USAGE_TABLE, SchemaProvider.CREATE_TRADE_LOGS_TABLE,
                    SchemaProvider.CREATE_TELEPORT_HISTORY_TABLE)) {
                stmt.execute(sql);
            }
            WarpTableMigrations.runMigrations(conn);
        }
        WarpCacheManager.initCache();

        // SignWarpXFabric.setupWebServer and bindWebApiManager
        assertTrue(plugin.getConfig().getBoolean("web.enabled", false));
        manager = new FabricWebApiManager(plugin, server);
        manager.startWebServer();
        WarpCacheManager.setWebNotifier(manager::broadcastStatsUpdate);
        TeleportHistory.addCacheInvalidationListener(manager::invalidateCache);

        TestHost.join(server, "Alex", false);
        String now = LocalDateTime.now().toString();
        assertTrue(new Warp("alpha", new SWLocation("minecraft:overworld", 10, 64, 10), now, "Alex", ALEX, false,
                null, null, null).createIfAbsent().get());
        assertTrue(new Warp("beta", new SWLocation("minecraft:the_nether", 5, 70, 5), now, "Alex", ALEX, true,
                null, null, null).createIfAbsent().get());
        TeleportHistory.recordTeleport("Alex", ALEX, "alpha", "minecraft:overworld", "minecraft:overworld");
        CountDownLatch flushed = new CountDownLatch(1);
        DatabaseQueue.submit(flushed::countDown, "flush");
        assertTrue(flushed.await(10, TimeUnit.SECONDS));
    }

    @AfterAll
    static void stop() throws Exception {
        WarpCacheManager.clearWebNotifier();
        manager.stopWebServer();
        TeleportHistory.shutdown();
        WarpCacheManager.shutdownCacheExecutor();
        WarpCacheManager.invalidateCache();
        DatabaseManager.shutdown();
        plugin.onDisable();
        if (!webRootExisted) {
            try (Stream<Path> files = Files.walk(WEB_ROOT)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            // Only removed when left empty.
            WEB_ROOT.getParent().toFile().delete();
            WEB_ROOT.getParent().getParent().toFile().delete();
        }
    }

    private static HttpResponse<String> send(String path, String cookie, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) request.header("Cookie", cookie);
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode get(String path, String cookie) throws Exception {
        HttpResponse<String> response = send(path, cookie, null);
        assertEquals(200, response.statusCode(), path + " " + response.body());
        return JSON.readTree(response.body());
    }

    private static List<String> names(JsonNode page) {
        return page.get("warps").valueStream().map(w -> w.get("name").asString()).sorted().toList();
    }

    @Test
    @Order(1)
    void routesAnswerBehindTheLoginAndTheSocketGetsStatsUpdates() throws Exception {
        assertEquals("OK", get("/api/health", null).get("status").asString());
        assertTrue(send("/", null, null).body().contains("/api/warps"));
        assertTrue(send("/login.html", null, null).body().contains("/api/auth/login"));

        HttpResponse<String> refused = send("/api/warps", null, null);
        assertEquals(401, refused.statusCode());
        assertEquals("Authentication required", JSON.readTree(refused.body()).get("error").asString());
        HttpResponse<String> wrong = send("/api/auth/login", null, "{\"apiKey\": \"Wrong1234\"}");
        assertEquals(401, wrong.statusCode());
        assertEquals("Invalid API Key", JSON.readTree(wrong.body()).get("error").asString());
        HttpResponse<String> login = send("/api/auth/login", null, "{\"apiKey\": \"" + KEY + "\"}");
        assertEquals(200, login.statusCode());
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertTrue(get("/api/auth/status", cookie).get("authenticated").asBoolean());

        JsonNode page = get("/api/warps?size=1", cookie);
        assertEquals(1, page.get("warps").size());
        assertEquals(2, page.get("totalPages").asInt());
        assertTrue(page.get("hasNext").asBoolean());
        assertEquals(List.of("alpha"), names(get("/api/warps?search=alp", cookie)));
        assertEquals(List.of("beta"), names(get("/api/warps?visibility=private", cookie)));
        assertEquals(List.of("beta"), names(get("/api/warps?world=minecraft:the_nether", cookie)));
        JsonNode alpha = get("/api/warp-detail?name=alpha", cookie);
        assertEquals("minecraft:overworld", alpha.get("world").asString());
        assertFalse(alpha.get("isPrivate").asBoolean());
        HttpResponse<String> missing = send("/api/warp-detail?name=nowhere", cookie, null);
        assertEquals(404, missing.statusCode());
        assertEquals("Warp not found", JSON.readTree(missing.body()).get("error").asString());
        assertEquals("API endpoint not found", JSON.readTree(send("/api/nope", cookie, null).body()).get("error").asString());
        assertEquals(3, get("/api/warps/worlds", cookie).get("worlds").size());

        assertEquals("Alex", get("/api/players/online", cookie).get("players").get(0).asString());
        assertTrue(get("/api/players/online-status", cookie).get("onlineStatus").get("Alex").asBoolean());
        JsonNode history = get("/api/player-history/" + ALEX, cookie);
        assertEquals(1, history.get("totalRecords").asInt());
        assertEquals("alpha", history.get("history").get(0).get("warpName").asString());

        assertEquals(1, get("/api/teleport-stats", cookie).get("totalTeleports").asInt());
        JsonNode enhanced = get("/api/enhanced-stats", cookie);
        assertEquals(1, enhanced.get("weekTeleports").asInt());
        assertEquals(1, enhanced.get("recentTeleports").size());
        assertEquals(7, get("/api/warp-trend?name=alpha&days=7", cookie).get("trendData").size());
        assertEquals(400, send("/api/warp-trend", cookie, null).statusCode());
        JsonNode stats = get("/api/stats", cookie);
        assertEquals(2, stats.get("totalWarps").asInt());
        assertEquals(1, stats.get("privateWarps").asInt());
        assertTrue(get("/api/pool", cookie).get("poolInitialized").asBoolean());

        // The socket needs the session cookie; without it the server closes the connection.
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        HTTP.newWebSocketBuilder().buildAsync(URI.create(base.replace("http", "ws") + "/ws"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
                closed.complete(status);
                return null;
            }
        }).join();
        assertEquals(1008, closed.get(10, TimeUnit.SECONDS));

        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = HTTP.newWebSocketBuilder().header("Cookie", cookie)
                .buildAsync(URI.create(base.replace("http", "ws") + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        ws.request(1);
                        return null;
                    }
                }).join();
        assertEquals(1, get("/api/health", null).get("connections").asInt());
        assertTrue(new Warp("gamma", new SWLocation("minecraft:overworld", 0, 64, 0), LocalDateTime.now().toString(),
                "Alex", ALEX, false, null, null, null).createIfAbsent().get());
        JsonNode update = JSON.readTree(messages.poll(10, TimeUnit.SECONDS));
        assertEquals("stats_update", update.get("type").asString());
        assertEquals(3, update.get("totalWarps").asInt());
        socket.abort();

        assertEquals(200, send("/api/auth/logout", cookie, "").statusCode());
        assertFalse(get("/api/auth/status", cookie).get("authenticated").asBoolean());
        assertEquals(401, send("/api/stats", cookie, null).statusCode());
    }

    @Test
    @Order(2)
    void requestsOverTheLimitAnswer429ButHealthStaysOpen() throws Exception {
        HttpResponse<String> response = null;
        for (int i = 0; i < 46 && (response == null || response.statusCode() != 429); i++) {
            response = send("/api/auth/status", null, null);
        }
        assertEquals(429, response.statusCode());
        assertEquals("Rate limit exceeded", JSON.readTree(response.body()).get("error").asString());
        assertEquals(200, send("/api/health", null, null).statusCode());
    }

    @Test
    @Order(3)
    void socketsAreNotRateLimitedWhenLimitingIsOff() throws Exception {
        Files.writeString(settings, "{\"web\": {\"auth\": {\"rate-limit\": {\"enabled\": false}}}}");
        FabricSWPlugin unlimited = new FabricSWPlugin();
        unlimited.onEnable();
        assertFalse(new FabricWebAuthHandler(unlimited).checkWsRateLimit("127.0.0.1"));
    }
}
