package com.zenviria.signwarpx.fabric.event;

import com.zenviria.signwarpx.fabric.platform.FabricSWConfig;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warm-up and arrival effects of a teleport, shared by sign and scroll teleports: each second of
 * the delay shows the remaining time on the action bar with particles and a tick sound around the
 * player; arrival plays the teleport sound and particles at the destination.
 */
public final class FabricTeleportEffects {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");
    private static final String DEFAULT_WARMUP_ACTIONBAR = "<yellow>Teleporting in <white>{time}</white>s...";

    private final FabricSWConfig config;
    /**
     * Each player's running warm-up; clearing its flag stops the next second from being shown.
     */
    private final Map<UUID, Warmup> warmups = new ConcurrentHashMap<>();

    public FabricTeleportEffects(@NonNull FabricSWConfig config) {
        this.config = config;
    }

    /**
     * Starts the warm-up, replacing one already running for the player. With a delay of 0 nothing
     * is shown until {@link #complete}.
     */
    public void start(@NonNull ServerPlayer player, int delaySeconds) {
        // The shown flag is fixed here, so a delay of 0 never shows a countdown and stop() later
        // returns false, which leaves the action bar alone.
        Warmup warmup = new Warmup(new AtomicBoolean(true), delaySeconds > 0);
        // Each warm-up has its own flag. Clearing the old one after the new one is stored makes
        // the old one's next second return silently, and the new countdown is not affected.
        Warmup previous = warmups.put(player.getUUID(), warmup);
        if (previous != null) {
            previous.active().set(false);
        }
        if (warmup.shown()) {
            warmupSecond(player, warmup.active(), delaySeconds);
        }
    }

    /**
     * Shows one second of the warm-up and schedules the next one, until the count runs out or the
     * warm-up is stopped.
     */
    private void warmupSecond(ServerPlayer player, AtomicBoolean active, int remaining) {
        // Checked before every second. A delay of 3 shows 3, 2 and 1, and the call for 0 returns
        // here.
        if (!active.get() || remaining <= 0 || player.hasDisconnected()) {
            return;
        }
        try {
            String template = config.getString("messages.teleport-warmup-actionbar", DEFAULT_WARMUP_ACTIONBAR);
            String text = template.replace("{time}", String.valueOf(remaining));
            player.sendSystemMessage(MessageUtils.toNativeComponent(MessageUtils.parseMessage(text),
                    player.level().registryAccess()), true);

            ServerLevel level = player.level();
            level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(),
                    30, 0.5, 1.0, 0.5, 0.1);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.6f, 1.0f);
        } catch (Exception e) {
            // A second that fails to show is only logged, and the countdown still goes on.
            LOGGER.warn("Failed to show teleport warm-up: {}", e.getMessage());
        }
        // This sits outside the try, so the next second is scheduled even after a failed display.
        SchedulingUtils.runTaskLater(() -> warmupSecond(player, active, remaining - 1), 1000L);
    }

    /**
     * Stops the warm-up and clears the countdown from the action bar.
     */
    public void cancel(@NonNull ServerPlayer player) {
        if (stop(player.getUUID())) {
            player.sendSystemMessage(Component.empty(), true);
        }
    }

    /**
     * Stops the warm-up and plays the arrival effect where the player now stands.
     */
    public void complete(@NonNull ServerPlayer player) {
        if (stop(player.getUUID())) {
            player.sendSystemMessage(Component.empty(), true);
        }
        // The arrival effect plays even when no warm-up was running, for example with a delay of
        // 0.
        try {
            ServerLevel level = player.level();
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0, player.getZ(),
                    50, 0.5, 1.0, 0.5, 0.05);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
        } catch (Exception e) {
            LOGGER.warn("Failed to play teleport arrival effect: {}", e.getMessage());
        }
    }

    /**
     * Drops the player's state on disconnect; nothing is sent.
     */
    public void cleanupPlayer(@NonNull ServerPlayer player) {
        // The action bar is not cleared here, since the player is leaving.
        stop(player.getUUID());
    }

    /**
     * Returns whether a countdown was shown, so only then is the action bar cleared.
     */
    private boolean stop(UUID playerId) {
        Warmup warmup = warmups.remove(playerId);
        if (warmup == null) {
            return false;
        }
        // Clearing the flag makes the already scheduled next second return without showing
        // anything.
        warmup.active().set(false);
        return warmup.shown();
    }

    private record Warmup(AtomicBoolean active, boolean shown) {}
}
