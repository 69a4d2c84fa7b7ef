/*
 * Route handlers are added per HTTP method and path; before takes a handler with no path.
 */
package com.zenviria.signwarpx.web;

import org.jspecify.annotations.NonNull;

/**
 * Registers routes with the web server.
 */
public interface WebRouteRegistrar {

    void get(@NonNull String path, @NonNull WebRouteHandler handler);

    void post(@NonNull String path, @NonNull WebRouteHandler handler);

    void before(@NonNull WebRouteHandler handler);
}
