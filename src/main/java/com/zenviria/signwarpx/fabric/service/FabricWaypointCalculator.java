/*
 * Picks the next intermediate point an entity should head for on its way to a target, one bounded
 * step at a time. calculate sets a step length from slope and distance and returns the target
 * itself when it lies within that step. Otherwise it builds a travel direction, flattened on steep
 * climbs. Nine directions fanned around it are ray-traced against block collision, walking
 * entities' end points are snapped to standable ground, and the best-scoring one is returned.
 * Nothing is kept between calls; the caller's waypoint history is the only memory of earlier
 * steps.
 */
package com.zenviria.signwarpx.fabric.service;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

public class FabricWaypointCalculator {

    /**
     * Slope is height change over horizontal distance; above 0.5 the step shrinks to 3 blocks and
     * the direction's vertical part is damped.
     */
    private static final double STEEP_SLOPE_THRESHOLD = 0.5;
    /**
     * Above 0.3 the step is 5 blocks; the same value is the factor that scales the vertical
     * component down on steep slopes.
     */
    private static final double MODERATE_SLOPE_THRESHOLD = 0.3;

    /**
     * Types listed here get airborne candidates with no ground snapping; every other type is
     * treated as walking.
     */
    private static final List<EntityType<?>> FLYING_MOBS = List.of(
            EntityType.ALLAY, EntityType.BEE, EntityType.PHANTOM,
            EntityType.BLAZE, EntityType.GHAST, EntityType.PARROT,
            EntityType.VEX, EntityType.WITHER
    );

    public Vec3 calculate(Vec3 from, Vec3 target, int interval,
                          EntityType<?> entityType, List<Vec3> waypointHistory, Level level) {
        // With no level nothing can be ray-traced or scanned, so the entity is sent straight at
        // the target.
        if (level == null) return target;

        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double distSq = dx * dx + dy * dy + dz * dz;
        double horizontalDistSq = dx * dx + dz * dz;

        double heightDiff = Math.abs(dy);
        double horizontalDist = Math.sqrt(horizontalDistSq);
        // A target directly above or below has no horizontal run and gets 0 here, so it never
        // counts as steep.
        double slopeRatio = horizontalDist > 0 ? heightDiff / horizontalDist : 0;

        int maxDist = determineMaxDist(slopeRatio, distSq, interval);

        // Compares squared values to avoid a root; e.g. with maxDist 6 any target within 6 blocks
        // is returned directly.
        if (distSq <= (double) maxDist * maxDist) {
            return target;
        }

        double length = Math.sqrt(distSq);
        double normX = dx / length;
        double normY = dy / length;
        double normZ = dz / length;

        // Damps the vertical part and renormalises. Example: (0.6, 0.8, 0) becomes (0.6, 0.24, 0),
        // length about 0.646, giving about (0.93, 0.37, 0).
        if (slopeRatio > STEEP_SLOPE_THRESHOLD) {
            normY *= MODERATE_SLOPE_THRESHOLD;
            double newLength = Math.sqrt(normX * normX + normY * normY + normZ * normZ);
            if (newLength > 0) {
                normX /= newLength;
                normY /= newLength;
                normZ /= newLength;
            }
        }

        boolean isFlying = FLYING_MOBS.contains(entityType);
        return calculateBestWaypoint(from, target, maxDist, normX, normY, normZ, isFlying, level, waypointHistory);
    }

    /**
     * Slope decides first, then squared distance (over 625 means beyond 25 blocks, over 100 beyond
     * 10). Example: slope 0.2 with distSq 400 gives 6, and interval 4 caps it at 4.
     */
    private int determineMaxDist(double slopeRatio, double distSq, int interval) {
        int maxDist;

        if (slopeRatio > STEEP_SLOPE_THRESHOLD) {
            maxDist = 3;
        } else if (slopeRatio > MODERATE_SLOPE_THRESHOLD) {
            maxDist = 5;
        } else if (distSq > 625.0) {
            maxDist = 8;
        } else if (distSq > 100.0) {
            maxDist = 6;
        } else {
            maxDist = 3;
        }

        return Math.min(maxDist, interval);
    }

    private Vec3 calculateBestWaypoint(Vec3 from, Vec3 target, int maxDist,
                                       double normX, double normY, double normZ,
                                       boolean isFlying, Level level,
                                       List<Vec3> waypointHistory) {
        Vec3 forward = new Vec3(normX, normY, normZ);
        // Horizontal vector perpendicular to forward (their dot product is zero); it is zero when
        // forward points straight up or down, hence the guard.
        Vec3 right = new Vec3(-normZ, 0, normX);

        if (right.length() > 0) {
            right = right.normalize();
        }

        List<Vec3> candidates = new ArrayList<>();
        // Each offset turns forward toward right by atan(offset): 1 is 45 degrees, 5 about 79. The
        // negative side only reaches 3, about 72 degrees, and 0 comes first so it wins ties.
        double[] offsets = {0, 1, -1, 2, -2, 3, -3, 4, 5};

        for (double offset : offsets) {
            Vec3 candidate = calculateCandidate(from, maxDist, forward, right, offset, isFlying, level);
            candidates.add(candidate);
        }

        return selectBestCandidate(from, target, candidates, waypointHistory, level);
    }

    /**
     * The ray starts one block above from; a hit is pulled back 1.5 blocks along the ray, while a
     * miss places the point maxDist from from itself.
     */
    private Vec3 calculateCandidate(Vec3 from, int maxDist, Vec3 forward, Vec3 right,
                                    double offset, boolean isFlying, Level level) {
        Vec3 dirVec;
        if (offset == 0) {
            dirVec = forward;
        } else {
            dirVec = forward.add(right.scale(offset));
            if (dirVec.length() > 0) {
                dirVec = dirVec.normalize();
            }
        }

        Vec3 candidateWaypoint;
        Vec3 eyeLevel = from.add(0, 1.0, 0);

        if (isFlying) {
            // Fliers look half again as far, e.g. 9 blocks for maxDist 6, though a miss still
            // lands only maxDist away.
            double rayDistance = maxDist * 1.5;
            Vec3 hitLocation = performRayTrace(level, eyeLevel, dirVec, rayDistance);

            if (hitLocation != null) {
                candidateWaypoint = hitLocation.subtract(dirVec.scale(1.5));
            } else {
                candidateWaypoint = from.add(dirVec.scale(maxDist));
            }

            // Keeps fliers at least two blocks above the world's lowest level.
            candidateWaypoint = new Vec3(
                    candidateWaypoint.x,
                    Math.max(candidateWaypoint.y, level.getMinY() + 2),
                    candidateWaypoint.z
            );

            return candidateWaypoint;
        } else {
            Vec3 hitLocation = performRayTrace(level, eyeLevel, dirVec, maxDist);

            if (hitLocation != null) {
                candidateWaypoint = hitLocation.subtract(dirVec.scale(1.5));
            } else {
                candidateWaypoint = from.add(dirVec.scale(maxDist));
            }

            return findGroundLevel(candidateWaypoint, level);
        }
    }

    /**
     * Chooses a standing height in the waypoint's block column, keeping x and z. Water above the
     * point wins, then a safe floor below, then climbing out of a solid or water block; otherwise,
     * or when the chunk is not loaded, the point returns unchanged.
     */
    private Vec3 findGroundLevel(Vec3 waypoint, Level level) {
        int bx = BlockPos.containing(waypoint).getX();
        int bz = BlockPos.containing(waypoint).getZ();
        int startY = BlockPos.containing(waypoint).getY();

        // Integer.MIN_VALUE means no water found; no block lies that low.
        int waterSurfaceY = Integer.MIN_VALUE;
        int maxY = level.getMaxY();
        int minY = level.getMinY();
        int y;

        // The upward scan ends at the first full collision block, so water above a roof is never
        // found.
        for (y = Math.max(startY + 1, minY); y < maxY; y++) {
            BlockPos checkPos = new BlockPos(bx, y, bz);
            var blockType = level.getBlockState(checkPos);

            if (blockType.is(Blocks.WATER)) {
                waterSurfaceY = y;
                break;
            }

            if (blockType.isCollisionShapeFullBlock(level, checkPos)) {
                break;
            }
        }

        if (waterSurfaceY != Integer.MIN_VALUE) {
            return new Vec3(waypoint.x, waterSurfaceY + 1, waypoint.z);
        }

        BlockPos testPos = BlockPos.containing(waypoint);
        if (!level.isLoaded(testPos)) return waypoint;

        // At most 28 heights, from two above the start to 25 below; startY 64 tests 66 down to 39.
        int searchStartY = startY + 2;
        int searchEndY = startY - 25;

        for (y = searchStartY; y >= searchEndY; y--) {
            // Stops before minY, so the bottom layer is never used as a floor.
            if (y <= minY) break;

            var block = level.getBlockState(new BlockPos(bx, y, bz));
            var above1 = level.getBlockState(new BlockPos(bx, y + 1, bz));
            var above2 = level.getBlockState(new BlockPos(bx, y + 2, bz));

            // Floor: full collision, not leaves or glass, no fluid, not dangerous, with two
            // non-full blocks above for headroom; the result stands on top of it.
            if (block.isCollisionShapeFullBlock(level, new BlockPos(bx, y, bz))
                    && !isLeafOrGlass(block)
                    && block.getFluidState().isEmpty()
                    && !isDangerousBlock(block)
                    && !above1.isCollisionShapeFullBlock(level, new BlockPos(bx, y + 1, bz))
                    && !above2.isCollisionShapeFullBlock(level, new BlockPos(bx, y + 2, bz))) {
                return new Vec3(waypoint.x, y + 1, waypoint.z);
            }
        }

        BlockPos currentPos = new BlockPos(bx, startY, bz);
        var currentBlock = level.getBlockState(currentPos);
        // Reached when no floor was found; a point inside a solid or water block climbs to the
        // first block that is neither.
        if (currentBlock.is(Blocks.WATER) || currentBlock.isCollisionShapeFullBlock(level, currentPos)) {
            for (y = startY + 1; y < maxY; y++) {
                BlockPos abovePos = new BlockPos(bx, y, bz);
                var above = level.getBlockState(abovePos);
                if (!above.isCollisionShapeFullBlock(level, abovePos)
                        && !above.is(Blocks.WATER)) {
                    return new Vec3(waypoint.x, y, waypoint.z);
                }
            }
        }

        return waypoint;
    }

    /**
     * Keeps the highest score; ties keep the earlier candidate. Target distance weighs 10 per
     * squared block and dominates: a squared distance of 100 costs 1000, while the water and
     * history penalties equal only 3 and 5 squared units.
     */
    private Vec3 selectBestCandidate(Vec3 from, Vec3 target, List<Vec3> candidates,
                                     List<Vec3> waypointHistory, Level level) {
        Vec3 bestWaypoint = from;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (Vec3 candidate : candidates) {
            double distToTargetFromCandidate = candidate.distanceToSqr(target);
            double distToEntity = from.distanceToSqr(candidate);
            // Also rewards candidates farther from the entity, favouring longer steps.
            double score = -distToTargetFromCandidate * 10.0 + distToEntity * 3.0;

            double heightDiff = candidate.y - from.y;
            if (heightDiff > 0) {
                // Uphill candidates gain 2 per block of rise; downhill ones lose nothing.
                score += heightDiff * 2.0;
            }

            if (level != null) {
                var blockBelow = level.getBlockState(BlockPos.containing(candidate.x, candidate.y - 1, candidate.z));
                if (blockBelow.is(Blocks.WATER)) {
                    score -= 30.0;
                }
            }

            if (waypointHistory != null) {
                for (Vec3 history : waypointHistory) {
                    double dx = Math.abs(candidate.x - history.x);
                    double dz = Math.abs(candidate.z - history.z);

                    // Checks x and z only, so a revisit at any height counts; the 50 penalty
                    // applies at most once per candidate.
                    if (dx < 3.0 && dz < 3.0) {
                        score -= 50.0;
                        break;
                    }
                }
            }

            if (score > bestScore) {
                bestScore = score;
                bestWaypoint = candidate;
            }
        }

        return bestWaypoint;
    }

    /**
     * Matches by substring of the registry path, so any block whose id contains "leaves" or
     * "glass", such as glass panes, is refused as a floor.
     */
    private boolean isLeafOrGlass(BlockState state) {
        String name = BuiltInRegistries.BLOCK
                .getKey(state.getBlock()).getPath();
        return name.contains("leaves") || name.contains("glass");
    }

    private boolean isDangerousBlock(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK) ||
                state.is(Blocks.SWEET_BERRY_BUSH) ||
                state.is(Blocks.WITHER_ROSE) ||
                state.is(Blocks.CAMPFIRE) ||
                state.is(Blocks.POWDER_SNOW) ||
                state.is(Blocks.CACTUS);
    }

    /**
     * Ray-traces against block collision shapes, ignoring fluids, and returns the exact hit point
     * or null on a miss.
     */
    private @Nullable Vec3 performRayTrace(Level level, Vec3 from, Vec3 direction, double maxDistance) {
        Vec3 to = from.add(direction.scale(maxDistance));

        ClipContext context = new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        );

        BlockHitResult result = level.clip(context);

        if (result.getType() != HitResult.Type.MISS) {
            return result.getLocation();
        }

        return null;
    }
}
