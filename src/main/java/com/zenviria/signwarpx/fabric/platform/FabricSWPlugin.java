/*
 * Acts as the Fabric entry object: it owns one config, one event bus and one scheduler, and
 * publishes itself through a static instance that the mixins and other code read. The constructor
 * stores that instance, setServer passes the running server on to the scheduler, onEnable loads
 * the config from disk, and onDisable stops the scheduler and drops all event consumers.
 */
package com.zenviria.signwarpx.fabric.platform;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWEventBus;
import com.zenviria.signwarpx.api.SWPlugin;
import com.zenviria.signwarpx.api.SWScheduler;

import java.util.Optional;

import lombok.Getter;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric implementation of SWPlugin.
 */
public final class FabricSWPlugin implements SWPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");
    /**
     * Lombok generates a static getInstance; it stays null until the constructor runs, and the
     * mixins skip their protection while it is null.
     */
    @Getter
    private static volatile FabricSWPlugin instance;

    private final FabricSWConfig config;
    private final FabricSWEventBus eventBus;
    private final FabricSWScheduler scheduler;

    @Getter
    private volatile MinecraftServer server;
    private volatile boolean enabled;

    public FabricSWPlugin() {
        instance = this;
        this.config = new FabricSWConfig();
        this.eventBus = new FabricSWEventBus();
        this.scheduler = new FabricSWScheduler();
    }

    public void setServer(@NonNull MinecraftServer server) {
        this.server = server;
        this.scheduler.setServer(server);
    }

    /**
     * Returns the same config object as getPluginConfig, typed as the Fabric class.
     */
    public @NonNull FabricSWConfig getConfig() {
        return config;
    }

    public @NonNull FabricSWEventBus getFabricEventBus() {
        return eventBus;
    }

    public @NonNull FabricSWScheduler getFabricScheduler() {
        return scheduler;
    }

    @Override
    public java.util.logging.@NonNull Logger getLogger() {
        // A java.util.logging logger under the same name as the SLF4J logger that onEnable uses.
        return java.util.logging.Logger.getLogger("signwarpx");
    }

    @Override
    public @NonNull SWScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public @NonNull SWEventBus getEventBus() {
        return eventBus;
    }

    @Override
    public @NonNull SWConfig getPluginConfig() {
        return config;
    }

    @Override
    public @NonNull String getVersion() {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("signwarpx");
        // Falls back to "unknown" when no mod with the id signwarpx is loaded.
        return mod.map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEnable() {
        this.enabled = true;
        config.reload();
        LOGGER.info("SignWarpX Fabric enabled (v{})", getVersion());
    }

    @Override
    public void onDisable() {
        this.enabled = false;
        // The config is not saved here, so values set since the last save are not written out on
        // disable.
        scheduler.shutdown();
        eventBus.clear();
    }
}
