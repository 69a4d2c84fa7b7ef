/*
 * Keeps warps in several layers. There is a bounded per-name cache that can also record known
 * misses, a cache of paged query results with jittered expiry, and a single-entry stats cache
 * loaded from the database. Every warp row can also be held in memory, with indexes by world and
 * by creator UUID and an immutable list view. loadAllWarpsIntoMemory fills that copy and sets
 * allWarpsLoaded last; until then the in-memory getters return empty results or null.
 * updateWarpInMemory and invalidateWarp patch a single warp in the map and indexes, then drop the
 * cached names, stats and paged results and rebuild the view. invalidateCache clears every layer,
 * reloads stats and runs the web notifier; all of this state is static and shared across threads.
 */
package com.zenviria.signwarpx.data;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.Weigher;
import com.zenviria.signwarpx.data.repository.PagedResult;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.util.WarpMapper;
import com.zenviria.signwarpx.database.DatabaseManager;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.NonNull;

/**
 * Manages all caching operations for warps.
 */
public final class WarpCacheManager {

    private static final Logger logger = Logger.getLogger(WarpCacheManager.class.getName());

    // Constants
    private static final int WARP_CACHE_MAX_SIZE = 20000;
    private static final int PAGED_CACHE_MAX_SIZE = 1000;
    /**
     * Base lifetimes in seconds. The expiry policies add random jitter on top: 0 to 5 seconds for
     * stats, giving 60 to 65, and 0 to 11 for pages, giving 120 to 131.
     */
    private static final int STATS_EXPIRE_SECONDS = 60;
    private static final int PAGED_EXPIRE_SECONDS = 120;
    /**
     * The only key ever used in the stats cache, which is why that cache is built with
     * maximumSize(1).
     */
    private static final String STATS_KEY = "stats";

    // Sentinel for negative cache
    private static final Warp NOT_FOUND_SENTINEL = new Warp("", null, "", "", "", false,  null, null, null);

    // Single warp cache
    private static final Cache<String, Warp> WARP_CACHE =
            Caffeine.newBuilder()
                    .maximumSize(WARP_CACHE_MAX_SIZE)
                    .recordStats()
                    .build();

    // Paged result cache
    private static final Weigher<String, PagedResult<Warp>> PAGE_WEIGHER =
            (key, value) -> {
                // Pages are weighed by item count, and a null or empty item list still weighs 1.
                // For example, a page of 15 warps weighs 15, so the 20000 weight limit holds about
                // 1333 such pages.
                if (value.items() == null) return 1;
                return Math.max(1, value.items().size());
            };

    /**
     * Bounded by the total number of cached warps across all pages rather than by page count. Each
     * entry gets its own lifetime from the Expiry below.
     */
    private static final Cache<String, PagedResult<Warp>> PAGED_RESULT_CACHE =
            Caffeine.newBuilder()
                    .maximumWeight(20000)
                    .weigher(PAGE_WEIGHER)
                    .expireAfter(new Expiry<String, PagedResult<Warp>>() {
                        // A new page lives 120 seconds plus 0 to 11 random seconds, so pages
                        // cached together do not all expire at the same moment.
                        @Override
                        public long expireAfterCreate(@NonNull String key, @NonNull PagedResult<Warp> value, long currentTime) {
                            // Randomize expiration to prevent stampede
                            return TimeUnit.SECONDS.toNanos(PAGED_EXPIRE_SECONDS + ThreadLocalRandom.current().nextInt(0, 12));
                        }

                        @Override
                        public long expireAfterUpdate(@NonNull String key, @NonNull PagedResult<Warp> value, long currentTime, long currentDuration) {
                            // Putting a page under an existing key restarts its lifetime with a
                            // fresh random jitter.
                            return TimeUnit.SECONDS.toNanos(PAGED_EXPIRE_SECONDS + ThreadLocalRandom.current().nextInt(0, 12));
                        }

                        @Override
                        public long expireAfterRead(@NonNull String key, @NonNull PagedResult<Warp> value, long currentTime, long currentDuration) {
                            // Reads return the remaining duration unchanged, so a page that is
                            // read often still expires on schedule.
                            return currentDuration;
                        }
                    })
                    .recordStats()
                    .build();

    // In-memory warp data
    private static final ConcurrentHashMap<String, Warp> ALL_WARPS_CACHE = new ConcurrentHashMap<>();

    // Indexes
    private static final ConcurrentHashMap<String, List<Warp>> WARPS_BY_WORLD = new ConcurrentHashMap<>();
    /**
     * Values in both index maps are immutable lists. They are replaced whole, never edited in
     * place.
     */
    private static final ConcurrentHashMap<String, List<Warp>> WARPS_BY_CREATOR_UUID = new ConcurrentHashMap<>();

    // State
    private static volatile Executor cacheExecutor;
    /**
     * Built lazily by getStatsCache and rebuilt by setCacheExecutor. It is volatile so the
     * double-checked read sees a fully built cache.
     */
    private static volatile LoadingCache<String, Map<String, Object>> statsCache;

    // Web clients notifier
    @Setter
    private static volatile Runnable webNotifier;

    // Cached data
    private static volatile Set<String> ALL_WARP_NAMES = null;
    /**
     * Immutable snapshot of ALL_WARPS_CACHE values, replaced after each change. It is empty until
     * a load succeeds and after any invalidateCache.
     */
    private static volatile List<Warp> ALL_WARPS_VIEW = List.of();

    // Load state flag to prevent invalid reads before full load
    @Getter
    private static volatile boolean allWarpsLoaded = false;

    /**
     * All members are static, so instances are never needed.
     */
    private WarpCacheManager() {}

    /**
     * Lazily initializes the stats cache using double-checked locking.
     */
    private static LoadingCache<String, Map<String, Object>> getStatsCache() {
        // The volatile field is read once into a local so the null check and the return use the
        // same instance.
        LoadingCache<String, Map<String, Object>> cache = statsCache;
        if (cache == null) {
            synchronized (WarpCacheManager.class) {
                // Re-read under the lock so that two threads which both saw null build only one
                // cache.
                cache = statsCache;
                if (cache == null) {
                    cache = buildStatsCache();
                    statsCache = cache;
                }
            }
        }
        return cache;
    }

    /**
     * Each entry lives 60 to 65 seconds. After 30 seconds from a write, the next read triggers a
     * reload through getStatsFromDB while the old value is still returned. Reloads run on
     * cacheExecutor, or on the calling thread when none is set.
     */
    private static LoadingCache<String, Map<String, Object>> buildStatsCache() {
        return Caffeine.newBuilder()
                .expireAfter(new Expiry<String, Map<String, Object>>() {
                    @Override
                    public long expireAfterCreate(@NonNull String key, @NonNull Map<String, Object> value, long currentTime) {
                        return TimeUnit.SECONDS.toNanos(STATS_EXPIRE_SECONDS + ThreadLocalRandom.current().nextInt(0, 6));
                    }

                    @Override
                    public long expireAfterUpdate(@NonNull String key, @NonNull Map<String, Object> value, long currentTime, long currentDuration) {
                        return TimeUnit.SECONDS.toNanos(STATS_EXPIRE_SECONDS + ThreadLocalRandom.current().nextInt(0, 6));
                    }

                    @Override
                    public long expireAfterRead(@NonNull String key, @NonNull Map<String, Object> value, long currentTime, long currentDuration) {
                        return currentDuration;
                    }
                })
                .refreshAfterWrite(30, TimeUnit.SECONDS)
                .maximumSize(1)
                .executor(cacheExecutor != null ? cacheExecutor : Runnable::run)
                .build(key -> getStatsFromDB());
    }

    /**
     * The executor is fixed when a Caffeine cache is built, so a new stats cache is built here.
     * Any stats held by the old cache are discarded.
     */
    public static void setCacheExecutor(Executor executor) {
        WarpCacheManager.cacheExecutor = executor;
        statsCache = buildStatsCache();
    }

    /**
     * Clears the registered web-client notifier.
     */
    public static void clearWebNotifier() {
        webNotifier = null;
    }

    /**
     * Shuts down the cache executor service if it is an {@link ExecutorService}.
     */
    public static void shutdownCacheExecutor() {
        Executor e = cacheExecutor;
        if (e instanceof ExecutorService service) {
            // shutdownNow interrupts running tasks and drops queued ones, such as pending stats
            // reloads.
            service.shutdownNow();
        }
        cacheExecutor = null;
    }

    /**
     * Loads stats synchronously and seeds the cache with them. Errors are only logged.
     * getStatsFromDB already catches SQL errors itself and returns zero counts in that case.
     */
    public static void initCache() {
        try {
            Map<String, Object> stats = getStatsFromDB();
            getStatsCache().put(STATS_KEY, stats);
        } catch (Exception e) {
            logger.severe("Failed to initialize warp cache: " + e.getMessage());
        }
    }

    /**
     * Runs getStats and two repository queries: the first page of 15 with no search and "all"
     * filters, and the distinct worlds. Any failure is logged as a warning and never thrown.
     */
    public static void warmupCache() {
        try {
            getStats();
            WarpQueryRepository.getFilteredPagedWithCounts(null, "all", "all", 0, 15);
            WarpQueryRepository.getDistinctWorlds();
        } catch (Exception e) {
            logger.warning("Failed to warmup cache: " + e.getMessage());
        }
    }

    public static void loadAllWarpsIntoMemory() {
        long startTime = System.currentTimeMillis();
        try {
            // The flag is cleared before the map, so on a reload readers guarded by
            // allWarpsLoaded go to the database instead of seeing the map partly filled.
            allWarpsLoaded = false;
            // Clearing makes this a full reload. A warp deleted from the table does not survive in
            // the map.
            ALL_WARPS_CACHE.clear();

            try (Connection conn = DatabaseManager.getConnectionForRead()) {
                String sql = "SELECT * FROM warps ORDER BY name";
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        Warp warp = WarpMapper.mapResultSetToWarp(rs);
                        if (warp != null) {
                            // Keys are lowercase names, so lookups ignore case. If two rows differ
                            // only in case, the one read later overwrites the earlier one.
                            ALL_WARPS_CACHE.put(warp.warpName().toLowerCase(), warp);
                        }
                    }
                }
            }

            // The indexes are built from the finished map before the view and before the flag is
            // set.
            rebuildIndexes();
            // Hand callers an immutable snapshot of the cache values
            ALL_WARPS_VIEW = List.copyOf(ALL_WARPS_CACHE.values());
            // The names set is rebuilt lazily on the next getAllWarpNames call.
            ALL_WARP_NAMES = null;

            // Refresh the per-warp LRU cache so subsequent reads hit warm entries
            ALL_WARPS_CACHE.forEach(WARP_CACHE::put);

            // Set last, so guarded readers only see the map once the indexes and view are
            // complete.
            allWarpsLoaded = true;

        } catch (Exception e) {
            // The map may be partly filled at this point. Keeping the flag false hides it from the
            // guarded getters.
            logger.severe("Failed to load all warps into memory: " + e.getMessage());
            // Do NOT set allWarpsLoaded = true on failure
            allWarpsLoaded = false;
            ALL_WARPS_VIEW = List.of();
        } finally {
            long elapsed = System.currentTimeMillis() - startTime;
            // A load slower than 5 seconds is logged as a warning; anything faster is logged at
            // fine level.
            if (elapsed > 5000) {
                logger.warning("loadAllWarpsIntoMemory took " + elapsed + "ms");
            } else {
                logger.fine("loadAllWarpsIntoMemory took " + elapsed + "ms");
            }
        }
    }

    /**
     * Rebuilds both indexes from ALL_WARPS_CACHE alone.
     */
    public static void rebuildIndexes() {
        // Build into temporary maps first, then store immutable copies of each entry
        Map<String, List<Warp>> worldIndex = new HashMap<>();
        Map<String, List<Warp>> creatorIndex = new HashMap<>();

        for (Warp warp : ALL_WARPS_CACHE.values()) {
            // Warps with no location or an empty world name are left out of the world index, and
            // warps with a null creator are left out of the creator index.
            if (warp.location() != null && !warp.location().worldName().isEmpty()) {
                String worldName = warp.location().worldName();
                worldIndex.computeIfAbsent(worldName, k -> new ArrayList<>()).add(warp);
            }
            if (warp.creatorUuid() != null) {
                creatorIndex.computeIfAbsent(warp.creatorUuid(), k -> new ArrayList<>()).add(warp);
            }
        }

        // Promote to immutable copies so no caller sees a mutable list. Each entry is replaced in
        // place and only keys left empty are dropped, so a concurrent getWarpsByWorld never gets
        // an empty list in between.
        worldIndex.forEach((k, v) -> WARPS_BY_WORLD.put(k, List.copyOf(v)));
        creatorIndex.forEach((k, v) -> WARPS_BY_CREATOR_UUID.put(k, List.copyOf(v)));
        WARPS_BY_WORLD.keySet().retainAll(worldIndex.keySet());
        WARPS_BY_CREATOR_UUID.keySet().retainAll(creatorIndex.keySet());
    }

    /**
     * Only stats are reloaded here. The in-memory warps stay empty and allWarpsLoaded stays false
     * until loadAllWarpsIntoMemory runs again.
     */
    public static void invalidateCache() {
        invalidateAllCaches();
        initCache();
        notifyWebClients();
    }

    private static void invalidateAllCaches() {
        WARP_CACHE.invalidateAll();
        PAGED_RESULT_CACHE.invalidateAll();
        getStatsCache().invalidateAll();
        ALL_WARPS_CACHE.clear();
        WARPS_BY_WORLD.clear();
        WARPS_BY_CREATOR_UUID.clear();
        ALL_WARP_NAMES = null;
        ALL_WARPS_VIEW = List.of();
        // With the flag false, the in-memory getters return empty results or null after the maps
        // have been cleared.
        allWarpsLoaded = false;
    }

    /**
     * A null name is ignored. Otherwise the old in-memory entry is removed first, so it drops out
     * of the indexes even if the warp now has another world or creator.
     */
    public static void invalidateWarp(String warpName) {
        if (warpName == null) return;

        String key = warpName.toLowerCase();
        Warp removed = ALL_WARPS_CACHE.remove(key);

        if (removed != null) {
            removeFromIndexes(removed);
        }

        // While every warp is held in memory a miss there means "no such warp", so the row as the
        // database now holds it is read back in.
        if (allWarpsLoaded) {
            try (Connection conn = DatabaseManager.getConnectionForRead();
                 PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM warps WHERE name = ?")) {
                // The query binds the name exactly as passed in, while the map key is its
                // lowercase form.
                pstmt.setString(1, warpName);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // If no row comes back, the warp stays removed from the map and indexes, which
                    // is how a deletion takes effect.
                    Warp current = rs.next() ? WarpMapper.mapResultSetToWarp(rs) : null;
                    if (current != null) {
                        ALL_WARPS_CACHE.put(key, current);
                        addToIndexes(current);
                    }
                }
            } catch (SQLException e) {
                logger.warning("Failed to reload warp '" + warpName + "': " + e.getMessage());
                // On a failed read the map no longer reflects the database, so the flag is cleared
                // and the in-memory getters return empty results until a full reload.
                allWarpsLoaded = false;
            }
        }

        // Dropping the entry also drops a known-miss sentinel, so the next lookup is not answered
        // from a stale miss.
        WARP_CACHE.invalidate(key);
        ALL_WARP_NAMES = null;
        // The stats, names and paged results all depend on the changed warp, so they are dropped
        // whatever the database read returned.
        getStatsCache().invalidateAll();
        PAGED_RESULT_CACHE.invalidateAll();
        rebuildView();
    }

    // Safe index maintenance
    private static void removeFromIndexes(Warp warp) {
        // Each index list is copied, filtered by case-insensitive name and stored as a new
        // immutable list. Returning null from computeIfPresent removes the key when the last warp
        // leaves it.
        if (warp == null) return;

        if (warp.location() != null && !warp.location().worldName().isEmpty()) {
            String worldName = warp.location().worldName();
            WARPS_BY_WORLD.computeIfPresent(worldName, (k, list) -> {
                List<Warp> newList = new ObjectArrayList<>(list);
                newList.removeIf(w -> w.warpName().equalsIgnoreCase(warp.warpName()));
                return newList.isEmpty() ? null : List.copyOf(newList);
            });
        }

        if (warp.creatorUuid() != null) {
            WARPS_BY_CREATOR_UUID.computeIfPresent(warp.creatorUuid(), (k, list) -> {
                List<Warp> newList = new ObjectArrayList<>(list);
                newList.removeIf(w -> w.warpName().equalsIgnoreCase(warp.warpName()));
                return newList.isEmpty() ? null : List.copyOf(newList);
            });
        }
    }

    /**
     * Appends without checking for duplicates. Callers remove the old entry first, otherwise a
     * warp would be listed twice.
     */
    private static void addToIndexes(Warp warp) {
        if (warp == null) return;

        if (warp.location() != null && !warp.location().worldName().isEmpty()) {
            String worldName = warp.location().worldName();
            // compute runs atomically per key, so concurrent adds to the same world do not lose
            // each other's entries.
            WARPS_BY_WORLD.compute(worldName, (k, existing) -> {
                List<Warp> newList = existing != null ? new ObjectArrayList<>(existing) : new ObjectArrayList<>();
                newList.add(warp);
                return List.copyOf(newList);
            });
        }

        if (warp.creatorUuid() != null) {
            WARPS_BY_CREATOR_UUID.compute(warp.creatorUuid(), (k, existing) -> {
                List<Warp> newList = existing != null ? new ObjectArrayList<>(existing) : new ObjectArrayList<>();
                newList.add(warp);
                return List.copyOf(newList);
            });
        }
    }

    // Immutable view rebuild
    private static void rebuildView() {
        // Called after every single-warp change so getAllWarpsFromMemory reflects the change.
        ALL_WARPS_VIEW = List.copyOf(ALL_WARPS_CACHE.values());
    }

    /**
     * Does nothing until a full load has succeeded, and in that case the per-name cache is not
     * updated either.
     */
    public static void updateWarpInMemory(Warp warp) {
        if (warp == null) return;

        if (!allWarpsLoaded) return;

        String key = warp.warpName().toLowerCase();

        Warp existing = ALL_WARPS_CACHE.get(key);
        if (existing != null) {
            // Removing the old entry first handles moves. For example, a warp moving from world A
            // to world B leaves A's list and is then added to B's list.
            removeFromIndexes(existing);
        }

        ALL_WARPS_CACHE.put(key, warp);

        addToIndexes(warp);

        // Also replaces any known-miss sentinel cached under this name.
        WARP_CACHE.put(key, warp);
        ALL_WARP_NAMES = null;
        getStatsCache().invalidateAll();
        PAGED_RESULT_CACHE.invalidateAll();
        rebuildView();
    }

    public static List<Warp> getAllWarpsFromMemory() {
        if (!allWarpsLoaded) return List.of();
        return ALL_WARPS_VIEW;
    }

    public static Warp getWarpFromMemory(String warpName) {
        if (!allWarpsLoaded || warpName == null) return null;
        return ALL_WARPS_CACHE.get(warpName.toLowerCase());
    }

    /**
     * Returns the lowercase map keys as an immutable set. It is built on first call after each
     * change, and those changes reset it to null.
     */
    public static Set<String> getAllWarpNames() {
        if (!allWarpsLoaded) return Set.of();

        if (ALL_WARP_NAMES == null) {
            ALL_WARP_NAMES = Set.copyOf(ALL_WARPS_CACHE.keySet());
        }
        return ALL_WARP_NAMES;
    }

    public static List<Warp> getWarpsByWorld(String worldName) {
        if (!allWarpsLoaded || worldName == null) return List.of();
        // World names are matched exactly as stored, with case, unlike warp names.
        return WARPS_BY_WORLD.getOrDefault(worldName, List.of());
    }

    // Cache operations
    public static Optional<Warp> getCachedWarp(String warpName) {
        // The name must not be null. An empty result means either nothing is cached or a miss is
        // cached; isKnownMiss tells the two apart.
        Warp cached = WARP_CACHE.getIfPresent(warpName.toLowerCase());
        if (cached == null) return Optional.empty();
        if (cached == NOT_FOUND_SENTINEL) return Optional.empty();
        return Optional.of(cached);
    }

    public static boolean isKnownMiss(String warpName) {
        // Compares by identity, so only the sentinel object itself counts as a miss, not some
        // other Warp with equal fields.
        return WARP_CACHE.getIfPresent(warpName.toLowerCase()) == NOT_FOUND_SENTINEL;
    }

    public static void cacheWarp(String warpName, Warp warp) {
        String key = warpName.toLowerCase();
        // A null warp is stored as the sentinel, which records that the name is known not to
        // exist.
        WARP_CACHE.put(key, Objects.requireNonNullElse(warp, NOT_FOUND_SENTINEL));
    }

    /**
     * Example: search " Spawn ", visibility "PUBLIC", world null, offset 0, limit 15 gives
     * "spawn|public|all|0|15". The world is not lowercased, so worlds differing in case get
     * separate keys.
     */
    private static String buildPagedCacheKey(String search, String visibility, String world, int offset, int limit) {
        return String.format("%s|%s|%s|%d|%d",
                search == null ? "" : search.trim().toLowerCase(),
                visibility == null ? "all" : visibility.toLowerCase(),
                world == null ? "all" : world,
                offset, limit);
    }

    public static PagedResult<Warp> getCachedPagedResult(String cacheKey) {
        // Returns null when the key is absent or its entry has expired.
        return PAGED_RESULT_CACHE.getIfPresent(cacheKey);
    }

    /**
     * Public access to the same key format used for cached pages, so callers store and look up
     * under identical keys.
     */
    public static String buildPagedCacheKeyPublic(String search, String visibility, String world, int offset, int limit) {
        return buildPagedCacheKey(search, visibility, world, offset, limit);
    }

    public static void cachePagedResult(String cacheKey, PagedResult<Warp> result) {
        PAGED_RESULT_CACHE.put(cacheKey, result);
    }

    /**
     * Notifier exceptions are logged and swallowed, so a failed notification never breaks the
     * invalidation that triggered it.
     */
    public static void notifyWebClients() {
        try {
            if (webNotifier != null) {
                webNotifier.run();
            }
        } catch (Exception e) {
            logger.warning("Failed to notify web clients: " + e.getMessage());
        }
    }

    public static Map<String, Object> getCounts() {
        // get loads through getStatsFromDB on a miss, so a cold cache queries the database on this
        // thread or waits for an in-flight load.
        Map<String, Object> cached = getStatsCache().get(STATS_KEY);
        if (cached != null) {
            // Only the three count entries are copied, leaving out worldStats.
            Map<String, Object> counts = new Object2ObjectOpenHashMap<>();
            counts.put("totalWarps", cached.get("totalWarps"));
            counts.put("publicWarps", cached.get("publicWarps"));
            counts.put("privateWarps", cached.get("privateWarps"));
            return counts;
        }
        // Reached only when the cache yields null.
        return getCountsFromDB();
    }

    public static Map<String, Object> getStats() {
        Map<String, Object> cached = getStatsCache().get(STATS_KEY);
        if (cached != null) {
            // The copy is shallow. Callers get their own top-level map, but the nested worldStats
            // map is the same object held in the cache.
            return new Object2ObjectOpenHashMap<>(cached);
        }
        return getStatsFromDB();
    }

    /**
     * Starts from zeros, so a failed query or missing row still yields all three keys. Example:
     * rows with is_private 0, 0 and 1 give total 3, public 2 and private 1.
     */
    public static Map<String, Object> getCountsFromDB() {
        Map<String, Object> stats = new Object2ObjectOpenHashMap<>();
        stats.put("totalWarps", 0);
        stats.put("publicWarps", 0);
        stats.put("privateWarps", 0);

        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String countSql = "SELECT COUNT(*) as total, " +
                    "SUM(CASE WHEN is_private = 0 THEN 1 ELSE 0 END) as public_count, " +
                    "SUM(CASE WHEN is_private = 1 THEN 1 ELSE 0 END) as private_count " +
                    "FROM warps";
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(countSql)) {
                if (rs.next()) {
                    stats.put("totalWarps", rs.getInt("total"));
                    // On an empty table the SUM columns are SQL NULL, and getInt reads them as 0.
                    stats.put("publicWarps", rs.getInt("public_count"));
                    stats.put("privateWarps", rs.getInt("private_count"));
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get warp counts: " + e.getMessage());
        }

        return stats;
    }

    public static Map<String, Long> getWorldStatsFromDB() {
        Object2LongOpenHashMap<String> worldStats = new Object2LongOpenHashMap<>();
        try (Connection conn = DatabaseManager.getConnectionForRead()) {
            String worldSql = "SELECT world, COUNT(*) as count FROM warps GROUP BY world";
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(worldSql)) {
                while (rs.next()) {
                    // Maps each world value to its row count. After an SQL error, the map holds
                    // only the rows read before the failure.
                    worldStats.put(rs.getString("world"), rs.getLong("count"));
                }
            }
        } catch (SQLException e) {
            logger.severe("Failed to get world stats: " + e.getMessage());
        }
        return worldStats;
    }

    private static Map<String, Object> getStatsFromDB() {
        // Counts and world stats come from two separate queries on separate connections. A change
        // between them can make the two disagree.
        Map<String, Object> stats = getCountsFromDB();
        stats.put("worldStats", getWorldStatsFromDB());
        return stats;
    }
}
