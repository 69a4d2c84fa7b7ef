package com.zenviria.signwarpx.api;

/**
 * Build configuration values shared across SignWarpX modules.
 */
public final class BuildConfig {

    /** Current plugin version. */
    public static final String VERSION = "2.0.1";

    /**
     * Whether test commands are active in this build.
     */
    public static final boolean TEST_COMMANDS_ENABLED = false;

    private BuildConfig() {}
}
