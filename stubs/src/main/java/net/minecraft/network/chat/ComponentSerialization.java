// Stand-in for Minecraft's ComponentSerialization: CODEC reads and writes the text JSON that Adventure's Gson serializer uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import org.jspecify.annotations.Nullable;

public final class ComponentSerialization {

    /**
     * Any other content (score, selector, keybind or nbt) is kept as raw JSON, not decoded into
     * its own content type as the real codec does.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(fromJson(ops.convertTo(JsonOps.INSTANCE, input)));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a text component: " + e.getMessage());
            }
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            try {
                return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJson(input)));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Cannot encode text component: " + e.getMessage());
            }
        }
    };

    private static final String[] DECORATIONS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    private ComponentSerialization() {
    }

    static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) {
                throw new IllegalArgumentException("empty array");
            }
            MutableComponent first = fromJson(array.get(0)).copy();
            for (int i = 1; i < array.size(); i++) {
                first.append(fromJson(array.get(i)));
            }
            return first;
        }
        JsonObject obj = json.getAsJsonObject();
        MutableComponent component = MutableComponent.create(readContents(obj)).setStyle(readStyle(obj));
        if (obj.has("extra")) {
            for (JsonElement child : obj.getAsJsonArray("extra")) {
                component.append(fromJson(child));
            }
        }
        return component;
    }

    private static ComponentContents readContents(JsonObject obj) {
        if (obj.has("text")) {
            return new ComponentContents.Literal(obj.get("text").getAsString());
        }
        if (obj.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (obj.has("with")) {
                for (JsonElement arg : obj.getAsJsonArray("with")) {
                    args.add(fromJson(arg));
                }
            }
            String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : null;
            return new ComponentContents.Translatable(obj.get("translate").getAsString(), fallback, args);
        }
        JsonObject raw = new JsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (!isStyleOrChildKey(e.getKey())) {
                raw.add(e.getKey(), e.getValue());
            }
        }
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("no content in " + obj);
        }
        return new ComponentContents.Raw(raw);
    }

    private static boolean isStyleOrChildKey(String key) {
        return switch (key) {
            // "shadow_color" and "type" are kept out of the raw content here but never read into
            // the style, so a shadow colour is dropped, unlike the real codec, which keeps it.
            case "extra", "color", "bold", "italic", "underlined", "strikethrough", "obfuscated", "insertion", "font",
                 "clickEvent", "click_event", "hoverEvent", "hover_event", "shadow_color", "type" -> true;
            default -> false;
        };
    }

    private static Style readStyle(JsonObject obj) {
        Style style = Style.EMPTY;
        if (obj.has("color")) {
            TextColor color = TextColor.parseColor(obj.get("color").getAsString());
            if (color == null) {
                throw new IllegalArgumentException("unknown colour " + obj.get("color"));
            }
            style = style.withColor(color);
        }
        style = style.withBold(bool(obj, "bold")).withItalic(bool(obj, "italic")).withUnderlined(bool(obj, "underlined"))
                .withStrikethrough(bool(obj, "strikethrough")).withObfuscated(bool(obj, "obfuscated"));
        if (obj.has("insertion")) {
            style = style.withInsertion(obj.get("insertion").getAsString());
        }
        if (obj.has("font")) {
            style = style.withFont(obj.get("font").getAsString());
        }
        JsonObject click = obj.has("clickEvent") ? obj.getAsJsonObject("clickEvent") : obj.getAsJsonObject("click_event");
        if (click != null) {
            ClickEvent.Action action = ClickEvent.Action.byName(click.get("action").getAsString());
            JsonElement value = first(click, "value", "command", "url", "page", "path");
            if (action != null && value != null) {
                style = style.withClickEvent(new ClickEvent(action, value.getAsString()));
            }
        }
        JsonObject hover = obj.has("hoverEvent") ? obj.getAsJsonObject("hoverEvent") : obj.getAsJsonObject("hover_event");
        if (hover != null) {
            HoverEvent.Action action = HoverEvent.Action.byName(hover.get("action").getAsString());
            JsonElement value = first(hover, "contents", "value");
            if (action == HoverEvent.Action.SHOW_TEXT && value != null) {
                style = style.withHoverEvent(new HoverEvent(action, fromJson(value)));
            } else if (action != null) {
                // Item and entity hovers keep their JSON as is here, where the real codec decodes
                // them into typed values.
                JsonObject rest = hover.deepCopy();
                rest.remove("action");
                style = style.withHoverEvent(new HoverEvent(action, value != null ? value : rest));
            }
        }
        return style;
    }

    private static @Nullable Boolean bool(JsonObject obj, String key) {
        return obj.has(key) ? obj.get(key).getAsBoolean() : null;
    }

    private static @Nullable JsonElement first(JsonObject obj, String... keys) {
        for (String key : keys) {
            if (obj.has(key)) {
                return obj.get(key);
            }
        }
        return null;
    }

    static JsonElement toJson(Component component) {
        JsonObject obj = new JsonObject();
        ComponentContents contents = component.getContents();
        if (contents instanceof ComponentContents.Literal literal) {
            obj.addProperty("text", literal.text());
        } else if (contents instanceof ComponentContents.Translatable tr) {
            obj.addProperty("translate", tr.key());
            if (tr.fallback() != null) {
                obj.addProperty("fallback", tr.fallback());
            }
            if (!tr.args().isEmpty()) {
                JsonArray with = new JsonArray();
                for (Object arg : tr.args()) {
                    with.add(arg instanceof Component c ? toJson(c) : new JsonPrimitive(String.valueOf(arg)));
                }
                obj.add("with", with);
            }
        } else if (contents instanceof ComponentContents.Raw raw) {
            for (Map.Entry<String, JsonElement> e : raw.fields().entrySet()) {
                obj.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        writeStyle(component.getStyle(), obj);
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : component.getSiblings()) {
                extra.add(toJson(sibling));
            }
            obj.add("extra", extra);
        }
        return obj;
    }

    private static void writeStyle(Style style, JsonObject obj) {
        if (style.color() != null) {
            obj.addProperty("color", style.color().serialize());
        }
        Boolean[] flags = {style.bold(), style.italic(), style.underlined(), style.strikethrough(), style.obfuscated()};
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] != null) {
                obj.addProperty(DECORATIONS[i], flags[i]);
            }
        }
        if (style.insertion() != null) {
            obj.addProperty("insertion", style.insertion());
        }
        if (style.font() != null) {
            obj.addProperty("font", style.font());
        }
        if (style.clickEvent() != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", style.clickEvent().action().getSerializedName());
            click.addProperty("value", style.clickEvent().value());
            obj.add("clickEvent", click);
        }
        if (style.hoverEvent() != null) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", style.hoverEvent().action().getSerializedName());
            Object value = style.hoverEvent().value();
            hover.add("contents", value instanceof Component c ? toJson(c) : ((JsonElement) value).deepCopy());
            obj.add("hoverEvent", hover);
        }
    }
}
