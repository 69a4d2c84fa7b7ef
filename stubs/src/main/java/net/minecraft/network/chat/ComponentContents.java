// Stand-in for Minecraft's ComponentContents: literal text, a translation, or other raw content kept as JSON.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

public interface ComponentContents {

    /** The plain text this content shows. */
    String text();

    record Literal(String text) implements ComponentContents {
    }

    /** {@code args} holds Components or plain values. */
    record Translatable(String key, @Nullable String fallback, List<Object> args) implements ComponentContents {

        /**
         * This single entry stands in for the game's language table, so any other key shows its
         * fallback, or the key itself when there is none.
         */
        private static final Map<String, String> TRANSLATIONS = Map.of(
                "commands.help.failed", "Unknown command or insufficient permissions");

        @Override
        public String text() {
            String pattern = TRANSLATIONS.getOrDefault(key, fallback != null ? fallback : key);
            StringBuilder out = new StringBuilder();
            int next = 0;
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c == '%' && i + 1 < pattern.length()) {
                    char d = pattern.charAt(i + 1);
                    if (d == 's') {
                        out.append(arg(next++));
                        i++;
                        continue;
                    }
                    // Only one digit is read as the position, so "%10$s" is copied through as text
                    // here, while Minecraft's format pattern accepts any number of digits.
                    if (Character.isDigit(d) && i + 3 < pattern.length() && pattern.charAt(i + 2) == '$') {
                        out.append(arg(d - '1'));
                        i += 3;
                        continue;
                    }
                    if (d == '%') {
                        out.append('%');
                        i++;
                        continue;
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private String arg(int index) {
            // An out-of-range position becomes empty text here, while Minecraft treats that as a
            // format error and shows the untranslated pattern.
            if (index < 0 || index >= args.size()) {
                return "";
            }
            Object a = args.get(index);
            return a instanceof Component c ? c.getString() : String.valueOf(a);
        }
    }

    /** Keybind, score, selector or NBT content: kept as its JSON fields, shows no text. */
    record Raw(JsonObject fields) implements ComponentContents {
        @Override
        public String text() {
            return "";
        }
    }
}
