package com.zenviria.signwarpx.fabric.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Cleans a macro route before a navigation session uses it: points in unloaded chunks or buried
 * in solid blocks are dropped, and the rest are set on the ground below them.
 */
public class FabricPathValidator {

    /** How far a buried point may be lifted to find room for the guide. */
    private static final int MAX_LIFT = 3;
    /** How far down the ground is looked for; a point with no ground in reach keeps its height. */
    private static final int MAX_DROP = 16;

    /**
     * Runs on the server thread. The result is never null and may be empty, in which case the
     * guide heads straight for the warp.
     */
    public @NonNull List<Vec3> validate(@Nullable List<Vec3> waypoints, @NonNull ServerLevel level) {
        // The result is a new list, so the caller's list is never changed.
        List<Vec3> result = new ArrayList<>();
        if (waypoints == null) return result;

        for (Vec3 point : waypoints) {
            if (point == null) continue;
            // Coordinates are floored to the block that holds them, so x -0.5 falls in block -1,
            // not 0.
            BlockPos pos = BlockPos.containing(point);
            // Checked before any block state of the point is read.
            if (!level.isLoaded(pos)) continue;

            // A point with no two open blocks within MAX_LIFT is dropped, not kept at its buried
            // height.
            Integer feetY = findOpenFeet(level, pos);
            if (feetY == null) continue;
            // Only the height changes; x and z keep the point's exact fractional values.
            result.add(new Vec3(point.x, snapToGround(level, pos.getX(), feetY, pos.getZ()), point.z));
        }
        return result;
    }

    /**
     * The point's own block or the lowest one up to MAX_LIFT above it with room for feet and head;
     * null when the point stays buried.
     */
    private @Nullable Integer findOpenFeet(ServerLevel level, BlockPos pos) {
        for (int lift = 0; lift <= MAX_LIFT; lift++) {
            BlockPos feet = pos.above(lift);
            // A feet block at or above the level's max Y leaves no head room inside the world, so
            // the point counts as buried.
            if (feet.getY() >= level.getMaxY()) return null;
            // Feet and head both need an open block: a point in stone with air at +2 and +3 gives
            // feet at +2.
            if (isOpen(level, feet) && isOpen(level, feet.above())) {
                return feet.getY();
            }
        }
        return null;
    }

    /**
     * The feet height right above the first solid block below, within MAX_DROP; the given height
     * when there is none in reach.
     */
    private int snapToGround(ServerLevel level, int x, int feetY, int z) {
        // Scans down to MAX_DROP blocks or the world floor, whichever is higher: feetY 70 checks
        // 69 down to 54.
        for (int y = feetY - 1; y >= Math.max(level.getMinY(), feetY - MAX_DROP); y--) {
            BlockPos below = new BlockPos(x, y, z);
            // A fluid also counts as ground, so a point over water rests on the surface rather
            // than the floor below it.
            if (!isOpen(level, below) || !level.getBlockState(below).getFluidState().isEmpty()) {
                return y + 1;
            }
        }
        return feetY;
    }

    private boolean isOpen(ServerLevel level, BlockPos pos) {
        // Only a full-cube collision shape is solid; slabs, fences and plants count as open.
        return !level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
    }
}
