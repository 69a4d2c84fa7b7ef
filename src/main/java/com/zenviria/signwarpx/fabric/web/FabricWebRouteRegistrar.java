/*
 * Adapts Javalin route registration to the project's WebRouteRegistrar interface. Each handler is
 * wrapped in a lambda that builds a new FabricWebExchange for every request.
 */
package com.zenviria.signwarpx.fabric.web;

import com.zenviria.signwarpx.web.WebRouteHandler;
import com.zenviria.signwarpx.web.WebRouteRegistrar;

import io.javalin.config.JavalinConfig;

import org.jspecify.annotations.NonNull;

/**
 * Adapter: wraps a Javalin {@link JavalinConfig} as a {@link WebRouteRegistrar}.
 */
public record FabricWebRouteRegistrar(JavalinConfig config) implements WebRouteRegistrar {

    @Override
    public void get(@NonNull String path, @NonNull WebRouteHandler handler) {
        config.routes.get(path, ctx -> handler.handle(new FabricWebExchange(ctx)));
    }

    @Override
    public void post(@NonNull String path, @NonNull WebRouteHandler handler) {
        config.routes.post(path, ctx -> handler.handle(new FabricWebExchange(ctx)));
    }

    @Override
    public void before(@NonNull WebRouteHandler handler) {
        // A before-handler without a path runs for every request, after the before-handlers
        // registered earlier in startWebServer.
        config.routes.before(ctx -> handler.handle(new FabricWebExchange(ctx)));
    }
}
