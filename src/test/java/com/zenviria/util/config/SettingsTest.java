/*
 * Checks how settings.json is written and merged when the mod initialises. Each test points the
 * mod's directories at a temporary folder and may prepare files there first. It then calls
 * onInitialize and reads the result back with a new FabricSWConfig, so the checks see the file on
 * disk rather than the running mod's copy.
 */
package com.zenviria.util.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenviria.signwarpx.fabric.SignWarpXFabric;
import com.zenviria.signwarpx.fabric.platform.FabricSWConfig;
import com.zenviria.util.core.SchedulingUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.Mods;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path dir;
    private Path folder;

    @BeforeEach
    void dirs() throws Exception {
        // Must run before onInitialize so the mod writes under dir/config/signwarpx; the folder is
        // created so tests can place files there first.
        Mods.setDirs(dir, dir.resolve("config"));
        folder = Files.createDirectories(dir.resolve("config/signwarpx"));
    }

    @AfterEach
    void stop() {
        // onInitialize may run once per start; the server's stop clears this.
        SchedulingUtils.shutdown();
    }

    private SignWarpXFabric start() {
        SignWarpXFabric mod = new SignWarpXFabric();
        mod.onInitialize();
        return mod;
    }

    /** The settings as a fresh read of settings.json gives them. */
    private static FabricSWConfig onDisk() {
        FabricSWConfig config = new FabricSWConfig();
        config.reload();
        return config;
    }

    @Test
    void firstStartWritesSettingsFromTheTemplates() {
        start();

        FabricSWConfig settings = onDisk();
        // Values that only the templates supply on a first start.
        assertEquals(5, settings.getInt("teleport-delay", -1));
        assertEquals("UTC", settings.getString("timezone"));
        assertEquals(List.of(), settings.get("forbidden-words", List.class));
        assertEquals("<green>Configuration reloaded.", settings.getString("messages.reload_success"));
        assertTrue(settings.contains("messages.scroll.bind_success"));
    }

    @Test
    void missingKeysAreAddedAndValuesKept() throws Exception {
        // A partial file: its teleport delay of 9 and its custom message must survive, while
        // missing keys such as max-warps-per-player (10) are added.
        Files.writeString(folder.resolve("settings.json"),
                "{\"teleport-delay\": 9, \"messages\": {\"warp_created\": \"<gold>Mine\"}}");

        start();

        FabricSWConfig settings = onDisk();
        assertEquals(9, settings.getInt("teleport-delay", -1));
        assertEquals("<gold>Mine", settings.getString("messages.warp_created"));
        assertEquals(10, settings.getInt("max-warps-per-player", -1));
        assertTrue(settings.contains("messages.warp_destroyed"));
    }

    @Test
    void legacyMessagesAreMergedAndBackedUp() throws Exception {
        // Legacy YAML with a nested map and a list of maps, one written with the dash on its own
        // line. It is merged under messages, and the file is renamed to messages.yml.bak with the
        // same content.
        String legacy = "messages:\n  warp_created: \"<gold>Legacy\"\n  scroll:\n    bind_success: Bound to {warp}\n"
                + "  steps:\n    -\n      text: one\n    - text: two\n      extra: three\n";
        Files.writeString(folder.resolve("messages.yml"), legacy);

        start();

        FabricSWConfig settings = onDisk();
        assertEquals("<gold>Legacy", settings.getString("messages.warp_created"));
        assertEquals("Bound to {warp}", settings.getString("messages.scroll.bind_success"));
        assertEquals(List.of(Map.of("text", "one"), Map.of("text", "two", "extra", "three")), settings.get("messages.steps", List.class));
        assertTrue(settings.contains("messages.warp_destroyed"));
        assertFalse(Files.exists(folder.resolve("messages.yml")));
        assertEquals(legacy, Files.readString(folder.resolve("messages.yml.bak")));
    }

    @Test
    void reloadPicksUpEditsAndRestoresRemovedKeys() throws Exception {
        SignWarpXFabric mod = start();
        Path file = folder.resolve("settings.json");
        // Editing after start leaves only one key; reloadSettings takes the 7 into the running
        // config and writes the removed keys back to disk.
        Files.writeString(file, "{\"teleport-delay\": 7}");

        mod.reloadSettings();

        assertEquals(7, mod.getPlugin().getConfig().getInt("teleport-delay", -1));
        assertEquals(7, onDisk().getInt("teleport-delay", -1));
        assertTrue(onDisk().contains("messages.reload_success"));
    }
}
