/*
 * Serves login, logout and status endpoints backed by an in-memory map from random session ids to
 * expiry times. The constructor hands isValidToken to FabricWebAuthHandler, so the handler checks
 * cookies against this same map. Login checks the API key through the handler, stores a new entry
 * and sets the signwarpx_session cookie. Logout deletes the entry and clears the cookie, and
 * status reports whether the cookie still maps to an unexpired entry. Expired entries leave the
 * map either when they are looked up or during the periodic sweep started by startCleanupTask.
 */
package com.zenviria.signwarpx.fabric.web.route;

import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.signwarpx.fabric.web.FabricWebAuthHandler;
import com.zenviria.signwarpx.web.WebRouteRegistrar;
import com.zenviria.signwarpx.web.route.RouteProvider;
import com.zenviria.signwarpx.web.util.ApiResponseHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;

import tools.jackson.core.type.TypeReference;

/**
 * Auth routes for the Fabric web server: /api/auth/login, /logout, /status.
 * Also provides the token validation logic used by {@link FabricWebAuthHandler}.
 */
public class FabricAuthRoutes implements RouteProvider {

    // 30 days in milliseconds
    private static final long TOKEN_EXPIRY_MS = 30L * 24 * 60 * 60 * 1000;

    private final FabricWebApiManager manager;
    private final ApiResponseHelper   responseHelper;
    private final FabricWebAuthHandler authHandler;

    // Token store: sessionToken -> TokenEntry
    private final ConcurrentHashMap<String, TokenEntry> tokenStore = new ConcurrentHashMap<>();

    public FabricAuthRoutes(FabricWebApiManager manager,
                             ApiResponseHelper responseHelper,
                             FabricWebAuthHandler authHandler) {
        this.manager = manager;
        this.responseHelper = responseHelper;
        this.authHandler = authHandler;
        // Registering the validator here means the auth handler and these routes share one token
        // map from construction on, before any route is served.
        authHandler.setTokenValidator(this::isValidToken);
    }

    /**
     * Starts a repeating task that purges expired tokens.
     */
    public void startCleanupTask() {
        // Runs cleanupExpiredTokens after an initial delay of 300 and then every 300, in the
        // scheduler's own units, so tokens that are never looked up again still leave the map.
        manager.getPlugin().getFabricScheduler().runTaskTimer(
                this::cleanupExpiredTokens,
                300L, 300L  // initial delay, period
        );
    }

    @Override
    public void registerRoutes(@NonNull WebRouteRegistrar registrar) {

        // ── POST /api/auth/login ─────────────────────────────────────────
        registrar.post("/api/auth/login", exchange -> {
            try {
                // With auth disabled there is no session to create, so login answers 400 before
                // the body is read.
                if (!authHandler.isAuthEnabled()) {
                    responseHelper.sendError(exchange, 400, "Authentication is not enabled");
                    return;
                }

                // The body is read as a flat string map, so a JSON body whose apiKey is not a
                // string, or a body that cannot be parsed, throws and ends in the 500 branch.
                Map<String, String> requestBody = exchange.bodyAsType(
                        new TypeReference<Map<String, String>>() {}.getType());
                String apiKey = requestBody.get("apiKey");

                // Missing and empty keys are both rejected with 400 and logged with the caller's
                // IP, before the handler is asked to compare anything.
                if (apiKey == null || apiKey.isEmpty()) {
                    manager.getPlugin().getLogger().warning(
                            "Failed login attempt with missing API Key from " + exchange.ip());
                    responseHelper.sendError(exchange, 400, "API Key is required");
                    return;
                }

                if (!authHandler.validateApiKey(apiKey)) {
                    manager.getPlugin().getLogger().warning(
                            "Failed login attempt with invalid API Key from " + exchange.ip());
                    responseHelper.sendError(exchange, 401, "Invalid API Key");
                    return;
                }

                // A random UUID becomes the session id, and its expiry is absolute wall-clock
                // time, so a login at time T stays valid up to T plus 30 days.
                String sessionId  = UUID.randomUUID().toString();
                long   expiry     = System.currentTimeMillis() + TOKEN_EXPIRY_MS;
                tokenStore.put(sessionId, new TokenEntry(expiry));

                // The Secure flag is appended only when web.auth.cookie-secure is true. HttpOnly
                // and SameSite=Strict are always set.
                boolean cookieSecure = manager.getPlugin().getPluginConfig()
                        .getBoolean("web.auth.cookie-secure", false);
                String secureFlag = cookieSecure ? "; Secure" : "";
                exchange.header("Set-Cookie",
                        "signwarpx_session=" + sessionId + "; Path=/; HttpOnly; SameSite=Strict" + secureFlag);

                // expiresAt echoes the stored expiry in epoch milliseconds, so the client sees the
                // same deadline that isValidToken enforces.
                responseHelper.sendJson(exchange, Map.of("success", true, "expiresAt", expiry));

            } catch (Exception e) {
                manager.getPlugin().getLogger().warning("Login error: " + e.getMessage());
                responseHelper.sendError(exchange, 500, "Login failed: Internal Server Error");
            }
        });

        // ── POST /api/auth/logout ────────────────────────────────────────
        registrar.post("/api/auth/logout", exchange -> {
            // Without a cookie nothing is removed or cleared, yet the reply is still success, so
            // logout always reports success.
            String token = exchange.cookie("signwarpx_session");
            if (token != null) {
                tokenStore.remove(token);
                boolean cookieSecure = manager.getPlugin().getPluginConfig()
                        .getBoolean("web.auth.cookie-secure", false);
                String secureFlag = cookieSecure ? "; Secure" : "";
                exchange.header("Set-Cookie",
                        "signwarpx_session=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0" + secureFlag);
            }
            responseHelper.sendJson(exchange, Map.of("success", true));
        });

        // ── GET /api/auth/status ─────────────────────────────────────────
        registrar.get("/api/auth/status", exchange -> {
            String token = exchange.cookie("signwarpx_session");
            boolean authenticated = false;
            if (token != null) {
                // With no cookie, authenticated stays false. With a cookie, the lookup can also
                // evict the entry if it has expired.
                authenticated = isValidToken(token);
            }
            responseHelper.sendJson(exchange, Map.of(
                    "authenticated", authenticated,
                    "authEnabled", authHandler.isAuthEnabled()
            ));
        });
    }

    /**
     * Validates a session cookie token.
     * Removes it from the store if expired.
     */
    public boolean isValidToken(String token) {
        // An entry whose expiry equals the current time is still accepted, because only a strictly
        // later time counts as expired.
        TokenEntry entry = tokenStore.get(token);
        if (entry == null) return false;
        if (System.currentTimeMillis() > entry.expiry) {
            tokenStore.remove(token);
            return false;
        }
        return true;
    }

    /** Removes all expired tokens. Called by the periodic cleanup task. */
    public void cleanupExpiredTokens() {
        long now = System.currentTimeMillis();
        // removeIf on the ConcurrentHashMap entry view deletes entries in place while logins and
        // lookups keep running, and uses one timestamp for the whole sweep.
        tokenStore.entrySet().removeIf(e -> now > e.getValue().expiry);
    }

    private record TokenEntry(long expiry) {}
}
