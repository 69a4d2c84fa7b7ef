/*
 * Guides a player on foot to a named warp in the same dimension, with a glowing compass placed in
 * the empty main hand and, if configured, a spawned mob that walks ahead along computed waypoints.
 * startNavigation looks the warp up off the server thread, then back on it checks permission,
 * world and hand, optionally runs macro pathfinding, and setupSession stores a NavigationSession
 * keyed by player UUID in activeSessions. The shared server tick callback walks every session:
 * every 10 counted ticks it steers the mob (stuck escape, waypoint advance, waiting for or
 * returning to the player), and every 5 it refreshes the action bar and arrival notice. A daemon
 * thread rechecks sessions every five minutes and hands any ending back to the server thread,
 * while the stopNavigation overloads and shutdown remove the compass and discard the mob.
 */
package com.zenviria.signwarpx.fabric.service;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.event.FabricNavigationEventHandler;
import com.zenviria.signwarpx.fabric.mixin.MobAccessor;
import com.zenviria.signwarpx.fabric.mixin.PathNavigationAccessor;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.minecraft.ItemUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricWarpNavigator {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");
    /**
     * 5 * 60 * 1000 = 300000 ms, the fixed period of the permission task, which also runs once
     * with zero initial delay.
     */
    private static final long PERMISSION_CHECK_INTERVAL_MS = 5 * 60 * 1000L;
    private static final int ACTIONBAR_UPDATE_INTERVAL = 1;
    /**
     * The action bar switches to its "arrived" format when the player's straight-line distance to
     * the target is 5.0 blocks or less.
     */
    private static final int ARRIVAL_DISTANCE = 5;
    /**
     * A configured guide type in this set is never spawned; getNavigationEntityType logs a warning
     * and uses ALLAY instead.
     */
    private static final Set<EntityType<?>> UNSUPPORTED_ENTITY_TYPES = Set.of(
            EntityType.SLIME,
            EntityType.MAGMA_CUBE,
            EntityType.GHAST,
            EntityType.PHANTOM,
            EntityType.VEX,
            EntityType.BAT,
            EntityType.WITHER,
            EntityType.ENDER_DRAGON,
            EntityType.SHULKER,
            EntityType.SQUID,
            EntityType.GLOW_SQUID,
            EntityType.DOLPHIN,
            EntityType.BEE,
            EntityType.RABBIT,
            EntityType.FOX
    );
    /**
     * Copied into each session's waypointInterval and passed as the spacing argument of every
     * waypointCalculator.calculate call.
     */
    private static final int WAYPOINT_INTERVAL = 16;
    private static final double WATER_SPEED = 2.5;


    /** The navigator of the running server; the tick callback, added by the first, calls it. */
    private static volatile FabricWarpNavigator active;

    @Setter
    private MinecraftServer server;

    private final FabricSWPlugin plugin;
    /**
     * One session per player UUID; a concurrent map because the server thread and the permission
     * thread both iterate it, and the server thread adds and removes entries.
     */
    private final Map<UUID, NavigationSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Advanced only on ticks with at least one session, so the 5, 10, 15, 20 and 40 cadences in
     * onTick count those ticks, not server ticks.
     */
    private final AtomicInteger tickCounter = new AtomicInteger(0);

    private final FabricWaypointCalculator waypointCalculator;
    private final FabricPathValidator pathValidator;
    private final FabricEntityController entityController;

    /**
     * A single daemon thread, so it does not keep the JVM alive; it runs only the permission task.
     */
    private final ScheduledExecutorService asyncScheduler = 
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "SignWarpX-Nav-Permission");
                t.setDaemon(true);
                return t;
            });

    /**
     * Per-player route state: macroWaypoints holds the coarse route, currentWaypoint the nearer
     * point the mob is walking to, and the remaining fields drive the stuck, wait and return logic
     * in onTick.
     */
    public static class NavigationSession {
        @Getter private final String warpName;
        @Getter private final Vec3 targetLocation;
        @Getter private final ServerLevel level;
        @Getter private final long startTime;
        @Getter private final String compassIdentifier;
        @Getter private final int waypointInterval;
        /**
         * FIFO of coarse waypoints; its head is the current macro waypoint, and once it is empty
         * the target takes that role.
         */
        private final Queue<Vec3> macroWaypoints;
        /**
         * The last fine waypoints the mob reached, capped at 10, and handed to the calculator with
         * each new request.
         */
        @Getter private final List<Vec3> waypointHistory = new ArrayList<>();
        
        @Getter @Setter private Entity navigationEntity;
        @Getter @Setter private Runnable moveAction;
        /**
         * True while the mob walks back to the player instead of along the route; it also blocks
         * the periodic path refresh in onTick.
         */
        @Getter @Setter private boolean returningToPlayer;
        
        private boolean arrivalNotified;
        private long lastArrivalNotificationTime;
        
        @Getter private Vec3 currentWaypoint;
        @Getter private int visitedWaypointCount;
        
        @Getter @Setter private Vec3 lastEntityLocation;
        @Getter @Setter private int stuckCounter;
        @Getter @Setter private int advanceFailureCounter;
        /**
         * Zero means no wait is in progress; otherwise the millisecond time at which the mob was
         * frozen to wait for the player.
         */
        @Getter @Setter private long returnWaitStartTime;

        public NavigationSession(String warpName, Vec3 targetLocation, ServerLevel level, String compassIdentifier, List<Vec3> waypoints) {
            this.warpName = warpName;
            this.targetLocation = targetLocation;
            this.level = level;
            // The list is copied into a LinkedList so it can be polled even when the caller passes
            // an immutable List.of; without macro pathfinding it is just the target, so the first
            // macro waypoint is the target itself.
            this.macroWaypoints = new LinkedList<>(waypoints);
            // An empty waypoint list makes the mob head straight for the target.
            this.currentWaypoint = macroWaypoints.peek() != null ? macroWaypoints.peek() : targetLocation;
            this.startTime = System.currentTimeMillis();
            this.compassIdentifier = compassIdentifier;
            this.arrivalNotified = false;
            this.lastArrivalNotificationTime = 0;
            this.waypointInterval = WAYPOINT_INTERVAL;
            this.visitedWaypointCount = 0;
        }
        
        public Vec3 getCurrentMacroWaypoint() {
            Vec3 loc = macroWaypoints.peek();
            return loc != null ? loc : targetLocation;
        }
        
        /**
         * Drops the head and points currentWaypoint at the next one, e.g. queue [A, B] leaves B
         * current, and queue [B] leaves the queue empty and the target current.
         */
        public void advanceMacroWaypoint() {
            macroWaypoints.poll();
            Vec3 next = macroWaypoints.peek();
            if (next != null) {
                currentWaypoint = next;
            } else {
                currentWaypoint = targetLocation;
            }
        }
        
        /**
         * Counts only waypoints other than the target, and moves the old waypoint into history,
         * evicting the oldest when an 11th would make it exceed 10.
         */
        public void advanceWaypoint(Vec3 newWaypoint) {
            if (!newWaypoint.equals(targetLocation)) {
                visitedWaypointCount++;
            }
            if (currentWaypoint != null) {
                waypointHistory.add(currentWaypoint);
                if (waypointHistory.size() > 10) {
                    waypointHistory.removeFirst();
                }
            }
            this.currentWaypoint = newWaypoint;
        }
        
        /**
         * All three must hold; with the single-target list the target stays queued until
         * advanceMacroWaypoint polls it, so this is false until then even though currentWaypoint
         * already equals the target.
         */
        public boolean isCurrentWaypointFinalTarget() {
            return currentWaypoint != null && currentWaypoint.equals(targetLocation) && macroWaypoints.isEmpty();
        }

        public boolean hasNotifiedArrival() {
            return arrivalNotified;
        }

        public void markArrivalNotified() {
            this.arrivalNotified = true;
            this.lastArrivalNotificationTime = System.currentTimeMillis();
        }

        public void resetArrivalNotification() {
            this.arrivalNotified = false;
            this.lastArrivalNotificationTime = 0;
        }
    }

    public FabricWarpNavigator(FabricSWPlugin plugin) {
        this.plugin = plugin;
        this.waypointCalculator = new FabricWaypointCalculator();
        this.pathValidator = new FabricPathValidator();
        // The controller shares this calculator, so paths it builds and the waypoints computed
        // here come from one instance.
        this.entityController = new FabricEntityController(waypointCalculator);
        
        // Fabric keeps every listener added, so only the first navigator adds the tick callback;
        // one made for a later server start takes it over.
        if (active == null) ServerTickEvents.END_SERVER_TICK.register(tickServer -> active.onTick(tickServer));
        active = this;
        
        // Each navigator starts its own scheduled task at construction time.
        startPermissionCheckTask();
    }

    private void onTick(MinecraftServer server) {
        // Returning before the increment keeps tickCounter still while nobody is navigating.
        if (activeSessions.isEmpty()) return;
        int currentTick = tickCounter.incrementAndGet();

        for (Map.Entry<UUID, NavigationSession> entry : activeSessions.entrySet()) {
            UUID playerId = entry.getKey();
            NavigationSession session = entry.getValue();

            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Sessions of offline or dead players are skipped but kept; the five-minute permission
            // task ends them.
            if (player == null || !player.isAlive()) continue;

            Vec3 playerLoc = player.position();
            Vec3 targetLoc = session.getTargetLocation();
            ServerLevel targetLevel = session.getLevel();
            ServerLevel playerLevel = player.level();

            // While the player is in another dimension nothing is updated, not even the action
            // bar, but the session survives.
            if (!playerLevel.dimension().equals(targetLevel.dimension())) {
                continue;
            }

            if (session.getNavigationEntity() != null) {
                Entity entity = session.getNavigationEntity();
                // A dead guide, or one in a different dimension from the player, ends the whole
                // session, compass included.
                if (!entity.isAlive() || !entity.level().dimension().equals(playerLevel.dimension())) {
                    stopNavigation(playerId);
                    continue;
                }

                if (entity instanceof Mob mob) {
                    Vec3 entityLoc = mob.position();
                    
                    // The first sample seeds the stuck check so it compares against a real
                    // position.
                    if (session.getLastEntityLocation() == null) {
                        session.setLastEntityLocation(entityLoc);
                    }
                    
                    // AI is switched back on every tick unless the mob is returning to the player.
                    if (mob.isAlive() && !session.isReturningToPlayer()) {
                        mob.setNoAi(false);
                    }

                    // Every 10th counted tick; distances are squared, so 256 is 16 blocks, 100 is
                    // 10, 36 is 6 and 25 is 5.
                    if (currentTick % 10 == 0) {
                        double distToPlayerSq = entityLoc.distanceToSqr(playerLoc);
                        Vec3 currentTarget = session.getCurrentWaypoint(); 

                        boolean stuck = false;
                        
                        if (currentTick % 20 == 0) {
                            // 0.04 is 0.2 squared and lastEntityLocation is resampled every 10
                            // counted ticks, so this means the mob moved under 0.2 blocks since
                            // the previous sample; water and the final target are exempt.
                            if (entityLoc.distanceToSqr(session.getLastEntityLocation()) < 0.04 && 
                                !session.isCurrentWaypointFinalTarget() && !mob.isInWater()) {
                                session.setStuckCounter(session.getStuckCounter() + 1);
                                
                                // Two stuck samples in a row, taken 20 counted ticks apart,
                                // trigger the escape; any moving sample resets the count to zero.
                                if (session.getStuckCounter() >= 2) {
                                    Vec3 macroLoc = session.getCurrentMacroWaypoint();
                                    
                                    double toTargetX = macroLoc.x - entityLoc.x;
                                    double toTargetY = macroLoc.y - entityLoc.y;
                                    double toTargetZ = macroLoc.z - entityLoc.z;
                                    // Only the horizontal distance is used here; the vertical
                                    // offset feeds escapeY separately.
                                    double targetLen = Math.sqrt(toTargetX*toTargetX + toTargetZ*toTargetZ);
                                    
                                    // Push the mob toward the macro waypoint with some randomness to break free
                                    double escapeX, escapeZ;
                                    // Example: a macro waypoint 10 blocks due east gives a
                                    // direction of (1, 0), so escapeX is 0.8 plus up to ±0.3 and
                                    // escapeZ is up to ±0.3; within 0.1 blocks horizontally the
                                    // push is purely random in ±0.6.
                                    if (targetLen > 0.1) {
                                        double normX = toTargetX / targetLen;
                                        double normZ = toTargetZ / targetLen;
                                        escapeX = normX * 0.8 + (Math.random() - 0.5) * 0.6;
                                        escapeZ = normZ * 0.8 + (Math.random() - 0.5) * 0.6;
                                    } else {
                                        escapeX = (Math.random() - 0.5) * 1.2;
                                        escapeZ = (Math.random() - 0.5) * 1.2;
                                    }
                                    
                                    // The vertical push always lies between 0.3 and 1.0 upward,
                                    // e.g. a waypoint 10 blocks higher gives 2.0 clamped to 1.0,
                                    // and one 5 blocks lower gives -1.0 raised to 0.3.
                                    double escapeY = Math.clamp(toTargetY * 0.2, 0.3, 1.0);
                                    
                                    mob.setDeltaMovement(escapeX, escapeY, escapeZ);
                                    mob.getNavigation().stop();
                                    session.setStuckCounter(0);
                                    
                                    mob.setNoAi(false);
                                    session.setReturningToPlayer(false);
                                    
                                    // Queued on the server thread so the new waypoint is computed
                                    // after the push has been applied; the macro waypoint advances
                                    // first if the mob is within 6 blocks of it.
                                    server.execute(() -> {
                                        if (!mob.isAlive()) return;
                                        
                                        Vec3 currentMacro = session.getCurrentMacroWaypoint();
                                        if (mob.position().distanceToSqr(currentMacro) < 36.0) {
                                            session.advanceMacroWaypoint();
                                        }
                                        
                                        Vec3 nextWaypoint = waypointCalculator.calculate(
                                            mob.position(),
                                            session.getCurrentMacroWaypoint(),
                                            session.getWaypointInterval(),
                                            mob.getType(),
                                            session.getWaypointHistory(),
                                            mob.level() 
                                        );
                                        session.advanceWaypoint(nextWaypoint);
                                        entityController.updatePath(mob, nextWaypoint, session);
                                    });
                                    
                                    // Marking the sample as stuck skips the player-distance
                                    // handling below, so the teleport or wait does not undo the
                                    // escape.
                                    stuck = true;
                                }
                            } else {
                                session.setStuckCounter(0);
                            }
                        }
                        
                        // Every 40 counted ticks, a mob more than 6 blocks from its waypoint while
                        // within 10 of the player counts as failing to advance; three such samples
                        // in a row, e.g. at ticks 40, 80 and 120, force a fresh waypoint from its
                        // current spot.
                        if (currentTick % 40 == 0 && !session.isCurrentWaypointFinalTarget()) {
                            double distToWaypointSq = entityLoc.distanceToSqr(currentTarget);
                            if (distToWaypointSq > 36.0 && distToPlayerSq < 100.0) {
                                session.setAdvanceFailureCounter(session.getAdvanceFailureCounter() + 1);
                                if (session.getAdvanceFailureCounter() >= 3) {
                                    Vec3 newWaypoint = waypointCalculator.calculate(
                                        entityLoc,
                                        session.getCurrentMacroWaypoint(),
                                        session.getWaypointInterval(),
                                        mob.getType(),
                                        session.getWaypointHistory(),
                                        mob.level()
                                    );
                                    session.advanceWaypoint(newWaypoint);
                                    entityController.updatePath(mob, newWaypoint, session);
                                    session.setAdvanceFailureCounter(0);
                                }
                            } else {
                                session.setAdvanceFailureCounter(0);
                            }
                        }
                        
                        if (!stuck) {
                            // A mob more than 16 blocks from the player is teleported onto the
                            // player with the player's rotation, any wait or return is cancelled,
                            // and it repaths to its current waypoint.
                            if (distToPlayerSq > 256.0) {
                                mob.teleportTo(playerLevel, playerLoc.x, playerLoc.y, playerLoc.z, Set.of(), 
                                    player.getYRot(), player.getXRot(), true);
                                mob.setNoAi(false);
                                session.setReturningToPlayer(false);
                                session.setReturnWaitStartTime(0);
                                entityController.updatePath(mob, currentTarget, session);
                            } else if (distToPlayerSq > 25.0) {
                                if (session.isReturningToPlayer()) {
                                    // Already returning: the stored move is rebuilt with the
                                    // player's position captured at this sample, so the mob
                                    // follows a moving player.
                                    session.setMoveAction(() -> {
                                        PathNavigation nav = ((MobAccessor) mob).signwarpx$getNavigation();
                                        nav.moveTo(playerLoc.x, playerLoc.y, playerLoc.z, 5.0);
                                    });
                                } else {
                                    // The first sample of a wait records its start, freezes the
                                    // mob and clears any pending move.
                                    if (session.getReturnWaitStartTime() == 0) {
                                        session.setReturnWaitStartTime(System.currentTimeMillis());
                                        mob.setNoAi(true);
                                        mob.getNavigation().stop();
                                        session.setMoveAction(null);
                                    } else if (System.currentTimeMillis() - session.getReturnWaitStartTime() >= 5000) {
                                        mob.setNoAi(false);
                                        session.setReturningToPlayer(true);
                                        
                                        // A returning mob in water gets an upward velocity of 0.2
                                        // while keeping its horizontal motion.
                                        if (mob.isInWater()) {
                                            Vec3 vel = mob.getDeltaMovement();
                                            mob.setDeltaMovement(vel.x, 0.2, vel.z);
                                        }
                                        
                                        session.setMoveAction(() -> {
                                            PathNavigation nav = ((MobAccessor) mob).signwarpx$getNavigation();
                                            nav.moveTo(playerLoc.x, playerLoc.y, playerLoc.z, 5.0);
                                        });
                                    }
                                }
                            } else {
                                // With the player within 5 blocks, coming within 1 block of the
                                // current waypoint counts as reaching it.
                                if (entityLoc.distanceToSqr(currentTarget) < 1.0) { 
                                    session.setReturnWaitStartTime(0);
                                    
                                    // Reaching the final target freezes the mob there so it stays
                                    // at the warp.
                                    if (session.isCurrentWaypointFinalTarget()) {
                                        if (entityLoc.distanceToSqr(currentTarget) < 1.5 * 1.5) {
                                            mob.setNoAi(true);
                                        }
                                    } else {
                                        // The macro waypoint advances when within 6 blocks, then
                                        // the next fine waypoint is computed toward whichever
                                        // macro waypoint is now current.
                                        Vec3 macroTarget = session.getCurrentMacroWaypoint();
                                        if (entityLoc.distanceToSqr(macroTarget) < 36.0) {
                                            session.advanceMacroWaypoint();
                                        }
                                        
                                        Vec3 nextWaypoint = waypointCalculator.calculate(
                                            entityLoc,
                                            session.getCurrentMacroWaypoint(),
                                            session.getWaypointInterval(),
                                            mob.getType(),
                                            session.getWaypointHistory(),
                                            mob.level()
                                        );
                                        
                                        session.advanceWaypoint(nextWaypoint);
                                        mob.setNoAi(false);
                                        session.setReturningToPlayer(false);
                                        entityController.updatePath(mob, nextWaypoint, session);
                                    }
                                } else {
                                    // Not yet at the waypoint with the player close: any wait is
                                    // cleared, AI is resumed, and a returning mob is sent back
                                    // onto its route.
                                    session.setReturnWaitStartTime(0);
                                    mob.setNoAi(false);
                                    
                                    if (session.isReturningToPlayer()) {
                                        session.setReturningToPlayer(false);
                                        entityController.updatePath(mob, currentTarget, session);
                                    }
                                }
                            }
                        }
                        
                        // Sampled every 10 counted ticks; the stuck check compares against it.
                        session.setLastEntityLocation(entityLoc);
                    }

                    // Every 15 counted ticks, only while following the route (AI on, not
                    // returning, not waiting), the path to the current waypoint is refreshed.
                    if (!mob.isNoAi() && !session.isReturningToPlayer() && session.getReturnWaitStartTime() == 0) {
                        if (currentTick % 15 == 0) {
                            entityController.updatePath(mob, session.getCurrentWaypoint(), session);
                        }
                    }

                    // The stored move is replayed every 5 counted ticks while the mob is alive and
                    // has AI.
                    if (mob.isAlive() && !mob.isNoAi() && session.getMoveAction() != null) {
                        if (currentTick % 5 == 0) {
                             session.getMoveAction().run();
                        }
                    }
                }
            }

            // The arrival check and action bar run every 5 counted ticks, and also for sessions
            // without a guide.
            if (currentTick % 5 == 0) {
                // The cast truncates toward zero, e.g. a target 3.9 blocks higher gives 3 and one
                // 2.7 lower gives -2.
                int verticalDiff = (int) (targetLoc.y - playerLoc.y);
                double distSq = playerLoc.distanceToSqr(targetLoc);
                double totalDistance = Math.sqrt(distSq);

                // 25 is 5 squared and 56.25 is 7.5 squared: arrival is announced within 5 blocks
                // and re-armed only beyond 7.5, so a player hovering near 5 blocks does not hear
                // it repeatedly.
                double arrivalThresholdSq = 25.0;
                double resetThresholdSq = 56.25;

                if (distSq <= arrivalThresholdSq && !session.hasNotifiedArrival()) {
                    session.markArrivalNotified();
                    playArrivalSound(player);
                    sendMessage(player, "navigation_arrival_nearby", 
                        "{warp-name}", session.getWarpName(),
                        "{distance}", String.valueOf((int) totalDistance));
                }

                if (distSq > resetThresholdSq && session.hasNotifiedArrival()) {
                    session.resetArrivalNotification();
                }

                String directionIndicator;
                String verticalInfo;

                // More than 2 blocks of difference picks up or down, e.g. 3 gives "+3 above" and
                // -3 gives "3 below"; -2 through 2 count as level.
                if (verticalDiff > 2) {
                    directionIndicator = plugin.getPluginConfig().getString("messages.navigation_direction_up", "<green>↑</green>");
                    verticalInfo = plugin.getPluginConfig().getString("messages.navigation_vertical_above", "<yellow>+{blocks} above</yellow>")
                            .replace("{blocks}", String.valueOf(verticalDiff));
                } else if (verticalDiff < -2) {
                    directionIndicator = plugin.getPluginConfig().getString("messages.navigation_direction_down", "<red>↓</red>");
                    verticalInfo = plugin.getPluginConfig().getString("messages.navigation_vertical_below", "<yellow>{blocks} below</yellow>")
                            .replace("{blocks}", String.valueOf(Math.abs(verticalDiff)));
                } else {
                    directionIndicator = plugin.getPluginConfig().getString("messages.navigation_direction_level", "<aqua>◆</aqua>");
                    verticalInfo = plugin.getPluginConfig().getString("messages.navigation_vertical_same", "<aqua>Same level</aqua>");
                }

                String actionBarFormat;
                if (totalDistance <= ARRIVAL_DISTANCE) {
                    actionBarFormat = plugin.getPluginConfig().getString("messages.navigation_actionbar_arrived", 
                        "<green>✓</green> <white>{warp-name}</white> <gray>|</gray> <green>Arrived!</green> <yellow>{distance}m</yellow>");
                } else {
                    actionBarFormat = plugin.getPluginConfig().getString("messages.navigation_actionbar",
                        "{direction} <white>{warp-name}</white> <gray>|</gray> <yellow>{distance}m</yellow> {vertical}");
                }

                // Only the warp name is tag-escaped; the direction and vertical pieces come
                // straight from config with their tags intact.
                String actionBarMessage = actionBarFormat
                    .replace("{direction}", directionIndicator)
                    .replace("{warp-name}", MessageUtils.escapeTags(session.getWarpName()))
                    .replace("{distance}", String.valueOf((int) totalDistance))
                    .replace("{vertical}", verticalInfo);

                // The true flag sends it to the action bar instead of chat.
                player.sendSystemMessage(msg(actionBarMessage), true);
            }
        }
    }

    /**
     * This runs first right away, then every 5 minutes, off the server thread. Messages and the
     * ending of sessions go through server.execute. Operators are never revoked. Missing players
     * and removed warps end the session.
     */
    private void startPermissionCheckTask() {
        asyncScheduler.scheduleAtFixedRate(() -> {
            for (Map.Entry<UUID, NavigationSession> entry : activeSessions.entrySet()) {
                UUID playerId = entry.getKey();
                NavigationSession session = entry.getValue();

                // The player is looked up by UUID on each run because a stored reference could
                // have gone stale.
                ServerPlayer player = server != null ? server.getPlayerList().getPlayer(playerId) : null;
                if (player == null || !player.isAlive()) {
                    server.execute(() -> stopNavigation(playerId));
                    continue;
                }

                // Warps are looked up by name on this thread, so a renamed or deleted warp ends
                // the session.
                Warp warp = WarpRepository.getByName(session.getWarpName());
                if (warp == null) {
                    server.execute(() -> {
                        sendMessage(player, "navigation_warp_removed");
                        stopNavigation(playerId);
                    });
                    continue;
                }

                // Operators skip the permission test entirely.
                boolean isOp = player.level().getServer().getPlayerList().isOp(player.nameAndId());
                if (isOp) {
                    continue;
                }

                // Only the permission loss is reported to the player; the player and session end
                // together on the server thread.
                if (warp.cannotUseWarp(playerId.toString())) {
                    server.execute(() -> {
                        sendMessage(player, "navigation_permission_lost");
                        stopNavigation(playerId);
                    });
                }
            }
        }, 0L, PERMISSION_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Resolution order: configured name, then ALLAY if the name matches no registered type, ALLAY
     * if the type is in the blocked set, and ALLAY if its base class is not a Mob.
     */
    private EntityType<?> getNavigationEntityType(ServerLevel level) {
        String typeStr = plugin.getPluginConfig().getString("navigation.entity.type", "ALLAY");
        EntityType<?> selectedType = parseEntityType(typeStr);
        if (selectedType == null) selectedType = EntityType.ALLAY;

        if (UNSUPPORTED_ENTITY_TYPES.contains(selectedType)) {
            LOGGER.warn("EntityType {} is blacklisted due to incompatible AI. Falling back to ALLAY.", selectedType);
            return EntityType.ALLAY;
        }

        // Only Mob subclasses have the PathNavigation that onTick and initializeMob use.
        if (!Mob.class.isAssignableFrom(selectedType.getBaseClass())) {
             LOGGER.warn("EntityType {} does not support pathfinding. Falling back to ALLAY.", selectedType);
             return EntityType.ALLAY;
        }

        return selectedType;
    }

    /**
     * Trims, uppercases and strips spaces and underscores before comparing with each registry path
     * stripped the same way, so "Iron Golem", "iron_golem" and "IRONGOLEM" all match iron_golem;
     * the namespace is ignored and the first match wins.
     */
    private EntityType<?> parseEntityType(String input) {
        if (input == null || input.trim().isEmpty()) return null;
        String normalizedInput = input.trim().toUpperCase(Locale.ROOT).replace(" ", "").replace("_", "");

        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String typeName = EntityType.getKey(type).getPath().toUpperCase(Locale.ROOT).replace("_", "");
            if (typeName.equals(normalizedInput)) {
                return type;
            }
        }
        return null;
    }

    public void startNavigation(ServerPlayer player, String warpName) {
        final UUID playerUUID = player.getUUID();

        // The old session's compass is removed before the hand check, so a player holding the
        // previous navigation compass can start a new one.
        if (isNavigating(player)) {
            NavigationSession session = activeSessions.remove(playerUUID);
            FabricNavigationEventHandler.getInstance().stopNavigating(player);
            if (session != null) {
                cleanupNavigationSilently(player, session);
            }
        }

        ItemStack mainHand = player.getMainHandItem();
        if (!mainHand.isEmpty()) {
            sendMessage(player, "navigation_hand_not_empty");
            return;
        }

        // The repository lookup runs on the common pool; everything after it is queued back onto
        // the server thread.
        CompletableFuture.runAsync(() -> {
            Warp warp = WarpRepository.getByName(warpName);
            
            server.execute(() -> {
                // The player is fetched again by UUID because they may have left or died during
                // the lookup.
                ServerPlayer currentPlayer = server.getPlayerList().getPlayer(playerUUID);
                if (currentPlayer == null || !currentPlayer.isAlive()) return;

                if (warp == null) {
                    sendMessage(currentPlayer, "warp_not_found");
                    return;
                }

                // Use is allowed for operators, or when default-permission-group is exactly
                // "Admin", or when cannotUseWarp returns false.
                if (!currentPlayer.level().getServer().getPlayerList().isOp(currentPlayer.nameAndId()) &&
                        !"Admin".equals(plugin.getPluginConfig().getString("default-permission-group", "")) &&
                        warp.cannotUseWarp(playerUUID.toString())) {
                    sendMessage(currentPlayer, "private_warp");
                    return;
                }

                SWLocation targetLocation = warp.location();
                // The dimension identifier string must equal the warp's stored world name exactly.
                String currentWorldName = currentPlayer.level().dimension().identifier().toString();
                String targetWorldName = targetLocation.worldName();

                if (!currentWorldName.equals(targetWorldName)) {
                    String targetWorldDisplay = getWorldDisplayName(targetLocation.worldName());
                    String currentWorldDisplay = getWorldDisplayName(currentWorldName);
                    sendMessage(currentPlayer, "navigation_different_world",
                            "{warp-name}", warpName,
                            "{target-world}", targetWorldDisplay,
                            "{current-world}", currentWorldDisplay);
                    return;
                }

                // Flags are compared as strings; the compass defaults on and the guide defaults
                // off, and with both off navigation is refused.
                boolean compassEnabled = "true".equals(plugin.getPluginConfig().getString("navigation.compass.enabled", "true"));
                boolean entityEnabled = "true".equals(plugin.getPluginConfig().getString("navigation.entity.enabled", "false"));

                if (!compassEnabled && !entityEnabled) {
                    sendMessage(currentPlayer, "navigation_not_available");
                    return;
                }

                ItemStack currentMainHand = currentPlayer.getMainHandItem();
                if (!currentMainHand.isEmpty()) {
                    sendMessage(currentPlayer, "navigation_hand_not_empty");
                    return;
                }

                String compassIdentifier = plugin.getPluginConfig().getString("messages.navigation_compass_identifier", "Navigation:");
                String worldDisplayName = getWorldDisplayName(targetLocation.worldName());

                // Off by default; without it the route is just the target.
                boolean useMacro = "true".equals(plugin.getPluginConfig().getString("navigation.experimental.macro-astar.enabled", "false"));
                Vec3 targetVec = new Vec3(targetLocation.x(), targetLocation.y(), targetLocation.z());
                
                if (useMacro) {
                    // The path search runs asynchronously, and its result is handled on the server
                    // thread.
                    new FabricMacroPathfinder().findPathAsync(
                        new Vec3(currentPlayer.getX(), currentPlayer.getY(), currentPlayer.getZ()),
                        targetVec, currentPlayer.level()
                    ).thenAccept(waypoints -> {
                        server.execute(() -> {
                            // The hand may have been filled while the path was searched.
                            if (!currentPlayer.getMainHandItem().isEmpty()) {
                                sendMessage(currentPlayer, "navigation_hand_not_empty");
                                return;
                            }
                            // The raw waypoints are validated against the player's current level
                            // before the session is built.
                            List<Vec3> validatedPath = pathValidator.validate(waypoints, currentPlayer.level());
                            setupSession(currentPlayer, playerUUID, warpName, targetVec, currentPlayer.level(), worldDisplayName, compassIdentifier, compassEnabled, entityEnabled, validatedPath);
                        });
                    });
                } else {
                    setupSession(currentPlayer, playerUUID, warpName, targetVec, currentPlayer.level(), worldDisplayName, compassIdentifier, compassEnabled, entityEnabled, List.of(targetVec));
                }
            });
        });
    }

    /**
     * Callers have already checked that the main hand is empty, so the compass overwrites nothing;
     * the guide spawns at the player's position.
     */
    private void setupSession(ServerPlayer currentPlayer, UUID playerUUID, String warpName, Vec3 targetLocation, ServerLevel level, String worldDisplayName, String compassIdentifier, boolean compassEnabled, boolean entityEnabled, List<Vec3> waypoints) {
        if (!currentPlayer.isAlive()) return;

        NavigationSession session = new NavigationSession(warpName, targetLocation, level, compassIdentifier, waypoints);

        if (compassEnabled) {
            ItemStack compass = createNavigationCompass(warpName, targetLocation, level, worldDisplayName);
            currentPlayer.setItemInHand(InteractionHand.MAIN_HAND, compass);
        }

        if (entityEnabled) {
            EntityType<?> entityType = getNavigationEntityType(level);
            // If creation returns null the session has no guide and onTick only drives the action
            // bar.
            Entity entity = entityType.create(level, EntitySpawnReason.LOAD);
            if (entity != null) {
                entity.setPos(currentPlayer.position().x, currentPlayer.position().y, currentPlayer.position().z);
                level.addFreshEntity(entity);
            }

            // Only a Mob is set up and sent toward the first macro waypoint.
            if (entity instanceof Mob mob) {
                initializeMob(mob);
                entityController.updatePath(mob, session.getCurrentMacroWaypoint(), session);
            }

            session.setNavigationEntity(entity);
        }

        // Any session stored for this player since startNavigation began is cleaned up first, so a
        // player holds at most one compass and one guide.
        NavigationSession existingSession = activeSessions.remove(playerUUID);
        if (existingSession != null) {
            cleanupNavigationSilently(currentPlayer, existingSession);
        }
        activeSessions.put(playerUUID, session);
        FabricNavigationEventHandler.getInstance().startNavigating(currentPlayer);

        double distanceSq = currentPlayer.position().distanceToSqr(targetLocation);
        // The distance in the start message is truncated to whole blocks.
        int intDist = (int) Math.sqrt(distanceSq);

        sendMessage(currentPlayer, "navigation_started",
                "{warp-name}", warpName,
                "{world}", worldDisplayName,
                "{x}", String.valueOf((int) Math.floor(targetLocation.x)),
                "{y}", String.valueOf((int) Math.floor(targetLocation.y)),
                "{z}", String.valueOf((int) Math.floor(targetLocation.z)),
                "{distance}", String.valueOf(intDist));
    }

    /**
     * Builds a plain compass whose name and three lore lines come from config; the target appears
     * only in the text and the lore.
     */
    private ItemStack createNavigationCompass(String warpName, Vec3 targetLocation, ServerLevel level, String worldDisplayName) {
        ItemStack compass = new ItemStack(Items.COMPASS);

        String compassName = plugin.getPluginConfig().getString("messages.navigation_compass_name", "<yellow>Navigation: <aqua>{warp-name}</aqua></yellow>");
        compassName = compassName.replace("{warp-name}", MessageUtils.escapeTags(warpName));
        compass.set(DataComponents.ITEM_NAME, msg(compassName));

        String lore1 = plugin.getPluginConfig().getString("messages.navigation_compass_lore_world", "<gray>World: {world}</gray>")
                .replace("{world}", worldDisplayName);
        String lore2 = plugin.getPluginConfig().getString("messages.navigation_compass_lore_coords", "<gray>Coordinates: {x}, {y}, {z}</gray>")
                .replace("{x}", String.valueOf((int) Math.floor(targetLocation.x)))
                .replace("{y}", String.valueOf((int) Math.floor(targetLocation.y)))
                .replace("{z}", String.valueOf((int) Math.floor(targetLocation.z)));
        String lore3 = plugin.getPluginConfig().getString("messages.navigation_compass_lore_warning", "<red>Do not drop this compass</red>");

        List<Component> lore = List.of(msg(lore1), msg(lore2), msg(lore3));
        compass.set(DataComponents.LORE, new ItemLore(lore));

        // The glint is forced on so the compass looks enchanted.
        compass.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        return compass;
    }

    /**
     * Returns quietly when there is no session. The compass is only removed when the player is
     * online and alive; the guide is removed either way.
     */
    public void stopNavigation(UUID playerId) {
        NavigationSession session = activeSessions.remove(playerId);
        if (session != null) {
            ServerPlayer player = server != null ? server.getPlayerList().getPlayer(playerId) : null;
            if (player != null) {
                FabricNavigationEventHandler.getInstance().stopNavigating(player);
                if (player.isAlive()) {
                    cleanupNavigationSilently(player, session);
                }
            }
            if (session.getNavigationEntity() != null && session.getNavigationEntity().isAlive()) {
                session.getNavigationEntity().remove(Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /**
     * Unlike the UUID overload this tells the player, and it returns whether a session existed.
     */
    public boolean stopNavigation(ServerPlayer player) {
        NavigationSession session = activeSessions.remove(player.getUUID());
        if (session != null) {
            FabricNavigationEventHandler.getInstance().stopNavigating(player);
            cleanupNavigationSilently(player, session);
            sendMessage(player, "navigation_stopped");
            return true;
        }
        return false;
    }

    /**
     * The compass and the guide are removed without any message to the player.
     */
    private void cleanupNavigationSilently(ServerPlayer player, NavigationSession session) {
        removeNavigationCompass(player, session.getCompassIdentifier());

        if (session.getNavigationEntity() != null && session.getNavigationEntity().isAlive()) {
            session.getNavigationEntity().remove(Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Only the first matching slot is cleared, scanning every inventory slot in order.
     */
    private void removeNavigationCompass(ServerPlayer player, String identifier) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (ItemUtils.isNavigationCompass(item, identifier)) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    public boolean isNavigating(ServerPlayer player) {
        return activeSessions.containsKey(player.getUUID());
    }

    public NavigationSession getNavigationSession(ServerPlayer player) {
        return activeSessions.get(player.getUUID());
    }

    /**
     * Stopping the scheduler prevents further permission runs; each removal is caught separately
     * so one failure does not stop the rest, and clearing the map makes onTick return early.
     */
    public void shutdown() {
        asyncScheduler.shutdown();
        for (Map.Entry<UUID, NavigationSession> entry : activeSessions.entrySet()) {
            NavigationSession session = entry.getValue();

            if (session.getNavigationEntity() != null && session.getNavigationEntity().isAlive()) {
                try {
                    session.getNavigationEntity().remove(Entity.RemovalReason.DISCARDED);
                } catch (Exception e) {
                    LOGGER.warn("Failed to remove navigation entity during shutdown: {}", e.getMessage());
                }
            }

            ServerPlayer player = server != null ? server.getPlayerList().getPlayer(entry.getKey()) : null;
            if (player != null && player.isAlive()) {
                try {
                    removeNavigationCompass(player, session.getCompassIdentifier());
                } catch (Exception e) {
                    LOGGER.warn("Failed to cleanup player navigation items during shutdown: {}", e.getMessage());
                }
            }
        }
        activeSessions.clear();
    }

    private Component msg(String miniMessageText) {
        return MessageUtils.toNativeComponent(MessageUtils.parseMessage(miniMessageText));
    }

    /**
     * Replacements come in key, value pairs; an odd trailing key is ignored, e.g. three strings
     * give one pass with i = 0; a missing key yields a red "Message not found" line.
     */
    private void sendMessage(ServerPlayer player, String messageKey, String... replacements) {
        String message = plugin.getPluginConfig().getString("messages." + messageKey, "<red>Message not found: " + messageKey + "</red>");
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        player.sendSystemMessage(msg(message));
    }

    /**
     * A null name gives "Unknown World", and a missing or empty config entry falls back to the raw
     * world name.
     */
    private String getWorldDisplayName(String worldName) {
        if (worldName == null) return "Unknown World";
        String displayName = plugin.getPluginConfig().getString("world-display-names." + worldName, "");
        return displayName.isEmpty() ? worldName : displayName;
    }

    /**
     * One bell note plays at pitch 1.2 now and a second at 1.5 runs later on the server thread;
     * any exception is logged instead of thrown.
     */
    private void playArrivalSound(ServerPlayer player) {
        try {
            SoundEvent sound = SoundEvents.NOTE_BLOCK_BELL.value();
            player.playNotifySound(sound, SoundSource.PLAYERS, 1.0f, 1.2f);

            server.execute(() -> {
                if (player.isAlive()) player.playNotifySound(sound, SoundSource.PLAYERS, 1.0f, 1.5f);
            });
        } catch (Exception e) {
            LOGGER.warn("Failed to play arrival sound: {}", e.getMessage());
        }
    }

    /**
     * The guide cannot be hurt, glows, and has AI on; its node evaluator, reached through mixin
     * accessors, is allowed to float and open doors.
     */
    private void initializeMob(Mob mob) {
        mob.setInvulnerable(true);
        mob.setGlowingTag(true);
        mob.setNoAi(false);

        PathNavigation nav = ((MobAccessor) mob).signwarpx$getNavigation();
        ((PathNavigationAccessor) nav).signwarpx$getNodeEvaluator().setCanFloat(true);
        ((PathNavigationAccessor) nav).signwarpx$getNodeEvaluator().setCanOpenDoors(true);
    }


}
