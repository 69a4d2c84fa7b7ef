package com.zenviria.signwarpx.web;

import org.jspecify.annotations.NonNull;

/**
 * Handles one request of a route.
 */
@FunctionalInterface
public interface WebRouteHandler {

    /**
     * Checked exceptions may escape; the caller that runs the route deals with them.
     */
    void handle(@NonNull WebExchange exchange) throws Exception;
}
