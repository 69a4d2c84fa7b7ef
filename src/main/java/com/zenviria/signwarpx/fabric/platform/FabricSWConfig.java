/*
 * Keeps the settings JSON file in memory as nested insertion-ordered maps and reads and writes
 * values by dot-separated paths. reload parses the file into the maps, the getters and set walk
 * the maps one segment at a time, and save writes the current maps back as pretty-printed JSON.
 * set changes only memory until save is called, and a later reload replaces the whole tree,
 * dropping unsaved changes.
 */
package com.zenviria.signwarpx.fabric.platform;

import com.zenviria.signwarpx.api.SWConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public final class FabricSWConfig implements SWConfig {
    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final Path configFile;
    private volatile Map<String, Object> data = new LinkedHashMap<>();

    public FabricSWConfig() {
        // Resolves to settings.json inside a signwarpx folder of the Fabric config directory;
        // getDataFolder returns that folder.
        this.configFile = FabricLoader.getInstance().getConfigDir().resolve("signwarpx").resolve("settings.json");
    }

    @SuppressWarnings("unchecked")
    private static <T> @Nullable T getNested(@NonNull Map<String, Object> map, @NonNull String path) {
        // Walks one map level per path segment: for {"a":{"b":5}} the path "a.b" yields 5, while
        // "a.b" on {"a":3} yields null because 3 is not a map, and a missing key also yields null.
        String[] parts = path.split("\\.");
        Object current = map;
        for (String part : parts) {
            if (!(current instanceof Map<?, ?> m)) return null;
            current = m.get(part);
        }
        return (T) current;
    }

    private static Map<String, Object> jsonToMap(JsonNode node) {
        if (!node.isObject()) return new LinkedHashMap<>();
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : node.properties()) {
            result.put(entry.getKey(), jsonNodeToValue(entry.getValue()));
        }
        // Nested objects stay modifiable so set can write below them.
        return result;
    }

    private static Object jsonNodeToValue(JsonNode node) {
        if (node.isObject()) return jsonToMap(node);
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(elem -> list.add(jsonNodeToValue(elem)));
            return list;
        }
        // The checks run in this order so the narrowest type wins: booleans before numbers, then
        // int, then long, then double, so 7 becomes an Integer and a whole number too large for
        // int becomes a Long.
        if (node.isBoolean()) return node.booleanValue();
        if (node.canConvertToInt()) return node.intValue();
        if (node.canConvertToLong()) return node.longValue();
        if (node.isNumber()) return node.doubleValue();
        // A JSON null stores a null value, which every getter and contains treat the same as a
        // missing key.
        if (node.isNull()) return null;
        return node.asText();
    }

    @Override
    public @Nullable String getString(@NonNull String path) {
        Object val = getNested(data, path);
        return val != null ? val.toString() : null;
    }

    @Override
    public @Nullable String getString(@NonNull String path, @Nullable String def) {
        String val = getString(path);
        return val != null ? val : def;
    }

    @Override
    public int getInt(@NonNull String path, int def) {
        Object val = getNested(data, path);
        // Any numeric type is narrowed with intValue; a value stored as text such as "5" is not
        // parsed, and the default is returned.
        if (val instanceof Number n) return n.intValue();
        return def;
    }

    @Override
    public double getDouble(@NonNull String path, double def) {
        Object val = getNested(data, path);
        if (val instanceof Number n) return n.doubleValue();
        return def;
    }

    @Override
    public boolean getBoolean(@NonNull String path, boolean def) {
        Object val = getNested(data, path);
        if (val instanceof Boolean b) return b;
        return def;
    }

    @Override
    public @NonNull List<String> getStringList(@NonNull String path) {
        Object val = getNested(data, path);
        if (val instanceof List<?> list) {
            return (List<String>) list;
        }
        return List.of();
    }

    @Override
    public <T> @Nullable T get(@NonNull String path, @Nullable Class<T> type) {
        return getNested(data, path);
    }

    @Override
    public void set(@NonNull String path, @Nullable Object value) {
        String[] parts = path.split("\\.");
        // Writes go into the loaded maps, creating missing sections on the way.
        Map<String, Object> target = data;
        // For set("a.b.c", 1) on an empty tree this creates a and b as maps and stores c under b;
        // if an existing key on the way holds a non-map value, the cast throws ClassCastException.
        for (int i = 0; i < parts.length - 1; i++) {
            target = (Map<String, Object>) target.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
        }
        target.put(parts[parts.length - 1], value);
    }

    @Override
    public boolean contains(@NonNull String path) {
        return getNested(data, path) != null;
    }

    @Override
    public @NonNull Path getDataFolder() {
        return configFile.getParent();
    }

    @Override
    public void reload() {
        // A missing file gives an empty tree, so every getter returns its default.
        if (Files.notExists(configFile)) {
            data = new LinkedHashMap<>();
            return;
        }
        try {
            JsonNode root = MAPPER.readTree(configFile.toFile());
            data = root != null ? jsonToMap(root) : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            data = new LinkedHashMap<>();
        }
    }

    @Override
    public void save() {
        try {
            Files.createDirectories(configFile.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(configFile.toFile(), data);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save config", e);
        }
    }
}
