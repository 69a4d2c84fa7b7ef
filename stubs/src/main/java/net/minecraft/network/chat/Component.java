// Stand-in for Minecraft's Component (called members only).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface Component {

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and its children. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        appendPlain(this, out);
        return out.toString();
    }

    private static void appendPlain(Component c, StringBuilder out) {
        out.append(c.getContents().text());
        for (Component sibling : c.getSiblings()) {
            appendPlain(sibling, out);
        }
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(getContents());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(@Nullable String text) {
        return literal(text == null ? "" : text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, null, new ArrayList<>(List.of(args))));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, fallback, new ArrayList<>(List.of(args))));
    }
}
