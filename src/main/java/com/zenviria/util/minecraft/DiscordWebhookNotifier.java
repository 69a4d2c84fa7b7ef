package com.zenviria.util.minecraft;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWPlugin;
import com.zenviria.signwarpx.data.Warp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles sending Discord webhook notifications for warp events.
 */
public class DiscordWebhookNotifier {
    /**
     * A single shared instance serves every request; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private final SWPlugin plugin;
    private final SWConfig config;
    private final SWConfig messages;
    private final Logger logger;
    private final HttpClient httpClient;

    public DiscordWebhookNotifier(SWPlugin plugin) {
        // The plugin config supplies both the settings and the message texts.
        this(plugin, plugin.getPluginConfig(), plugin.getPluginConfig());
    }

    public DiscordWebhookNotifier(SWPlugin plugin, SWConfig config, SWConfig messages) {
        this.plugin = plugin;
        this.config = config;
        this.messages = messages;
        this.logger = plugin.getLogger();
        // Only connecting is limited to 10 seconds. No request timeout is set, so a slow response
        // is not cut off here.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    /**
     * Sends a Discord webhook notification when a WPT is created.
     * This method runs asynchronously to never block the main thread.
     *
     * @param warp The newly created warp
     */
    public void notifyWptCreation(Warp warp) {
        // Both switches must be on. enabled defaults to false and notify-wpt-creation defaults to
        // true.
        if (!config.getBoolean("discord-webhook.enabled", false)) {
            return;
        }

        if (!config.getBoolean("discord-webhook.notify-wpt-creation", true)) {
            return;
        }

        String webhookUrl = config.getString("discord-webhook.url", "");
        // While the webhook is enabled, this warning repeats for every creation until a URL is
        // set.
        if (webhookUrl.isEmpty()) {
            logger.warning("Discord webhook URL is not configured");
            return;
        }

        // The payload is built on the async thread, so the warp's fields are read there rather
        // than at the call.
        plugin.getScheduler().runTaskAsynchronously(() -> sendWebhookMessage(webhookUrl, warp));
    }

    /**
     * Sends the webhook HTTP request asynchronously using HttpClient.
     */
    private void sendWebhookMessage(String webhookUrl, Warp warp) {
        // Catches failures before sending, such as a malformed URL rejected by URI.create.
        try {
            String username = config.getString("discord-webhook.username", "SignWarpX");
            String avatarUrl = config.getString("discord-webhook.avatar-url", "");

            String payload = buildWebhookPayload(warp, username, avatarUrl);

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();

            // Send asynchronously - this is non-blocking
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    // Discord answers 204 No Content on success unless asked to wait. Any other
                    // code, including 200, is logged with its body.
                    if (response.statusCode() != 204) {
                        logger.warning(String.format(
                            "Discord webhook returned unexpected response code: %d, response body: %s",
                            response.statusCode(),
                            response.body()
                        ));
                    }
                })
                .exceptionally(throwable -> {
                    // sendAsync failures usually arrive wrapped in a CompletionException, so the
                    // cause is logged when present.
                    logger.log(Level.WARNING, "Failed to send Discord webhook notification",
                        throwable.getCause() != null ? throwable.getCause() : throwable);
                    // Returning null ends the chain, so the failure is not propagated further.
                    return null;
                });

        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to prepare Discord webhook notification", e);
        }
    }

    /**
     * Builds the Discord webhook JSON payload.
     * Uses Gson for proper JSON serialization without manual escaping.
     */
    private String buildWebhookPayload(Warp warp, String username, String avatarUrl) {
        // Get configurable messages
        String title = messages.getString("messages.discord_webhook_title", "New Warp Target Created");
        String fieldName = messages.getString("messages.discord_webhook_field_name", "Warp Name");
        String fieldCreator = messages.getString("messages.discord_webhook_field_creator", "Creator");
        String fieldWorld = messages.getString("messages.discord_webhook_field_world", "World");
        String fieldCoordinates = messages.getString("messages.discord_webhook_field_coordinates", "Coordinates");
        String fieldVisibility = messages.getString("messages.discord_webhook_field_visibility", "Visibility");
        String visibilityPrivate = messages.getString("messages.discord_webhook_visibility_private", "Private");
        String visibilityPublic = messages.getString("messages.discord_webhook_visibility_public", "Public");

        // Build fields list
        List<EmbedField> fields = new ObjectArrayList<>();
        fields.add(new EmbedField(fieldName, warp.getName(), true));
        fields.add(new EmbedField(fieldCreator, warp.creator(), true));

        // The world field is added only when the warp has a world name. Its value comes from
        // world-display-names.<world>, else the world's id.
        if (!warp.location().worldName().isEmpty()) {
            String worldDisplayName = WorldUtils.getDisplayWorldName(config, warp.location().worldName());
            fields.add(new EmbedField(fieldWorld, worldDisplayName, true));
        }

        // Rounded down to the sign's block, as a long to match %d. For example 64.5 becomes 64 and
        // -12.5 becomes -13.
        String coordinates = String.format("X: %d, Y: %d, Z: %d",
            (long) Math.floor(warp.location().x()),
            (long) Math.floor(warp.location().y()),
            (long) Math.floor(warp.location().z())
        );
        // Not inline, so the coordinates take a row of their own.
        fields.add(new EmbedField(fieldCoordinates, coordinates, false));

        String visibilityText = warp.isPrivate() ? visibilityPrivate : visibilityPublic;
        fields.add(new EmbedField(fieldVisibility, visibilityText, true));

        // Create the embed
        Embed embed = new Embed(
            title,
            fields,
            Instant.now().toString()
        );

        // Create the full payload
        WebhookPayload payload = new WebhookPayload(
            username,
            avatarUrl,
            Collections.singletonList(embed)
        );

        // Use Gson to properly serialize to JSON (handles escaping automatically)
        return GSON.toJson(payload);
    }

    // Value Objects for JSON serialization

    private record WebhookPayload(
        String username,
        @SerializedName("avatar_url") String avatarUrl,
        List<Embed> embeds
    ) {
        // Ensure avatar_url is omitted if empty (Gson will skip null values)
        public WebhookPayload {
            // Gson omits null values by default, so an empty or null avatar leaves avatar_url out
            // of the JSON entirely.
            avatarUrl = (avatarUrl != null && !avatarUrl.isEmpty()) ? avatarUrl : null;
        }
    }

    /**
     * The timestamp comes from Instant.toString, which is ISO-8601 in UTC.
     */
    private record Embed(
        String title,
        List<EmbedField> fields,
        String timestamp,
        int color
    ) {
        private static final int COLOR = 0x58B9FF; // Blue

        Embed(String title, List<EmbedField> fields, String timestamp) {
            this(title, fields, timestamp, COLOR);
        }
    }

    private record EmbedField(
        String name,
        String value,
        boolean inline
    ) {}
}
