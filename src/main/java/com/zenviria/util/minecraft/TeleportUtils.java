package com.zenviria.util.minecraft;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.SafetyUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Teleport helpers: the pending teleport task of each player, the conversion of stored locations
 * to levels, and the search for a safe landing spot near a warp sign, cached per target.
 */
public class TeleportUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");

    /** Horizontal search radius around the target, in blocks. */
    private static final int SEARCH_RADIUS = 3;
    /** Feet heights tried at each column, nearest to the target's height first. */
    private static final int[] VERTICAL_OFFSETS = {0, -1, 1, -2, 2, 3, -3};
    /** Player eye height above the feet, used to turn the view toward the sign. */
    private static final double EYE_HEIGHT = 1.62;

    /** At most one pending teleport per player; a new entry replaces the old one. */
    private static final Map<UUID, CancellableTask> TELEPORT_TASKS = new ConcurrentHashMap<>();

    /**
     * Safe spots keyed by the target's dimension, position and view. A hit is checked again before
     * use, so a spot that became unsafe is searched anew.
     */
    private static final Cache<String, FabricLocation> SAFE_LOCATION_CACHE = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(1000)
            .build();

    public record FabricLocation(ServerLevel level, Vec3 pos, float yaw, float pitch) {}

    /**
     * A task that can be cancelled before it runs; a cancelled task never runs.
     */
    public static class CancellableTask {
        private final Runnable task;
        /**
         * cancel and run may be called from different threads; volatile makes the flag seen by the
         * running thread.
         */
        private volatile boolean cancelled;

        public CancellableTask(@NonNull Runnable task) {
            this.task = task;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        public void run() {
            // A cancel that comes after this check does not stop a run already under way.
            if (!cancelled) {
                task.run();
            }
        }
    }

    public static boolean hasTeleportTask(@NonNull UUID playerId) {
        return TELEPORT_TASKS.containsKey(playerId);
    }

    /**
     * The replaced task is not cancelled by this put; use cancelTeleportTask first when the old
     * one must not run.
     */
    public static void addTeleportTask(@NonNull UUID playerId, @NonNull CancellableTask task) {
        TELEPORT_TASKS.put(playerId, task);
    }

    public static void removeTeleportTask(@NonNull UUID playerId) {
        TELEPORT_TASKS.remove(playerId);
    }

    /**
     * Cancels and removes the player's task; {@code onCancelled} runs only if there was one.
     */
    public static void cancelTeleportTask(@NonNull UUID playerId, @NonNull Runnable onCancelled) {
        // remove hands the task to one caller only, so two cancels at once run onCancelled at most
        // once.
        CancellableTask task = TELEPORT_TASKS.remove(playerId);
        if (task != null) {
            task.cancel();
            onCancelled.run();
        }
    }

    public static void cleanupAllTasks() {
        // Cancel before clearing, so tasks already handed to a scheduler do nothing when they come
        // up.
        TELEPORT_TASKS.values().forEach(CancellableTask::cancel);
        TELEPORT_TASKS.clear();
    }

    public static void clearAllCaches() {
        SAFE_LOCATION_CACHE.invalidateAll();
    }

    /**
     * Drops the cached safe spot of a target, e.g. when its warp sign is broken.
     */
    public static void invalidateCache(@NonNull FabricLocation target) {
        SAFE_LOCATION_CACHE.invalidate(cacheKey(target));
    }

    /**
     * Resolves the stored world id among the server's levels; null when the server is not running
     * or the level does not exist.
     */
    public static @Nullable FabricLocation toFabricLocation(@Nullable SWLocation location) {
        if (location == null) return null;
        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        MinecraftServer server = plugin != null ? plugin.getServer() : null;
        if (server == null) return null;

        ServerLevel level = null;
        // The stored world name is compared with each level's full id, e.g.
        // "minecraft:the_nether".
        for (ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().identifier().toString().equals(location.worldName())) {
                level = candidate;
                break;
            }
        }
        if (level == null) {
            // Fallback for a name that is not a full id: Identifier.tryParse gives "overworld" the
            // "minecraft" namespace.
            Identifier id = Identifier.tryParse(location.worldName());
            if (id == null) return null;
            level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level == null) return null;
        }
        return new FabricLocation(level, new Vec3(location.x(), location.y(), location.z()),
                location.yaw(), location.pitch());
    }

    /**
     * True when SafetyUtils rates the position SAFE or MODERATE; a null location is never safe.
     */
    public static boolean isSafeForTeleport(@Nullable FabricLocation location) {
        if (location == null) return false;
        SafetyUtils.SafetyLevel safety = SafetyUtils.evaluateDecimalLocationSafety(location.level(),
                location.pos().x, location.pos().y, location.pos().z, SafetyUtils.DEFAULT_MIN_LIGHT_LEVEL);
        // MODERATE is accepted as well, not only SAFE.
        return safety == SafetyUtils.SafetyLevel.SAFE || safety == SafetyUtils.SafetyLevel.MODERATE;
    }

    /**
     * Turns the view from the target's eye position toward the middle of the sign block. The
     * target is returned unchanged without a sign, across levels, or when standing right on the
     * sign's column.
     */
    public static @NonNull FabricLocation applyLookAtSign(@NonNull FabricLocation target, @Nullable FabricLocation sign) {
        if (sign == null || sign.level() != target.level()) return target;

        double dx = sign.pos().x - target.pos().x;
        double dz = sign.pos().z - target.pos().z;
        // Feet at y 64 and a sign at y 64 give dy = 64.5 - 65.62 = -1.12, so the view tilts down.
        double dy = (sign.pos().y + 0.5) - (target.pos().y + EYE_HEIGHT);
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Right above or below the sign the angle is undefined, so the given view is kept.
        if (horizontal < 1.0E-4) return target;

        // Minecraft yaw: 0 faces +Z (south), 90 faces -X (west); a positive pitch looks down.
        // Adding 0.0f turns a negative zero into 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) + 0.0f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal)) + 0.0f;
        return new FabricLocation(target.level(), target.pos(), yaw, pitch);
    }

    /**
     * Finds a safe spot by the target and hands it to {@code onSafe}, or a reason to
     * {@code onError} when there is no target or no safe spot nearby. The search reads the world,
     * so it and both callbacks run on the server thread.
     */
    public static void getCachedSafeLocation(@NonNull UUID playerId, @Nullable FabricLocation target,
                                             @NonNull FabricSWPlugin plugin,
                                             @NonNull Consumer<FabricLocation> onSafe,
                                             @NonNull Consumer<String> onError) {
        if (target == null) {
            // Even without a target the error is delivered on the server thread, or directly when
            // no server is running.
            runOnServer(plugin.getServer(), () -> onError.accept("Target world is not available"));
            return;
        }

        runOnServer(target.level().getServer(), () -> {
            String key = cacheKey(target);
            FabricLocation cached = SAFE_LOCATION_CACHE.getIfPresent(key);
            // A cached spot is checked again, since blocks may have changed since it was stored.
            if (cached != null && isSafeForTeleport(cached)) {
                onSafe.accept(cached);
                return;
            }

            FabricLocation found = findSafeLocation(target);
            if (found == null) {
                // Drops any stale entry so the next call searches again instead of reusing an
                // unsafe spot.
                SAFE_LOCATION_CACHE.invalidate(key);
                LOGGER.debug("No safe location near {} for player {}", key, playerId);
                onError.accept("No safe location found");
                return;
            }
            SAFE_LOCATION_CACHE.put(key, found);
            onSafe.accept(found);
        });
    }

    private static void runOnServer(@Nullable MinecraftServer server, Runnable task) {
        if (server == null) {
            // Without a server the task runs at once on the calling thread.
            task.run();
        } else {
            server.execute(task);
        }
    }

    /**
     * The view is part of the key because a spot on the target's own column keeps the target's
     * view; a warp sign's location always has yaw and pitch 0.
     */
    private static String cacheKey(FabricLocation target) {
        // Exact doubles and floats are used, e.g. "minecraft:overworld:10.5:64.0:-3.5:0.0:0.0";
        // targets differing by any fraction get separate entries.
        return target.level().dimension().identifier() + ":" + target.pos().x + ":" + target.pos().y + ":"
                + target.pos().z + ":" + target.yaw() + ":" + target.pitch();
    }

    /**
     * Tries the block in front of a sign at the target first, then the target itself and rings of
     * columns around it. A SAFE spot wins at once; otherwise the first MODERATE spot is used.
     */
    private static @Nullable FabricLocation findSafeLocation(FabricLocation target) {
        ServerLevel level = target.level();
        // containing floors each axis, so z -3.5 falls in block -4.
        BlockPos origin = BlockPos.containing(target.pos());
        FabricLocation moderate = null;

        // Only a sign at the target block gives a front; any other block skips this step.
        Direction front = getSignFront(level.getBlockState(origin));
        if (front != null) {
            BlockPos frontPos = origin.relative(front);
            for (int dy : VERTICAL_OFFSETS) {
                BlockPos feet = frontPos.offset(0, dy, 0);
                SafetyUtils.SafetyLevel safety = evaluate(level, feet);
                if (safety == SafetyUtils.SafetyLevel.SAFE) {
                    return spotAt(target, feet);
                }
                if (safety == SafetyUtils.SafetyLevel.MODERATE && moderate == null) {
                    moderate = spotAt(target, feet);
                }
            }
        }

        for (int radius = 0; radius <= SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the ring at this radius; inner columns were tried before.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    for (int dy : VERTICAL_OFFSETS) {
                        BlockPos feet = origin.offset(dx, dy, dz);
                        SafetyUtils.SafetyLevel safety = evaluate(level, feet);
                        if (safety == SafetyUtils.SafetyLevel.SAFE) {
                            return spotAt(target, feet);
                        }
                        if (safety == SafetyUtils.SafetyLevel.MODERATE && moderate == null) {
                            moderate = spotAt(target, feet);
                        }
                    }
                }
            }
        }
        // Null when nothing within the radius rates SAFE or MODERATE.
        return moderate;
    }

    private static SafetyUtils.SafetyLevel evaluate(ServerLevel level, BlockPos feet) {
        // The middle of the block at feet height, the same point spotAt uses for columns other
        // than the target's.
        return SafetyUtils.evaluateDecimalLocationSafety(level, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5,
                SafetyUtils.DEFAULT_MIN_LIGHT_LEVEL);
    }

    /**
     * On the target's own column the target's x, z and view are kept (and its exact position in
     * its own block); elsewhere the spot is the middle of the column, turned toward the target,
     * which is the sign for a warp.
     */
    private static FabricLocation spotAt(FabricLocation target, BlockPos feet) {
        BlockPos origin = BlockPos.containing(target.pos());
        // The target's own block returns the target itself, exact position and view unchanged.
        if (feet.equals(origin)) return target;
        if (feet.getX() == origin.getX() && feet.getZ() == origin.getZ()) {
            return new FabricLocation(target.level(), new Vec3(target.pos().x, feet.getY(), target.pos().z),
                    target.yaw(), target.pitch());
        }
        FabricLocation spot = new FabricLocation(target.level(),
                new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5), target.yaw(), target.pitch());
        // Other columns face the target, and for a warp the target is the sign.
        return applyLookAtSign(spot, target);
    }

    /**
     * The side a sign's front text faces: the facing of a wall sign, or the nearest of the four
     * sides for a standing sign's 16-step rotation (0 = south, 4 = west, 8 = north, 12 = east).
     * Null when the state is no sign.
     */
    private static @Nullable Direction getSignFront(BlockState state) {
        if (state.getBlock() instanceof WallSignBlock) {
            return state.getValue(WallSignBlock.FACING);
        }
        if (state.getBlock() instanceof StandingSignBlock) {
            int rotation = state.getValue(StandingSignBlock.ROTATION);
            // Rounding to the nearest quarter: rotation 6 gives 1.5, rounded to 2, NORTH; rotation
            // 14 gives 3.5, rounded to 4, which floorMod turns into 0, SOUTH.
            return switch (Math.floorMod(Math.round(rotation / 4.0f), 4)) {
                case 0 -> Direction.SOUTH;
                case 1 -> Direction.WEST;
                case 2 -> Direction.NORTH;
                default -> Direction.EAST;
            };
        }
        return null;
    }
}
