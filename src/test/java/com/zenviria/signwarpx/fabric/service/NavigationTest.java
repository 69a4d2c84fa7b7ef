/*
 * Exercises navigation two ways: a console script covers the compass, action bar, guide mob,
 * arrival, stop and refusals, while direct tests on a test server build the navigator, event
 * handler and path classes themselves. The navigator hands work to the server thread as queued
 * tasks, so the direct tests run those tasks by hand to fix the order of events. Each direct test
 * shuts down the navigator and disables the plugin in finally.
 */
package com.zenviria.signwarpx.fabric.service;

import com.zenviria.signwarpx.ConsoleHost;
import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.fabric.event.FabricNavigationEventHandler;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.TestHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Navigation to a warp (job 12): the compass, action bar, guide mob, arrival, stop and the refusals. */
class NavigationTest {

    @TempDir
    Path dir;

    @Test
    void navigationGuidesAnnouncesArrivalAndEndsOnStopOrDeathWhileRefusalsLeaveNoSession() throws Exception {
        ConsoleHost.settings(dir, "{\"update-check\": {\"api-url\": \"http://127.0.0.1:9\"}, \"default-visibility\": true,"
                + " \"navigation\": {\"entity\": {\"enabled\": \"true\"}}}");
        // Alex starts 40 blocks from home at 40 64 1, moves to x 4 and then 37, stops, starts
        // again and dies. Bob is refused while holding stone, for an unknown name and for home
        // itself. The attack is made with the compass in hand, and the last starts come from the
        // nether and without a session.
        List<String> out = ConsoleHost.run(dir,
                "join Alex op", "join Bob",
                "Alex tp 40 64 0", "Alex sign 40 64 1 [WarpTarget]|home||", "wait 1",
                "Alex tp 0 64 0", "Alex /wp navigate start home", "wait 1",
                "inv Alex", "entities",
                "Alex tp 4 64 0", "wait 1", "entities",
                "Alex attack 0 63 0",
                "Alex tp 37 64 0", "wait 1",
                "Alex /wp navigate stop", "inv Alex", "entities",
                "Alex tp 0 64 0", "Alex /wp navigate start home", "wait 1", "Alex kill", "entities",
                "give Bob stone", "Bob /wp navigate start home",
                "Bob hand 1", "Bob /wp navigate start nowhere", "wait 1",
                "Bob /wp navigate start home", "wait 1",
                "Alex tp 0 64 0 minecraft:the_nether", "Alex /wp navigate start home", "wait 1",
                "Alex /wp navigate stop", "Bob /wp navigate stop", "stop");

        // The first line, from making the sign, is skipped; the eight that follow keep the
        // script's order.
        assertEquals(List.of(
                "[to Alex] Navigating to home in minecraft:overworld (40, 64, 1), 40 blocks away.",
                "[to Alex] You cannot use the navigation compass for this.",
                "[to Alex] You have arrived at home (3m).",
                "[to Alex] Navigation stopped.",
                "[to Alex] Navigating to home in minecraft:overworld (40, 64, 1), 40 blocks away.",
                "[to Alex] Navigation stopped.",
                "[to Alex] home is in minecraft:overworld, but you are in minecraft:the_nether.",
                "[to Alex] You are not currently navigating to any warp."),
                ConsoleHost.linesOf(out, "[to Alex]").subList(1, 9));
        // After hand 1 the empty-hand refusal does not repeat, and home is refused to Bob as
        // private.
        assertEquals(List.of(
                "[to Bob] Empty your main hand to receive the navigation compass.",
                "[to Bob] Warp not found.",
                "[to Bob] This warp is private!",
                "[to Bob] You are not currently navigating to any warp."), ConsoleHost.linesOf(out, "[to Bob]"));
        assertTrue(out.contains("[console]   0: 1 x Navigation: home (minecraft:compass) lore=[World: minecraft:overworld"
                + " / Coordinates: 40, 64, 1 / Do not drop this compass]"));
        // Only one printed line names the compass, so the dump after stop no longer holds it.
        assertEquals(1, out.stream().filter(line -> line.contains("Navigation: home")).count());
        assertTrue(out.contains("[console] Alex attacked 0, 63, 0: FAIL"));
        // Distances to 40 64 1 are rounded: from 0 64 0 about 40.01 gives 40, from 4 64 0 about
        // 36.01 gives 36, and from 37 64 0 about 3.16 gives 3.
        assertTrue(out.containsAll(List.of("[actionbar Alex] ◆ home | 40m Same level", "[actionbar Alex] ◆ home | 36m Same level",
                "[actionbar Alex] ✓ home | Arrived! 3m", "[sound Alex] minecraft:block.note_block.bell")));

        // The guide is listed twice while the first navigation runs, further on toward the warp the
        // second time; stop and death take it away.
        List<Double> guideX = ConsoleHost.linesOf(out, "[console] minecraft:allay").stream()
                .map(line -> Double.parseDouble(line.replaceAll(".* at ([-0-9.]+),.*", "$1"))).toList();
        // The regex keeps the x number after "at" in each allay line; of the four entity dumps
        // only two list one.
        assertEquals(2, guideX.size());
        assertTrue(0.5 < guideX.get(0) && guideX.get(0) < guideX.get(1) && guideX.get(1) < 40, guideX.toString());
    }

    @Test
    void aRefusedStartLeavesThePlayerUnmarked() {
        MinecraftServer server = TestHost.server(dir);
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.onEnable();
        FabricNavigationEventHandler handler = new FabricNavigationEventHandler(plugin);
        FabricWarpNavigator navigator = new FabricWarpNavigator(plugin);
        try {
            ServerPlayer alex = TestHost.join(server, "Alex", true);
            // Slot 0 holds stone, so the start is refused for a non-empty hand before any session
            // exists.
            alex.getInventory().setItem(0, new ItemStack(Items.STONE));
            String said = TestHost.output(() -> navigator.startNavigation(alex, "home"));

            // Without the message templates loaded, the answer names its key.
            assertTrue(said.contains("navigation_hand_not_empty"), said);
            // Neither the navigator nor the event handler keeps the player marked after the
            // refusal.
            assertFalse(navigator.isNavigating(alex));
            assertFalse(handler.isNavigating(alex));
        } finally {
            navigator.shutdown();
            plugin.onDisable();
        }
    }

    /** Waits for the next task the navigator hands to the server thread and runs it. */
    private static String runNextTask(MinecraftServer server) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, for a queued task; if none arrives
        // it still runs the queue and returns whatever was printed.
        for (int i = 0; i < 500 && server.getPendingTasksCount() == 0; i++) Thread.sleep(10);
        return TestHost.output(server::runQueuedTasks);
    }

    @Test
    void anItemTakenWhileTheMacroRouteIsSearchedStaysInTheHand() throws Exception {
        MinecraftServer server = TestHost.server(dir);
        Files.createDirectories(dir.resolve("config/signwarpx"));
        // The file is written before onEnable so the macro route search is switched on when the
        // plugin reads its settings.
        Files.writeString(dir.resolve("config/signwarpx/settings.json"),
                "{\"navigation\": {\"experimental\": {\"macro-astar\": {\"enabled\": \"true\"}}}}");
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.onEnable();
        new FabricNavigationEventHandler(plugin);
        FabricWarpNavigator navigator = new FabricWarpNavigator(plugin);
        navigator.setServer(server);
        // Caching home directly lets the look-up answer without a database row.
        WarpCacheManager.cacheWarp("home", new Warp("home", new SWLocation("minecraft:overworld", 40, 64, 1), "", "Alex", "", false));
        try {
            ServerPlayer alex = TestHost.join(server, "Alex", true);
            navigator.startNavigation(alex, "home");
            // The lookup's answer finds the hand empty and starts the route search.
            runNextTask(server);
            // The hand is filled between the two tasks, after the route search has begun.
            alex.getInventory().setItem(0, new ItemStack(Items.STONE));
            // The route's answer checks the hand again and refuses, so the stone is kept instead
            // of being replaced by the compass.
            String said = runNextTask(server);

            assertTrue(said.contains("navigation_hand_not_empty"), said);
            assertEquals(Items.STONE, alex.getMainHandItem().getItem());
            assertFalse(navigator.isNavigating(alex));
        } finally {
            WarpCacheManager.invalidateCache();
            navigator.shutdown();
            plugin.onDisable();
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void endingTheSessionOfAPlayerWhoLeftRemovesTheGuide() throws Exception {
        MinecraftServer server = TestHost.server(dir);
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.onEnable();
        new FabricNavigationEventHandler(plugin);
        FabricWarpNavigator navigator = new FabricWarpNavigator(plugin);
        navigator.setServer(server);
        try {
            ServerPlayer alex = TestHost.join(server, "Alex", false);
            ServerLevel level = server.overworld();
            // The allay is made and added to the overworld directly rather than by a navigation
            // start.
            Entity guide = EntityType.ALLAY.create(level, EntitySpawnReason.LOAD);
            level.addFreshEntity(guide);
            FabricWarpNavigator.NavigationSession session =
                    new FabricWarpNavigator.NavigationSession("home", Vec3.ZERO, level, "Navigation:", List.of(Vec3.ZERO));
            session.setNavigationEntity(guide);
            // The session is put into the private activeSessions map by reflection, keyed by
            // Alex's UUID, as a successful start would leave it.
            Field sessions = FabricWarpNavigator.class.getDeclaredField("activeSessions");
            sessions.setAccessible(true);
            ((Map<UUID, FabricWarpNavigator.NavigationSession>) sessions.get(navigator)).put(alex.getUUID(), session);

            // The player leaves; the periodic check then ends the session by the player's id.
            server.getPlayerList().remove(alex);
            // Stopping by UUID still works after the player is gone from the player list, and it
            // removes the guide from the level.
            navigator.stopNavigation(alex.getUUID());
            assertFalse(guide.isAlive());
            assertFalse(level.getAllEntities().contains(guide));
        } finally {
            navigator.shutdown();
            plugin.onDisable();
        }
    }

    @Test
    void theMacroRouteGoesRoundAWallAndItsPointsAreSetOnTheGround() throws Exception {
        ServerLevel level = TestHost.server(dir).overworld();
        // A wall eight blocks high across the straight line, from z -12 to 12.
        for (int z = -12; z <= 12; z++) {
            for (int y = 64; y <= 71; y++) {
                level.setBlock(new BlockPos(20, y, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // The search runs off the calling thread; get waits up to five seconds for the route.
        List<Vec3> route = new FabricMacroPathfinder()
                .findPathAsync(new Vec3(0.5, 64, 0.5), new Vec3(40.5, 64, 0.5), level).get(5, TimeUnit.SECONDS);

        assertFalse(route.isEmpty());
        // No point may lie within 4 blocks of the wall's x and inside its z span, so the route has
        // to pass an end of the wall beyond z ±12.
        assertTrue(route.stream().noneMatch(p -> Math.abs(p.x - 20.5) < 4 && Math.abs(p.z) < 13), route.toString());

        // Validation: a floating point drops to the ground, one near the wall's top is lifted onto
        // it, one deeper in the wall is dropped.
        assertEquals(List.of(new Vec3(5.5, 64, 5.5), new Vec3(20.5, 72, -11.5)), new FabricPathValidator().validate(
                List.of(new Vec3(5.5, 70, 5.5), new Vec3(20.5, 69, -11.5), new Vec3(20.5, 66, 0.5)), level));
    }
}
