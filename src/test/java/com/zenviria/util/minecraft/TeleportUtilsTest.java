/*
 * Exercises TeleportUtils.getCachedSafeLocation on a TestHost world: an oak sign whose front faces
 * west is placed, then lava is added, and the test checks which spot the search reports and which
 * way the player is turned. Both callbacks append to one list, so the last entry is either the
 * chosen location or the failure message. Each search is followed by server.runQueuedTasks so any
 * work queued on the server has run before the list is read. All caches are cleared after each
 * test so a spot found here cannot carry into another test.
 */
package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.TestHost;
import com.zenviria.util.minecraft.TeleportUtils.FabricLocation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The safe-spot search by a warp sign and its cache, on the stand-in world. */
class TeleportUtilsTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // TeleportUtils keeps caches across calls, so they are emptied to keep tests independent.
        TeleportUtils.clearAllCaches();
    }

    @Test
    void spotIsInFrontOfTheSignElseOnATargetsSafeColumnOrNearbyFacingItAndNoneInTheAir() {
        MinecraftServer server = TestHost.server(dir);
        ServerLevel level = server.overworld();
        FabricSWPlugin plugin = new FabricSWPlugin();
        // Rotation 4: the front faces west.
        level.setBlock(new BlockPos(0, 64, 0), Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, 4), 3);
        FabricLocation sign = new FabricLocation(level, new Vec3(0.5, 64, 0.5), 0, 0);
        List<Object> found = new ArrayList<>();
        Runnable search = () -> {
            // A fresh UUID per call; success and failure both land in found.
            TeleportUtils.getCachedSafeLocation(UUID.randomUUID(), sign, plugin, found::add, found::add);
            server.runQueuedTasks();
        };

        search.run();
        FabricLocation front = (FabricLocation) found.getLast();
        // One block west of the sign at x -0.5, with yaw -90, which faces east back toward the
        // sign.
        assertEquals(new Vec3(-0.5, 64, 0.5), front.pos());
        assertEquals(-90f, front.yaw());

        // Lava in front: the cached spot is no longer safe; the sign's own block (no collision) is next.
        level.setBlock(new BlockPos(-1, 63, 0), Blocks.LAVA.defaultBlockState(), 3);
        search.run();
        assertEquals(sign, found.getLast());

        // Over lava without a sign: a column nearby, turned toward the target.
        level.setBlock(new BlockPos(20, 63, 20), Blocks.LAVA.defaultBlockState(), 3);
        FabricLocation overLava = new FabricLocation(level, new Vec3(20.5, 64, 20.5), 0, 0);
        TeleportUtils.getCachedSafeLocation(UUID.randomUUID(), overLava, plugin, found::add, found::add);
        server.runQueuedTasks();
        FabricLocation nearby = (FabricLocation) found.getLast();
        // Chebyshev distance 1 from the target's centre: the chosen column is in the ring of eight
        // around it.
        assertEquals(1.0, Math.max(Math.abs(nearby.pos().x - 20.5), Math.abs(nearby.pos().z - 20.5)));
        assertTrue(TeleportUtils.isSafeForTeleport(nearby));
        // The nearby spot is turned exactly as applyLookAtSign would turn it toward the original
        // target.
        assertEquals(TeleportUtils.applyLookAtSign(nearby, overLava).yaw(), nearby.yaw());

        // At y 200 with only air below, the search fails and the failure callback receives its
        // message.
        TeleportUtils.getCachedSafeLocation(UUID.randomUUID(), new FabricLocation(level, new Vec3(0.5, 200, 0.5), 0, 0),
                plugin, found::add, found::add);
        server.runQueuedTasks();
        assertEquals("No safe location found", found.getLast());
    }
}
