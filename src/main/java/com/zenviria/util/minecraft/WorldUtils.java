package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.api.SWConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * World display names and the cross-dimension teleport rule.
 */
public final class WorldUtils {

    private WorldUtils() {}

    /**
     * The name set at {@code world-display-names.<id>}, or the id itself when none or a blank one
     * is set.
     */
    public static @NonNull String getDisplayWorldName(@NonNull SWConfig config, @NonNull String worldId) {
        String displayName = config.getString("world-display-names." + worldId);
        // A blank name such as "  " falls back to the id, just as a missing one does.
        return displayName != null && !displayName.isBlank() ? displayName : worldId;
    }

    /**
     * Every configured display name by world id; empty when the section is absent.
     */
    public static @NonNull Map<String, String> getAllDisplayNames(@NonNull SWConfig config) {
        Map<String, String> names = new LinkedHashMap<>();
        Object section = config.get("world-display-names", Map.class);
        // Any other value under the key, or none at all, leaves the result empty.
        if (section instanceof Map<?, ?> map) {
            map.forEach((id, name) -> {
                if (name != null) {
                    // Keys and values are turned into text, and null values are skipped.
                    // LinkedHashMap keeps the configured order.
                    names.put(String.valueOf(id), String.valueOf(name));
                }
            });
        }
        return names;
    }

    /**
     * False for a missing target world; true with the bypass, within one dimension, or when
     * {@code allow-cross-dimension-teleport} (default true) allows it.
     */
    public static boolean canCrossDimensionTeleport(@NonNull SWConfig config, @NonNull Level from,
                                                    @Nullable ServerLevel to, boolean bypass) {
        // A missing target world is refused even with the bypass.
        if (to == null) {
            return false;
        }
        // The bypass, or staying in one dimension, allows the teleport whatever the config says.
        if (bypass || from.dimension().equals(to.dimension())) {
            return true;
        }
        return config.getBoolean("allow-cross-dimension-teleport", true);
    }

    public static boolean cannotCrossDimensionTeleport(@NonNull SWConfig config, @NonNull Level from,
                                                       @Nullable ServerLevel to, boolean bypass) {
        return !canCrossDimensionTeleport(config, from, to, bypass);
    }
}
