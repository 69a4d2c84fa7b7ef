package com.zenviria.util.core;

import com.zenviria.signwarpx.api.SWConfig;

import java.util.Locale;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Checks warp names against the {@code forbidden-words} list of the config.
 */
public final class ForbiddenWordsUtils {

    private ForbiddenWordsUtils() {}

    public static boolean containsForbiddenWords(@NonNull String name, @NonNull SWConfig config) {
        return getFirstForbiddenWord(name, config) != null;
    }

    /**
     * The first listed word found anywhere in the name, ignoring case, or null; blank entries
     * are skipped.
     */
    public static @Nullable String getFirstForbiddenWord(@NonNull String name, @NonNull SWConfig config) {
        // Locale.ROOT keeps case folding the same whatever the server's locale.
        String lowerName = name.toLowerCase(Locale.ROOT);
        for (Object entry : config.getStringList("forbidden-words")) {
            String word = String.valueOf(entry);
            // Substring match, so a listed word inside a longer name also counts: "bad" is found
            // in "Badlands". The word is returned as listed, not lowercased.
            if (!word.isBlank() && lowerName.contains(word.toLowerCase(Locale.ROOT))) {
                return word;
            }
        }
        return null;
    }
}
