/*
 * Finds out whether a newer release exists and tells the console and operator or admin players.
 * checkNow refreshes the cached VersionInfo only when it is missing or more than 60 minutes old,
 * then reports from that cache. checkOnStartup checks once and starts a timer that repeats the
 * same refresh-then-notify step. The version sources are tried in order, and the first non-null
 * answer is kept along with its fetch time. Player messages are MiniMessage text, parsed and
 * converted to native components for the running server.
 */
package com.zenviria.util.core;

import com.zenviria.signwarpx.api.SWPlugin;
import com.zenviria.util.minecraft.PermissionUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class VersionChecker {
    /**
     * The same interval sets both how long the cache stays fresh and the timer period.
     */
    private static final long CHECK_INTERVAL_MINUTES = 60;
    private final SWPlugin plugin;
    private final String currentVersion;
    private final List<VersionSource> sources;

    @Getter
    private VersionInfo cachedVersionInfo;
    /**
     * Together with a null cache, this makes the first checkNow always fetch.
     */
    private long lastCheckTime = 0;

    public VersionChecker(SWPlugin plugin, String currentVersion) {
        this.plugin = plugin;
        this.currentVersion = currentVersion;
        this.sources = List.of(new ModrinthVersionSource());
    }

    private static Component toNative(net.kyori.adventure.text.Component adventure, RegistryAccess registryAccess) {
        return MessageUtils.toNativeComponent(adventure, registryAccess);
    }

    /**
     * The check runs before the timer starts, so the startup report comes at once and the timer's
     * first run is a full interval later.
     */
    public void checkOnStartup() {
        checkNow(false, false);
        startPeriodicCheck();
    }

    private void startPeriodicCheck() {
        // The first run waits a full interval, because checkOnStartup has just checked. After that
        // it fetches every 60 minutes, off the main thread, and notifies on the main thread, which
        // owns the player list; it says nothing when there is no update.
        plugin.getScheduler().runAsyncTimer(
            () -> {
                if (needsRefresh()) {
                    fetchLatestVersion();
                }
                plugin.getScheduler().runTask(() -> notifyUpdate(false, true));
            },
            TimeUnit.MINUTES.toMillis(CHECK_INTERVAL_MINUTES),
            TimeUnit.MINUTES.toMillis(CHECK_INTERVAL_MINUTES)
        );
    }

    public void checkNow(boolean playerOnly) {
        checkNow(playerOnly, false);
    }

    /**
     * playerOnly keeps messages out of the console log; silentIfNoUpdate only hides the up-to-date
     * line.
     */
    public void checkNow(boolean playerOnly, boolean silentIfNoUpdate) {
        if (needsRefresh()) {
            fetchLatestVersion();
        }
        notifyUpdate(playerOnly, silentIfNoUpdate);
    }

    private boolean needsRefresh() {
        // The comparison is strict: a check made 61 minutes ago gives 3,660,000 ms, more than
        // 3,600,000, so it refreshes; exactly 60 minutes does not.
        return cachedVersionInfo == null ||
               (System.currentTimeMillis() - lastCheckTime) > TimeUnit.MINUTES.toMillis(CHECK_INTERVAL_MINUTES);
    }

    private void fetchLatestVersion() {
        // If every source throws or returns null, the old cache and time are kept, so a stale
        // entry is still reported and the next call tries again.
        for (VersionSource source : sources) {
            try {
                VersionInfo latest = source.fetchLatestVersion(plugin, currentVersion);
                if (latest != null) {
                    this.cachedVersionInfo = latest;
                    this.lastCheckTime = System.currentTimeMillis();
                    return;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to fetch version from " + source.getPlatformName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Sends update notifications to console (if not playerOnly) and to Op/Admin players.
     */
    private void notifyUpdate(boolean playerOnly, boolean silentIfNoUpdate) {
        // Nothing is reported until some fetch has succeeded.
        if (cachedVersionInfo == null) return;

        if (!cachedVersionInfo.isUpdateAvailable(currentVersion)) {
            // When not playerOnly and not silent mode, log that we're up to date
            if (!playerOnly && !silentIfNoUpdate) {
                plugin.getLogger().info("You are running the latest version of SignWarpX (" + currentVersion + ").");
            }
            return;
        }

        // MiniMessage template for update
        String updateMessage = "<gold>New version found! Current version: <yellow>" + currentVersion +
                               " <gold>Latest version: <green>" + cachedVersionInfo.latestVersion();
        // The download URL is placed inside the click and hover tags, so players can click it.
        String downloadMessage = "<aqua>Download link: <click:open_url:'" + cachedVersionInfo.downloadUrl() + "'>" +
                                 "<hover:show_text:'<gray>Click to download'><underlined>" + cachedVersionInfo.downloadUrl() + "</underlined></hover>" +
                                 "</click>";

        if (!playerOnly) {
            plugin.getLogger().info("A new version of SignWarpX is available! Current version: " + currentVersion + ", Latest version: " + cachedVersionInfo.latestVersion());
            plugin.getLogger().info("Download it from: " + cachedVersionInfo.downloadUrl());
        }

        MinecraftServer server = getServer();
        // Without a server, only the console lines above are produced.
        if (server == null) return;

        Collection<ServerPlayer> onlinePlayers = server.getPlayerList().getPlayers();
        List<ServerPlayer> players = onlinePlayers.stream()
                .filter(PermissionUtils::isOpOrAdmin)
                .toList();

        RegistryAccess.Frozen registryAccess = server.registryAccess();
        for (ServerPlayer player : players) {
            Component nativeUpdate = toNative(MessageUtils.parseMessage(updateMessage), registryAccess);
            Component nativeDownload = toNative(MessageUtils.parseMessage(downloadMessage), registryAccess);
            player.sendSystemMessage(nativeUpdate);
            player.sendSystemMessage(nativeDownload);
        }
    }

    private MinecraftServer getServer() {
        try {
            // getDeclaredField looks only at fields declared on the plugin's own runtime class,
            // not inherited ones; any failure yields null.
            Field serverField = plugin.getClass().getDeclaredField("server");
            serverField.setAccessible(true);
            return (MinecraftServer) serverField.get(plugin);
        } catch (Exception e) {
            return null;
        }
    }
}
