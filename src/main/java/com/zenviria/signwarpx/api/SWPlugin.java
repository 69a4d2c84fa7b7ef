package com.zenviria.signwarpx.api;

import java.util.logging.Logger;

import org.jspecify.annotations.NonNull;

/**
 * Abstraction over the platform-specific plugin instance.
 * Provides access to the logger, scheduler, event bus and config system.
 */
public interface SWPlugin {

    @NonNull Logger getLogger();

    @NonNull SWScheduler getScheduler();

    @NonNull SWEventBus getEventBus();

    @NonNull SWConfig getPluginConfig();

    @NonNull String getVersion();

    /**
     * Reports whether the plugin is currently enabled.
     */
    boolean isEnabled();

    void onEnable();

    void onDisable();
}
