/*
 * Declares typed reads and writes of config values addressed by string paths, plus reload and
 * save. The int, double and boolean getters take a fallback value, while the string-list getter is
 * declared never to return null.
 */
package com.zenviria.signwarpx.api;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstraction over a platform-specific configuration system.
 */
public interface SWConfig {

    /**
     * The result is declared nullable, so callers must handle a path with no value.
     */
    @Nullable String getString(@NonNull String path);

    @Nullable String getString(@NonNull String path, @Nullable String defaultValue);

    int getInt(@NonNull String path, int defaultValue);

    double getDouble(@NonNull String path, double defaultValue);

    boolean getBoolean(@NonNull String path, boolean defaultValue);

    @NonNull List<String> getStringList(@NonNull String path);

    /**
     * Returns the config value at {@code path} as {@code type}.
     */
    <T> @Nullable T get(@NonNull String path, @Nullable Class<T> type);

    /**
     * The value is declared nullable.
     */
    void set(@NonNull String path, @Nullable Object value);

    boolean contains(@NonNull String path);

    @NonNull Path getDataFolder();

    void reload();

    void save();
}
