/*
 * Accepted sockets are held in a concurrent set: onConnect adds one only after the per-IP rate
 * check and, when auth is enabled, a valid session cookie; onClose and onError remove it;
 * broadcast sends to every member, and closeAllConnections empties the set on shutdown.
 */
package com.zenviria.signwarpx.web;

import com.zenviria.signwarpx.fabric.web.FabricWebAuthHandler;

import io.javalin.websocket.WsCloseContext;
import io.javalin.websocket.WsCloseStatus;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsErrorContext;
import io.javalin.websocket.WsMessageContext;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;

/**
 * Keeps the open /ws connections of the web panel and pushes updates to them.
 */
public class WebSocketHandler {

    private final FabricWebAuthHandler authHandler;
    /**
     * A concurrent key set lets broadcast iterate while entries are added or removed, without
     * ConcurrentModificationException.
     */
    private final Set<WsContext> connections = ConcurrentHashMap.newKeySet();

    public WebSocketHandler(@NonNull FabricWebAuthHandler authHandler) {
        this.authHandler = authHandler;
    }

    public void onConnect(@NonNull WsConnectContext ctx) {
        // Only the host address, without the port, keys the rate limit, so all connections from
        // one address share one limit.
        String ip = ((InetSocketAddress) ctx.session.getRemoteSocketAddress()).getAddress().getHostAddress();
        // A true result closes the socket; this check comes before authentication, so it applies
        // to sessions without a valid cookie as well.
        if (authHandler.checkWsRateLimit(ip)) {
            ctx.closeSession(WsCloseStatus.TRY_AGAIN_LATER, "Rate limit exceeded");
            return;
        }
        if (authHandler.isAuthEnabled()) {
            String token = ctx.cookie("signwarpx_session");
            if (token == null || !authHandler.isValidToken(token)) {
                ctx.closeSession(WsCloseStatus.POLICY_VIOLATION, "Authentication required");
                return;
            }
        }
        // Reached only after both checks pass, so rejected sessions never receive broadcasts.
        connections.add(ctx);
    }

    public void onClose(@NonNull WsCloseContext ctx) {
        connections.remove(ctx);
    }

    public void onMessage(@NonNull WsMessageContext ctx) {
        // The panel only listens; messages from clients are ignored.
    }

    public void onError(@NonNull WsErrorContext ctx) {
        connections.remove(ctx);
    }

    public void broadcast(@NonNull String message) {
        for (WsContext ctx : connections) {
            try {
                ctx.send(message);
            } catch (Exception e) {
                // A connection that closed meanwhile is dropped.
                connections.remove(ctx);
            }
        }
    }

    public int getConnectionCount() {
        return connections.size();
    }

    public void closeAllConnections() {
        for (WsContext ctx : connections) {
            ctx.closeSession(WsCloseStatus.GOING_AWAY, "Server stopping");
        }
        connections.clear();
    }
}
