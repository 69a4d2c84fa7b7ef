/*
 * Adapts a Javalin Context to the project's WebExchange interface. Each method forwards to the
 * same-named method on the Context, so shared route code can run on Javalin. The registrar creates
 * one instance per request. JSON bodies are read and written with the mapper configured on
 * Javalin, which in this setup is the manager's JsonMapper.
 */
package com.zenviria.signwarpx.fabric.web;

import com.zenviria.signwarpx.web.WebExchange;

import io.javalin.http.Context;

import java.lang.reflect.Type;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Adapter: wraps a Javalin {@link Context} as a {@link WebExchange}.
 */
public record FabricWebExchange(Context ctx) implements WebExchange {

    @Override
    public void status(int status) {
        ctx.status(status);
    }

    @Override
    public void header(@NonNull String name, @NonNull String value) {
        ctx.header(name, value);
    }

    @Override
    public @NonNull String header(@NonNull String name) {
        return ctx.header(name);
    }

    @Override
    public @Nullable String cookie(@NonNull String name) {
        return ctx.cookie(name);
    }

    @Override
    public @NonNull String ip() {
        return ctx.ip();
    }

    @Override
    public @NonNull String path() {
        return ctx.path();
    }

    @Override
    public @Nullable String queryParam(@NonNull String name) {
        return ctx.queryParam(name);
    }

    @Override
    public @Nullable String pathParam(@NonNull String name) {
        return ctx.pathParam(name);
    }

    /**
     * The body is parsed by Javalin's configured JSON mapper, and a parse failure throws from here
     * into the route.
     */
    @Override
    public <T> @NonNull T bodyAsClass(@NonNull Class<T> clazz) {
        return ctx.bodyAsClass(clazz);
    }

    @Override
    public <T> @NonNull T bodyAsType(@NonNull Type type) {
        // Context.bodyAsClass also accepts a generic Type
        return ctx.bodyAsClass(type);
    }

    @Override
    public void json(@NonNull Object data) {
        ctx.json(data);
    }

    @Override
    public void result(@NonNull String body) {
        ctx.result(body);
    }

    @Override
    public void contentType(@NonNull String contentType) {
        ctx.contentType(contentType);
    }
}
