/*
 * Enumerates the two config kinds, each pairing a template file name, which ConfigManager loads
 * from the mod jar, with flags for error recovery and partial loading.
 */
package com.zenviria.util.config;

import lombok.Getter;

public enum ConfigType {
    CONFIG("config.yml", true, true),
    MESSAGES("messages.yml", false, false);

    @Getter
    private final String fileName;
    private final boolean supportsErrorRecovery;
    private final boolean supportsPartialLoad;

    ConfigType(String fileName, boolean supportsErrorRecovery, boolean supportsPartialLoad) {
        this.fileName = fileName;
        this.supportsErrorRecovery = supportsErrorRecovery;
        this.supportsPartialLoad = supportsPartialLoad;
    }

    public boolean supportsErrorRecovery() {
        return supportsErrorRecovery;
    }
}
