/*
 * Loads a plugin's settings, seeds them from a YAML template bundled in the mod jar, and fills in
 * any template keys the live config lacks. Every public operation runs on a two-thread executor,
 * but each task takes configLock, so tasks run one at a time and share the config, templateConfig
 * and missingEntries fields safely. The expected order is initialize, then
 * validateAndUpdateConfig, with reload as needed and shutdown last. Templates are read by a small
 * indentation-based YAML parser that produces nested LinkedHashMaps, which are flattened to dot
 * paths such as "a.b.c" before being written into the config.
 */
package com.zenviria.util.config;

import com.zenviria.signwarpx.api.SWConfig;
import com.zenviria.signwarpx.api.SWPlugin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Getter;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.jspecify.annotations.Nullable;

public class ConfigManager {
    /**
     * partialLoad marks a result critical once this many sections are broken.
     */
    private static final int CRITICAL_ERROR_THRESHOLD = 3;
    private final SWPlugin plugin;
    private final Logger logger;
    private final ConfigType configType;
    /**
     * Refilled from empty on every updateMissingEntries call, which always runs while configLock
     * is held.
     */
    private final List<MissingEntry> missingEntries;
    /**
     * Guards config, templateConfig, missingEntries and lastLoadResult, and serializes the
     * executor's tasks even though two threads exist.
     */
    private final Object configLock = new Object();
    /**
     * Once shutdown has run, later initialize, validateAndUpdateConfig or reload calls are
     * rejected by the executor.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Stays null until validateAndUpdateConfig completes once.
     */
    @Getter
    private ConfigLoadResult lastLoadResult;
    
    /**
     * Assigned by setupConfig or reload; getConfig fills it in on first use if it is still null.
     */
    private SWConfig config;
    /**
     * Null whenever the last template load failed or produced no entries.
     */
    private Map<String, Object> templateConfig;


    /**
     * Walks the dot path one map at a time, so "a.b" on {a:{b:1}} gives 1, while {a:5} or a
     * missing segment gives null.
     */
    @SuppressWarnings("unchecked")
    private static @Nullable Object getNestedValue(Map<String, Object> map, String path) {
        String[] parts = path.split("\\.");
        Object current = map;

        for (String part : parts) {
            if (!(current instanceof Map)) return null;
            current = ((Map<String, Object>) current).get(part);
        }

        return current;
    }

    /**
     * Returns a flat map of keys and values for leaf nodes of a nested config map.
     */
    private static Map<String, Object> getAllConfigKeysWithValues(Map<String, Object> config) {
        Map<String, Object> entries = new LinkedHashMap<>();
        collectKeysWithValues(config, "", entries);
        return entries;
    }

    /**
     * Recursively collects all leaf keys as dot-notation paths along with their values.
     */
    private static void collectKeysWithValues(Map<String, Object> section, String prefix, Map<String, Object> entries) {
        // For {a:{b:1, c:{}}, d:[x]} this yields a.b=1 and d=[x]: lists count as leaves, and an
        // empty section adds no key.
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            String fullKey = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();

            if (entry.getValue() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> subSection = (Map<String, Object>) entry.getValue();
                collectKeysWithValues(subSection, fullKey, entries);
            } else {
                entries.put(fullKey, entry.getValue());
            }
        }
    }
    
    /**
     * Returns all leaf-node configuration keys as dot-notation paths.
     */
    private static Set<String> getAllConfigKeys(Map<String, Object> config) {
        // A hash set, so keys come back in no particular order, unlike the insertion-ordered map
        // above.
        Set<String> keys = new ObjectOpenHashSet<>();
        getAllConfigKeysRecursive(config, "", keys);
        return keys;
    }

    /**
     * Recursively collects leaf-node keys (non-Map values) from a nested config map.
     */
    private static void getAllConfigKeysRecursive(Map<String, Object> section, String prefix, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            String currentKey = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();

            if (entry.getValue() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> subSection = (Map<String, Object>) entry.getValue();
                getAllConfigKeysRecursive(subSection, currentKey, keys);
            } else {
                keys.add(currentKey);
            }
        }
    }

    /**
     * Does no I/O; nothing is read until initialize or getConfig runs.
     */
    public ConfigManager(SWPlugin plugin, ConfigType configType) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.configType = configType;
        this.missingEntries = new ObjectArrayList<>();
    }

    /**
     * Initializes the configuration system without performing validation checks.
     *
     * @return A CompletableFuture that resolves to true if legacy data was migrated, false otherwise.
     */
    public CompletableFuture<Boolean> initialize() {
        // Runs on the executor under the lock, so it cannot overlap a validate or reload task.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (configLock) {
                boolean migrated = false;
                // Only the MESSAGES type looks for a legacy messages.yml; setupConfig runs whether
                // or not anything was migrated.
                if (this.configType == ConfigType.MESSAGES) {
                    migrated = migrateLegacyMessages();
                }

                setupConfig();
                return migrated;
            }
        }, executor);
    }
    
    /**
     * Validates configuration against template and fills in missing entries.
     */
    public CompletableFuture<ConfigLoadResult> validateAndUpdateConfig() {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (configLock) {
                // The template is loaded first so that, without one, the method returns before
                // setupConfig touches the config on disk.
                loadTemplateConfig();

                if (templateConfig == null || templateConfig.isEmpty()) {
                    logger.warning("Failed to load configuration template, skipping configuration validation");
                    // The fallback result wraps the plugin's config as it is, without seeding or
                    // filling anything.
                    lastLoadResult = ConfigLoadResult.ok(plugin.getPluginConfig());
                    return lastLoadResult;
                }

                setupConfig();

                SWConfig currentConfig = plugin.getPluginConfig();
                // Writes only keys the config lacks; existing user values are never overwritten.
                boolean updated = updateMissingEntries(currentConfig, templateConfig);

                // Saving only when something was added leaves an unchanged file alone.
                if (updated) {
                    currentConfig.save();
                }

                lastLoadResult = ConfigLoadResult.ok(currentConfig);
                return lastLoadResult;
            }
        }, executor);
    }

    public CompletableFuture<Void> reload() {
        return CompletableFuture.runAsync(() -> {
            synchronized (configLock) {
                // Re-reads the config from disk before comparing it with a freshly loaded
                // template.
                plugin.getPluginConfig().reload();
                this.config = plugin.getPluginConfig();

                loadTemplateConfig();
                
                // Without a usable template, reload only re-reads the file.
                if (templateConfig != null && !templateConfig.isEmpty()) {
                    if (updateMissingEntries(this.config, templateConfig)) {
                        this.config.save();
                    }
                }
            }
        }, executor);
    }

    public SWConfig getConfig() {
        // Runs on the caller's thread and blocks while an executor task holds the lock.
        synchronized (configLock) {
            if (config == null) {
                setupConfig();
            }
            return config;
        }
    }

    public void shutdown() {
        // Waits up to five seconds for queued tasks, then interrupts them; an interrupt during the
        // wait also forces shutdownNow and restores the thread's interrupt flag.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    
    private void setupConfig() {
        this.config = plugin.getPluginConfig();
        // Reloading first makes the in-memory config match the file before deciding whether to
        // seed it.
        this.config.reload();

        // A missing or empty settings.json gets every template leaf written in order; if the
        // template cannot be loaded, nothing is saved.
        if (!configFileExists()) {
            loadTemplateConfig();

            if (templateConfig != null && !templateConfig.isEmpty()) {
                for (Map.Entry<String, Object> entry : getAllConfigKeysWithValues(templateConfig).entrySet()) {
                    config.set(entry.getKey(), entry.getValue());
                }
                config.save();
            }
        }
    }

    private boolean configFileExists() {
        Path configPath = plugin.getPluginConfig().getDataFolder().resolve("settings.json");
        // A zero-byte file counts as missing, so it is seeded from the template as well.
        return Files.exists(configPath) && configPath.toFile().length() > 0;
    }
    
    private void loadTemplateConfig() {
        try {
            // The template name comes from the ConfigType, but configFileExists always looks at
            // settings.json.
            Map<String, Object> loaded = loadYamlResource(configType.getFileName());
            // An empty parse is treated like a failure, so callers only need to check
            // templateConfig for null or empty.
            if (loaded != null && !loaded.isEmpty()) {
                this.templateConfig = loaded;
            } else {
                this.templateConfig = null;
            }
        } catch (Exception e) {
            logger.severe("An error occurred while loading the configuration template, configuration verification will be skipped: " + e.getMessage());
            this.templateConfig = null;
        }
    }
    
    private @Nullable Map<String, Object> loadYamlResource(String resourcePath) {
        // Templates come from the "signwarpx" mod's own resources, not from the data folder.
        Optional<ModContainer> modContainer = FabricLoader.getInstance().getModContainer("signwarpx");
        if (modContainer.isEmpty()) {
            logger.warning("Mod container not found for resource: " + resourcePath);
            return null;
        }

        Optional<Path> pathOpt = modContainer.get().findPath(resourcePath);
        if (pathOpt.isEmpty()) {
            logger.warning("Resource not found in mod jar: " + resourcePath);
            return null;
        }

        try (InputStream is = Files.newInputStream(pathOpt.get());
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Both streams are closed by the try block even when parsing throws.
            return parseYaml(reader);
        } catch (IOException e) {
            logger.severe("Failed to load resource: " + resourcePath + " - " + e.getMessage());
            return null;
        }
    }
    
    // --- Lightweight YAML parser ---
    // Handles config templates with nested sections, lists, comments,
    // and indentation-based nesting.

    private record YamlLine(String raw) {
        /**
         * Wraps one raw text line; every query re-trims it, and indentation comes from the raw
         * text.
         */
        boolean isEmpty() { return raw.trim().isEmpty(); }
        boolean isComment() { return raw.trim().startsWith("#"); }
        /**
         * Counts leading spaces only, so a tab-indented line reports indent 0.
         */
        int indent() {
            int count = 0;
            while (count < raw.length() && raw.charAt(count) == ' ') count++;
            return count;
        }
        String stripped() { return raw.trim(); }

        String key() {
            String s = stripped();
            int colon = s.indexOf(':');
            if (colon < 0) return s;
            return s.substring(0, colon).trim();
        }

        @Nullable String inlineValue() {
            String s = stripped();
            int colon = s.indexOf(':');
            if (colon < 0) return null;
            String after = s.substring(colon + 1).trim();
            if (after.isEmpty()) return null;
            if (after.startsWith("#")) return null;
            // Strip trailing comment on same line, after the closing quote of a quoted value
            int commentIdx = after.indexOf(" #", Math.max(0, closingQuote(after)));
            if (commentIdx >= 0) {
                after = after.substring(0, commentIdx).trim();
            }
            return after;
        }

        /**
         * True exactly when inlineValue would return null for a line that has a colon.
         */
        boolean hasListValue() {
            String s = stripped();
            int colon = s.indexOf(':');
            if (colon < 0) return false;
            String after = s.substring(colon + 1).trim();
            return after.isEmpty() || after.startsWith("#");
        }

        boolean isListItem() {
            // "-5" is not a list item because the dash must stand alone or be followed by a space.
            return stripped().equals("-") || stripped().startsWith("- ");
        }

        /** True for an item "- key: value" or "- key:", which opens a map; a quoted item is text. */
        boolean isMapItem() {
            String s = stripped().substring(1).trim();
            return closingQuote(s) < 0 && (s.contains(": ") || s.endsWith(":"));
        }

        String listItemText() {
            // Assumes isListItem() already held, meaning the line is "-" or starts with "- ".
            String s = stripped().substring(1).trim();
            // Strip comment
            int commentIdx = s.indexOf(" #", Math.max(0, closingQuote(s)));
            if (commentIdx >= 0) {
                s = s.substring(0, commentIdx).trim();
            }
            if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
                s = s.substring(1, s.length() - 1);
            }
            return s;
        }
    }

    /** The index of the quote that closes a value starting with a quote, else -1. */
    private static int closingQuote(String text) {
        // For "\"a\" b" this returns 2; for unquoted text it returns -1, which callers raise to 0
        // so a comment search starts at the beginning.
        return text.startsWith("\"") || text.startsWith("'") ? text.indexOf(text.charAt(0), 1) : -1;
    }

    /**
     * Tries types in order: "" for empty, an empty list for "[]", Boolean only for lowercase true
     * or false, Double if there is a dot ("1.5"), else Integer ("10"); "1.2.3" or "3000000000"
     * fail to parse and stay strings.
     */
    private static Object parseYamlScalar(String text) {
        if (text == null || text.isEmpty()) return "";
        if (text.equals("[]")) return new ArrayList<>();
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        try {
            if (text.contains(".")) return Double.parseDouble(text);
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {}
        String unquoted = text;
        if ((unquoted.startsWith("\"") && unquoted.endsWith("\"")) || (unquoted.startsWith("'") && unquoted.endsWith("'"))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted.replace("\\\"", "\"");
    }

    /**
     * consumed is always the end index passed to buildMap.
     */
    private record YamlResult(Map<String, Object> map, int consumed) {}

    /**
     * Scans lines start to end once, treating each non-blank line as a key: a scalar, a list when
     * the next real line is a dash, or a nested section made of the more-indented lines that
     * follow.
     */
    private static YamlResult buildMap(List<YamlLine> lines, int start, int end) {
        Map<String, Object> map = new LinkedHashMap<>();
        int i = start;
        while (i < end) {
            YamlLine current = lines.get(i);
            if (current.isComment() || current.isEmpty()) { i++; continue; }

            String key = current.key();
            String value = current.inlineValue();
            int contentStart = i + 1;

            if (value != null) {
                map.put(key, parseYamlScalar(value));
                i++;
            } else {
                int baseIndent = current.indent();
                // The list branch is chosen by the next meaningful line, so "key:" followed by "-
                // a" becomes a list and followed by "  sub: 1" becomes a section.
                if (current.hasListValue() && startsList(lines, contentStart, end)) {
                    List<Object> list = new ArrayList<>();
                    i = contentStart;
                    while (i < end) {
                        YamlLine child = lines.get(i);
                        if (child.isComment() || child.isEmpty()) { i++; continue; }
                        // Dashes may sit at the key's own indent, as in "key:" then "- a"; only a
                        // non-dash line at or left of the key ends the list.
                        if (child.indent() <= baseIndent && !child.isListItem()) break;
                        if (child.isListItem()) {
                            int itemIndent = child.indent();
                            String itemText = child.listItemText();
                            // A bare "-" also opens a map, whose entries are the more-indented
                            // lines below it.
                            if (itemText.isEmpty() || child.isMapItem()) {
                                // List item holding a nested map: its lines run to the next line
                                // at or left of the dash, and the dash becomes a space so that a
                                // "key: value" on the dash line is the map's first entry.
                                int itemEnd = i + 1;
                                while (itemEnd < end && (lines.get(itemEnd).isComment() || lines.get(itemEnd).isEmpty()
                                        || lines.get(itemEnd).indent() > itemIndent)) itemEnd++;
                                List<YamlLine> itemLines = new ArrayList<>(lines.subList(i, itemEnd));
                                // "  - name: x" becomes "    name: x", so the dash line parses as
                                // the first key of the item's map at the same indent as its
                                // siblings.
                                itemLines.set(0, new YamlLine(child.raw().replaceFirst("-", " ")));
                                YamlResult subResult = buildMap(itemLines, 0, itemLines.size());
                                // An item whose block holds nothing but comments adds no element.
                                if (!subResult.map().isEmpty()) list.add(subResult.map());
                                // Scanning resumes after the nested block.
                                i = itemEnd;
                            } else {
                                list.add(parseYamlScalar(itemText));
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                    map.put(key, list);
                } else {
                    // Nested sub-section
                    int sectionEnd = findSubSectionEnd(lines, contentStart, end, baseIndent + 1);
                    if (sectionEnd > contentStart) {
                        YamlResult subResult = buildMap(lines, contentStart, sectionEnd);
                        map.put(key, subResult.map());
                        i = sectionEnd;
                    } else {
                        // A header with nothing indented under it, such as "a:" followed by "b:
                        // 1", maps to an empty string rather than an empty map.
                        map.put(key, "");
                        i++;
                    }
                }
            }
        }
        return new YamlResult(map, end);
    }

    // True if the first non-comment, non-empty line in the range is a list item
    private static boolean startsList(List<YamlLine> lines, int start, int end) {
        // Blank and comment lines are skipped, so a comment between a key and its first dash does
        // not hide the list.
        for (int i = start; i < end; i++) {
            YamlLine line = lines.get(i);
            if (line.isComment() || line.isEmpty()) continue;
            return line.isListItem();
        }
        return false;
    }

    private static int findSubSectionEnd(List<YamlLine> lines, int start, int end, int minIndent) {
        for (int i = start; i < end; i++) {
            YamlLine line = lines.get(i);
            // Dash lines never end a section, which keeps lists written at their key's indent
            // inside it.
            if (line.isComment() || line.isEmpty() || line.isListItem()) continue;
            if (line.indent() < minIndent) return i;
        }
        return end;
    }

    /**
     * The whole stream is read into memory first, because buildMap needs random access to look
     * ahead.
     */
    private @Nullable Map<String, Object> parseYaml(BufferedReader reader) throws IOException {
        List<YamlLine> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(new YamlLine(line));
        }
        return buildMap(lines, 0, lines.size()).map();
    }

    /**
     * depth counts the dots in the key, so "a.b.c" has depth 2.
     */
    private record MissingEntry(String key, int depth) {}
    
    /**
     * Checks for and adds missing configuration entries.
     * 
     * @return true if any entries were added, false otherwise
     */
    private boolean updateMissingEntries(SWConfig currentConfig, Map<String, Object> template) {
        missingEntries.clear();
        // Only leaf paths are compared, so a section present in the config but missing one child
        // still gets that child added.
        Set<String> templateKeys = getAllConfigKeys(template);
        
        for (String key : templateKeys) {
            if (!currentConfig.contains(key)) {
                Object value = getNestedValue(template, key);
                // A path whose lookup fails yields null; it is not written but is still counted as
                // missing.
                if (value != null) {
                    currentConfig.set(key, value);
                }

                int depth = key.split("\\.").length - 1;
                missingEntries.add(new MissingEntry(key, depth));
            }
        }
        
        if (!missingEntries.isEmpty()) {
            logger.warning("Configuration verification completed, a total of " + missingEntries.size() + " missing configuration items were added.");
        }
        
        // True when at least one key was absent, even if none could be written.
        return !missingEntries.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private boolean migrateLegacyMessages() {
        Path configDir = plugin.getPluginConfig().getDataFolder();
        Path messagesFile = configDir.resolve("messages.yml");

        if (!Files.exists(messagesFile)) {
            return false;
        }

        Map<String, Object> legacyMessages;

        try (BufferedReader reader = Files.newBufferedReader(messagesFile, StandardCharsets.UTF_8)) {
            legacyMessages = parseYaml(reader);
        } catch (IOException e) {
            logger.warning("Failed to read legacy messages.yml: " + e.getMessage());
            return false;
        }

        // No file, a read error, an empty file or a missing or empty messages section all return
        // false and leave the file in place.
        if (legacyMessages == null || legacyMessages.isEmpty()) {
            return false;
        }

        Object messagesObj = legacyMessages.get("messages");
        if (!(messagesObj instanceof Map)) {
            return false;
        }

        Map<String, Object> messagesSection = (Map<String, Object>) messagesObj;
        if (messagesSection.isEmpty()) {
            return false;
        }

        // Create backup before migration
        Path backupPath = configDir.resolve("messages.yml.bak");
        // The backup overwrites any earlier messages.yml.bak, and a failed copy does not stop the
        // migration.
        try {
            Files.copy(messagesFile, backupPath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Created backup of legacy messages.yml before migration");
        } catch (IOException e) {
            logger.warning("Failed to create backup of messages.yml: " + e.getMessage());
            // Continue with migration even if backup fails
        }

        SWConfig currentConfig = plugin.getPluginConfig();

        Map<String, Object> allKeys = getAllConfigKeysWithValues(messagesSection);
        for (Map.Entry<String, Object> entry : allKeys.entrySet()) {
            String key = "messages." + entry.getKey();
            // Keys already in the config win, so running the migration again changes none of them.
            if (!currentConfig.contains(key)) {
                currentConfig.set(key, entry.getValue());
            }
        }

        currentConfig.save();

        // The result is true once the config is saved, even if the legacy file cannot be deleted.
        try {
            Files.delete(messagesFile);
            logger.info("Migrated legacy messages from messages.yml to settings.json.");
        } catch (IOException e) {
            logger.warning("Failed to remove legacy messages.yml after migration: " + e.getMessage());
        }

        return true;
    }

    /**
     * Describes the outcome of a validation; the managers' own paths here only build it through
     * ok.
     */
    public record ConfigLoadResult(
            SWConfig config,
            boolean recovered,
            boolean hasPartialLoad,
            List<String> brokenSections,
            boolean isCriticalError) {

        static ConfigLoadResult ok(SWConfig config) {
            return new ConfigLoadResult(config, false, false, List.of(), false);
        }

        static ConfigLoadResult recovered(SWConfig config) {
            return new ConfigLoadResult(config, true, false, List.of(), false);
        }

        static ConfigLoadResult partialLoad(SWConfig config, List<String> brokenSections) {
            // With the threshold at 3, two broken sections give a partial but non-critical result
            // and three or more a critical one.
            boolean critical = brokenSections.size() >= CRITICAL_ERROR_THRESHOLD;
            return new ConfigLoadResult(config, false, true, brokenSections, critical);
        }
    }
}
