/*
 * Runs the teleport that follows a click on a warp sign. It looks up the warp off the server
 * thread, then checks permissions, cooldown, boat riding and an optional confirmation on the
 * server thread. It then charges a held-item cost, registers a delayed cancellable task, and
 * finally moves the player with any leashed mobs, their vehicle and a nearby boat to a safe spot
 * at the warp. The item cost sits in `pendingItemCosts` until it is refunded. A pending return
 * record is stored before the countdown and made active only after arrival, which opens a short
 * window in which clicking the destination sign sends the player back. Moving or disconnecting
 * cancels a countdown through the shared `TeleportUtils` task registry, and both refund the cost.
 */
package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.data.TeleportHistory;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.CooldownUtils;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.PermissionType;
import com.zenviria.util.core.SchedulingUtils;
import com.zenviria.util.minecraft.LuckPermsUtils;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.TeleportUtils;
import com.zenviria.util.minecraft.WarpPermissionUtils;
import com.zenviria.util.minecraft.WorldUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class FabricTeleportEventHandler {

    private final FabricSWPlugin plugin;
    private final FabricTeleportEffects teleportEffects;
    @Getter
    private final FabricTeleportConfirmationManager confirmationManager;
    @Getter
    private final FabricTeleportReturnManager returnManager;
    /**
     * Kept so the return-available message can show the same window length given to the return
     * manager.
     */
    private final int returnWindowSeconds;
    /**
     * Item count taken from each player for their current teleport. An entry is written only when
     * the cost is above zero and is removed by `returnPendingItems`. A successful teleport leaves
     * the entry in place, so a later return can refund it, and the next paid teleport overwrites
     * it.
     */
    private final Map<UUID, Integer> pendingItemCosts = new ConcurrentHashMap<>();

    public FabricTeleportEventHandler(FabricSWPlugin plugin, FabricTeleportEffects teleportEffects) {
        this.plugin = plugin;
        this.teleportEffects = teleportEffects;
        // Config values below 1 are raised to 1, so a timeout of 0 or -5 becomes 1 second. The
        // same rule applies to the return window below.
        int confirmationTimeout = Math.max(1, plugin.getConfig().getInt("teleport-confirmation.timeout", 10));
        this.confirmationManager = new FabricTeleportConfirmationManager(plugin, confirmationTimeout);
        this.returnWindowSeconds = Math.max(1, plugin.getConfig().getInt("teleport-return.window-seconds", 5));
        this.returnManager = new FabricTeleportReturnManager(returnWindowSeconds);
    }

    /**
     * The warp lookup runs through `runAsync`, and every check and the teleport itself are handed
     * back to the server's executor. The checks run in a fixed order and stop at the first
     * failure: warp exists, warp access, cooldown, USE permission, no countdown already
     * registered, not riding a boat. With confirmation enabled, a false result from
     * `checkAndConfirm` only sends the prompt. A true result lets the teleport start with
     * `isConfirmed` set, which can cancel the delay.
     */
    public void handleSignClickTeleport(ServerPlayer player, String warpName) {
        UUID playerId = player.getUUID();
        SchedulingUtils.runAsync(() -> {
            Warp warp = WarpRepository.getByName(warpName);
            // `warp` is read inside this lambda, so the lookup result crosses from the async task
            // to the server thread without shared state.
            player.level().getServer().execute(() -> {
                if (warp == null) {
                    MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.warp_not_found");
                    return;
                }
                if (WarpPermissionUtils.cannotUseWarp(player, plugin.getPluginConfig(), warp)) {
                    return;
                }
                if (!CooldownUtils.checkCooldown(player, plugin.getPluginConfig())) {
                    return;
                }
                if (PermissionUtils.lacksPermission(player, plugin.getPluginConfig(), PermissionType.USE)) {
                    return;
                }
                // A second click during a running countdown is ignored silently, so two tasks
                // never race for the same player.
                if (TeleportUtils.hasTeleportTask(playerId)) {
                    return;
                }
                if (player.getVehicle() instanceof Boat) {
                    MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.cannot_teleport_on_boat");
                    return;
                }

                boolean confirmationEnabled = plugin.getConfig().getBoolean("teleport-confirmation.enabled", false);
                boolean isConfirmed = false;
                
                if (confirmationEnabled) {
                    if (!confirmationManager.checkAndConfirm(playerId, warpName, player)) {
                        sendConfirmationPrompt(player, warp);
                        return;
                    }
                    isConfirmed = true;
                }

                startTeleport(player, warp, isConfirmed);
            });
        });
    }

    /**
     * Builds two messages: the prompt with the warp name and timeout, then the destination world
     * and block coordinates.
     */
    private void sendConfirmationPrompt(ServerPlayer player, Warp warp) {
        int timeout = confirmationManager.getConfirmationTimeoutSeconds();
        MinecraftServer server = player.level().getServer();
        String worldName;
        // Only a null level lookup turns the world into "Unknown". An existing level is shown
        // under its configured display name.
        ServerLevel targetWorld = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(warp.location().worldName())));
        if (targetWorld == null) {
            worldName = "Unknown";
        } else {
            worldName = WorldUtils.getDisplayWorldName(plugin.getPluginConfig(), warp.location().worldName());
        }

        Map<String, String> placeholders = Map.of(
            "{warp-name}", warp.getName(),
            "{timeout}", String.valueOf(timeout)
        );

        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-confirm-prompt", placeholders);

        // Coordinates are rounded down to the sign's block; for example, -3.5 is shown as -4.
        Map<String, String> infoPlaceholders = Map.of(
            "{world}", worldName,
            "{x}", String.valueOf((int) Math.floor(warp.location().x())),
            "{y}", String.valueOf((int) Math.floor(warp.location().y())),
            "{z}", String.valueOf((int) Math.floor(warp.location().z()))
        );

        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-confirm-info", infoPlaceholders);
    }

    /**
     * Runs the final gate checks on the server thread before anything is charged. Private warps
     * are checked again, then the cross-dimension rule, and only after those does the item cost
     * get paid. Cost is taken before the countdown, so every later failure path has to call
     * `returnPendingItems`.
     */
    private void startTeleport(ServerPlayer player, Warp warp, boolean isConfirmed) {
        if (warp == null) {
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.warp_not_found");
            return;
        }

        if (warp.isPrivate()) {
            if (WarpPermissionUtils.cannotUseWarp(player, plugin.getPluginConfig(), warp)) {
                return;
            }
        }

        MinecraftServer server = player.level().getServer();
        ServerLevel targetWorld = resolveWorld(server, warp.location().worldName());
        // Ops and admins are passed as the bypass flag to the cross-dimension check.
        boolean hasCrossDimensionBypass = PermissionUtils.isOpOrAdmin(player);
        
        if (!WorldUtils.canCrossDimensionTeleport(plugin.getPluginConfig(), player.level(), targetWorld, hasCrossDimensionBypass)) {
            // A null target world and a forbidden dimension change fail the same check, so they
            // are told apart here to pick the message.
            if (targetWorld == null) {
                MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.warp_world_not_found");
            } else {
                String targetWorldName = WorldUtils.getDisplayWorldName(plugin.getPluginConfig(), warp.location().worldName());
                Map<String, String> placeholders = Map.of(
                    "{target-world}", targetWorldName
                );
                MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.cross_dimension_disabled", placeholders);
            }
            return;
        }

        if (!checkAndConsumeUseItem(player)) {
            return;
        }

        int teleportDelay = LuckPermsUtils.getTeleportDelay(player, plugin.getPluginConfig());

        // The delay is skipped only when both the click was a confirmed second click and
        // `skip-delay-on-confirm` is true. Otherwise the permission-based delay stands.
        if (isConfirmed && plugin.getConfig().getBoolean("teleport-confirmation.skip-delay-on-confirm", false)) {
            teleportDelay = 0;
        }

        Map<String, String> placeholders = Map.of(
            "{warp-name}", warp.getName(),
            "{time}", String.valueOf(teleportDelay)
        );
        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport", placeholders);

        // The effects are told the delay, so a 3-second delay gives a 3-second effect run that
        // `cancel` or `complete` later ends.
        teleportEffects.start(player, teleportDelay);

        // The return origin is taken here, at the click position before the countdown, not where
        // the player stands when the task fires.
        recordPendingReturn(player, warp);

        // Leashed mobs, the vehicle and the nearby boat are captured now, at the start of the
        // countdown. Mobs leashed during the delay are not brought along.
        LeashCollectResult leashResult = collectLeashedEntities(player);
        if (leashResult.depthExceeded()) {
            // The default of 5 matches the one used while collecting, so the message reports the
            // same limit that stopped the search.
            int maxDepth = plugin.getPluginConfig().getInt("max-leash-depth", 5);
            int totalEntities = leashResult.entities().size();
            
            Map<String, String> depthPlaceholders = Map.of(
                "{max-depth}", String.valueOf(maxDepth),
                "{total-entities}", String.valueOf(totalEntities)
            );
            
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), 
                "messages.leash_depth_exceeded", depthPlaceholders);
        }

        LeashTeleportContext ctx = new LeashTeleportContext(
            player.getVehicle(),
            findNearestBoatWithPassengers(player, player.getVehicle()),
            leashResult.entities()
        );

        scheduleTeleportTask(player, warp, teleportDelay, ctx);
    }

    /**
     * Walks leash chains twice, starting from the player and then from the player's living
     * vehicle. Both walks share one `visited` set and one result list, so a mob reachable from
     * both is collected once. The one-element array lets recursive calls raise the depth flag for
     * the caller.
     */
    private LeashCollectResult collectLeashedEntities(ServerPlayer player) {
        List<LivingEntity> leashed = new ArrayList<>();
        int maxDepth = plugin.getPluginConfig().getInt("max-leash-depth", 5);
        Set<Entity> visited = new HashSet<>();
        
        boolean[] depthExceeded = {false};
        
        collectLeashRecursive(player, leashed, visited, 0, maxDepth, depthExceeded);
        
        if (player.getVehicle() instanceof LivingEntity vehicle) {
            collectLeashRecursive(vehicle, leashed, visited, 0, maxDepth, depthExceeded);
        }
        
        return new LeashCollectResult(leashed, depthExceeded[0]);
    }
    
    /**
     * Depth-first search over mobs within 14 blocks of `holder`'s bounding box whose leash holder
     * is `holder`. Each mob found is added before recursing on it, so it is carried along even if
     * its own scan stops at the depth limit. Holders are scanned at depths 0 through `maxDepth`.
     * With `maxDepth` 5, any mob found while scanning at depth 5 triggers a call at depth 6, which
     * sets the flag and returns.
     */
    private void collectLeashRecursive(Entity holder, List<LivingEntity> leashed, 
                                       Set<Entity> visited, int depth, int maxDepth, boolean[] depthExceeded) {
        if (depth > maxDepth) {
            depthExceeded[0] = true;
            return;
        }
        
        // `visited` stops cycles such as two mobs leashed to each other from recursing forever.
        if (visited.contains(holder)) {
            return;
        }
        visited.add(holder);
        
        var box = holder.getBoundingBox().inflate(14.0);
        for (var nearby : holder.level().getEntitiesOfClass(Mob.class, box)) {
            if (nearby.isLeashed() && nearby.getLeashHolder().equals(holder) && !leashed.contains(nearby)) {
                leashed.add(nearby);
                collectLeashRecursive(nearby, leashed, visited, depth + 1, maxDepth, depthExceeded);
            }
        }
    }

    /**
     * Returns the boat the player rides. Otherwise it returns the closest boat within 5 blocks
     * that carries at least one non-player passenger, compared by squared distance, or null when
     * none qualifies.
     */
    private Boat findNearestBoatWithPassengers(ServerPlayer player, Entity playerVehicle) {
        if (playerVehicle instanceof Boat) {
            return (Boat) playerVehicle;
        } else {
            var level = player.level();
            var box = player.getBoundingBox().inflate(5.0);
            Boat nearestBoat = null;
            double minDist = Double.MAX_VALUE;
            for (var e : level.getEntitiesOfClass(Boat.class, box)) {
                boolean qualifies = false;
                if (e.getPassengers().stream().anyMatch(p -> !(p instanceof ServerPlayer))) qualifies = true;
                if (playerVehicle != null && playerVehicle.equals(e)) qualifies = true;
                if (qualifies) {
                    double d = player.distanceToSqr(e);
                    if (d < minDist) {
                        minDist = d;
                        nearestBoat = e;
                    }
                }
            }
            return nearestBoat;
        }
    }

    /**
     * The task is registered under the player's UUID before the timer is scheduled, so a move or
     * disconnect during the countdown can find and cancel it. When the timer fires, a cancelled
     * task does nothing. A live task runs and is then unregistered. The delay is seconds times
     * 1000, so a 3-second delay passes 3000.
     */
    private void scheduleTeleportTask(ServerPlayer player, Warp warp, 
                                     int delay, LeashTeleportContext ctx) {
        final UUID playerUUID = player.getUUID();

        TeleportUtils.CancellableTask teleportTask = new TeleportUtils.CancellableTask(
            () -> executeTeleport(player, warp, ctx));

        TeleportUtils.addTeleportTask(playerUUID, teleportTask);

        SchedulingUtils.runTaskLater(() -> {
            if (!teleportTask.isCancelled()) {
                teleportTask.run();
                TeleportUtils.removeTeleportTask(playerUUID);
            }
        }, delay * 1000L);
    }

    /**
     * Turns the warp into a world location. A null result takes the same cleanup path as a failed
     * safe-spot search: stop effects, refund, message, unregister the task, clear return records.
     */
    private void executeTeleport(ServerPlayer player, Warp warp,
                                LeashTeleportContext ctx) {
        final UUID playerUUID = player.getUUID();
        MinecraftServer server = player.level().getServer();

        SWLocation warpLoc = warp.location();

        TeleportUtils.FabricLocation targetFabricLoc = TeleportUtils.toFabricLocation(warpLoc);
        if (targetFabricLoc == null) {
            teleportEffects.cancel(player);
            returnPendingItems(player);
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.warp_world_not_found");
            TeleportUtils.removeTeleportTask(playerUUID);
            returnManager.clearAll(playerUUID);
            return;
        }

        ServerLevel targetWorld = targetFabricLoc.level();

        // Load the destination chunk before looking for a safe spot
        int chunkX = (int) Math.floor(targetFabricLoc.pos().x) >> 4;
        int chunkZ = (int) Math.floor(targetFabricLoc.pos().z) >> 4;
        targetWorld.getChunk(chunkX, chunkZ);

        // The safe-spot search is queued on the server's executor. Success goes to
        // `performTeleport`, and failure undoes the cost and the pending state.
        server.execute(() -> {
            TeleportUtils.getCachedSafeLocation(playerUUID, targetFabricLoc, plugin,
                safeLoc -> performTeleport(player, warp, safeLoc, playerUUID, ctx),
                err -> {
                    teleportEffects.cancel(player);
                    returnPendingItems(player);
                    MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-failed-no-safe-location");
                    TeleportUtils.removeTeleportTask(playerUUID);
                    returnManager.clearAll(playerUUID);
                });
        });
    }

    /**
     * The order matters. Leashes are detached first. The mobs move, then the player, then the
     * vehicle, then the boat with its passengers. Leashes are reattached afterwards. Every entity
     * is placed at the same target position and rotation.
     */
    private void performTeleport(ServerPlayer player, Warp warp, TeleportUtils.FabricLocation targetLocation,
                                 UUID playerUUID, LeashTeleportContext ctx) {
        // Both world names are read before the player moves, since `player.level()` reports the
        // new world afterwards.
        String fromWorldName = player.level().dimension().identifier().toString();
        String toWorldName = targetLocation.level().dimension().identifier().toString();

        targetLocation = TeleportUtils.applyLookAtSign(targetLocation, TeleportUtils.toFabricLocation(warp.location()));

        ServerLevel targetLevel = targetLocation.level();
        Vec3 targetPos = targetLocation.pos();
        float yaw = targetLocation.yaw();
        float pitch = targetLocation.pitch();

        Set<Relative> noRelatives = Set.of();

        List<LeashEntry> leashEntries = new ArrayList<>();
        // Defaults to true. When disabled, no leash entries are recorded, and mobs still move but
        // are not reattached.
        boolean preserveLeash = plugin.getPluginConfig().getBoolean("preserve-leash-connections", true);
        
        if (preserveLeash && !ctx.leashedEntities().isEmpty()) {
            for (var le : ctx.leashedEntities()) {
                if (le instanceof Mob mob && mob.isLeashed()) {
                    Entity holder = mob.getLeashHolder();
                    leashEntries.add(new LeashEntry(mob, holder));
                    // Each mob is unleashed before moving, and its holder is kept in a
                    // `LeashEntry` so the link can be rebuilt at the destination.
                    mob.setLeashedTo(null, false);
                }
            }
        }

        for (var le : ctx.leashedEntities()) {
            // Only entities still in a server level are moved. The list was captured at countdown
            // start, so some may have changed state since.
            if (le.level() instanceof ServerLevel) {
                le.teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, noRelatives, yaw, pitch, false);
            }
        }

        player.teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, noRelatives, yaw, pitch, false);

        if (ctx.playerVehicle() != null && ctx.playerVehicle().isAlive()) {
            if (ctx.playerVehicle().level() instanceof ServerLevel) {
                ctx.playerVehicle().teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, noRelatives, yaw, pitch, false);
            }
        }

        if (ctx.nearestBoat() != null && ctx.nearestBoat().isAlive()) {
            teleportBoat(ctx.nearestBoat(), targetLevel, targetPos, yaw, pitch, noRelatives);
        }

        // A leash is rebuilt only when mob and holder are both alive, in the same level and at
        // most 10 blocks apart (100 is 10 squared). At 9 blocks (81) the leash is restored. At 11
        // blocks (121) a holding player gets the distance message instead. Exceptions from
        // reattaching are swallowed so one bad leash does not stop the rest of the arrival.
        for (LeashEntry entry : leashEntries) {
            var mob = entry.entity();
            if (mob.isAlive() && entry.holder() != null && entry.holder().isAlive() && 
                    mob.level().equals(entry.holder().level())) {
                double distSq = mob.distanceToSqr(entry.holder());
                if (distSq <= 100.0) {
                    try {
                        mob.setLeashedTo(entry.holder(), true);
                    } catch (Exception ignored) {
                    }
                } else if (entry.holder() instanceof ServerPlayer holderPlayer) {
                    MessageUtils.sendConfigMessage(holderPlayer, plugin.getPluginConfig(), "messages.leash_restore_failed_distance");
                }
            }
        }

        // When a vehicle or leashed mobs came along, lead item entities within 8 blocks of the
        // player's new position are discarded.
        if (ctx.playerVehicle() != null || !ctx.leashedEntities().isEmpty()) {
            var searchBox = player.getBoundingBox().inflate(8.0);
            for (var nearby : targetLevel.getEntitiesOfClass(ItemEntity.class, searchBox)) {
                if (nearby.getItem().is(Items.LEAD)) {
                    nearby.discard();
                }
            }
        }

        // If the player did not arrive seated on their old vehicle, remounting is tried 250 later.
        // It happens only when the vehicle is still alive and the player has not mounted something
        // else meanwhile.
        if (ctx.playerVehicle() != null && ctx.playerVehicle().isAlive() 
                && player.getVehicle() != ctx.playerVehicle()) {
            Entity vehicle = ctx.playerVehicle();
            SchedulingUtils.runTaskLater(() -> {
                if (vehicle.isAlive() && player.getVehicle() == null) {
                    player.startRiding(vehicle, true, true);
                }
            }, 250L);
        }

        teleportEffects.complete(player);

        // This runs before `finalizeTeleport`, so the return window opens as the success message
        // is sent.
        activateReturnAfterTeleport(player, warp);

        finalizeTeleport(player, warp, playerUUID, fromWorldName, toWorldName);
    }

    /**
     * Non-player riders are unseated before the boat moves, then each is moved to the same spot
     * and put back in the boat. Player riders are left as they are.
     */
    private void teleportBoat(Boat boat, ServerLevel targetLevel, 
                           Vec3 targetPos, float yaw, float pitch, Set<Relative> noRelatives) {
        
        List<Entity> nonPlayerPassengers = new ArrayList<>();
        for (Entity passenger : boat.getPassengers()) {
            if (!(passenger instanceof ServerPlayer)) {
                nonPlayerPassengers.add(passenger);
                passenger.stopRiding();
            }
        }

        boat.teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, noRelatives, yaw, pitch, false);

        for (Entity passenger : nonPlayerPassengers) {
            passenger.teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, noRelatives, yaw, pitch, false);
            passenger.startRiding(boat);
        }
    }

    /**
     * Stores a pending record with the origin, destination and the current `use-item` and
     * `use-cost` config. It does nothing when returns are disabled or the warp has no location. A
     * negative cost is stored as 0.
     */
    private void recordPendingReturn(ServerPlayer player, Warp warp) {
        if (isTeleportReturnDisabled()) return;
        
        if (warp == null || warp.location() == null) return;
        
        String useItem = plugin.getPluginConfig().getString("use-item", "none");
        int useCost = Math.max(0, plugin.getPluginConfig().getInt("use-cost", 0));
        
        SWLocation origin = new SWLocation(
            player.level().dimension().identifier().toString(),
            player.getX(),
            player.getY(),
            player.getZ(),
            player.getYRot(),
            player.getXRot()
        );
        
        SWLocation dest = warp.location();
        
        FabricTeleportReturnManager.TeleportReturnRecord record = new FabricTeleportReturnManager.TeleportReturnRecord(
            warp.getName(), origin, dest, useItem, useCost
        );
        
        returnManager.recordPending(player.getUUID(), record);
    }

    /**
     * Consumes the pending record and activates it only when its warp name equals the warp just
     * reached, ignoring case. A stale record for another warp is dropped without a message. When
     * returns are disabled, every return state for the player is cleared instead.
     */
    private void activateReturnAfterTeleport(ServerPlayer player, Warp warp) {
        if (isTeleportReturnDisabled()) {
            returnManager.clearAll(player.getUUID());
            return;
        }
        
        FabricTeleportReturnManager.TeleportReturnRecord record = returnManager.consumePending(player.getUUID());
        if (record == null || !record.warpName().equalsIgnoreCase(warp.getName())) {
            return;
        }
        
        returnManager.activateReturn(player.getUUID(), record);
        
        Map<String, String> placeholders = Map.of(
            "{timeout}", String.valueOf(returnWindowSeconds)
        );
        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-return-available", placeholders);
    }

    /**
     * Unregisters the task and starts the cooldown only after the teleport succeeded, so failed or
     * cancelled attempts do not put the player on cooldown. It then appends an entry to the
     * teleport history.
     */
    private void finalizeTeleport(ServerPlayer player, Warp warp, UUID playerUUID, 
                                 String fromWorldName, String toWorldName) {
        Map<String, String> placeholders = Map.of("{warp-name}", warp.getName());
        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-success", placeholders);

        TeleportUtils.removeTeleportTask(playerUUID);
        CooldownUtils.setCooldown(player, plugin.getPluginConfig(), "teleport-use-cooldown");
        TeleportHistory.recordTeleport(player.getName().getString(), playerUUID.toString(),
                warp.getName(), fromWorldName, toWorldName);
    }

    /**
     * Returns true when the click was taken as a return attempt, including the case where it is
     * refused because the player rides a boat. Returns false when returns are off, the arguments
     * are null, no return is active, or the sign is not the recorded destination.
     */
    public boolean tryHandleTeleportReturn(ServerPlayer player, String warpName, SWLocation signLocation) {
        if (isTeleportReturnDisabled()) return false;
        
        if (warpName == null || signLocation == null) return false;
        
        UUID playerId = player.getUUID();
        FabricTeleportReturnManager.TeleportReturnRecord record = returnManager.getReturn(playerId);
        
        if (record == null) return false;
        
        if (!record.matchesDestination(warpName, signLocation)) {
            return false;
        }
        
        if (player.getVehicle() instanceof Boat) {
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.cannot_teleport_on_boat");
            return true;
        }
        
        // The return is consumed before teleporting, so it can be used at most once. A null here
        // still reports the click as handled.
        FabricTeleportReturnManager.TeleportReturnRecord consumed = returnManager.consumeReturn(playerId);
        if (consumed != null) {
            initiateReturnTeleport(player, consumed);
        }
        
        return true;
    }

    /**
     * Sends the player back to the recorded origin through the same safe-spot search, with no new
     * cost or delay. A missing origin world aborts with the failure message. After the move, the
     * cost still held in `pendingItemCosts` is refunded when `refund-enabled` is on, which is its
     * default.
     */
    private void initiateReturnTeleport(ServerPlayer player, FabricTeleportReturnManager.TeleportReturnRecord record) {
        SWLocation origin = record.originLocation();
        
        if (origin == null) return;
        
        MinecraftServer server = player.level().getServer();
        ServerLevel originWorld = resolveWorld(server, origin.worldName());
        
        if (originWorld == null) {
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-return-failed");
            return;
        }
        
        TeleportUtils.FabricLocation originFabricLoc = new TeleportUtils.FabricLocation(
            originWorld, new Vec3(origin.x(), origin.y(), origin.z()), origin.yaw(), origin.pitch()
        );
        
        TeleportUtils.getCachedSafeLocation(player.getUUID(), originFabricLoc, plugin,
            safeLoc -> {
                server.execute(() -> {
                    player.teleportTo(safeLoc.level(), safeLoc.pos().x, safeLoc.pos().y, safeLoc.pos().z,
                        Set.of(), safeLoc.yaw(), safeLoc.pitch(), false);
                    
                    MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-return-success");
                    
                    if (plugin.getPluginConfig().getBoolean("teleport-return.refund-enabled", true)) {
                        returnPendingItems(player);
                    }
                });
            },
            err -> MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-return-failed")
        );
    }

    public void onPlayerMove(ServerPlayer player) {
        onPlayerMove(player, "messages.teleport-cancelled");
    }

    /**
     * An active countdown is cancelled together with its effects, cost and return records. The
     * cancel callback carries the given message key. Any pending confirmation is then dropped as
     * well, even without a countdown, so a first click does not stay armed after the player moves.
     */
    public void onPlayerMove(ServerPlayer player, String cancelMessageKey) {
        UUID playerUUID = player.getUUID();

        if (TeleportUtils.hasTeleportTask(playerUUID)) {
            TeleportUtils.cancelTeleportTask(playerUUID, () -> 
                MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), cancelMessageKey));
            teleportEffects.cancel(player);
            returnPendingItems(player);
            returnManager.clearAll(playerUUID);
            confirmationManager.cancelConfirmation(playerUUID);
        }
        
        if (confirmationManager.hasPendingConfirmation(playerUUID)) {
            confirmationManager.cancelConfirmation(playerUUID);
        }
    }

    /**
     * On disconnect the cancel callback is empty, since there is no one left to send a message to;
     * a paid item cost is still given back.
     */
    public void onPlayerDisconnect(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        // Confirmation and return records are cleared first. The cost is refunded only if a
        // countdown was still running, because a completed teleport keeps its cost until a return
        // uses it.
        confirmationManager.cancelConfirmation(playerUUID);
        returnManager.clearAll(playerUUID);
        if (TeleportUtils.hasTeleportTask(playerUUID)) {
            TeleportUtils.cancelTeleportTask(playerUUID, () -> {});
            returnPendingItems(player);
        }
    }

    /**
     * Matches the name against each loaded level's dimension id as a string first, for example
     * "minecraft:the_nether". Only when none matches does it parse the name and look it up by key.
     * A null server yields null.
     */
    private @Nullable ServerLevel resolveWorld(@Nullable MinecraftServer server, @NonNull String worldName) {
        if (server == null) return null;
        
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(worldName)) {
                return level;
            }
        }
        
        return server.getLevel(ResourceKey.create(
            Registries.DIMENSION, Identifier.parse(worldName)
        ));
    }

    private boolean isTeleportReturnEnabled() {
        return plugin.getPluginConfig().getBoolean("teleport-return.enabled", true);
    }
    
    private boolean isTeleportReturnDisabled() {
        return !isTeleportReturnEnabled();
    }

    /**
     * Returns true when no item is configured ("none", any case) or the payment succeeded. An
     * unparsable item id is logged and blocks the teleport. The main-hand item is matched by its
     * registry id.
     */
    private boolean checkAndConsumeUseItem(ServerPlayer player) {
        String useItem = plugin.getPluginConfig().getString("use-item", "none");
        
        if ("none".equalsIgnoreCase(useItem)) return true;
        
        Identifier itemId = Identifier.tryParse(useItem);
        if (itemId == null) {
            plugin.getLogger().warning("Invalid use-item config value: " + useItem);
            return false;
        }
        
        // A negative cost counts as 0. In that case the right item must still be held, but nothing
        // is taken and no refund entry is written.
        int useCost = Math.max(0, plugin.getPluginConfig().getInt("use-cost", 0));
        
        ItemStack handItem = player.getMainHandItem();
        boolean hasValidItem = BuiltInRegistries.ITEM.getKey(handItem.getItem()).equals(itemId);
        
        if (!hasValidItem) {
            Map<String, String> placeholders = Map.of("{use-item}", useItem);
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.invalid_item", placeholders);
            return false;
        }
        
        if (handItem.getCount() < useCost) {
            Map<String, String> placeholders = Map.of(
                "{use-cost}", String.valueOf(useCost),
                "{use-item}", useItem
            );
            MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.not_enough_item", placeholders);
            return false;
        }
        
        // The reduced stack is written back into the selected hotbar slot. For example, with a
        // cost of 3 and 5 items held, 2 remain and 3 is recorded for refund.
        handItem.shrink(useCost);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), handItem);
        
        if (useCost > 0) {
            pendingItemCosts.put(player.getUUID(), useCost);
        }
        
        return true;
    }

    /**
     * The entry is removed before anything is given back, so a cost is refunded at most once. The
     * item type is read from the current config rather than from the time of payment. If the
     * inventory cannot take the whole stack, the stack is dropped at the player.
     */
    private void returnPendingItems(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        Integer cost = pendingItemCosts.remove(playerUUID);
        
        if (cost == null || cost <= 0) return;
        
        String useItem = plugin.getPluginConfig().getString("use-item", "none");
        
        if ("none".equalsIgnoreCase(useItem)) return;
        
        Identifier itemId = Identifier.tryParse(useItem);
        if (itemId == null) return;
        
        Optional<Holder.Reference<Item>> itemRef = 
            BuiltInRegistries.ITEM.get(itemId);
        
        if (itemRef.isEmpty()) return;
        
        Item item = itemRef.get().value();
        ItemStack returnStack = new ItemStack(item, cost);
        
        boolean added = player.getInventory().add(returnStack);
        
        if (!added) {
            player.drop(returnStack, false);
        }
        
        Map<String, String> placeholders = Map.of(
            "{use-item}", useItem,
            "{use-cost}", String.valueOf(cost)
        );
        MessageUtils.sendConfigMessage(player, plugin.getPluginConfig(), "messages.teleport-return-refund", placeholders);
    }

    private void refundUseItems(ServerPlayer player) {
        returnPendingItems(player);
    }

    /**
     * Leashed mobs found for one teleport, plus whether the search hit the configured depth limit.
     */
    private record LeashCollectResult(List<LivingEntity> entities, boolean depthExceeded) {
    }

    /**
     * Everything captured at countdown start that `performTeleport` moves along with the player.
     * The vehicle and the boat may each be null.
     */
    private record LeashTeleportContext(
        Entity playerVehicle,
        Boat nearestBoat,
        List<LivingEntity> leashedEntities
    ) {}

    /**
     * A detached mob and the entity that held its leash before the teleport, used to reattach it
     * on arrival.
     */
    private record LeashEntry(Mob entity, Entity holder) {
    }
}
