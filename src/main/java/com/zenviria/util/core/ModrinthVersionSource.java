/*
 * Joins a configurable API base with the project's version query, fetches it, picks the newest
 * entry by publish date and a download link from its files, and returns both in a VersionInfo;
 * currentVersion only feeds the User-Agent header.
 */
package com.zenviria.util.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenviria.signwarpx.api.SWPlugin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Asks the Modrinth v2 API for the Fabric versions of the project and reports the newest one.
 */
public class ModrinthVersionSource implements VersionSource {
    /**
     * Public API base address; the setting {@code update-check.api-url} points the check elsewhere.
     */
    public static final String DEFAULT_API_URL = "https://api.modrinth.com/v2";
    private static final String PROJECT_ID = "signwarpx";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Built once per instance and reused; Redirect.NORMAL follows redirects except from HTTPS to
     * HTTP.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * The newest version is the one published last; its primary file (else its first file) is
     * the download. Any failure, a non-200 answer or an empty list gives null.
     */
    @Override
    public @Nullable VersionInfo fetchLatestVersion(SWPlugin plugin, String currentVersion) {
        String base = plugin.getPluginConfig().getString("update-check.api-url", DEFAULT_API_URL);
        // A blank setting falls back to the default, and a single trailing slash is cut so the
        // joined path has no double slash.
        if (base == null || base.isBlank()) base = DEFAULT_API_URL;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // The loaders filter is a JSON array, so it is URL-encoded; ["fabric"] becomes
        // %5B%22fabric%22%5D.
        String url = base + "/project/" + PROJECT_ID + "/version?loaders="
                + URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("User-Agent", "SignWarpX/" + currentVersion)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return null;

            JsonObject newest = null;
            // A body that is not an array, or an element that is not an object, throws and lands
            // in the generic catch.
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                JsonObject version = element.getAsJsonObject();
                // Timestamps are compared as text, which orders same-format ISO-8601 dates; ties
                // keep the earlier element, and an undated version never replaces a dated one.
                if (newest == null || text(version, "date_published").compareTo(text(newest, "date_published")) > 0) {
                    newest = version;
                }
            }
            if (newest == null || text(newest, "version_number").isEmpty()) return null;

            String downloadUrl = null;
            JsonArray files = newest.has("files") ? newest.getAsJsonArray("files") : new JsonArray();
            for (JsonElement element : files) {
                JsonObject file = element.getAsJsonObject();
                // The first file is taken at once, then any file marked primary overrides it; for
                // files a, b (primary), c the result is b.
                if (downloadUrl == null || (file.has("primary") && file.get("primary").getAsBoolean())) {
                    downloadUrl = text(file, "url");
                }
            }
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                downloadUrl = "https://modrinth.com/plugin/" + PROJECT_ID + "/version/" + text(newest, "version_number");
            }
            return new VersionInfo(text(newest, "version_number"), downloadUrl);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            plugin.getLogger().fine("Modrinth version check failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getPlatformName() {
        return "Modrinth";
    }

    private static String text(JsonObject object, String member) {
        JsonElement value = object.get(member);
        // Missing, null or non-primitive members read as empty text, so callers need no null
        // checks.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
