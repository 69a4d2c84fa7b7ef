package com.zenviria.util.core;

import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Formats stored timestamps for display in the configured timezone.
 */
public final class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Built from the config on first use; clearCache makes the next use read it again.
     */
    private static volatile @Nullable DateTimeFormatter formatter;

    private DateUtils() {}

    /**
     * Formats {@code LocalDateTime} text, which the server stores in its own zone, in the
     * {@code timezone} of the config (UTC when unset or unknown). Text that does not parse is
     * returned unchanged.
     */
    public static @NonNull String format(@Nullable String localDateTimeText) {
        if (localDateTimeText == null) {
            // Null gives an empty string rather than an exception.
            return "";
        }
        try {
            // The stored time is read in the server's zone and then converted to the formatter's
            // zone: 12:00 stored on a UTC+2 server shows as 10:00 with UTC.
            return LocalDateTime.parse(localDateTimeText).atZone(ZoneId.systemDefault()).format(getFormatter());
        } catch (DateTimeException e) {
            return localDateTimeText;
        }
    }

    public static void clearCache() {
        // The next format call rebuilds the formatter from the current timezone setting.
        formatter = null;
    }

    private static DateTimeFormatter getFormatter() {
        DateTimeFormatter current = formatter;
        // Two threads may both build one; the results are equal, so the race only costs an extra
        // build.
        if (current == null) {
            current = DateTimeFormatter.ofPattern(PATTERN).withZone(readZone());
            formatter = current;
        }
        return current;
    }

    private static ZoneId readZone() {
        FabricSWPlugin plugin = FabricSWPlugin.getInstance();
        // Before the plugin instance exists, UTC is used, and that choice stays cached until
        // clearCache.
        String timezone = plugin != null ? plugin.getPluginConfig().getString("timezone", "UTC") : "UTC";
        try {
            return ZoneId.of(timezone != null ? timezone : "UTC");
        } catch (DateTimeException e) {
            return ZoneId.of("UTC");
        }
    }
}
