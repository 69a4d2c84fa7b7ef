// Stand-in for Minecraft's HoverEvent (action and its value only).
package net.minecraft.network.chat;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** {@code value} is a {@link Component} for SHOW_TEXT, else the raw JSON of the item or entity. */
public record HoverEvent(Action action, Object value) {

    public enum Action {
        SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static @Nullable Action byName(String name) {
            for (Action a : values()) {
                if (a.getSerializedName().equals(name)) {
                    return a;
                }
            }
            return null;
        }
    }
}
