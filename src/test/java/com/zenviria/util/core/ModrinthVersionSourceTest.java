package com.zenviria.util.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWPlugin;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModrinthVersionSourceTest {

    private HttpServer server;

    private String serve(int status, String body, AtomicReference<String> seenQuery) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2/project/signwarpx/version", exchange -> {
            seenQuery.set(exchange.getRequestURI().getQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
    }

    /** A plugin whose settings hold only update-check.api-url. */
    private static SWPlugin plugin(String apiUrl) {
        SWConfig config = (SWConfig) Proxy.newProxyInstance(SWConfig.class.getClassLoader(), new Class<?>[]{SWConfig.class},
                (p, m, a) -> "update-check.api-url".equals(a[0]) ? apiUrl : a.length > 1 ? a[1] : null);
        return (SWPlugin) Proxy.newProxyInstance(SWPlugin.class.getClassLoader(), new Class<?>[]{SWPlugin.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getPluginConfig" -> config;
                    case "getLogger" -> Logger.getLogger("signwarpx-test");
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    void reportsTheNewestFabricVersionWithItsPrimaryFile() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        String url = serve(200, """
                [{"version_number":"2.0.1","date_published":"2026-01-01T00:00:00Z","files":[{"url":"http://x/old.jar","primary":true}]},
                 {"version_number":"2.1.0","date_published":"2026-03-01T00:00:00Z",
                  "files":[{"url":"http://x/sources.jar","primary":false},{"url":"http://x/new.jar","primary":true}]}]
                """, query);

        VersionInfo info = new ModrinthVersionSource().fetchLatestVersion(plugin(url), "2.0.1");

        assertNotNull(info);
        assertEquals("2.1.0", info.latestVersion());
        assertEquals("http://x/new.jar", info.downloadUrl());
        assertEquals("loaders=[\"fabric\"]", query.get());
        assertTrue(info.isUpdateAvailable("2.0.1"));
        assertFalse(info.isUpdateAvailable("2.1.0"));
    }

    @Test
    void failureGivesNull() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        assertNull(new ModrinthVersionSource().fetchLatestVersion(plugin(serve(500, "[]", query)), "2.0.1"));
        server.stop(0);
        assertNull(new ModrinthVersionSource().fetchLatestVersion(plugin(serve(200, "not json", query)), "2.0.1"));
        server.stop(0);
        assertNull(new ModrinthVersionSource().fetchLatestVersion(plugin(serve(200, "[]", query)), "2.0.1"));
    }

    @Test
    void onlyANumericallyNewerVersionIsAnUpdate() {
        assertTrue(new VersionInfo("2.0.10", "u").isUpdateAvailable("2.0.9"));
        assertTrue(new VersionInfo("2.1", "u").isUpdateAvailable("2.0.5+1.21.11"));
        assertFalse(new VersionInfo("2.0.0", "u").isUpdateAvailable("2.0"));
        assertFalse(new VersionInfo("1.9.9", "u").isUpdateAvailable("2.0.0"));
        assertFalse(new VersionInfo("2.0.1", "u").isUpdateAvailable("unknown"));
        assertFalse(new VersionInfo("unknown", "u").isUpdateAvailable("2.0.1"));
    }
}
