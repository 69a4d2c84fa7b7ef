/*
 * Runs the warp data layer against a real SQLite file in a temporary folder that is new for each
 * test. Each test calls start() itself to build the schema and caches, writes through the
 * repositories, and then reads back. Writes such as save, invites and favourites are followed by
 * flush(), which waits for the write queue before any assertion reads. Writes that hand back a
 * future, such as createIfAbsent and transferOwnership, are awaited with a ten-second limit
 * instead. stop() runs after every test, so the next test finds no cached warps from an earlier
 * database.
 */
package com.zenviria.signwarpx.data;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.repository.PagedResult;
import com.zenviria.signwarpx.data.repository.ScrollUsageRepository;
import com.zenviria.signwarpx.data.repository.WarpFavoriteRepository;
import com.zenviria.signwarpx.data.repository.WarpInviteRepository;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.DatabaseQueue;
import com.zenviria.signwarpx.database.SchemaProvider;
import com.zenviria.signwarpx.database.WarpTableMigrations;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The data layer on a fresh SQLite file, started and stopped the way SignWarpXFabric does it. */
class DataLayerTest {

    /**
     * Fixed ids let owners, invites and favourites be compared by value; warp() names the creator
     * "Alex" for ALEX and "Blake" for any other id.
     */
    private static final String ALEX = "00000000-0000-0000-0000-00000000000a";
    private static final String BLAKE = "00000000-0000-0000-0000-00000000000b";

    /**
     * JUnit gives each test its own empty folder, so neither the database nor a legacy file
     * carries over between tests.
     */
    @TempDir
    Path dataFolder;

    /** SignWarpXFabric.initializeDatabase: migrate, open, tables, migrations, indexes, legacy cleanup. */
    private void start() throws Exception {
        // Migration runs before initialize; the legacy test relies on this, expecting warps.db to
        // be gone and database/data.db to exist once start() returns.
        DatabaseManager.migrateDatabase(dataFolder.toFile());
        // The path matches the database/data.db location that the legacy test checks for.
        DatabaseManager.initialize(dataFolder + File.separator + "database" + File.separator + "data.db", Logger.getLogger("test"));
        try (Connection conn = DatabaseManager.getConnectionForWrite()) {
            try (Statement stmt = conn.createStatement()) {
                for (String sql : List.of(SchemaProvider.CREATE_WARPS_TABLE, SchemaProvider.CREATE_INVITES_TABLE,
                        SchemaProvider.CREATE_FAVORITES_TABLE, SchemaProvider.CREATE_PLAYER_CACHE_TABLE,
                        SchemaProvider.CREATE_SCROLL_USAGE_TABLE, SchemaProvider.CREATE_TRADE_LOGS_TABLE,
                        SchemaProvider.CREATE_TELEPORT_HISTORY_TABLE)) {
                    stmt.execute(sql);
                }
            }
            // Migrations run after the CREATE statements on the same connection; the legacy test's
            // Old row, which has no private column, must then read back as not private.
            WarpTableMigrations.runMigrations(conn);
            SchemaProvider.createAllIndexes(conn);
        }
        DatabaseManager.cleanupLegacyTables();
        WarpCacheManager.initCache();
    }

    /** The stop sequence; the caches are dropped too, since every test opens a new database. */
    @AfterEach
    void stop() {
        // The restart test calls stop() in the middle of its run and then start() again, and this
        // method also runs after that test ends. Stopping must therefore leave the layer in a
        // state that start() can open again.
        TeleportHistory.shutdown();
        WarpCacheManager.shutdownCacheExecutor();
        WarpCacheManager.invalidateCache();
        DatabaseManager.shutdown();
    }

    /** Waits until every write queued before it has run (the queue has one writer, in order). */
    private static void flush() throws InterruptedException {
        // If the marker task does not run within ten seconds, the assertion fails the test instead
        // of letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        DatabaseQueue.submit(done::countDown, "flush");
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Every test warp shares one overworld location, so tests tell warps apart only by name, owner
     * and privacy.
     */
    private static Warp warp(String name, String creatorUuid, boolean isPrivate) {
        return new Warp(name, new SWLocation("minecraft:overworld", 10.5, 64, -3.5), LocalDateTime.now().toString(),
                creatorUuid.equals(ALEX) ? "Alex" : "Blake", creatorUuid, isPrivate, null, null, null);
    }

    /**
     * Runs at once on a write connection, outside the queue, so no flush is needed. The history
     * test uses it to insert rows with a chosen teleported_at time.
     */
    private static void sql(String sql, Object... params) throws Exception {
        try (Connection conn = DatabaseManager.getConnectionForWrite(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    @Test
    void savedWarpIsFoundByNameInAnyCaseAndInCreatorListAndPages() throws Exception {
        start();
        // Home is public and owned by Alex. Mine is private and owned by Blake, which lets the
        // "public" filter below tell them apart.
        assertTrue(warp("Home", ALEX, false).createIfAbsent().get(10, TimeUnit.SECONDS));
        warp("Mine", BLAKE, true).save();
        flush();

        assertEquals("Home", WarpRepository.getByName("HOME").warpName());
        assertEquals(List.of("Home"), WarpQueryRepository.getPlayerWarps(ALEX).stream().map(Warp::getName).toList());
        // The text "ho" and the "public" filter match only Home, so filteredTotal is 1, while
        // unfilteredTotal still counts both warps and is 2.
        PagedResult<Warp> page = WarpQueryRepository.getFilteredPagedWithCounts("ho", "public", "all", 0, 10);
        assertEquals(List.of("Home"), page.items().stream().map(Warp::getName).toList());
        assertEquals(1, page.filteredTotal());
        assertEquals(2, page.unfilteredTotal());

        // Once every warp is loaded into memory, lookups in mixed case and the "private" filter on
        // a world id must still find Mine.
        WarpCacheManager.loadAllWarpsIntoMemory();
        assertEquals("Mine", WarpRepository.getByName("mINE").warpName());
        assertEquals(1, WarpQueryRepository.getFilteredPagedWithCounts(null, "private", "minecraft:overworld", 0, 10).filteredTotal());
    }

    @Test
    void writesAreTakenAgainAfterAStopAndRestart() throws Exception {
        start();
        stop();
        // Checks that writes are accepted again after a full shutdown and a new start.
        start();
        warp("Home", ALEX, false).save();
        flush();
        assertNotNull(WarpRepository.getByName("Home"));
    }

    @Test
    void createIfAbsentRefusesATakenName() throws Exception {
        start();
        assertTrue(warp("Home", ALEX, false).createIfAbsent().get(10, TimeUnit.SECONDS));
        // A second create with the same name returns false and leaves Alex as the owner.
        assertFalse(warp("Home", BLAKE, false).createIfAbsent().get(10, TimeUnit.SECONDS));
        assertEquals(ALEX, WarpRepository.getByName("Home").creatorUuid());
    }

    @Test
    void aMissIsRememberedUntilTheWarpIsCreated() throws Exception {
        start();
        // A lookup for an absent name is remembered as a miss in any case: "home" is stored, and
        // "HOME" then reports a known miss. createIfAbsent must clear that miss, or the next
        // lookup would still return null.
        assertNull(WarpRepository.getByName("home"));
        assertTrue(WarpCacheManager.isKnownMiss("HOME"));
        warp("home", ALEX, false).createIfAbsent().get(10, TimeUnit.SECONDS);
        assertNotNull(WarpRepository.getByName("home"));
    }

    @Test
    void aLookupInOtherCaseDoesNotHideTheWarp() throws Exception {
        // Looking up "HOME" first must not leave a cached answer that hides "Home".
        start();
        warp("Home", ALEX, false).save();
        flush();
        assertNotNull(WarpRepository.getByName("HOME"));
        assertNotNull(WarpRepository.getByName("Home"));
    }

    @Test
    void removingAWarpRemovesItsInvitesAndFavourites() throws Exception {
        start();
        Warp home = warp("Home", ALEX, true);
        home.save();
        // The invite and the favourite are queued behind the save, and one flush covers all three
        // writes.
        home.invitePlayer(BLAKE, "Blake");
        WarpFavoriteRepository.addFavorite(BLAKE, "Home");
        flush();
        assertTrue(WarpInviteRepository.isPlayerInvited("Home", BLAKE));

        home.remove();
        flush();
        assertNull(WarpRepository.getByName("Home"));
        assertTrue(WarpInviteRepository.getInvitedPlayers("Home").isEmpty());
        assertTrue(WarpFavoriteRepository.getFavoriteWarpNames(BLAKE).isEmpty());
    }

    @Test
    void favouritesAreAddedListedAndRemoved() throws Exception {
        start();
        warp("Home", ALEX, false).save();
        warp("Mine", ALEX, false).save();
        WarpFavoriteRepository.addFavorite(BLAKE, "Home");
        flush();
        assertTrue(WarpFavoriteRepository.isFavorite(BLAKE, "Home"));
        assertEquals(List.of("Home"), WarpFavoriteRepository.getFavorites(BLAKE).stream().map(Warp::getName).toList());
        // Home is already Blake's favourite, so only Mine is left among the warps Blake can reach
        // but has not marked.
        assertEquals(List.of("Mine"), WarpQueryRepository.getAccessibleNotFavoritedWarpNames(BLAKE));

        WarpFavoriteRepository.removeFavorite(BLAKE, "Home");
        flush();
        assertFalse(WarpFavoriteRepository.isFavorite(BLAKE, "Home"));
    }

    @Test
    void anInviteGrantsAPrivateWarpUntilRemoved() throws Exception {
        start();
        Warp secret = warp("Secret", ALEX, true);
        secret.save();
        flush();
        // Secret is private: its creator can use it, but Blake cannot until invited.
        assertTrue(secret.cannotUseWarp(BLAKE));
        assertFalse(secret.cannotUseWarp(ALEX));

        secret.invitePlayer(BLAKE, "Blake");
        flush();
        // The cache hands out lower-cased names, so the invite is found by them too.
        assertTrue(WarpInviteRepository.isPlayerInvited("secret", BLAKE));
        assertEquals("Blake", WarpInviteRepository.getInvitedPlayers("secret").getFirst().invitedName());
        assertFalse(secret.cannotUseWarp(BLAKE));
        assertEquals(List.of("Secret"), WarpQueryRepository.getAccessibleWarpNames(BLAKE, false));

        WarpInviteRepository.removeInvite("secret", BLAKE);
        flush();
        assertTrue(secret.cannotUseWarp(BLAKE));
        // A public warp needs no invite, even one that was never saved.
        assertFalse(warp("Open", ALEX, false).cannotUseWarp(BLAKE));
    }

    @Test
    void teleportsAreRecordedThenListedPagedAndCountedByRange() throws Exception {
        start();
        List<String> invalidated = new java.util.ArrayList<>();
        // The listener collects the cache keys that recording a teleport invalidates.
        TeleportHistory.addCacheInvalidationListener(invalidated::add);
        TeleportHistory.recordTeleport("Alex", ALEX, "Home", "minecraft:overworld", "minecraft:the_nether");
        TeleportHistory.recordTeleport("Blake", BLAKE, "Home", "minecraft:overworld", "minecraft:overworld");
        TeleportHistory.recordTeleport("Alex", ALEX, "Mine", "minecraft:overworld", "minecraft:overworld");
        flush();
        String insert = "INSERT INTO teleport_history (player_name, player_uuid, warp_name, from_world, to_world, teleported_at) VALUES (?, ?, ?, ?, ?, ?)";
        // Backdated rows: 30 hours ago falls outside "24h" but inside "7d", and 8 days ago falls
        // outside both. With the three rows stamped now, the counts are 3, 4 and 5.
        sql(insert, "Alex", ALEX, "Home", "minecraft:overworld", "minecraft:overworld", LocalDateTime.now().minusHours(30).toString());
        sql(insert, "Alex", ALEX, "Home", "minecraft:overworld", "minecraft:overworld", LocalDateTime.now().minusDays(8).toString());

        assertTrue(invalidated.containsAll(List.of("teleport-stats", "enhanced-stats", "stats")));
        List<TeleportHistory> alex = TeleportHistory.getPlayerHistory(ALEX, 10);
        // History lists newest first. Alex has Mine, Home (to the nether) and the two backdated
        // Home rows, so index 1 is the nether teleport.
        assertEquals(List.of("Mine", "Home", "Home", "Home"), alex.stream().map(TeleportHistory::warpName).toList());
        assertEquals("minecraft:the_nether", alex.get(1).toWorld());
        // The lower-case "home" finds all four Home rows: Alex's and Blake's from now, and the two
        // backdated ones.
        assertEquals(4, TeleportHistory.getWarpHistory("home", 10).size());
        assertEquals(List.of("Blake"), TeleportHistory.getWarpHistoryForPlayer("Home", BLAKE, 10).stream().map(TeleportHistory::playerName).toList());
        assertEquals(5, TeleportHistory.getRecentTeleports(10).size());

        assertEquals(3, TeleportHistory.getAllHistoriesCount("24h"));
        assertEquals(4, TeleportHistory.getAllHistoriesCount("7d"));
        assertEquals(5, TeleportHistory.getAllHistoriesCount("all"));
        assertEquals(5, TeleportHistory.getAllHistoriesCount(null));
        // Four rows fall within "7d". A second page of size 2 holds rows 3 and 4, so pages count
        // from 1, and the oldest row in range is the one from 30 hours ago.
        List<TeleportHistory> page2 = TeleportHistory.getAllHistoriesPaged(2, 2, "7d");
        assertEquals(2, page2.size());
        assertEquals(LocalDateTime.now().minusHours(30).toLocalDate().toString(), page2.get(1).teleportedAt().substring(0, 10));

        assertEquals(5, TeleportHistory.getTeleportStatsInBatch().get("totalTeleports"));
        List<?> trend = TeleportHistory.getWarpUsageTrend("Home", 3);
        assertEquals(3, trend.size());
        // Over three days the last entry counts today's two Home teleports, one by Alex and one by
        // Blake.
        assertEquals(2, ((java.util.Map<?, ?>) trend.get(2)).get("count"));

        // Submitted to the queue, so the removal runs after every earlier write and reports all 5
        // rows removed.
        DatabaseQueue.submit(() -> assertEquals(5, TeleportHistory.removeAll()), "clear histories");
        flush();
        assertEquals(0, TeleportHistory.getAllHistoriesCount("all"));
    }

    @Test
    void timeRangesAreHoursOrDaysOrAll() {
        // A valid range is a whole number followed by h or d in either case, or "all" in any case.
        // Null is valid and counts every row, as getAllHistoriesCount(null) showed.
        for (String valid : new String[] {"7d", "24h", "30D", "all", "ALL"}) assertTrue(TeleportHistory.isValidTimeRange(valid), valid);
        assertTrue(TeleportHistory.isValidTimeRange(null));
        for (String invalid : new String[] {"7w", "d", "-1d", "7 d", "", "1.5h"}) assertFalse(TeleportHistory.isValidTimeRange(invalid), invalid);
    }

    @Test
    void scrollUsageIsUpsertedAndLoadedByDate() throws Exception {
        start();
        UUID alex = UUID.fromString(ALEX);
        Object2IntOpenHashMap<UUID> counts = new Object2IntOpenHashMap<>();
        // Blake's zero count is not returned by the load. The second batch leaves Alex at 3, not
        // 5, so an upsert replaces the stored count rather than adding to it.
        counts.put(alex, 2);
        counts.put(UUID.fromString(BLAKE), 0);
        ScrollUsageRepository.upsertBatch("2026-12-12", counts);
        counts.put(alex, 3);
        ScrollUsageRepository.upsertBatch("2026-12-12", new Object2IntOpenHashMap<>(counts));
        flush();
        assertEquals(java.util.Map.of(ALEX, 3), ScrollUsageRepository.loadUsageByDate("2026-12-12"));
        assertTrue(ScrollUsageRepository.loadUsageByDate("2026-12-11").isEmpty());
    }

    @Test
    void ownershipMovesOnlyFromTheExpectedOwner() throws Exception {
        start();
        warp("Home", ALEX, false).save();
        flush();
        assertEquals(ALEX, WarpRepository.getByName("Home").creatorUuid());

        // The last argument is the owner the transfer expects. Passing BLAKE fails, because Alex
        // owns Home; passing ALEX succeeds and makes Blake the owner.
        assertFalse(WarpRepository.transferOwnership("Home", ALEX, "Alex", BLAKE).get(10, TimeUnit.SECONDS));
        assertTrue(WarpRepository.transferOwnership("Home", BLAKE, "Blake", ALEX).get(10, TimeUnit.SECONDS));
        assertEquals(BLAKE, WarpRepository.getByName("Home").creatorUuid());
        assertEquals(List.of("Home"), WarpQueryRepository.getPlayerWarps(BLAKE).stream().map(Warp::getName).toList());
    }

    @Test
    void aLegacyWarpsDbIsMovedIntoPlaceAndMigrated() throws Exception {
        // Builds a legacy warps.db in the folder root with an older warps table that has no
        // creator or privacy columns, plus an extra warp_groups table.
        File legacy = dataFolder.resolve("warps.db").toFile();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + legacy); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE warps (name TEXT PRIMARY KEY, world TEXT, x REAL, y REAL, z REAL, created_at TEXT)");
            stmt.execute("INSERT INTO warps VALUES ('Old', 'minecraft:overworld', 1, 2, 3, '2024-01-01T00:00')");
            stmt.execute("CREATE TABLE warp_groups (id INTEGER)");
        }
        start();
        assertFalse(legacy.exists());
        assertTrue(Files.exists(dataFolder.resolve("database/data.db")));
        Warp old = WarpRepository.getByName("Old");
        assertEquals(new SWLocation("minecraft:overworld", 1, 2, 3), old.location());
        assertFalse(old.isPrivate());
        warp("New", ALEX, true).save();
        flush();
        // The migrated Old row and the newly saved warp make 2, so the moved file also takes new
        // writes.
        assertEquals(2, WarpRepository.getTotalCount());
    }
}
