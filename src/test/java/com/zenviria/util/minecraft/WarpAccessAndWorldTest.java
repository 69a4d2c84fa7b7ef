/*
 * Runs warp access rules, item costs, sign lookup and location rating against a fresh TestHost
 * server for each test, with signwarp.admin registered as an op-default node first. Tests that
 * store warps call openDatabase, which initialises DatabaseManager on a file in the temp folder
 * and creates the warps and invites tables. stop clears the static PermissionRegistry and shuts
 * the database down only if that test opened it. Chat sent to players is captured by
 * TestHost.output as lines of the form "[to Name] text", which the assertions compare after
 * trimming.
 */
package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.database.DatabaseManager;
import com.zenviria.signwarpx.database.SchemaProvider;
import com.zenviria.signwarpx.fabric.permission.PermissionDefault;
import com.zenviria.signwarpx.fabric.permission.PermissionRegistry;
import com.zenviria.signwarpx.fabric.permission.SWServicesPermission;
import com.zenviria.signwarpx.fabric.platform.FabricSWConfig;
import com.zenviria.util.TestHost;
import com.zenviria.util.core.SafetyUtils;
import com.zenviria.util.core.SafetyUtils.SafetyLevel;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Logger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Private-warp access, the warp limit, warp signs around a block and safe spots, on the stand-in server. */
class WarpAccessAndWorldTest {

    @TempDir
    Path dir;
    MinecraftServer server;
    ServerLevel level;
    FabricSWConfig config;
    /**
     * Lets stop shut the database down only for tests that opened it.
     */
    boolean databaseOpen;

    @BeforeEach
    void start() {
        server = TestHost.server(dir);
        level = server.overworld();
        config = TestHost.config();
        // As onInitialize registers it: unregistered nodes are left to the permissions API.
        PermissionRegistry.register(new SWServicesPermission("signwarp.admin", PermissionDefault.OP, ""));
    }

    @AfterEach
    void stop() {
        // The registry is static, so nodes registered by one test would otherwise carry into the
        // next.
        PermissionRegistry.clear();
        if (databaseOpen) DatabaseManager.shutdown();
    }

    private void openDatabase() throws Exception {
        DatabaseManager.initialize(dir.resolve("data.db").toString(), Logger.getLogger("test"));
        databaseOpen = true;
        // The database starts empty, so the tables must exist before createIfAbsent writes a warp
        // or its invites.
        try (Connection conn = DatabaseManager.getConnectionForWrite(); Statement stmt = conn.createStatement()) {
            stmt.execute(SchemaProvider.CREATE_WARPS_TABLE);
            stmt.execute(SchemaProvider.CREATE_INVITES_TABLE);
        }
    }

    /**
     * Every warp sits at 0.5, 64, 0.5 in the overworld with the same creation time; only the name,
     * creator and privacy differ.
     */
    private static Warp warp(String name, ServerPlayer creator, boolean isPrivate) {
        return new Warp(name, new SWLocation("minecraft:overworld", 0.5, 64, 0.5), "2026-01-01T00:00",
                creator.getScoreboardName(), creator.getUUID().toString(), isPrivate);
    }

    @Test
    void privateWarpIsOpenToCreatorInvitedAndPrivateUseHoldersOnly() throws Exception {
        openDatabase();
        // With an op default, only the operator Olive holds signwarp.private.use.
        PermissionRegistry.register(new SWServicesPermission("signwarp.private.use", PermissionDefault.OP, ""));
        ServerPlayer creator = TestHost.join(server, "Alex", false);
        ServerPlayer invited = TestHost.join(server, "Blake", false);
        ServerPlayer other = TestHost.join(server, "Casey", false);
        ServerPlayer op = TestHost.join(server, "Olive", true);
        Warp secret = warp("Secret", creator, true);
        secret.invitePlayer(invited.getUUID().toString(), "Blake");
        // createIfAbsent yields true once the warp is newly stored.
        assertTrue(secret.createIfAbsent().get());
        config.set("messages.private_warp", "<red>This warp is private");

        assertFalse(WarpPermissionUtils.cannotUseWarpSilent(creator, secret));
        assertFalse(WarpPermissionUtils.cannotUseWarpSilent(invited, secret));
        // The op gets in neither as creator nor as invitee, only through signwarp.private.use.
        assertFalse(WarpPermissionUtils.cannotUseWarpSilent(op, secret));
        // The <red> colour tag is not part of the captured text, only the words.
        assertEquals("[to Casey] This warp is private",
                TestHost.output(() -> assertTrue(WarpPermissionUtils.cannotUseWarp(other, config, secret))).trim());
        // A warp that is not private is open to a player with no invite.
        assertFalse(WarpPermissionUtils.cannotUseWarpSilent(other, warp("Open", creator, false)));
    }

    @Test
    void warpLimitStopsPlayersButNotOperators() throws Exception {
        openDatabase();
        ServerPlayer player = TestHost.join(server, "Alex", false);
        ServerPlayer op = TestHost.join(server, "Olive", true);
        config.set("max-warps-per-player", 1);
        assertTrue(WarpPermissionUtils.canCreateWarp(player, config));
        assertTrue(warp("First", player, false).createIfAbsent().get());
        assertTrue(warp("Ops", op, false).createIfAbsent().get());
        // Worked case: with a limit of 1, Alex already owns First, so a second is refused; Olive's
        // warp does not count toward Alex.
        assertFalse(WarpPermissionUtils.canCreateWarp(player, config));
        // Olive also owns one warp at a limit of 1, yet may create more, so operators are exempt
        // from the limit.
        assertTrue(WarpPermissionUtils.canCreateWarp(op, config));
    }

    @Test
    void createCostIsTakenFromTheHandAndGivenBackOnce() {
        ServerPlayer player = TestHost.join(server, "Alex", false);
        config.set("create-item", "minecraft:diamond");
        config.set("create-cost", 2);
        config.set("messages.invalid_item", "<red>Hold {use-item}");
        // With an empty hand the check fails and {use-item} is filled with the configured item id.
        assertEquals("[to Alex] Hold minecraft:diamond",
                TestHost.output(() -> assertFalse(ItemUtils.checkAndConsumeCreateItem(player, config, config))).trim());
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(Items.DIAMOND, 3));

        assertTrue(ItemUtils.checkAndConsumeCreateItem(player, config, config));
        // Three diamonds held, cost 2: one is left in the hand.
        assertEquals(1, player.getMainHandItem().getCount());
        ItemUtils.returnPendingItems(player, config);
        ItemUtils.returnPendingItems(player, config);
        // Two returns give back the 2 taken only once: 1 + 2 = 3, not 5.
        assertEquals(3, player.getMainHandItem().getCount());
    }

    /**
     * Places the sign with flag 3, then sets the front text to firstLine over "Home".
     */
    private void sign(BlockPos pos, BlockState state, String firstLine) {
        level.setBlock(pos, state, 3);
        ((SignBlockEntity) level.getBlockEntity(pos)).updateText(
                text -> text.setMessage(0, Component.literal(firstLine)).setMessage(1, Component.literal("Home")), true);
    }

    @Test
    void warpSignsAreFoundOnTopOfABlockOrHangingOnItsFaces() {
        BlockPos top = new BlockPos(0, 63, 0);
        sign(top.above(), Blocks.OAK_SIGN.defaultBlockState(), "[Warp]");
        BlockPos faced = new BlockPos(10, 63, 0);
        // Facing east, this wall sign's back rests on faced, the block to its west.
        sign(faced.east(), Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.EAST), "[WarpTarget]");
        BlockPos besideOther = new BlockPos(20, 63, 0);
        // Facing north, this sign hangs on the block to its south, not on besideOther to its west.
        sign(besideOther.east(), Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.NORTH), "[Warp]");
        BlockPos plainSign = new BlockPos(30, 63, 0);
        sign(plainSign.above(), Blocks.OAK_SIGN.defaultBlockState(), "Shop");

        assertTrue(SignUtils.hasWarpBlockSign(top, level, config));
        assertTrue(SignUtils.hasWarpBlockSign(faced, level, config));
        // Asked about the sign's own position, the answer is also true.
        assertTrue(SignUtils.hasWarpBlockSign(top.above(), level, config));
        assertFalse(SignUtils.hasWarpBlockSign(besideOther, level, config));
        assertFalse(SignUtils.hasWarpBlockSign(plainSign, level, config));
        assertFalse(SignUtils.hasWarpBlockSign(new BlockPos(40, 63, 0), level, config));
        // The wall sign on faced hangs there, not on the block under it.
        assertFalse(SignUtils.hasWarpBlockSign(faced.east().below(), level, config));
        // hasBlockSign with a null config also finds nothing there.
        assertFalse(SignUtils.hasBlockSign(faced.east().below(), level, null));
    }

    @Test
    void legacySignLinesKeepColonsAndBracketsWithoutBackslashes() {
        BlockPos pos = new BlockPos(50, 64, 0);
        // §c is a legacy colour code placed before text holding a colon and a > sign.
        sign(pos, Blocks.OAK_SIGN.defaultBlockState(), "§cNote: a>b");
        SignUtils.getSignData(level, pos, config);
        // getSignData rewrote the stored line: the colour code is gone while the colon and > stay,
        // with no backslashes added.
        assertEquals("Note: a>b", ((SignBlockEntity) level.getBlockEntity(pos)).getFrontText().getMessage(0, false).getString());
    }

    @Test
    void safetyRatesStoneSafeAndLavaOrAirDangerous() {
        level.setBlock(new BlockPos(10, 63, 10), Blocks.LAVA.defaultBlockState(), 3);
        // Three cases: the default ground at 0, 64, 0 rates SAFE, lava under 10, 64, 10 rates
        // DANGEROUS, and open air at y 100 is DANGEROUS too.
        assertEquals(SafetyLevel.SAFE, SafetyUtils.evaluateLocationSafety(level, 0, 64, 0, SafetyUtils.DEFAULT_MIN_LIGHT_LEVEL));
        assertEquals(SafetyLevel.DANGEROUS, SafetyUtils.evaluateLocationSafety(level, 10, 64, 10, SafetyUtils.DEFAULT_MIN_LIGHT_LEVEL));
        assertEquals(SafetyLevel.DANGEROUS, SafetyUtils.evaluateLocationSafety(level, 0, 100, 0, SafetyUtils.DEFAULT_MIN_LIGHT_LEVEL));
        // A wall beside the spot, away from the origin, blocks the player's body.
        assertTrue(SafetyUtils.noBlockCollision(level, 20, 64, 20));
        level.setBlock(new BlockPos(20, 65, 20), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(SafetyUtils.noBlockCollision(level, 20, 64, 20));
        // A partial block at head height blocks the player too.
        level.setBlock(new BlockPos(30, 65, 30), Blocks.SOUL_SAND.defaultBlockState(), 3);
        assertFalse(SafetyUtils.noBlockCollision(level, 30, 64, 30));
        // Solid ground with a deep cave under it is no fall.
        for (int y = 50; y < 63; y++) level.setBlock(new BlockPos(40, y, 40), Blocks.AIR.defaultBlockState(), 3);
        assertEquals(SafetyLevel.SAFE, SafetyUtils.evaluateLocationSafety(level, 40, 64, 40, SafetyUtils.DEFAULT_MIN_LIGHT_LEVEL));
    }
}
