package com.zenviria.util.core;

import com.zenviria.signwarpx.api.SWPlugin;

/**
 * Returning null means the check failed. VersionChecker then tries the next source, and an
 * exception is logged the same way.
 */
public interface VersionSource {
    /**
     * Fetches the latest version information from the platform.
     *
     * @param plugin The SWPlugin instance.
     * @param currentVersion The current version of the plugin.
     * @return A VersionInfo object containing the latest version details, or null if the check fails.
     */
    VersionInfo fetchLatestVersion(SWPlugin plugin, String currentVersion);

    /**
     * Returns the name of the platform (e.g., "Modrinth").
     *
     * @return The platform name.
     */
    String getPlatformName();
}
