package com.zenviria.util.core;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;

/**
 * MiniMessage parsing and the bridge from Adventure components to Minecraft's own, plus the
 * sender of messages read from the config.
 */
public final class MessageUtils {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private MessageUtils() {}

    public static @NonNull Component parseMessage(@NonNull String message) {
        return MINI_MESSAGE.deserialize(message);
    }

    /**
     * Escapes MiniMessage tags so text such as a player-chosen name shows literally.
     */
    public static @NonNull String escapeTags(@NonNull String text) {
        return MINI_MESSAGE.escapeTags(text);
    }

    /**
     * Converts with the running server's registries, or empty registries before it exists.
     */
    public static net.minecraft.network.chat.@NonNull Component toNativeComponent(@NonNull Component component) {
        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        MinecraftServer server = plugin != null ? plugin.getServer() : null;
        // Before the server exists, empty registries are used instead.
        return toNativeComponent(component, server != null ? server.registryAccess() : RegistryAccess.EMPTY);
    }

    /**
     * The two libraries share no direct conversion, so the component goes through Adventure's
     * JSON and back through Minecraft's component codec.
     */
    public static net.minecraft.network.chat.@NonNull Component toNativeComponent(@NonNull Component component,
                                                                                 @NonNull RegistryAccess registryAccess) {
        String json = GsonComponentSerializer.gson().serialize(component);
        return ComponentSerialization.CODEC
                .parse(registryAccess.createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(json))
                .getOrThrow();
    }

    public static void sendConfigMessage(@NonNull ServerPlayer player, @NonNull SWConfig config, @NonNull String key) {
        sendConfigMessage(player, config, key, Map.of());
    }

    /**
     * Each placeholder key, braces included, is replaced literally before the text is parsed; a
     * missing key sends a notice naming it.
     */
    public static void sendConfigMessage(@NonNull ServerPlayer player, @NonNull SWConfig config, @NonNull String key,
                                         @NonNull Map<String, String> placeholders) {
        String message = config.getString(key);
        if (message == null) {
            // The key is escaped so any tag-like characters in it show as text.
            message = "<red>Message not found: " + escapeTags(key);
        } else {
            for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                // Values are inserted unescaped and then parsed as MiniMessage, so callers escape
                // player text with escapeTags first. Entries are applied in map order, and a later
                // key is also replaced inside values inserted earlier.
                message = message.replace(placeholder.getKey(), placeholder.getValue());
            }
        }
        // Uses the player's own level registries rather than the plugin's server lookup.
        player.sendSystemMessage(toNativeComponent(parseMessage(message), player.level().registryAccess()));
    }
}
