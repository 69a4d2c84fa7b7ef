/*
 * Every answer goes out as JSON: success bodies with status 200, failures as a one-field map with
 * the given status.
 */
package com.zenviria.signwarpx.web.util;

import com.zenviria.signwarpx.web.WebExchange;

import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Writes JSON answers and {"error": ...} answers for the API routes.
 */
public class ApiResponseHelper {

    public void sendJson(@NonNull WebExchange exchange, @Nullable Object body) {
        // A null body is reported as a 500 error rather than sent as JSON null.
        if (body == null) {
            sendError(exchange, 500, "No data");
            return;
        }
        exchange.status(200);
        exchange.json(body);
    }

    public void sendError(@NonNull WebExchange exchange, int status, @NonNull String message) {
        exchange.status(status);
        // Map.of rejects a null message with NullPointerException.
        exchange.json(Map.of("error", message));
    }
}
