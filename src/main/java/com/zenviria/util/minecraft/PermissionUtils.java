package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.fabric.permission.PermissionDefault;
import com.zenviria.signwarpx.fabric.permission.PermissionRegistry;
import com.zenviria.util.core.MessageUtils;
import com.zenviria.util.core.PermissionType;

import java.lang.reflect.Method;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * Permission checking utilities for SignWarpX.
 *
 * <p>Provides methods for checking permissions with optional automatic message sending,
 * direct permission checking without messages, and OP status checking.</p>
 *
 * <h2>Permission Checking Methods</h2>
 * <ul>
 *   <li><strong>Messaged methods:</strong> {@code hasPermission()} / {@code lacksPermission()} - Send error messages</li>
 *   <li><strong>Silent methods:</strong> {@code hasPermissionSilent()} - No messages, just boolean</li>
 *   <li><strong>OP checking:</strong> {@code isOp()} / {@code isOpOrAdmin()} - Check OP status</li>
 * </ul>
 *
 * <h2>Fallback Chain</h2>
 * <ol>
 *   <li><strong>Fabric permissions API</strong> - Checked first, if available</li>
 *   <li><strong>Default permissions (fallback)</strong> - If that check fails, the registered default permission (TRUE/FALSE/OP/NOT_OP) is checked</li>
 * </ol>
 *
 * @see PermissionType
 */
public class PermissionUtils {
    
    // ========================================
    // Permission Checking Methods (with messages)
    // ========================================
    
    /**
     * Checks if a player has the specified permission and sends a message if they don't.
     * 
     * <p>If the player lacks permission, an appropriate error message is sent to them
     * using the message key from the permission type. If no message key is specified,
     * no message is sent (caller must handle denial).</p>
     * 
     * @param player The player to check permissions for
     * @param config The configuration instance to get messages from
     * @param permission The permission type to check
     * @return true if the player has the permission, false otherwise
     */
    public static boolean hasPermission(
            ServerPlayer player,
            SWConfig config,
            PermissionType permission
    ) {
        // The silent check already includes the OP/ADMIN shortcut; a message is sent only on
        // denial.
        if (hasPermissionSilent(player, permission)) {
            return true;
        }
        
        // Permission denied - send message if configured
        if (permission.getMessageKey() != null) {
            // With no message key the denial is silent, and the caller must tell the player.
            MessageUtils.sendConfigMessage(player, config, permission.getMessageKey());
        }
        
        return false;
    }
    
    /**
     * Checks if a player lacks the specified permission and sends a message if so.
     * This is a convenience method that returns the negation of {@link #hasPermission}.
     * 
     * @param player The player to check permissions for
     * @param config The configuration instance to get messages from
     * @param permission The permission type to check
     * @return true if the player lacks the permission, false otherwise
     */
    public static boolean lacksPermission(
            ServerPlayer player,
            SWConfig config,
            PermissionType permission
    ) {
        return !hasPermission(player, config, permission);
    }
    
    /**
     * Checks if a player has the specified permission type without sending a message.
     * 
     * <p>Use this when you need to check permissions but handle the denial yourself
     * (e.g., for custom error messages or logging).</p>
     * 
     * <p><strong>Permission resolution order:</strong></p>
     * <ol>
     *   <li>Check if player is OP or ADMIN (if OP/ADMIN, permission is granted automatically)</li>
     *   <li>Check direct permission via the Fabric permissions API</li>
     *   <li>If direct permission fails, fall back to the default registered in {@link PermissionRegistry}</li>
     * </ol>
     * 
     * @param player The player to check permissions for
     * @param permission The permission type to check
     * @return true if the player has the permission, false otherwise
     */
    public static boolean hasPermissionSilent(ServerPlayer player, PermissionType permission) {
        // OP or ADMIN grants every permission, even one whose registered default is FALSE.
        return isOpOrAdmin(player) || hasDirectPermission(player, permission.getPermission());
    }
    
    /**
     * Checks if a player has the specified permission string without sending a message.
     * 
     * @param player The player to check permissions for
     * @param permission The permission string to check
     * @return true if the player has the permission, false otherwise
     */
    public static boolean hasPermissionSilent(ServerPlayer player, String permission) {
        return isOpOrAdmin(player) || hasDirectPermission(player, permission);
    }
    
    /**
     * Checks if a player has the specified permission string and sends a custom message if they don't.
     * 
     * <p>This is useful for dynamic permissions (like cast permissions) or when you want
     * to provide a custom error message.</p>
     * 
     * <p>Uses the same fallback chain as {@link #hasPermissionSilent(ServerPlayer, String)}.</p>
     * 
     * @param player The player to check permissions for
     * @param config The configuration instance to get messages from
     * @param permission The permission string to check
     * @param errorMessageKey The message key to send if permission is denied (null = no message)
     * @return true if the player has the permission, false otherwise
     */
    public static boolean hasPermission(
            ServerPlayer player,
            SWConfig config,
            String permission,
            String errorMessageKey
    ) {
        if (hasPermissionSilent(player, permission)) {
            return true;
        }
        
        // Permission denied - send message if provided
        if (errorMessageKey != null) {
            MessageUtils.sendConfigMessage(player, config, errorMessageKey);
        }
        
        return false;
    }
    
    /**
     * Checks if a player lacks the specified permission string and sends a custom message if so.
     * This is a convenience method that returns the negation of {@link #hasPermission(ServerPlayer, SWConfig, String, String)}.
     * 
     * @param player The player to check permissions for
     * @param config The configuration instance to get messages from
     * @param permission The permission string to check
     * @param errorMessageKey The message key to send if permission is denied (null = no message)
     * @return true if the player lacks the permission, false otherwise
     */
    public static boolean lacksPermission(
            ServerPlayer player,
            SWConfig config,
            String permission,
            String errorMessageKey
    ) {
        return !hasPermission(player, config, permission, errorMessageKey);
    }
    
    // ========================================
    // OP Status Checking Methods
    // ========================================
    
    /**
     * Checks if a player is an operator (OP) or has ADMIN permission.
     * 
     * <p>This is a convenience method that checks both OP status and the {@link PermissionType#ADMIN}
     * permission. Useful for administrative checks where you want to allow both OPs and admins.</p>
     * 
     * @param player The player to check
     * @return true if the player is an OP or has ADMIN permission, false otherwise
     */
    public static boolean isOpOrAdmin(ServerPlayer player) {
        // ADMIN is checked through hasDirectPermission rather than hasPermissionSilent, since that
        // method calls back into this one and would recurse without end. OPs short-circuit before
        // the reflective lookup.
        return isOp(player) || hasDirectPermission(player, PermissionType.ADMIN.getPermission());
    }
    
    /**
     * Checks if a player is an operator (OP).
     * 
     * <p>This checks whether the player is on the server's operator list.</p>
     * 
     * @param player The player to check
     * @return true if the player is an OP, false otherwise
     */
    public static boolean isOp(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Membership in the server operator list is what counts here; the operator level is not
        // consulted.
        return server.getPlayerList().isOp(new NameAndId(player.getGameProfile()));
    }
    
    // ========================================
    // Internal Permission Checking Helpers
    // ========================================
    
    /**
     * Checks if a player has a direct permission (without the OP/ADMIN shortcut).
     * 
     * <ol>
     *   <li><strong>Fabric permissions API</strong> - Checked first, if available</li>
     *   <li><strong>Default permissions (fallback)</strong> - If that check fails, the default registered in
     *   {@link PermissionRegistry} (TRUE/FALSE/OP/NOT_OP) is checked</li>
     * </ol>
     * 
     * @param player The player to check
     * @param permission The permission string to check
     * @return true if the player has the permission (either directly or via fallback to default), false otherwise
     */
    private static boolean hasDirectPermission(ServerPlayer player, String permission) {
        // Primary check: Fabric permissions API
        if (tryFabricPermission(player, permission)) {
            // Only a grant from the API is final. A false falls through to the registered default,
            // so a TRUE or NOT_OP default can still grant what a permission mod returned false
            // for.
            return true;
        }

        // Fallback check: If permission is registered in PermissionRegistry, check its default
        PermissionDefault defaultPermission = PermissionRegistry.getDefault(permission);
        if (defaultPermission != null) {
            // An exhaustive switch over the enum with no default branch: a new PermissionDefault
            // constant will not compile until it is handled here.
            return switch (defaultPermission) {
                case TRUE -> true;
                case FALSE -> false;
                case OP -> isOp(player);
                case NOT_OP -> !isOp(player);
            };
        }

        // A permission absent from PermissionRegistry is granted only by the API.
        return false;
    }
    
    /**
     * Tries to use Fabric's permissions API.
     * 
     * <p>Attempts to use Fabric's permissions API for the permission check. Uses OP level 4
     * as the fallback level if the permission's default is OP, otherwise level 0.</p>
     * 
     * @param player The player to check
     * @param permission The permission string to check
     * @return true if the player has the permission, false if not or if the API is unavailable
     */
    private static boolean tryFabricPermission(ServerPlayer player, String permission) {
        // Looked up reflectively on every call, so this class loads without that API present. Any
        // failure, including a throw from the invoked method or a non-Boolean result, yields false
        // and leaves the decision to the registered default.
        try {
            // Try to load FabricPermissions class
            Class<?> fabricPermissionsClass = Class.forName("net.fabricmc.fabric.api.permission.v1.FabricPermissions");
            
            // Get the checkPermission method
            Method checkPermissionMethod = fabricPermissionsClass.getMethod(
                "checkPermission",
                CommandSourceStack.class,
                int.class,
                String.class
            );
            
            // Get the permission default to determine fallback behavior
            PermissionDefault defaultPermission = PermissionRegistry.getDefault(permission);
            
            // Call FabricPermissions.checkPermission with fallback based on default
            // If the permission uses OP default, use level 4 (OP level)
            // Otherwise use 0 (everyone) to allow Fabric's API/mods (like LuckPerms) to determine permission
            int fallbackLevel = (defaultPermission == PermissionDefault.OP) ? 4 : 0;
            
            // Level 4 is the highest vanilla operator level and is passed only for OP-default
            // permissions; every other permission passes level 0. A static method, hence the null
            // receiver.
            return (boolean) checkPermissionMethod.invoke(
                null,
                player.createCommandSourceStack(),
                fallbackLevel,
                permission
            );
            
        } catch (Exception ignored) {
            // Fabric permissions API not available, fall back to default system
            return false;
        }
    }
}
