/*
 * Runs one two-player warp trade inside a shared 54-slot container. Each player fills their own
 * 12-slot grid and toggles their own confirm pane. When both have confirmed, the session checks
 * inventory space, re-reads the warp to check the initiator still owns it, and asks the repository
 * to transfer ownership asynchronously. openGui must run first: it lays out the separator and
 * confirm panes and opens one menu provider for both players. State goes PENDING to COMMITTING to
 * COMPLETED, or ends in CANCELLED, where each side gets back its own grid. Both the completion and
 * cancellation paths call the manager's endTrade to unregister the session.
 */
package com.zenviria.signwarpx.fabric.trade;

import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.data.WarpCacheManager;
import com.zenviria.signwarpx.data.repository.WarpRepository;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.signwarpx.trade.TradeLog;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.SchedulingUtils;

import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FabricTradeSession {

    /**
     * Columns 0–3 of rows 1–3 (index = row * 9 + column), so 18 is row 2, column 0.
     */
    static final int[] INITIATOR_SLOTS = {
        9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30
    };
    /**
     * Columns 5–8 of rows 1–3, mirroring the initiator grid across the separator column.
     */
    static final int[] TARGET_SLOTS = {
        14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35
    };
    /**
     * Column 4 of every row (4 + 9k for k = 0..5); it divides the two grids, and handleClick
     * refuses clicks on it.
     */
    static final int[] SEPARATOR_SLOTS = {4, 13, 22, 31, 40, 49};

    /**
     * Row 5, column 2 (5 * 9 + 2), below the initiator's half; the target's button at 51 is row 5,
     * column 6.
     */
    static final int INITIATOR_CONFIRM_SLOT = 47;
    static final int TARGET_CONFIRM_SLOT = 51;

    private static final int CHEST_ROWS = 6;
    /**
     * 6 * 9 = 54 slots, the size of a six-row chest menu.
     */
    private static final int CHEST_SIZE = CHEST_ROWS * 9;

    private final FabricSWPlugin plugin;
    private final ServerPlayer initiator;
    private final ServerPlayer target;
    private final Warp warp;
    private final FabricWarpTradeManager manager;
    private final SimpleContainer container;

    private final UUID initiatorUuid;
    private final UUID targetUuid;

    private final double initiatorMoney = 0.0;
    private final double targetMoney = 0.0;

    /**
     * setState near the end of the class lets package code change this outside the methods shown
     * here.
     */
    @Getter
    private State state = State.PENDING;

    private boolean initiatorConfirmed = false;
    private boolean targetConfirmed = false;

    /**
     * Set once both players confirm and again on cancel; from then on resetConfirmations does
     * nothing, so a late item move cannot clear the confirmations.
     */
    private boolean locked = false;
    private boolean moneyWithdrawn = false;
    private boolean refundProcessed = false;
    /**
     * cancelTrade closes both windows, which can bring the second player's close back here; this
     * flag makes only the first close count.
     */
    private boolean closeHandled = false;

    public FabricTradeSession(FabricSWPlugin plugin, ServerPlayer initiator, ServerPlayer target,
                              Warp warp, FabricWarpTradeManager manager) {
        this.plugin = plugin;
        this.initiator = initiator;
        this.target = target;
        this.warp = warp;
        this.manager = manager;
        this.container = new SimpleContainer(CHEST_SIZE);
        // Ownership checks in handleClick and the ownership comparison in checkExecution use these
        // UUIDs rather than the player objects.
        this.initiatorUuid = initiator.getUUID();
        this.targetUuid = target.getUUID();
    }

    /**
     * Linear scan over a 12-entry array; also used by isSeparatorSlot's loop pattern over 6
     * entries.
     */
    private static boolean isSlotOwnedBy(int slot, int[] ownedSlots) {
        for (int s : ownedSlots) {
            if (s == slot) return true;
        }
        return false;
    }

    private static boolean isSeparatorSlot(int slot) {
        for (int s : SEPARATOR_SLOTS) {
            if (s == slot) return true;
        }
        return false;
    }

    /**
     * The panes are placed before the menus open so both players see them at once. The single
     * provider builds each player's menu over the same container and session, so both players see
     * each other's items.
     */
    public void openGui() {
        buildSeparatorPanes();
        buildConfirmPanes();

        String titleTemplate = plugin.getPluginConfig().getString("messages.trade_gui_title", "<gold>Warp Trade: <aqua>{warp-name}");
        // Escaping the warp name makes tag-like text in it show literally instead of being parsed
        // as formatting once it is inserted into the template.
        String escapedWarpName = MessageUtils.escapeTags(warp.warpName());
        Component title = MessageUtils.toNativeComponent(
            MessageUtils.parseMessage(titleTemplate.replace("{warp-name}", escapedWarpName)), 
            initiator.level().registryAccess());

        SimpleMenuProvider provider = new SimpleMenuProvider(
            (containerId, inv, p) -> FabricTradeContainerMenu.create(containerId, inv, container, this, p),
            title
        );

        initiator.openMenu(provider);
        target.openMenu(provider);
    }

    /**
     * Returns true only for a click on the clicker's own grid, which lets the item move go ahead;
     * every other slot returns false. A confirm slot toggles only for its owner, so a second click
     * withdraws the confirmation. An allowed move clears both confirmations, so neither side can
     * change its offer after the other has confirmed. Example: the initiator clicks 20, which is
     * in its own grid, so confirmations reset and the method returns true; the target clicking 20
     * gets false.
     */
    boolean handleClick(int slotIndex, Player owner) {
        if (slotIndex == INITIATOR_CONFIRM_SLOT) {
            if (owner.getUUID().equals(initiatorUuid)) {
                initiatorConfirmed = !initiatorConfirmed;
                buildConfirmPanes();
                checkExecution();
            }
            return false;
        }

        if (slotIndex == TARGET_CONFIRM_SLOT) {
            if (owner.getUUID().equals(targetUuid)) {
                targetConfirmed = !targetConfirmed;
                buildConfirmPanes();
                checkExecution();
            }
            return false;
        }

        if (isSeparatorSlot(slotIndex)) {
            return false;
        }

        if (isSlotOwnedBy(slotIndex, INITIATOR_SLOTS)) {
            if (!owner.getUUID().equals(initiatorUuid)) return false;
            resetConfirmations();
            return true;
        }

        if (isSlotOwnedBy(slotIndex, TARGET_SLOTS)) {
            if (!owner.getUUID().equals(targetUuid)) return false;
            resetConfirmations();
            return true;
        }

        return false;
    }

    /**
     * The first close cancels the whole trade for both players, whichever player closed.
     */
    void onPlayerClose(Player player) {
        if (closeHandled) return;
        closeHandled = true;
        String reason = plugin.getPluginConfig().getString("messages.trade_err_closed", "Player closed the trade window.");
        cancelTrade(reason);
    }

    /**
     * Does nothing once committing, completed or cancelled, so a close or disconnect cannot
     * interrupt a running ownership transfer; the internal failure paths set PENDING first to get
     * past this check. The log is written before items are returned because summarizeItems reads
     * the container slots that transferItems empties.
     */
    public void cancelTrade(String reason) {
        if (state == State.COMMITTING || state == State.COMPLETED || state == State.CANCELLED) return;
        state = State.CANCELLED;

        if (moneyWithdrawn && !refundProcessed) {
            refundProcessed = true;
            FabricWarpTradeManager.VaultEconomyProvider vault = manager.getVaultProvider();
            if (vault != null && vault.isEnabled()) {
            }
        }

        locked = true;

        manager.endTrade(initiator);
        sendMessage(initiator, "messages.trade_cancelled", Map.of("{reason}", reason));
        sendMessage(target, "messages.trade_cancelled", Map.of("{reason}", reason));
        saveLog("CANCELLED: " + reason);

        // Each player gets back their own grid, not the other side's.
        transferItems(initiator, INITIATOR_SLOTS);
        transferItems(target, TARGET_SLOTS);

        initiator.closeContainer();
        target.closeContainer();
    }

    /**
     * Called after an allowed move in a player's own grid; ignored once the trade is locked.
     */
    void resetConfirmations() {
        if (locked) return;
        initiatorConfirmed = false;
        targetConfirmed = false;
        buildConfirmPanes();
    }

    private void buildSeparatorPanes() {
        String separatorName = plugin.getPluginConfig().getString("messages.trade_gui_separator", "<gray>|");
        RegistryAccess registryAccess = initiator.level().registryAccess();
        ItemStack separator = new ItemStack(Items.BLACK_STAINED_GLASS_PANE);
        separator.set(DataComponents.CUSTOM_NAME,
                MessageUtils.toNativeComponent(MessageUtils.parseMessage(separatorName), registryAccess));

        for (int slot : SEPARATOR_SLOTS) {
            container.setItem(slot, separator);
        }
    }

    /**
     * Rebuilt after every toggle or reset so each button's name matches its flag; text comes from
     * config with the given fallbacks.
     */
    private void buildConfirmPanes() {
        String confirmedText = plugin.getPluginConfig().getString("messages.trade_gui_confirmed", "<green>Confirmed");
        String confirmTradeText = plugin.getPluginConfig().getString("messages.trade_gui_confirm_trade", "<red>Confirm Trade");
        RegistryAccess registryAccess = initiator.level().registryAccess();

        ItemStack iBtn = buildConfirmItem(
            (initiatorConfirmed ? confirmedText : confirmTradeText),
            (initiatorConfirmed ? ChatFormatting.GREEN : ChatFormatting.RED),
                registryAccess);

        ItemStack tBtn = buildConfirmItem(
            (targetConfirmed ? confirmedText : confirmTradeText),
            (targetConfirmed ? ChatFormatting.GREEN : ChatFormatting.RED),
                registryAccess);

        container.setItem(INITIATOR_CONFIRM_SLOT, iBtn);
        container.setItem(TARGET_CONFIRM_SLOT, tBtn);
    }

    private ItemStack buildConfirmItem(String text, ChatFormatting color, RegistryAccess registryAccess) {
        ItemStack item = new ItemStack(Items.LIME_STAINED_GLASS_PANE);
        item.set(DataComponents.CUSTOM_NAME,
                MessageUtils.toNativeComponent(MessageUtils.parseMessage(text), registryAccess));
        return item;
    }

    /**
     * Proceeds only when both flags are set. The first space check runs while the state is still
     * PENDING, so its cancelTrade call is not ignored. The state then becomes COMMITTING and the
     * warp is re-read. Space is checked again, and only then is the ownership transfer started.
     */
    private void checkExecution() {
        if (!initiatorConfirmed || !targetConfirmed) return;

        locked = true;

        FabricWarpTradeManager.VaultEconomyProvider vault = manager.getVaultProvider();
        if (vault != null && vault.isEnabled()) {
        }

        // The target receives the initiator's grid and the initiator receives the target's.
        if (lacksSpace(initiator, TARGET_SLOTS) || lacksSpace(target, INITIATOR_SLOTS)) {
            manager.endTrade(initiator);
            cancelAndReturnItems(plugin.getPluginConfig().getString("messages.trade_err_inventory_full", "One of the players does not have enough inventory space."));
            return;
        }

        if (vault != null && vault.isEnabled()) {
            moneyWithdrawn = true;
        }
        // From here on cancelTrade ignores closes and disconnects until the state is moved back.
        state = State.COMMITTING;
        sendMessage(initiator, "messages.trade_locked");
        sendMessage(target, "messages.trade_locked");

        // Invalidate cache before the ownership check so the lookup is fresh
        String warpName = warp.warpName();
        String initiatorUuidStr = initiatorUuid.toString();
        WarpCacheManager.invalidateWarp(warpName);

        Warp currentWarp = WarpRepository.getByName(warpName);
        if (currentWarp == null || !currentWarp.creatorUuid().equals(initiatorUuidStr)) {
            // Back to PENDING because cancelTrade returns early while COMMITTING.
            state = State.PENDING;
            cancelTrade(plugin.getPluginConfig().getString("messages.trade_err_warp_changed", "Warp ownership changed during trade"));
            return;
        }

        // Repeats the space check after the switch to COMMITTING, right before the transfer
        // starts.
        if (lacksSpace(target, INITIATOR_SLOTS) || lacksSpace(initiator, TARGET_SLOTS)) {
            state = State.PENDING;
            cancelTrade(plugin.getPluginConfig().getString("messages.trade_err_inventory_full", "One of the players does not have enough inventory space."));
            return;
        }

        // The repository returns a future with a success flag. Its callback hands the work to
        // SchedulingUtils.runTaskLater with zero delay instead of touching players and the
        // container inside the future.
        WarpRepository.transferOwnership(warpName, targetUuid.toString(), target.getScoreboardName(), initiatorUuidStr).thenAccept(success -> {
            SchedulingUtils.runTaskLater(() -> {
                // A result that arrives after the session was already cancelled is dropped.
                if (state == State.CANCELLED) return;

                if (success) {
                    state = State.COMPLETED;
                    if (vault != null && vault.isEnabled()) {
                    }

                    // Log before the items leave the container
                    saveLog("SUCCESS");

                    // Uses the same routine as refunds, so a stack that does not fit is dropped at
                    // the receiving player.
                    giveItems(target, INITIATOR_SLOTS);
                    giveItems(initiator, TARGET_SLOTS);

                    manager.endTrade(initiator);
                    initiator.closeContainer();
                    target.closeContainer();

                    sendMessage(initiator, "messages.trade_success");
                    sendMessage(target, "messages.trade_success_buyer", Map.of("{warp-name}", warp.warpName()));
                } else {
                    state = State.PENDING;
                    cancelTrade(plugin.getPluginConfig().getString("messages.trade_err_db", "Database error occurred while transferring ownership."));
                }
            }, 0L);
        });
    }

    private void cancelAndReturnItems(String reason) {
        cancelTrade(reason);
    }

    private void giveItems(ServerPlayer player, int[] slots) {
        transferItems(player, slots);
    }

    /**
     * Counts empty slots 0–35 of the player inventory against the non-empty incoming container
     * slots, one slot per stack with no stack merging. Example: 3 empty slots and 4 incoming
     * stacks gives false, so the trade is cancelled.
     */
    private boolean hasEnoughSpace(ServerPlayer player, int[] incomingSlots) {
        int emptySlots = 0;
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).isEmpty()) emptySlots++;
        }

        int incomingCount = 0;
        for (int s : incomingSlots) {
            if (!container.getItem(s).isEmpty()) incomingCount++;
        }

        return emptySlots >= incomingCount;
    }

    private boolean lacksSpace(ServerPlayer player, int[] incomingSlots) {
        return !hasEnoughSpace(player, incomingSlots);
    }

    /**
     * Whatever the inventory does not take is dropped at the player. Each slot is cleared
     * afterwards, so a later call cannot hand the same stack out again.
     */
    private void transferItems(ServerPlayer player, int[] slots) {
        for (int s : slots) {
            ItemStack item = container.getItem(s);
            if (!item.isEmpty()) {
                boolean added = player.getInventory().add(item);
                if (!added) {
                    player.drop(item, true);
                }
                container.setItem(s, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Builds entries as "count x item" joined by ", ", for example "16x ..., 1x ..."; an empty
     * grid gives the configured "None" text.
     */
    private String summarizeItems(int[] slots) {
        StringBuilder sb = new StringBuilder();
        for (int s : slots) {
            ItemStack item = container.getItem(s);
            if (!item.isEmpty()) {
                if (!sb.isEmpty()) sb.append(", ");
                sb.append(item.getCount()).append("x ").append(item.getItem());
            }
        }
        return sb.isEmpty() ? plugin.getPluginConfig().getString("messages.trade_log_items_none", "None") : sb.toString();
    }

    /**
     * Reads the container at call time, so it has to run before items are moved out.
     */
    private void saveLog(String status) {
        FabricTradeLogRepository.saveLogAsync(new TradeLog(
                initiatorUuid.toString(),
                targetUuid.toString(),
                warp.warpName(),
                -0.0,
                summarizeItems(INITIATOR_SLOTS),
                summarizeItems(TARGET_SLOTS),
                status
        ));
    }

    private void sendMessage(ServerPlayer player, String key) {
        sendMessage(player, key, Map.of());
    }

    /**
     * Unlike other config lookups here, no default is given: a missing key sends nothing.
     * Placeholders are replaced as plain text before the template is parsed.
     */
    private void sendMessage(ServerPlayer player, String key, Map<String, String> placeholders) {
        String template = plugin.getPluginConfig().getString(key);
        if (template == null) return;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            template = template.replace(e.getKey(), e.getValue());
        }
        player.sendSystemMessage(MessageUtils.toNativeComponent(
            MessageUtils.parseMessage(template), player.level().registryAccess()));
    }

    void setState(State state) { this.state = state; }
    ServerPlayer getInitiator() { return initiator; }
    ServerPlayer getTarget() { return target; }
    Warp getWarp() { return warp; }
    UUID getInitiatorUuid() { return initiatorUuid; }
    UUID getTargetUuid() { return targetUuid; }
    boolean isLocked() { return locked; }

    FabricWarpTradeManager getManager() { return manager; }

    public enum State { PENDING, COMMITTING, COMPLETED, CANCELLED }
}
