/*
 * Fabric mod entry point for sign warps. It builds config, permissions, GUI providers and the
 * command object once at mod load, then on every server start opens the database, creates event
 * handlers and the optional web server, and loads the warp cache on a background task. On server
 * stop it tears these down with the database closed last. Fabric listeners are registered only on
 * the first start, guarded by callbacksRegistered, and they read fields that each later start
 * replaces. The command object is built before the navigator exists and receives it through a
 * setter when events are set up.
 */
package com.zenviria.signwarpx.fabric;

import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.signwarpx.database.SchemaProvider;
import com.zenviria.signwarpx.database.WarpTableMigrations;
import com.zenviria.signwarpx.fabric.command.FabricCommandManagerWrapper;
import com.zenviria.signwarpx.fabric.command.SuggestionProviderFactory;
import com.zenviria.signwarpx.fabric.command.WPCommand;
import com.zenviria.signwarpx.fabric.event.FabricCraftingHandler;
import com.zenviria.signwarpx.fabric.event.FabricEventManager;
import com.zenviria.signwarpx.fabric.event.FabricScrollDailyLimitManager;
import com.zenviria.signwarpx.fabric.event.FabricScrollItemManager;
import com.zenviria.signwarpx.fabric.event.FabricScrollUseHandler;
import com.zenviria.signwarpx.fabric.event.FabricSignScrollBinder;
import com.zenviria.signwarpx.fabric.event.FabricTeleportEffects;
import com.zenviria.signwarpx.fabric.event.FabricTeleportEventHandler;
import com.zenviria.signwarpx.fabric.gui.FabricWarpGuiProvider;
import com.zenviria.signwarpx.fabric.permission.PermissionDefault;
import com.zenviria.signwarpx.fabric.permission.PermissionRegistry;
import com.zenviria.signwarpx.fabric.permission.SWServicesPermission;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.signwarpx.fabric.platform.FabricSWScheduler;
import com.zenviria.signwarpx.fabric.service.FabricWarpNavigator;
import com.zenviria.signwarpx.fabric.trade.FabricWarpTradeManager;
import com.zenviria.signwarpx.fabric.web.FabricWebApiManager;
import com.zenviria.util.config.ConfigManager;
import com.zenviria.util.config.ConfigType;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.core.VersionChecker;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.TeleportUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lombok.Getter;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class SignWarpXFabric implements ModInitializer {

    /**
     * The slf4j logger writes lifecycle messages, while the JUL logger is the one handed to
     * DatabaseManager.initialize and used for database and web start failures.
     */
    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger("signwarpx");
    private static final java.util.logging.Logger JUL_LOGGER = java.util.logging.Logger.getLogger("com.zenviria.signwarpx.fabric");

    /**
     * Assigned at the start of SERVER_STARTING and set back to null as the last step of
     * SERVER_STOPPING.
     */
    @Getter private MinecraftServer server;
    @Getter private FabricSWPlugin plugin;

    /**
     * Block position each online player had on the previous tick, keyed by UUID. It is written
     * every tick by the movement callback and cleared on disconnect.
     */
    private final Map<UUID, BlockPos> lastPositions = new ConcurrentHashMap<>();

    private FabricCommandManagerWrapper commandManagerWrapper;
    private WPCommand wpCommand;
    private FabricScrollItemManager scrollItemManager;
    private FabricScrollDailyLimitManager scrollDailyLimitManager;
    private FabricWarpTradeManager warpTradeManager;
    private FabricTeleportEventHandler teleportHandler;
    private FabricScrollUseHandler scrollUseHandler;
    private FabricWarpNavigator navigator;
    private FabricWarpGuiProvider guiProvider;
    private FabricWarpGuiProvider playerGuiProvider;
    @Getter private FabricWebApiManager webApiManager;
    @Getter private VersionChecker versionChecker;
    /**
     * Empty until onInitialize fills it, so reloadSettings called earlier does nothing.
     */
    private List<ConfigManager> configManagers = List.of();
    /**
     * Holds the exact Consumer object registered with TeleportHistory so unbindWebApiManager can
     * remove it. A fresh manager::invalidateCache would not be guaranteed to match the one that
     * was added.
     */
    @Nullable private volatile Consumer<String> currentCacheInvalidationListener;
    // Fabric keeps a listener for the life of the process, so the first start adds the server's
    // callbacks and a later start (another world) only replaces the fields they read.
    private boolean callbacksRegistered;
    /**
     * Created anew in initializeEvents on each start and read by the disconnect callback.
     */
    private FabricTeleportEffects teleportEffects;

    /**
     * An index failure is only logged as a warning, so the tables already created stay and startup
     * goes on.
     */
    private static void createIndexes(Connection conn) {
        try {
            SchemaProvider.createAllIndexes(conn);
        } catch (SQLException e) {
            JUL_LOGGER.warning("Failed to create database indexes: " + e.getMessage());
        }
    }

    /**
     * Only replaces the field; it does not bind or unbind the cache listeners, which
     * bindWebApiManager and unbindWebApiManager handle.
     */
    public void setWebApiManager(@Nullable FabricWebApiManager webApiManager) {
        this.webApiManager = webApiManager;
    }

    /**
     * Re-reads settings.json and adds any keys the bundled templates have and it lacks.
     */
    public void reloadSettings() {
        // join blocks until each manager's reload finishes, so the managers reload one after
        // another in ConfigType order.
        configManagers.forEach(manager -> manager.reload().join());
    }

    /**
     * Does nothing before the first server start, because versionChecker is only created in
     * SERVER_STARTING.
     */
    public void checkVersion(boolean playerOnly) {
        if (versionChecker != null) {
            versionChecker.checkNow(playerOnly);
        }
    }

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing SignWarpX Fabric...");

        commandManagerWrapper = new FabricCommandManagerWrapper();
        plugin = new FabricSWPlugin();

        // The plugin is enabled first because every ConfigManager below is constructed with it.
        plugin.onEnable();

        // The bundled templates fill settings.json (legacy messages.yml merged) before anything
        // below reads a setting.
        configManagers = Arrays.stream(ConfigType.values()).map(type -> new ConfigManager(plugin, type)).toList();
        // For each config type, initialize runs, then validateAndUpdateConfig runs on its result,
        // and join waits for both before the next type is handled.
        configManagers.forEach(manager -> manager.initialize().thenCompose(migrated -> manager.validateAndUpdateConfig()).join());

        SchedulingUtils.init(plugin);

        // Falls back to UTC when the timezone key is absent; the daily scroll limit manager is
        // built with this value.
        String timezone = plugin.getConfig().getString("timezone", "UTC");
        scrollDailyLimitManager = new FabricScrollDailyLimitManager(timezone);
        scrollItemManager = new FabricScrollItemManager(plugin);
        warpTradeManager = new FabricWarpTradeManager(plugin);

        registerPermissions();
        // Runs before any server exists, so WPCommand receives a null navigator at this point.
        registerCommands();

        // Runs on every server start, so the version checker, database, handlers and web server
        // are created again for each world.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            this.server = server;
            SuggestionProviderFactory.setServer(server);
            plugin.setServer(server);

            // Initialize version checker
            versionChecker = new VersionChecker(plugin, plugin.getVersion());
            versionChecker.checkOnStartup();

            FabricSWScheduler scheduler = plugin.getFabricScheduler();
            // Read before initializeEvents sets callbacksRegistered, so on the first start the
            // scheduler tick listener is added exactly once.
            if (!callbacksRegistered) ServerTickEvents.START_SERVER_TICK.register(tickServer -> scheduler.tick());

            // The database must be open before event handlers and the web server are created, and
            // before the async cache load below reads from it.
            initializeDatabase();
            initializeEvents();
            setupWebServer();

            // Cache loading runs off the server thread. The steps run in order: executor set,
            // cache initialized, all warps loaded, daily scroll usage loaded, then warmup.
            SchedulingUtils.runAsync(() -> {
                WarpCacheManager.setCacheExecutor(Executors.newSingleThreadExecutor(task -> {
                    Thread t = new Thread(task, "sw-warp-cache");
                    // A daemon thread does not keep the JVM alive after the server stops.
                    t.setDaemon(true);
                    return t;
                }));
                WarpCacheManager.initCache();
                WarpCacheManager.loadAllWarpsIntoMemory();
                if (scrollDailyLimitManager != null) {
                    scrollDailyLimitManager.loadFromDatabase();
                }
                WarpCacheManager.warmupCache();
            });

            LOGGER.info("SignWarpX Fabric started successfully.");
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("SignWarpX Fabric is stopping...");

            // Daily usage is flushed before the limit manager shuts down and well before
            // shutdownDatabase at the end, so the write still has a database.
            if (scrollDailyLimitManager != null) {
                scrollDailyLimitManager.flushToDatabase();
                scrollDailyLimitManager.shutdown();
            }

            if (scrollUseHandler != null) {
                scrollUseHandler.shutdown();
            }

            // Listeners are detached before the web server stops, so warp cache and teleport
            // history updates no longer reach it.
            unbindWebApiManager();
            if (webApiManager != null) {
                try {
                    webApiManager.stopWebServer();
                } catch (Exception e) {
                    LOGGER.warn("Failed to stop web server: {}", e.getMessage());
                }
            }

            if (navigator != null) {
                navigator.shutdown();
            }

            if (wpCommand != null) {
                wpCommand.cleanupAllTestTasks();
                wpCommand.cleanupAllListTasks();
            }

            // Clears shared static teleport state so a following start in the same process begins
            // empty.
            TeleportUtils.cleanupAllTasks();
            TeleportUtils.clearAllCaches();

            TeleportHistory.shutdown();
            WarpCacheManager.shutdownCacheExecutor();

            if (plugin != null) {
                plugin.onDisable();
            }
            // The scheduler and config managers stop after the plugin is disabled.
            SchedulingUtils.shutdown();
            configManagers.forEach(ConfigManager::shutdown);

            // Closed last because the flush and shutdown steps above may still use the database.
            shutdownDatabase();

            this.server = null;
        });
    }

    /**
     * Everyday player actions default to TRUE, while reload, admin, destroy, other players'
     * private warps and /wp tp default to OP.
     */
    private void registerPermissions() {
        PermissionRegistry.register(new SWServicesPermission("signwarp.create", PermissionDefault.TRUE, "Allow creating warp signs"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.use", PermissionDefault.TRUE, "Allow using warps"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.reload", PermissionDefault.OP, "Allow reloading plugin configuration"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.admin", PermissionDefault.OP, "Allow using admin UI and modifying any warp"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.destroy", PermissionDefault.OP, "Allow breaking warp signs"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.private.use", PermissionDefault.OP, "Allow using other players' private warps"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.private.set", PermissionDefault.TRUE, "Allow setting a warp to public or private"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.invite", PermissionDefault.TRUE, "Allow inviting others to your private warps"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.invite.list", PermissionDefault.TRUE, "Allow viewing a warp's invite list"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.tp", PermissionDefault.OP, "Allow using /wp tp command"));
        PermissionRegistry.register(new SWServicesPermission("signwarp.navigate", PermissionDefault.TRUE, "Start or stop navigation"));
        LOGGER.info("Registered {} permissions", PermissionRegistry.size());
    }

    private void registerCommands() {
        // One provider serves the admin GUI and one the player GUI; both receive the navigator
        // later in initializeEvents.
        guiProvider = new FabricWarpGuiProvider(plugin.getConfig(), FabricWarpGuiProvider.GuiType.ADMIN);
        playerGuiProvider = new FabricWarpGuiProvider(plugin.getConfig(), FabricWarpGuiProvider.GuiType.PLAYER);

        // The navigator field is still null here; initializeEvents passes the real one through
        // setWarpNavigator.
        wpCommand = new WPCommand(
            plugin.getConfig(),
            commandManagerWrapper,
            guiProvider,
            playerGuiProvider,
            warpTradeManager,
            navigator,
            scrollItemManager,
            scrollDailyLimitManager
        );
    }

    private void initializeDatabase() {
        // Resolves to the signwarpx folder in the Fabric config directory; mkdirs returns false
        // when the folder already exists, which is ignored.
        File dataFolder = FabricLoader.getInstance().getConfigDir().resolve("signwarpx").toFile();
        dataFolder.mkdirs();

        // Migration runs before initialize. The database file is then opened at
        // signwarpx/database/data.db inside that folder.
        DatabaseManager.migrateDatabase(dataFolder);
        DatabaseManager.initialize(dataFolder.getAbsolutePath() + File.separator + "database" + File.separator + "data.db", JUL_LOGGER);
        createAllTables();
        // Runs after the current tables exist.
        DatabaseManager.cleanupLegacyTables();
    }

    private void createAllTables() {
        // One write connection carries every CREATE statement, the migrations and the indexes, and
        // try-with-resources closes it.
        try (Connection conn = DatabaseManager.getConnectionForWrite()) {
            try (Statement stmt = conn.createStatement()) {
                // IF NOT EXISTS makes these statements harmless on every start. An existing table
                // keeps its old columns, so later column changes depend on WarpTableMigrations.
                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS warps (" +
                        "name TEXT PRIMARY KEY, " +
                        "world TEXT, " +
                        "x REAL, y REAL, z REAL, " +
                        "created_at TEXT, " +
                        "creator TEXT, " +
                        "creator_uuid TEXT, " +
                        "is_private INTEGER DEFAULT 0, " +
                        "player_x INTEGER, player_y INTEGER, player_z INTEGER, " +
                        "icon_base64 TEXT" +
                    ")"
                );

                // The composite key allows one invite row per player per warp; the foreign key
                // declares ON DELETE CASCADE to warps.name.
                stmt.execute("CREATE TABLE IF NOT EXISTS warp_invites (" +
                    "warp_name TEXT, " +
                    "invited_uuid TEXT, " +
                    "invited_name TEXT, " +
                    "invited_at TEXT, " +
                    "PRIMARY KEY (warp_name, invited_uuid), " +
                    "FOREIGN KEY (warp_name) REFERENCES warps(name) ON DELETE CASCADE" +
                    ")");

                // Same layout as invites: one favorite row per player and warp, tied to warps.name
                // with ON DELETE CASCADE.
                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS warp_favorites (" +
                        "player_uuid TEXT, " +
                        "warp_name TEXT, " +
                        "added_at TEXT, " +
                        "PRIMARY KEY (player_uuid, warp_name), " +
                        "FOREIGN KEY (warp_name) REFERENCES warps(name) ON DELETE CASCADE" +
                    ")"
                );

                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS player_cache (" +
                        "uuid TEXT PRIMARY KEY, " +
                        "name TEXT NOT NULL, " +
                        "last_seen TEXT NOT NULL" +
                    ")"
                );

                // One row per player per usage date holding that day's used_count, which starts at
                // 0.
                stmt.execute("CREATE TABLE IF NOT EXISTS scroll_daily_usage (player_uuid TEXT NOT NULL, usage_date TEXT NOT NULL, used_count INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (player_uuid, usage_date))");

                // created_at is filled by the database default when an insert leaves it out.
                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS trade_logs (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "seller_uuid TEXT NOT NULL, " +
                        "buyer_uuid TEXT NOT NULL, " +
                        "warp_name TEXT NOT NULL, " +
                        "price REAL NOT NULL, " +
                        "seller_items TEXT, " +
                        "buyer_items TEXT, " +
                        "status TEXT NOT NULL, " +
                        "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")"
                );

                stmt.execute(
                    "CREATE TABLE IF NOT EXISTS teleport_history (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "player_name TEXT NOT NULL, " +
                        "player_uuid TEXT NOT NULL, " +
                        "warp_name TEXT NOT NULL, " +
                        "from_world TEXT NOT NULL, " +
                        "to_world TEXT NOT NULL, " +
                        "teleported_at TEXT NOT NULL" +
                    ")"
                );
            }

            // Migrations run on the same connection after the tables exist, and indexes are
            // created last.
            WarpTableMigrations.runMigrations(conn);
            createIndexes(conn);
        } catch (SQLException e) {
            // Any SQL failure in the block above is logged as severe and startup goes on with
            // whatever was created.
            JUL_LOGGER.severe("Failed to create database tables: " + e.getMessage());
        }
    }

    private void shutdownDatabase() {
        DatabaseManager.shutdown();
    }

    private void setupWebServer() {
        // The web server starts only when web.enabled is true; the default is false.
        if (plugin.getConfig().getBoolean("web.enabled", false)) {
            try {
                webApiManager = new FabricWebApiManager(plugin, server);
                webApiManager.startWebServer();
                // Binding happens only after startWebServer returns, so a failed start leaves no
                // listeners attached.
                bindWebApiManager(webApiManager);
            } catch (Exception e) {
                JUL_LOGGER.severe("Failed to start web server: " + e.getMessage());
            }
        }
    }

    public void bindWebApiManager(FabricWebApiManager manager) {
        // Unbinding first ensures only one invalidation listener is registered with
        // TeleportHistory at a time.
        unbindWebApiManager();
        // WarpCacheManager sends stats updates to the web manager through this notifier.
        WarpCacheManager.setWebNotifier(manager::broadcastStatsUpdate);
        Consumer<String> listener = manager::invalidateCache;
        currentCacheInvalidationListener = listener;
        TeleportHistory.addCacheInvalidationListener(listener);
    }

    public void unbindWebApiManager() {
        // When nothing is bound, the only effect is clearing the notifier, so repeated calls add
        // nothing.
        WarpCacheManager.setWebNotifier(null);
        Consumer<String> old = currentCacheInvalidationListener;
        if (old != null) {
            TeleportHistory.removeCacheInvalidationListener(old);
            currentCacheInvalidationListener = null;
        }
    }

    /**
     * Called on every start, it builds fresh handlers around the shared scroll managers and passes
     * the new navigator to both GUI providers and the command.
     */
    private void initializeEvents() {
        teleportEffects = new FabricTeleportEffects(plugin.getConfig());
        scrollUseHandler = new FabricScrollUseHandler(plugin, scrollItemManager, teleportEffects, scrollDailyLimitManager);
        FabricSignScrollBinder signScrollBinder = new FabricSignScrollBinder(plugin, scrollItemManager);
        teleportHandler = new FabricTeleportEventHandler(plugin, teleportEffects);
        navigator = new FabricWarpNavigator(plugin);
        navigator.setServer(server);

        guiProvider.setNavigator(navigator);
        playerGuiProvider.setNavigator(navigator);
        wpCommand.setWarpNavigator(navigator);
        wpCommand.setSignWarpX(this);

        FabricCraftingHandler fabricCraftingHandler = new FabricCraftingHandler(plugin, scrollItemManager);
        // The crafting handler registers only on the first start.
        if (!callbacksRegistered) fabricCraftingHandler.register();

        FabricEventManager fabricEventManager = new FabricEventManager(
            plugin,
            scrollUseHandler,
            signScrollBinder,
            scrollItemManager,
            teleportHandler,
            navigator
        );
        // Unlike the crafting handler, this register call runs on every start.
        fabricEventManager.register();
        // On later starts it returns here. The join, tick and disconnect callbacks already added
        // read teleportHandler, scrollUseHandler, teleportEffects and warpTradeManager, which this
        // start has just replaced.
        if (callbacksRegistered) return;
        callbacksRegistered = true;

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            String uuid = player.getUUID().toString();
            String name = player.getGameProfile().name();
            // Taken on the server thread at join time as a local date-time with no zone, so the
            // queued write records the join moment instead of when the queue runs.
            String timestamp = java.time.LocalDateTime.now().toString();

            // The write goes through DatabaseQueue instead of running in the join handler. The
            // second argument labels the task with the player's UUID.
            DatabaseQueue.submit(() -> {
                try (Connection conn = DatabaseManager.getConnectionForWrite();
                     PreparedStatement pstmt = conn.prepareStatement(
                         "INSERT OR REPLACE INTO player_cache (uuid, name, last_seen) VALUES (?, ?, ?)"
                     )) {
                    pstmt.setString(1, uuid);
                    pstmt.setString(2, name);
                    pstmt.setString(3, timestamp);
                    pstmt.executeUpdate();
                } catch (SQLException e) {
                    LOGGER.warn("Failed to update player cache: {}", e.getMessage());
                }
            }, "updatePlayerCache:" + uuid);

            // Ops and admins trigger a player-only version check each time they join.
            if (PermissionUtils.isOpOrAdmin(player) && versionChecker != null) {
                versionChecker.checkNow(true);
            }
        });

        // Detect block-level movement by comparing each player's position with the previous tick
        ServerTickEvents.START_SERVER_TICK.register(tickServer -> {
            for (ServerPlayer p : tickServer.getPlayerList().getPlayers()) {
                BlockPos currentPos = p.blockPosition();
                // put returns the previous position. A player's first tick returns null and counts
                // as no move; for example, a last value of (10,64,5) and a current one of
                // (11,64,5) counts as one move.
                BlockPos lastPos = lastPositions.put(p.getUUID(), currentPos);
                // Movement is counted only when the block position changes, so turning the head or
                // moving within one block does not reach onPlayerMove or the scroll cancel.
                if (lastPos != null && !lastPos.equals(currentPos)) {
                    teleportHandler.onPlayerMove(p);
                    if (scrollUseHandler != null) {
                        scrollUseHandler.tryCancel(p);
                    }
                }
            }
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.getPlayer();
            // Removing the entry makes a rejoining player start with no previous position, so the
            // first tick after joining is not taken as movement.
            lastPositions.remove(player.getUUID());
            teleportEffects.cleanupPlayer(player);
            warpTradeManager.onPlayerQuit(player);
            if (scrollUseHandler != null) {
                scrollUseHandler.cancelForDisconnect(player);
            }
        });
    }
}
