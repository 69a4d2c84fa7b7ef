// Stand-in for Minecraft's ClickEvent (action and its value only).
package net.minecraft.network.chat;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public record ClickEvent(Action action, String value) {

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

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
