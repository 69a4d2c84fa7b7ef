package com.zenviria.util.core;

import org.jspecify.annotations.Nullable;

/**
 * The latest published version and where to download it.
 */
public record VersionInfo(String latestVersion, String downloadUrl) {

    /**
     * True only when the latest version is numerically newer, part by part ("2.0.10" is newer than
     * "2.0.9"; missing parts count as 0). A build or pre-release suffix after '+' or '-' is
     * ignored, and either version not being dotted numbers (e.g. "unknown") gives false.
     */
    public boolean isUpdateAvailable(String current) {
        int[] latest = parse(latestVersion);
        int[] running = parse(current);
        if (latest == null || running == null) return false;
        for (int i = 0; i < Math.max(latest.length, running.length); i++) {
            int l = i < latest.length ? latest[i] : 0;
            int r = i < running.length ? running[i] : 0;
            // The first differing part decides, so "2.0" against "2.0.0" is equal throughout and
            // no update.
            if (l != r) return l > r;
        }
        return false;
    }

    private static int @Nullable [] parse(@Nullable String version) {
        if (version == null) return null;
        // Only the text before the first '+' or '-' counts, so "2.1.0-beta+5" compares as "2.1.0";
        // a leading "v" is dropped after that, so "v2.1" gives [2, 1].
        String core = version.trim().split("[+-]", 2)[0];
        if (core.startsWith("v")) core = core.substring(1);
        String[] parts = core.split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }
}
