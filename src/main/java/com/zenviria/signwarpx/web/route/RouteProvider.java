package com.zenviria.signwarpx.web.route;

import com.zenviria.signwarpx.web.WebRouteRegistrar;

import org.jspecify.annotations.NonNull;

/**
 * A group of routes that registers itself with a {@link WebRouteRegistrar}.
 */
public interface RouteProvider {

    /**
     * Routes are added only through the registrar, so a provider does not depend on the web server
     * behind it.
     */
    void registerRoutes(@NonNull WebRouteRegistrar registrar);
}
