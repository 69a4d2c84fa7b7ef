package com.zenviria.util.minecraft;

import com.zenviria.signwarpx.api.SWConfig;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import net.fabricmc.loader.api.FabricLoader;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Availability is probed once and kept in static fields for the rest of the process, so the
 * outcome of the first call holds even if it was a failure.
 */
public class LuckPermsUtils {
    private static final Logger LOGGER = Logger.getLogger(LuckPermsUtils.class.getName());
    
    // Cache LuckPerms availability check
    private static Boolean luckPermsEnabled = null;
    /**
     * Set only once LuckPermsProvider.get() has returned; if that call throws, this stays null and
     * the enabled flag is false.
     */
    private static LuckPerms luckPermsApi = null;

    private LuckPermsUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Checks if LuckPerms mod is available.
     * Caches the result.
     * 
     * @return true if LuckPerms is installed and available, false otherwise
     */
    public static boolean isLuckPermsEnabled() {
        // Once cached, neither the mod loader nor the provider is consulted again, so a LuckPerms
        // that becomes available later is not picked up.
        if (luckPermsEnabled != null) {
            return luckPermsEnabled;
        }
        
        // NoClassDefFoundError is caught as well because the LuckPerms API classes may be absent
        // at runtime; any exception from the provider also ends as "disabled".
        try {
            // Check if LuckPerms mod is loaded
            if (FabricLoader.getInstance().isModLoaded("luckperms")) {
                // Try to get the API
                luckPermsApi = LuckPermsProvider.get();
                luckPermsEnabled = true;
            } else {
                luckPermsEnabled = false;
            }
        } catch (NoClassDefFoundError | Exception e) {
            // LuckPerms not available (not installed or API not available)
            luckPermsEnabled = false;
        }
        
        if (luckPermsEnabled) {
            LOGGER.fine("LuckPerms detected, group-based teleport delay enabled");
        }
        return luckPermsEnabled;
    }

    /**
     * Checks if LuckPerms support should be disabled.
     * This is the inverse of isLuckPermsEnabled() for readability in code.
     *
     * @return true if LuckPerms is not available, false otherwise
     */
    public static boolean isLuckPermsDisabled() {
        return !isLuckPermsEnabled();
    }

    /**
     * Gets the daily limit for scroll usage for a player.
     * Uses the largest applicable value from groups, or default if no group matches or LuckPerms not available.
     * 
     * @param player The player to check
     * @param config The configuration instance
     * @return The daily limit (number of times per day), or -1 for unlimited, or 0 for disabled
     */
    public static int getScrollDailyLimit(@NonNull ServerPlayer player, @NonNull SWConfig config) {
        // Per the contract, -1 means unlimited and 0 means disabled.
        int defaultLimit = config.getInt("scroll.daily-limit", -1);
        
        // Both the cached flag and the API reference must be set before groups can be queried.
        if (isLuckPermsDisabled() || luckPermsApi == null) {
            return defaultLimit;
        }
        
        // Get best value from player's groups (using -1 as "no match" indicator)
        int groupLimit = getGroupBasedInt(config, "scroll.daily-limit-groups", player, -1, true);
        
        // Use group value if found (not -1), otherwise default
        return groupLimit != -1 ? groupLimit : defaultLimit;
    }

    /**
     * Calculates the teleportation delay for a player based on group configuration.
     * Uses LuckPerms to get player groups and checks config for group-specific delays.
     * Collects all matching group values and uses the smallest applicable value.
     * Falls back to the default delay if no group matches.
     *
     * Config format in config.yml:
     * teleport-delay: 5 (default value)
     * teleport-delay-groups:
     *   vip: 3
     *   mvp: 1
     *   default: 10
     *
     * @param player The player whose teleport delay to calculate
     * @param config The configuration instance
     * @return The teleportation delay in seconds
     */
    public static int getTeleportDelay(@NonNull ServerPlayer player, @NonNull SWConfig config) {
        // A negative default is clamped, e.g. -3 becomes 0. Group values are not clamped here.
        int defaultDelay = Math.max(0, config.getInt("teleport-delay", 5));
        
        if (isLuckPermsDisabled() || luckPermsApi == null) {
            // Use default value when LuckPerms not available
            return defaultDelay;
        }

        // Get best value from player's groups (using Integer.MAX_VALUE as "no match" indicator)
        int groupDelay = getGroupBasedInt(config, "teleport-delay-groups", player, Integer.MAX_VALUE, false);
        
        // Use group value if found (not MAX_VALUE), otherwise default
        return groupDelay != Integer.MAX_VALUE ? groupDelay : defaultDelay;
    }

    /**
     * Gets integer configuration value based on player's LuckPerms groups.
     * 
     * @param config The configuration instance
     * @param sectionPath Base path for group configurations (e.g., "teleport-delay-groups" or "scroll.daily-limit-groups")
     * @param player The player to check
     * @param defaultValue Value used as "no match" indicator and returned when no group matches
     * @param useMaximum If true, returns the maximum value from all matching groups. If false, returns the minimum.
     * @return The configuration value, or defaultValue if not found, or LuckPerms not available
     */
    private static int getGroupBasedInt(
            @NonNull SWConfig config,
            @NonNull String sectionPath,
            @NonNull ServerPlayer player,
            int defaultValue,
            boolean useMaximum
    ) {
        if (isLuckPermsDisabled() || luckPermsApi == null) {
            return defaultValue;
        }

        // Inherited groups are included, so a value set on a parent group applies to its members.
        Collection<Group> playerGroups = getPlayerGroups(player);
        if (playerGroups == null || playerGroups.isEmpty()) {
            return defaultValue;
        }

        // Examples: teleport delays vip 3 and mvp 1 with useMaximum false give 1. Daily limits vip
        // 10 and mvp 20 with useMaximum true give 20.
        int bestValue = defaultValue;
        boolean foundGroup = false;

        // Check each group the player belongs to
        for (Group group : playerGroups) {
            String groupName = group.getName();
            // e.g. "teleport-delay-groups.vip", built from the group name exactly as LuckPerms
            // reports it.
            String path = sectionPath + "." + groupName;
            int groupValue = config.getInt(path, defaultValue);
            
            // A configured value equal to the sentinel is treated as absent. It neither wins nor
            // blocks other groups, so a group set to -1 for the daily limit falls back to the
            // default.
            if (groupValue != defaultValue) {
                // Found a group-specific value for this group
                if (!foundGroup) {
                    // The first match replaces the sentinel outright instead of being compared
                    // with it.
                    bestValue = groupValue;
                    foundGroup = true;
                } else {
                    if (useMaximum) {
                        bestValue = Math.max(bestValue, groupValue);
                    } else {
                        bestValue = Math.min(bestValue, groupValue);
                    }
                }
            }
        }

        return bestValue;
    }

    /**
     * Gets the groups of a player.
     * 
     * @param player The player
     * @return Collection of groups (includes inherited groups), or null if LuckPerms is not available
     */
    private static @Nullable Collection<Group> getPlayerGroups(@NonNull ServerPlayer player) {
        if (luckPermsApi == null) {
            return null;
        }

        try {
            // Get LuckPerms user for the player
            User user = luckPermsApi.getPlayerAdapter(ServerPlayer.class).getUser(player);
            
            // Use inheritedGroups set - it includes all groups the user inherits from (directly or indirectly)
            return user.getInheritedGroups(user.getQueryOptions());
        } catch (Exception e) {
            // Logged only at fine level. Callers treat null like "no groups": the sentinel for
            // lookups, denial for the allowed-groups check.
            LOGGER.fine("Failed to get player groups: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks if a player is in an allowed group for scrolls.
     * If allowed-groups is empty or LuckPerms not available, returns true.
     * 
     * @param player The player to check
     * @param config The configuration instance
     * @return true if player is allowed to use scrolls, false otherwise
     */
    public static boolean isInScrollAllowedGroup(@NonNull ServerPlayer player, @NonNull SWConfig config) {
        if (isLuckPermsDisabled() || luckPermsApi == null) {
            // Without LuckPerms, allow everyone
            return true;
        }

        // Entries are compared against lower-cased group names, so an entry written as "VIP" never
        // matches.
        List<String> allowedGroups = config.getStringList("scroll.allowed-groups");
        if (allowedGroups.isEmpty()) {
            // Empty list means everyone can use
            return true;
        }

        Collection<Group> playerGroups = getPlayerGroups(player);
        if (playerGroups == null || playerGroups.isEmpty()) {
            // With a non-empty list, a player whose groups cannot be read is denied.
            return false;
        }

        // Check if any of the player's groups are in the allowed groups list
        for (Group group : playerGroups) {
            String groupName = group.getName().toLowerCase();
            if (allowedGroups.contains(groupName)) {
                return true;
            }
        }

        return false;
    }
}
