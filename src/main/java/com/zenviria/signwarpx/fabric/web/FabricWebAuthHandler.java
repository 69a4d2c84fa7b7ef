/*
 * Guards requests as a Javalin before-handler, using settings read once in the constructor. When
 * auth is disabled, handle redirects the login page to the index. It then applies a per-IP
 * fixed-window rate limit to /api/ paths except /api/health. When auth is enabled, it requires a
 * session cookie on the remaining API paths, checked by an injected TokenValidator. Until
 * setTokenValidator is called, every token is rejected. The WebSocket connection limit uses the
 * same window logic with its own map.
 */
package com.zenviria.signwarpx.fabric.web;

import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;

import io.javalin.http.Context;
import io.javalin.http.Handler;

import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jspecify.annotations.NonNull;

/**
 * Javalin before-handler that applies rate limiting to /api/ requests and,
 * when enabled, requires a valid session for API paths.
 */
public class FabricWebAuthHandler implements Handler {

    /**
     * A valid key is at least 8 characters long and contains only ASCII letters and digits.
     */
    private static final Pattern API_KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");
    private static final long RATE_LIMIT_WINDOW_MS = 60000;

    @Getter
    private final boolean authEnabled;
    private final String apiKey;
    private final boolean rateLimitEnabled;
    private final int requestsPerMinute;
    private final int wsConnectionsPerMinute;
    /**
     * HTTP requests and WebSocket connections are counted in separate maps, so one kind never uses
     * up the other's allowance.
     */
    private final ConcurrentHashMap<String, RateLimitEntry> httpRateLimitMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, RateLimitEntry> wsRateLimitMap = new ConcurrentHashMap<>();
    private TokenValidator tokenValidator;
    /**
     * One timestamp serves both maps, but a cleanup pass sweeps only the map whose check triggered
     * it.
     */
    private volatile long lastCleanupTime = System.currentTimeMillis();

    public FabricWebAuthHandler(@NonNull FabricSWPlugin plugin) {
        authEnabled = plugin.getPluginConfig().getBoolean("web.auth.enabled", false);
        apiKey = plugin.getPluginConfig().getString("web.auth.api-key", "");
        rateLimitEnabled = plugin.getPluginConfig().getBoolean("web.auth.rate-limit.enabled", true);
        requestsPerMinute = plugin.getPluginConfig().getInt("web.auth.rate-limit.requests-per-minute", 60);
        wsConnectionsPerMinute = plugin.getPluginConfig().getInt("web.auth.rate-limit.ws-connections-per-minute", 30);

        // With an invalid stored key, validateApiKey can never succeed, because any key that
        // passes the format check differs from it.
        if (authEnabled && !isValidApiKey(apiKey)) {
            plugin.getLogger().severe("Web API auth is enabled but api-key is invalid. Authentication will be rejected.");
        }
    }

    public boolean isValidApiKey(@NonNull String key) {
        if (key.length() < 8) return false;
        return API_KEY_PATTERN.matcher(key).matches();
    }

    /**
     * The candidate must pass the format check first. It is then compared with
     * MessageDigest.isEqual, which does not stop at the first differing byte.
     */
    public boolean validateApiKey(@NonNull String key) {
        if (!isValidApiKey(key)) return false;
        return MessageDigest.isEqual(apiKey.getBytes(), key.getBytes());
    }

    public boolean isValidToken(@NonNull String token) {
        if (tokenValidator != null) {
            return tokenValidator.isValidToken(token);
        }
        return false;
    }

    public void setTokenValidator(@NonNull TokenValidator validator) {
        this.tokenValidator = validator;
    }

    @Override
    public void handle(@NonNull Context ctx) {
        String path = ctx.path();

        // With auth disabled, the login page is pointless, so it is redirected to the index and
        // nothing else runs for it.
        if (path.equals("/login.html") && !authEnabled) {
            ctx.redirect("/index.html");
            ctx.skipRemainingHandlers();
            return;
        }

        // Only /api/ paths are counted; static pages and other paths are never limited here.
        if (rateLimitEnabled && path.startsWith("/api/")) {
            String ip = ctx.ip();

            if (checkHttpRateLimit(ip, path)) {
                ctx.status(429);
                ctx.contentType("application/json");
                ctx.result("{\"error\": \"Rate limit exceeded\"}");
                ctx.skipRemainingHandlers();
                return;
            }
        }

        // With auth disabled, the checks stop after rate limiting, so every path is open.
        if (!authEnabled) return;

        if (path.equals("/login.html") || path.equals("/api/auth/login")) {
            return;
        }

        // Non-API paths such as static pages pass without a session; only API paths other than
        // login, status and health need one.
        if (path.startsWith("/api/") &&
            !path.equals("/api/auth/status") &&
            !path.equals("/api/health")) {

            if (!isAuthenticated(ctx)) {
                ctx.status(401);
                ctx.contentType("application/json");
                ctx.result("{\"error\": \"Authentication required\"}");
                ctx.skipRemainingHandlers();
            }
        }
    }

    private boolean isAuthenticated(Context ctx) {
        // The session is read only from the signwarpx_session cookie; a missing cookie means not
        // authenticated.
        String token = ctx.cookie("signwarpx_session");
        if (token == null) return false;
        return isValidToken(token);
    }

    public boolean checkWsRateLimit(@NonNull String ip) {
        // True means over the limit; with limiting off no connection is over it.
        if (!rateLimitEnabled) return false;
        return checkRateLimit(wsRateLimitMap, ip, wsConnectionsPerMinute);
    }

    private boolean checkHttpRateLimit(String ip, String path) {
        // Health checks are exempt and are not counted toward the limit.
        if (path.equals("/api/health")) return false;
        return checkRateLimit(httpRateLimitMap, ip, requestsPerMinute);
    }

    /**
     * Returns true when ip is over maxRequests in its current 60-second window. compute runs
     * atomically per IP: it starts a new window with count 1 when there is no entry or the window
     * has expired, and otherwise increments the count. Rejected requests are counted too. Example
     * with a limit of 60: requests 1 to 60 in one window return false, and the 61st returns true
     * because 61 > 60. The first request more than 60 seconds after the window began starts again
     * at 1.
     */
    private boolean checkRateLimit(ConcurrentHashMap<String, RateLimitEntry> rateLimitMap,
                                   String ip, int maxRequests) {
        long now = System.currentTimeMillis();

        RateLimitEntry entry = rateLimitMap.compute(ip, (key, existing) -> {
            if (existing == null || now - existing.windowStart > RATE_LIMIT_WINDOW_MS) {
                return new RateLimitEntry(now, new AtomicInteger(1));
            }
            existing.count.incrementAndGet();
            return existing;
        });

        if (now - entry.windowStart > RATE_LIMIT_WINDOW_MS) return false;

        // Expired entries are swept at most once every five windows, that is every 5 minutes,
        // piggybacked on a normal check.
        if (now - lastCleanupTime > RATE_LIMIT_WINDOW_MS * 5) {
            performCleanup(rateLimitMap);
        }

        return entry.count.get() > maxRequests;
    }

    private void performCleanup(ConcurrentHashMap<String, RateLimitEntry> rateLimitMap) {
        long now = System.currentTimeMillis();
        rateLimitMap.entrySet().removeIf(entry ->
                now - entry.getValue().windowStart > RATE_LIMIT_WINDOW_MS
        );
        lastCleanupTime = now;
    }

    public interface TokenValidator {
        boolean isValidToken(@NonNull String token);
    }

    /**
     * The count is mutated in place inside compute, so an entry is replaced only when a new window
     * starts.
     */
    private record RateLimitEntry(long windowStart, AtomicInteger count) {}
}
