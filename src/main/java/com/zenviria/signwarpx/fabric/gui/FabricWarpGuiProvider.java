/*
 * Builds and opens a paged 54-slot chest menu that lists warps: every warp for the ADMIN type, or
 * only the viewing player's warps for the PLAYER type. openWarpGui runs the count and page queries
 * off the server thread. It then switches back with a zero-delay task to fill a SimpleContainer
 * and open the menu. Slots 0 to 44 hold warp items whose custom name is the warp name, and the
 * bottom row holds filler panes plus previous and next arrows. Clicks come back through
 * handleSlotClick, which reopens another page or looks up the warp by its displayed name and then
 * teleports or starts navigation.
 */
package com.zenviria.signwarpx.fabric.gui;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.ArrayListMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWLocation;
import com.zenviria.signwarpx.api.SWPlayer;
import com.zenviria.signwarpx.api.WarpGuiProvider;
import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpInvite;
import com.zenviria.signwarpx.data.repository.WarpInviteRepository;
import com.zenviria.signwarpx.data.repository.WarpQueryRepository;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlayer;
import com.zenviria.signwarpx.fabric.service.FabricWarpNavigator;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class FabricWarpGuiProvider implements WarpGuiProvider {

    /**
     * Warps fill the first five rows of the 54-slot chest (5 × 9 = 45); the ninth row is kept for
     * controls.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int CHEST_SIZE = 54;
    /**
     * The first and last slots of the bottom row, 45 and 53.
     */
    private static final int NAV_SLOT_PREV = 45;
    private static final int NAV_SLOT_NEXT = 53;

    // Resolved head profiles keyed by their base64 texture value
    private static final Cache<String, ResolvableProfile> HEAD_CACHE = Caffeine.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .softValues()
            .build();

    private final SWConfig config;
    private final GuiType guiType;
    /**
     * Stays null until setNavigator is called; while null, navigation clicks only send a message.
     */
    private FabricWarpNavigator navigator;

    public FabricWarpGuiProvider(@NonNull SWConfig config, @NonNull GuiType guiType) {
        this.config = config;
        this.guiType = guiType;
    }

    /**
     * May be called after construction or with null; handleNavigate reads the field at click time,
     * so the change applies to menus that are already open.
     */
    public void setNavigator(@Nullable FabricWarpNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void openWarpGui(@NonNull SWPlayer swPlayer, int page) {
        // The cast requires the FabricSWPlayer implementation; any other SWPlayer throws
        // ClassCastException here.
        ServerPlayer player = ((FabricSWPlayer) swPlayer).getHandle();
        // The UUID string is captured on the calling thread so the async task never touches the
        // player for its queries.
        String playerUuid = player.getUUID().toString();

        SchedulingUtils.runAsync(() -> {
            try {
                int totalWarps = getTotalWarps(playerUuid);
                // The page number is zero-based, so page 2 starts at offset 90.
                int offset = page * ITEMS_PER_PAGE;
                List<Warp> warps = getPagedWarps(offset, playerUuid);

                // A zero delay hands the results back to the scheduler, and the container and menu
                // are built inside that task.
                SchedulingUtils.runTaskLater(() -> {
                    // The player may have left while the queries ran; building a menu for them is
                    // skipped.
                    if (player.hasDisconnected()) return;

                    SimpleContainer container = new SimpleContainer(CHEST_SIZE);
                    buildWarpSlots(container, warps, page, totalWarps);
                    openMenu(player, container, page, totalWarps);
                }, 0L);
            } catch (Exception e) {
                // Any exception from the queries leaves the menu unopened and sends only the
                // general error message.
                SchedulingUtils.runTaskLater(() -> {
                    if (!player.hasDisconnected()) {
                        sendMessage(player, "messages.gui_open_error_general", Map.of());
                    }
                }, 0L);
            }
        });
    }

    private void buildWarpSlots(@NonNull SimpleContainer container, @NonNull List<Warp> warps, int page, int totalWarps) {
        // The loop caps at 45 even if the list holds more, so a larger page never spills into the
        // control row.
        for (int i = 0; i < warps.size() && i < ITEMS_PER_PAGE; i++) {
            container.setItem(i, buildWarpItem(warps.get(i)));
        }

        // Filler goes in first and skips the two nav slots, which are always set just below.
        buildFiller(container);

        // Example: 100 warps gives ceil(100 / 45) = 3 pages; 0 warps gives 0, raised to 1 so the
        // title reads "1/1".
        int totalPages = Math.max(1, (int) Math.ceil((double) totalWarps / ITEMS_PER_PAGE));

        if (page > 0) {
            container.setItem(NAV_SLOT_PREV, buildNavItem(config.getString("messages.gui_previous_page", "Previous Page"), ChatFormatting.RED));
        } else {
            container.setItem(NAV_SLOT_PREV, buildEmptyFiller());
        }

        // The next arrow appears only if a later page exists; with 3 pages, page index 1 shows it
        // (2 < 3) and page index 2 does not.
        if (page + 1 < totalPages) {
            container.setItem(NAV_SLOT_NEXT, buildNavItem(config.getString("messages.gui_next_page", "Next Page"), ChatFormatting.GREEN));
        } else {
            container.setItem(NAV_SLOT_NEXT, buildEmptyFiller());
        }
    }

    /**
     * The click callback captures this container, page and total, so each opened menu answers
     * clicks for its own page without shared state.
     */
    private void openMenu(@NonNull ServerPlayer player, @NonNull SimpleContainer container, int page, int totalWarps) {
        String titlePrefix = guiType == GuiType.ADMIN
                ? config.getString("messages.gui_title_prefix", "Warps Admin")
                : config.getString("messages.gui_player_title_prefix", "My Warps");

        int totalPages = Math.max(1, (int) Math.ceil((double) totalWarps / ITEMS_PER_PAGE));
        // "§9" is a legacy formatting code placed before the prefix, and the page is shown
        // one-based.
        Component title = Component.literal("§9" + titlePrefix + " - Page " + (page + 1) + "/" + totalPages);

        player.openMenu(new SimpleMenuProvider(
                (containerId, inv, p) -> FabricWarpContainerMenu.create(
                        containerId, inv, container,
                        (slotIndex, navigate) -> handleSlotClick(slotIndex, navigate, container, player, page, totalWarps)
                ),
                title
        ));
    }

    /**
     * The nav slots are checked before the range test because slots 45 and 53 lie outside 0 to 44.
     */
    private void handleSlotClick(int slotIndex, boolean navigate, @NonNull SimpleContainer container,
                                  @NonNull ServerPlayer player, int currentPage, int totalWarps) {
        // A previous-page click on page 0 falls through and is then dropped by the range check,
        // since 45 is not below 45.
        if (slotIndex == NAV_SLOT_PREV && currentPage > 0) {
            FabricSWPlayer swPlayer = new FabricSWPlayer(player);
            // Reopening runs the queries again, so the new page uses the current warp count rather
            // than the captured one.
            openWarpGui(swPlayer, currentPage - 1);
            return;
        }

        // A click on this slot always returns here, whether or not a later page exists.
        if (slotIndex == NAV_SLOT_NEXT) {
            int totalPages = Math.max(1, (int) Math.ceil((double) totalWarps / ITEMS_PER_PAGE));
            if (currentPage + 1 < totalPages) {
                FabricSWPlayer swPlayer = new FabricSWPlayer(player);
                openWarpGui(swPlayer, currentPage + 1);
            }
            return;
        }

        // Filler slots and negative indices end here.
        if (slotIndex < 0 || slotIndex >= ITEMS_PER_PAGE) return;

        ItemStack clicked = container.getItem(slotIndex);
        if (clicked.isEmpty()) return;

        // The warp is found by the item's hover name, which is the custom name set to the warp
        // name in buildWarpItem.
        String warpName = clicked.getHoverName().getString();
        if (warpName.isEmpty()) return;

        // The menu is closed before the async lookup, so the player does not keep clicking a stale
        // page.
        closeInventory(player);

        SchedulingUtils.runAsync(() -> {
            // A null result means no warp by that name exists now, for example one deleted after
            // the page was built.
            Warp warp = WarpRepository.getByName(warpName);

            SchedulingUtils.runTaskLater(() -> {
                // Both a disconnect and a missing warp end the click, but the not-found message is
                // sent only to a player who is still online.
                if (player.hasDisconnected() || warp == null) {
                    if (!player.hasDisconnected() && warp == null) {
                        sendMessage(player, "messages.gui_warp_not_found", Map.of("{warp-name}", warpName));
                    }
                    return;
                }

                // PLAYER menus always navigate; ADMIN menus teleport unless the menu reports a
                // navigate click.
                if (navigate || guiType == GuiType.PLAYER) {
                    handleNavigate(player, warp);
                } else {
                    handleTeleport(player, warp);
                }
            }, 0L);
        });
    }

    private void handleTeleport(@NonNull ServerPlayer player, @NonNull Warp warp) {
        SWLocation loc = warp.location();
        // The warp's stored world name is matched against loaded levels; if none matches, the
        // player stays put and gets a message.
        ServerLevel targetWorld = resolveWorld(player, loc.worldName());
        if (targetWorld == null) {
            sendMessage(player, "messages.warp_world_not_found", Map.of());
            return;
        }

        // An empty relative-flag set makes the coordinates and the warp's yaw and pitch absolute.
        player.teleportTo(targetWorld, loc.x(), loc.y(), loc.z(), Set.of(), loc.yaw(), loc.pitch(), false);
        sendMessage(player, "messages.gui_teleport_success", Map.of(
                "{warp-name}", warp.getName(),
                "{creator}", warp.creator()
        ));
    }

    private void handleNavigate(@NonNull ServerPlayer player, @NonNull Warp warp) {
        if (navigator != null) {
            navigator.startNavigation(player, warp.getName());
        } else {
            sendMessage(player, "messages.navigation_not_available", Map.of("{warp-name}", warp.getName()));
        }
    }

    /**
     * ADMIN counts every warp, and PLAYER counts only warps tied to this UUID; the count drives
     * the page total and arrows.
     */
    private int getTotalWarps(@NonNull String playerUuid) {
        if (guiType == GuiType.ADMIN) {
            return WarpRepository.getTotalCount();
        }
        return WarpQueryRepository.getPlayerWarpCount(playerUuid);
    }

    /**
     * ADMIN pages in the repository, while PLAYER loads all of the player's warps and slices them
     * in memory.
     */
    private List<Warp> getPagedWarps(int offset, @NonNull String playerUuid) {
        if (guiType == GuiType.ADMIN) {
            return WarpQueryRepository.getPaged(offset, ITEMS_PER_PAGE);
        }
        List<Warp> all = WarpQueryRepository.getPlayerWarps(playerUuid);
        // Both bounds are clamped to the list size. With 50 warps, page 1 is 45 to 50 and page 2
        // is 50 to 50, which is empty.
        int from = Math.min(offset, all.size());
        int to = Math.min(offset + ITEMS_PER_PAGE, all.size());
        return all.subList(from, to);
    }

    private ItemStack buildWarpItem(@NonNull Warp warp) {
        String base64 = warp.iconBase64();
        ItemStack item;

        // A non-blank base64 texture gives a player head; null or blank gives an oak sign.
        if (base64 != null && !base64.isBlank()) {
            item = new ItemStack(Items.PLAYER_HEAD);

            // The profile is built once per texture value and then reused across menus and
            // instances; the random UUID and fixed name are set only on that first build.
            ResolvableProfile profile = HEAD_CACHE.get(base64, k -> {
                GameProfile gameProfile = new GameProfile(UUID.randomUUID(), "SignWarpX", new PropertyMap(ArrayListMultimap.create()));
                gameProfile.properties().put("textures", new Property("textures", base64));
                return ResolvableProfile.createResolved(gameProfile);
            });

            item.set(DataComponents.PROFILE, profile);
        } else {
            item = new ItemStack(Items.OAK_SIGN);
        }

        // Italics are switched off because item custom names otherwise show in italics.
        MutableComponent displayName = Component.literal(warp.getName())
                .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_GREEN).withItalic(false));
        item.set(DataComponents.CUSTOM_NAME, displayName);

        List<Component> loreLines = buildLore(warp);
        item.set(DataComponents.LORE, new ItemLore(loreLines));

        return item;
    }

    /**
     * Lines are added in a fixed order: world, coordinates, created, creator and visibility, then
     * optional invites and click hints.
     */
    private List<Component> buildLore(@NonNull Warp warp) {
        List<Component> lore = new ObjectArrayList<>();

        // A world display name from the config is shown if one is set; otherwise the raw world name
        // is shown.
        String worldDisplayName = config.getString("world-display-names." + warp.location().worldName(), warp.location().worldName());
        lore.add(Component.literal(config.getString("messages.gui_world_label", "World: ") + worldDisplayName)
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD).withItalic(false)));
        // Coordinates are rounded down to the sign's block. For example, x = 12.5 shows as 12.
        lore.add(Component.literal(config.getString("messages.gui_coordinates_label", "coordinates: ")
                + (int) Math.floor(warp.location().x()) + ", " + (int) Math.floor(warp.location().y()) + ", " + (int) Math.floor(warp.location().z()))
                .setStyle(Style.EMPTY.withColor(ChatFormatting.YELLOW).withItalic(false)));
        lore.add(Component.literal(config.getString("messages.gui_created_label", "Created: ") + warp.getFormattedCreatedAt())
                .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_GREEN).withItalic(false)));
        lore.add(Component.literal(config.getString("messages.gui_creator_label", "Creator: ") + warp.creator())
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GRAY).withItalic(false)));

        String visibilityLabel = config.getString("messages.gui_visibility_label", "visibility: ");
        String visibilityValue = warp.isPrivate()
                ? config.getString("messages.gui_visibility_private", "Private")
                : config.getString("messages.gui_visibility_public", "Public");
        lore.add(Component.literal(visibilityLabel + visibilityValue)
                .setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA).withItalic(false)));

        // Only private warps list invites, which costs one repository query per private warp each
        // time a page is built.
        if (warp.isPrivate()) {
            List<WarpInvite> invites = WarpInviteRepository.getInvitedPlayers(warp.getName());
            if (!invites.isEmpty()) {
                String invitedLabel = config.getString("messages.gui_invited_players_label", "Invited players:");
                lore.add(Component.literal(invitedLabel)
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE).withItalic(false)));
                for (WarpInvite invite : invites) {
                    lore.add(Component.literal("  - " + invite.invitedName())
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE).withItalic(false)));
                }
            }
        }

        // The teleport hint appears only in ADMIN menus, where a plain click teleports.
        if (guiType == GuiType.ADMIN && config.getBoolean("gui.show-teleport-hint", true)) {
            lore.add(Component.literal(config.getString("messages.gui_click_to_teleport", "Click to teleport"))
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.RED).withItalic(false)));
        }

        // The hint text follows the click rule in handleSlotClick: any click navigates for PLAYER,
        // while ADMIN points to right-click.
        if (config.getBoolean("gui.show-navigate-hint", true)) {
            String hint = guiType == GuiType.PLAYER
                    ? config.getString("messages.gui_click_to_navigate", "Click to navigate")
                    : config.getString("messages.gui_right_click_to_navigate", "Right-click to navigate");
            lore.add(Component.literal(hint)
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withItalic(false)));
        }

        return lore;
    }

    /**
     * The same arrow item is used for both directions; only the text and color differ.
     */
    private ItemStack buildNavItem(@NonNull String text, @NonNull ChatFormatting color) {
        ItemStack item = new ItemStack(Items.ARROW);
        MutableComponent name = Component.literal(text)
                .setStyle(Style.EMPTY.withColor(color).withItalic(false));
        item.set(DataComponents.CUSTOM_NAME, name);
        return item;
    }

    private void buildFiller(@NonNull SimpleContainer container) {
        // Fills slots 46 to 52 of the bottom row, leaving 45 and 53 to buildWarpSlots.
        for (int i = ITEMS_PER_PAGE; i < CHEST_SIZE; i++) {
            if (i == NAV_SLOT_PREV || i == NAV_SLOT_NEXT) continue;
            container.setItem(i, buildEmptyFiller());
        }
    }

    private ItemStack buildEmptyFiller() {
        ItemStack filler = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
        // The single-space name shows a blank tooltip instead of the glass pane's item name.
        filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return filler;
    }

    private void closeInventory(@NonNull ServerPlayer player) {
        player.closeContainer();
        // After closing, broadcastChanges runs on whatever menu the player now has open, pushing
        // pending slot changes to the client.
        player.containerMenu.broadcastChanges();
    }

    private void sendMessage(@NonNull ServerPlayer player, @NonNull String messageKey, @NonNull Map<String, String> placeholders) {
        // A missing message key sends nothing at all.
        String message = config.getString(messageKey);
        if (message == null) return;

        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Placeholders are plain text replacements, so a key like "{warp-name}" is replaced
            // wherever it appears.
            message = message.replace(e.getKey(), e.getValue());
        }

        // The text is parsed into an Adventure component and converted to a native component with
        // the player's registry access.
        net.kyori.adventure.text.Component adventureMsg = MessageUtils.parseMessage(message);
        player.sendSystemMessage(MessageUtils.toNativeComponent(adventureMsg, player.level().registryAccess()));
    }

    /**
     * Full dimension identifiers are tried first; for example "minecraft:the_nether" matches a
     * loaded level directly.
     */
    private @Nullable ServerLevel resolveWorld(@NonNull ServerPlayer player, @NonNull String worldName) {
        MinecraftServer server = player.level().getServer();
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(worldName)) {
                return level;
            }
        }
        // The fallback parses the name as an identifier, so "overworld" becomes
        // "minecraft:overworld"; getLevel returns null if no such level is loaded.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(worldName)));
    }

    /**
     * The type picks the data scope, the title prefix, the click action and which hints appear in
     * the lore.
     */
    public enum GuiType {
        ADMIN,
        PLAYER
    }
}
