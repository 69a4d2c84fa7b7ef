/*
 * Lets route handlers read the request (headers, cookies, client ip, path, query and path
 * parameters, body) and write the response (status, headers, content type, JSON or text body)
 * without touching the server library.
 */
package com.zenviria.signwarpx.web;

import java.lang.reflect.Type;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One HTTP request and its response, independent of the web server behind it.
 */
public interface WebExchange {

    void status(int status);

    void header(@NonNull String name, @NonNull String value);

    /**
     * Declared non-null, unlike cookie and the parameter getters.
     */
    @NonNull String header(@NonNull String name);

    @Nullable String cookie(@NonNull String name);

    @NonNull String ip();

    @NonNull String path();

    @Nullable String queryParam(@NonNull String name);

    @Nullable String pathParam(@NonNull String name);

    <T> @NonNull T bodyAsClass(@NonNull Class<T> clazz);

    <T> @NonNull T bodyAsType(@NonNull Type type);

    void json(@NonNull Object data);

    void result(@NonNull String body);

    void contentType(@NonNull String contentType);
}
