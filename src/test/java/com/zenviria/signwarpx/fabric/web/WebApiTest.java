/*
 * Runs the mod's web API in a separate Java process started through host.Launcher. That process is
 * fed console lines on standard input, and its printed lines are collected by a reader thread.
 * @BeforeAll picks a free port, writes settings with the web server and an API key enabled, and
 * waits for /api/health to answer. It then seeds two warps and one teleport through the console.
 * The ordered tests share that process, the output list and the base URL: routes and the socket
 * come first, then the rate limit the earlier requests help fill. The last test builds a separate
 * in-process plugin with limiting off.
 */
package com.zenviria.signwarpx.fabric.web;

import com.zenviria.signwarpx.ConsoleHost;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;

import host.Mods;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

/** The web API of the mod started by the console host with web.enabled, on a free local port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebApiTest {

    /**
     * The API key written into the settings and sent to /api/auth/login.
     */
    private static final String KEY = "Secret123";
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * One client for every request; it is built without a cookie handler, so a session is sent
     * only where a Cookie header is set by hand.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    static Path dir;
    private static Process process;
    private static BufferedWriter console;
    /**
     * Copy-on-write because the reader thread appends while test threads stream over the list.
     */
    private static final List<String> output = new CopyOnWriteArrayList<>();
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Binding to port 0 lets the system choose a free port; the socket is closed again so the
        // server can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // Rate limiting allows 45 requests per minute, which the Order(2) test goes past.
        ConsoleHost.settings(dir, """
                {"update-check": {"api-url": "http://127.0.0.1:9"}, "web": {"enabled": true, "host": "127.0.0.1",
                  "port": %d, "auth": {"enabled": true, "api-key": "%s", "rate-limit": {"requests-per-minute": 45}}}}
                """.formatted(port, KEY));
        // Surefire's test class path is used when present so the child process sees the same
        // classes as the tests.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "host.Launcher")
                .directory(dir.toFile())
                .redirectError(dir.resolve("stderr.txt").toFile())
                .start();
        // Console lines go to the child's standard input. Standard error goes to stderr.txt, and
        // standard output is drained on this thread so the child never blocks writing.
        console = process.outputWriter();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = process.inputReader()) {
                in.lines().forEach(output::add);
            } catch (Exception ignored) {
                // The server stopped.
            }
        });
        // A daemon thread, so a reader still blocked on the stream never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Polls health every 250 ms for up to 90 s; an IOException means nothing listens yet, and
        // any other exception ends the setup.
        long deadline = System.currentTimeMillis() + 90_000;
        while (true) {
            try {
                send("/api/health", null, null);
                break;
            } catch (java.io.IOException e) {
                assertTrue(System.currentTimeMillis() < deadline, "the web server did not start");
                Thread.sleep(250);
            }
        }

        // alpha is created in the overworld at (10, 64, 10) and beta in the nether at (5, 64, 5);
        // both must report "Warp created!" before beta is made private.
        say("join Alex op", "Alex sign 10 64 10 [WarpTarget]|alpha||", "Alex tp 0 64 0 minecraft:the_nether",
                "Alex sign 5 64 5 [WarpTarget]|beta||");
        await("[to Alex] Warp created!", 2);
        // A [Warp] sign linked to alpha and then used gives the single teleport that the history
        // and stats checks count.
        say("Alex /wp set Private beta", "Alex tp 20 64 20 minecraft:overworld", "Alex sign 20 64 22 [Warp]|alpha||");
        await("[to Alex] Warp sign linked.", 1);
        say("Alex use 20 64 22");
        await("[to Alex] Teleported to alpha.", 1);
        // The history row is written by the database queue right after.
        Thread.sleep(500);
    }

    @AfterAll
    static void stop() throws Exception {
        say("stop");
        // Gives the server 60 s to stop after "stop", then kills it.
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
    }

    private static void say(String... lines) throws Exception {
        for (String line : lines) {
            console.write(line);
            console.newLine();
        }
        console.flush();
    }

    /** Waits until at least {@code count} printed lines equal {@code line}. */
    private static void await(String line, int count) throws InterruptedException {
        // Checks every 50 ms, at most 300 times, so about 15 s in all.
        for (int i = 0; i < 300 && output.stream().filter(line::equals).count() < count; i++) {
            Thread.sleep(50);
        }
        assertTrue(output.stream().filter(line::equals).count() >= count, line + " not printed: " + output);
    }

    private static HttpResponse<String> send(String path, String cookie, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // Without a body the builder stays a GET; a body makes it a POST.
        if (cookie != null) request.header("Cookie", cookie);
        if (postBody != null) request.POST(HttpRequest.BodyPublishers.ofString(postBody));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode get(String path, String cookie) throws Exception {
        HttpResponse<String> response = send(path, cookie, null);
        // Any status other than 200 fails with the path and the body in the message.
        assertEquals(200, response.statusCode(), path + " " + response.body());
        return JSON.readTree(response.body());
    }

    private static String error(HttpResponse<String> response) {
        return JSON.readTree(response.body()).get("error").asString();
    }

    private static List<String> names(JsonNode page) {
        // Names are sorted so the check does not depend on the order the API returns.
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
        assertEquals("Authentication required", error(refused));
        HttpResponse<String> wrong = send("/api/auth/login", null, "{\"apiKey\": \"Wrong1234\"}");
        assertEquals(401, wrong.statusCode());
        assertEquals("Invalid API Key", error(wrong));
        HttpResponse<String> login = send("/api/auth/login", null, "{\"apiKey\": \"" + KEY + "\"}");
        assertEquals(200, login.statusCode());
        // Set-Cookie reads "name=value; attributes"; only "name=value" is sent back as the Cookie
        // header.
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertTrue(get("/api/auth/status", cookie).get("authenticated").asBoolean());

        JsonNode page = get("/api/warps?size=1", cookie);
        assertEquals(1, page.get("warps").size());
        // With two warps and a page size of 1, there are 2 pages and a next one.
        assertEquals(2, page.get("totalPages").asInt());
        assertTrue(page.get("hasNext").asBoolean());
        assertEquals(List.of("alpha"), names(get("/api/warps?search=alp", cookie)));
        assertEquals(List.of("beta"), names(get("/api/warps?visibility=private", cookie)));
        assertEquals(List.of("beta"), names(get("/api/warps?world=minecraft:the_nether", cookie)));
        JsonNode alpha = get("/api/warp-detail?name=alpha", cookie);
        assertEquals("minecraft:overworld", alpha.get("world").asString());
        assertEquals("Alex", alpha.get("creator").asString());
        HttpResponse<String> missing = send("/api/warp-detail?name=nowhere", cookie, null);
        assertEquals(404, missing.statusCode());
        assertEquals("Warp not found", error(missing));
        assertEquals("API endpoint not found", error(send("/api/nope", cookie, null)));
        assertEquals(3, get("/api/warps/worlds", cookie).get("worlds").size());

        assertEquals("Alex", get("/api/players/online", cookie).get("players").get(0).asString());
        assertTrue(get("/api/players/online-status", cookie).get("onlineStatus").get("Alex").asBoolean());
        // History is looked up by the creator's UUID from the detail reply; the one record is the
        // setup teleport to alpha.
        JsonNode history = get("/api/player-history/" + alpha.get("creatorUuid").asString(), cookie);
        assertEquals(1, history.get("totalRecords").asInt());
        assertEquals("alpha", history.get("history").get(0).get("warpName").asString());

        assertEquals(1, get("/api/teleport-stats", cookie).get("totalTeleports").asInt());
        JsonNode enhanced = get("/api/enhanced-stats", cookie);
        assertEquals(1, enhanced.get("weekTeleports").asInt());
        assertEquals(1, enhanced.get("recentTeleports").size());
        // days=7 gives seven trend points, and leaving out the warp name is refused with 400.
        assertEquals(7, get("/api/warp-trend?name=alpha&days=7", cookie).get("trendData").size());
        assertEquals(400, send("/api/warp-trend", cookie, null).statusCode());
        JsonNode stats = get("/api/stats", cookie);
        // The two seeded warps, of which beta was set private.
        assertEquals(2, stats.get("totalWarps").asInt());
        assertEquals(1, stats.get("privateWarps").asInt());
        assertTrue(get("/api/pool", cookie).get("poolInitialized").asBoolean());

        // The socket needs the session cookie; without it the server closes the connection.
        URI ws = URI.create(base.replace("http", "ws") + "/ws");
        CompletableFuture<Integer> closed = new CompletableFuture<>();
        HTTP.newWebSocketBuilder().buildAsync(ws, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
                closed.complete(status);
                return null;
            }
        }).join();
        // 1008 is the WebSocket policy-violation close code.
        assertEquals(1008, closed.get(10, TimeUnit.SECONDS));

        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = HTTP.newWebSocketBuilder().header("Cookie", cookie).buildAsync(ws, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                messages.add(data.toString());
                // request(1) asks the socket for the next message; without it no further text
                // would be delivered.
                webSocket.request(1);
                return null;
            }
        }).join();
        // Health counts open sockets; only the one with the cookie is connected.
        assertEquals(1, get("/api/health", null).get("connections").asInt());
        // Creating gamma raises the warp count to 3, which the server pushes as a stats_update
        // message.
        say("Alex tp 40 64 40", "Alex sign 40 64 42 [WarpTarget]|gamma||");
        JsonNode update = JSON.readTree(messages.poll(10, TimeUnit.SECONDS));
        assertEquals("stats_update", update.get("type").asString());
        assertEquals(3, update.get("totalWarps").asInt());
        // Closes at once, without a closing handshake.
        socket.abort();

        // After logout the same cookie is no longer authenticated, so protected routes answer 401
        // again.
        assertEquals(200, send("/api/auth/logout", cookie, "").statusCode());
        assertFalse(get("/api/auth/status", cookie).get("authenticated").asBoolean());
        assertEquals(401, send("/api/stats", cookie, null).statusCode());
    }

    @Test
    @Order(2)
    void requestsOverTheLimitAnswer429ButHealthStaysOpen() throws Exception {
        HttpResponse<String> response = null;
        // Stops at the first 429. Requests from the earlier test count toward the limit too, so
        // the 429 can come before the 46th request.
        for (int i = 0; i < 46 && (response == null || response.statusCode() != 429); i++) {
            response = send("/api/auth/status", null, null);
        }
        assertEquals(429, response.statusCode());
        assertEquals("Rate limit exceeded", error(response));
        // Health still answers 200 after the limit is hit.
        assertEquals(200, send("/api/health", null, null).statusCode());
    }

    @Test
    @Order(3)
    void socketsAreNotRateLimitedWhenLimitingIsOff() throws Exception {
        // Points the mod's directories at a fresh folder whose settings turn only rate limiting
        // off, so the in-process plugin reads those settings.
        Path other = dir.resolve("other");
        Mods.setDirs(other, other.resolve("config"));
        Files.createDirectories(other.resolve("config/signwarpx"));
        Files.writeString(other.resolve("config/signwarpx/settings.json"),
                "{\"web\": {\"auth\": {\"rate-limit\": {\"enabled\": false}}}}");
        FabricSWPlugin unlimited = new FabricSWPlugin();
        unlimited.onEnable();
        // With limiting off, the socket check from a local address reports no limit.
        assertFalse(new FabricWebAuthHandler(unlimited).checkWsRateLimit("127.0.0.1"));
    }
}
