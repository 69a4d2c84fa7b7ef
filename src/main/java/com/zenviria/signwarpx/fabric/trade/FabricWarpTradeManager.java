/*
 * Keeps the trade bookkeeping: pending requests keyed by the target's UUID, and active sessions
 * stored under both participants' UUIDs so either player finds the same session. Requests expire
 * after 60000 ms; lookups drop expired ones and a repeating async task sweeps the rest. startTrade
 * unregisters any session either player is already in, then registers and opens a new one. Quits
 * and inventory closes are passed on to the session, and the session calls endTrade to unregister
 * itself.
 */
package com.zenviria.signwarpx.fabric.trade;

import com.zenviria.signwarpx.data.Warp;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.core.SchedulingUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class FabricWarpTradeManager {

    private final FabricSWPlugin plugin;
    /**
     * One request per target, so a newer request to the same player replaces the older one.
     */
    private final Map<UUID, TradeRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Concurrent maps because the expiry sweep runs on an async timer.
     */
    private final Map<UUID, FabricTradeSession> activeSessions = new ConcurrentHashMap<>();
    private final VaultEconomyProvider vaultProvider;

    public FabricWarpTradeManager(FabricSWPlugin plugin) {
        this.plugin = plugin;
        this.vaultProvider = new VaultEconomyProvider(plugin);
        SchedulingUtils.runAsyncTimer(this::cleanupExpiredRequests, 60000L, 60000L);
    }

    private void cleanupExpiredRequests() {
        long now = System.currentTimeMillis();
        // Removes requests older than 60000 ms, the same limit TradeRequest.isExpired uses.
        pendingRequests.entrySet().removeIf(e -> now - e.getValue().timestamp() > 60000L);
    }

    public void createRequest(ServerPlayer initiator, ServerPlayer target, Warp warp) {
        pendingRequests.put(target.getUUID(), new TradeRequest(initiator, target, warp, System.currentTimeMillis()));
    }

    public TradeRequest getRequest(ServerPlayer target) {
        TradeRequest req = pendingRequests.get(target.getUUID());
        if (req != null && req.isExpired()) {
            pendingRequests.remove(target.getUUID());
            return null;
        }
        return req;
    }

    public void removeRequest(ServerPlayer target) {
        pendingRequests.remove(target.getUUID());
    }

    public void startTrade(ServerPlayer initiator, ServerPlayer target, Warp warp) {
        // endTrade only removes the map entries; it does not cancel the old session.
        if (activeSessions.containsKey(initiator.getUUID())) endTrade(initiator);
        if (activeSessions.containsKey(target.getUUID())) endTrade(target);

        FabricTradeSession session = new FabricTradeSession(plugin, initiator, target, warp, this);
        activeSessions.put(initiator.getUUID(), session);
        activeSessions.put(target.getUUID(), session);
        session.openGui();
    }

    /**
     * Removes both participants' entries, so after this call neither player maps to the session;
     * it does nothing when the player has no session.
     */
    void endTrade(ServerPlayer player) {
        FabricTradeSession session = activeSessions.remove(player.getUUID());
        if (session != null) {
            activeSessions.remove(session.getInitiator().getUUID());
            activeSessions.remove(session.getTarget().getUUID());
        }
    }

    /**
     * Drops requests aimed at the player and requests the player sent, then cancels any session
     * they are in.
     */
    public void onPlayerQuit(ServerPlayer player) {
        pendingRequests.remove(player.getUUID());
        pendingRequests.entrySet().removeIf(e -> e.getValue().initiator().getUUID().equals(player.getUUID()));

        FabricTradeSession session = activeSessions.get(player.getUUID());
        if (session != null) {
            String reason = plugin.getPluginConfig().getString("messages.trade_err_disconnected", "Player disconnected");
            session.cancelTrade(reason);
        }
    }

    void onInventoryClose(ServerPlayer player) {
        FabricTradeSession session = activeSessions.get(player.getUUID());
        if (session != null) {
            session.onPlayerClose(player);
        }
    }

    VaultEconomyProvider getVaultProvider() { return vaultProvider; }

    public record TradeRequest(ServerPlayer initiator, ServerPlayer target, Warp warp, long timestamp) {
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > 60000L;
        }
    }

    static final class VaultEconomyProvider {
        private final boolean enabled;

        VaultEconomyProvider(FabricSWPlugin plugin) {
            // Read once when the manager is built; defaults to false when the key is missing.
            this.enabled = plugin.getPluginConfig().getBoolean("economy.enabled", false);
        }

        boolean isEnabled() { return enabled; }

        boolean hasEnough(ServerPlayer player, double amount) {
            if (!enabled || amount <= 0) return true;
            return true; 
        }

        boolean withdraw(ServerPlayer player, double amount) {
            if (!enabled || amount <= 0) return true;
            return true;
        }

        void deposit(ServerPlayer player, double amount) {
            if (!enabled || amount <= 0) return;
        }
    }
}
