// Stand-in for authlib's Property (called members only).
package com.mojang.authlib.properties;

import org.jspecify.annotations.Nullable;

public record Property(String name, String value, @Nullable String signature) {

    public Property(String name, String value) {
        this(name, value, null);
    }
}
