/*
 * Tests the plugin's update check against a local JDK HTTP server that answers the version request
 * with a chosen status and body. pluginServing starts that server on a free loopback port, writes
 * a settings.json whose update-check api-url points at it, and only then enables a new
 * FabricSWPlugin, so the plugin is created after its settings exist. Each test drives
 * VersionChecker or ModrinthVersionSource with that plugin, then asserts on the query string the
 * server captured and on the messages the plugin wrote to the signwarpx logger. Version ordering
 * is also checked directly on VersionInfo, with no server involved.
 */
package com.zenviria.util.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import host.Mods;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionCheckTest {

    /**
     * The newer entry lists a non-primary sources.jar before the primary new.jar, so the
     * announcement test shows the download link comes from the file marked primary, not the first
     * file listed.
     */
    private static final String VERSIONS = """
            [{"version_number":"2.0.1","date_published":"2026-01-01T00:00:00Z","files":[{"url":"http://x/old.jar","primary":true}]},
             {"version_number":"2.1.0","date_published":"2026-03-01T00:00:00Z",
              "files":[{"url":"http://x/sources.jar","primary":false},{"url":"http://x/new.jar","primary":true}]}]
            """;

    /** Held so the logger the plugin logs to keeps the handler (JUL keeps loggers only weakly). */
    private static final Logger LOG = Logger.getLogger("signwarpx");

    @TempDir
    Path dir;
    private HttpServer server;
    /**
     * The query string of the latest request, written by the server's handler on its own thread,
     * hence the atomic holder.
     */
    private final AtomicReference<String> query = new AtomicReference<>();
    /**
     * Copy-on-write so messages published from another thread can be added while a test streams
     * over the list.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    /**
     * Records only getMessage, so assertions match the raw text as logged, without level or
     * formatting.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {}

        @Override
        public void close() {}
    };

    @BeforeEach
    void listen() {
        // Attached per test and removed in stop, so messages from one test never reach the next
        // one's list.
        LOG.addHandler(handler);
    }

    @AfterEach
    void stop() {
        LOG.removeHandler(handler);
        // Null when a test never called pluginServing, as in the pure version-number test.
        if (server != null) server.stop(0);
    }

    /** A plugin whose settings point the update check at a local server answering with this. */
    private FabricSWPlugin pluginServing(int status, String body) throws Exception {
        // aFailedCheckGivesNull calls this three times, so each call stops the previous server
        // before binding a new one.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests to any path outside this context get the JDK server's 404, not this body.
        server.createContext("/v2/project/signwarpx/version", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // settings.json below is written under the second directory passed here.
        Mods.setDirs(dir, dir.resolve("config"));
        Path folder = Files.createDirectories(dir.resolve("config/signwarpx"));
        Files.writeString(folder.resolve("settings.json"),
                "{\"update-check\": {\"api-url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/v2/\"}}");
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.onEnable();
        return plugin;
    }

    @Test
    void aNewerVersionIsAnnouncedWithItsPrimaryFile() throws Exception {
        new VersionChecker(pluginServing(200, VERSIONS), "2.0.1").checkNow(false);

        assertEquals("loaders=[\"fabric\"]", query.get());
        assertTrue(logged.contains("A new version of SignWarpX is available! Current version: 2.0.1, Latest version: 2.1.0"));
        assertTrue(logged.contains("Download it from: http://x/new.jar"));
    }

    @Test
    void theSameVersionIsNotAnnounced() throws Exception {
        new VersionChecker(pluginServing(200, VERSIONS), "2.1.0").checkNow(false, true);

        assertEquals("loaders=[\"fabric\"]", query.get());
        assertTrue(logged.stream().noneMatch(message -> message.contains("new version")));
    }

    @Test
    void aFailedCheckGivesNull() throws Exception {
        ModrinthVersionSource source = new ModrinthVersionSource();
        // Three failures, each giving null: an HTTP 500, a body that is not JSON, and an empty
        // version list.
        assertNull(source.fetchLatestVersion(pluginServing(500, VERSIONS), "2.0.1"));
        assertNull(source.fetchLatestVersion(pluginServing(200, "not json"), "2.0.1"));
        assertNull(source.fetchLatestVersion(pluginServing(200, "[]"), "2.0.1"));
    }

    @Test
    void onlyANumericallyNewerVersionIsAnUpdate() {
        // Compared as numbers, 10 > 9; compared as text, "2.0.10" would sort before "2.0.9".
        assertTrue(new VersionInfo("2.0.10", "u").isUpdateAvailable("2.0.9"));
        assertTrue(new VersionInfo("2.1", "u").isUpdateAvailable("2.0.5+1.21.11"));
        // 2.0.0 is not counted as newer than 2.0, and a current version of "unknown" never gets an
        // update.
        assertFalse(new VersionInfo("2.0.0", "u").isUpdateAvailable("2.0"));
        assertFalse(new VersionInfo("1.9.9", "u").isUpdateAvailable("2.0.0"));
        assertFalse(new VersionInfo("2.0.1", "u").isUpdateAvailable("unknown"));
    }
}
