// Stand-in for Minecraft's TextColor (called members only).
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public record TextColor(int value, @Nullable String name) {

    /**
     * An RGB value equal to a legacy colour gets that colour's name here, so serialize writes
     * "red" rather than "#FF5555", unlike the real fromRgb, which leaves the name unset.
     */
    public static TextColor fromRgb(int rgb) {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() && f.getColor() == (rgb & 0xFFFFFF)) {
                return new TextColor(rgb & 0xFFFFFF, f.getName());
            }
        }
        return new TextColor(rgb & 0xFFFFFF, null);
    }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    /** Parses a named colour ({@code red}) or {@code #RRGGBB}; null when neither. */
    public static @Nullable TextColor parseColor(String text) {
        // This returns null on bad input, where the real parseColor returns an error result; it
        // also cuts values to 24 bits, so "#1000000" gives black instead of being rejected.
        if (text.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null ? fromLegacyFormat(f) : null;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }
}
