/*
 * Checks message formatting, permissions, forbidden words, cooldowns, date formatting and world
 * rules against a server built in a temporary directory. Each test gets a new server, a config
 * read from that directory and a non-op player, Alex. Text sent to players is captured from
 * standard output through TestHost.output, and the static permission registry is cleared after
 * each test.
 */
package com.zenviria.util.core;

import com.zenviria.signwarpx.fabric.permission.PermissionDefault;
import com.zenviria.signwarpx.fabric.permission.PermissionRegistry;
import com.zenviria.signwarpx.fabric.permission.SWServicesPermission;
import com.zenviria.signwarpx.fabric.platform.FabricSWConfig;
import com.zenviria.signwarpx.fabric.platform.FabricSWPlugin;
import com.zenviria.util.TestHost;
import com.zenviria.util.minecraft.PermissionUtils;
import com.zenviria.util.minecraft.WorldUtils;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Messages, permissions, forbidden words, cooldowns and world rules on the stand-in server. */
class MessagesAndRulesTest {

    @TempDir
    Path dir;
    MinecraftServer server;
    FabricSWConfig config;
    ServerPlayer alex;

    @BeforeEach
    void start() {
        server = TestHost.server(dir);
        config = TestHost.config();
        alex = TestHost.join(server, "Alex", false);
    }

    @AfterEach
    void clearPermissions() {
        // The registry is static, so registrations from one test would otherwise reach the next.
        PermissionRegistry.clear();
    }

    @Test
    void miniMessageWithColourClickAndHoverReachesThePlayerAsTheSameText() {
        Component text = MessageUtils.toNativeComponent(MessageUtils.parseMessage(
                "<red>Go <click:run_command:'/wp gui'><hover:show_text:'<gray>Open'>here</hover></click>!"));
        // getString keeps only the text, so colour, click and hover tags leave "Go here!".
        assertEquals("Go here!", text.getString());
        assertEquals("[to Alex] Go here!", TestHost.output(() -> alex.sendSystemMessage(text)).trim());
        assertTrue(hasClickAndHover(text));
    }

    /**
     * Searches the component and its siblings recursively for one that has both a click and a
     * hover event.
     */
    private static boolean hasClickAndHover(Component component) {
        return component.getStyle().getClickEvent() != null && component.getStyle().getHoverEvent() != null
                || component.getSiblings().stream().anyMatch(MessagesAndRulesTest::hasClickAndHover);
    }

    @Test
    void configMessagesReplacePlaceholdersAndNameAMissingKey() {
        config.set("messages.teleport", "<green>To {warp-name} in {time}s");
        String out = TestHost.output(() -> {
            // The placeholder keys include their braces. A key missing from the config is still
            // sent, as "Message not found:" followed by the key.
            MessageUtils.sendConfigMessage(alex, config, "messages.teleport", Map.of("{warp-name}", "Home", "{time}", "5"));
            MessageUtils.sendConfigMessage(alex, config, "messages.absent");
        });
        assertEquals(List.of("[to Alex] To Home in 5s", "[to Alex] Message not found: messages.absent"), out.lines().toList());
    }

    @Test
    void permissionDefaultsAndOperators() {
        PermissionRegistry.register(new SWServicesPermission("signwarp.use", PermissionDefault.TRUE, ""));
        PermissionRegistry.register(new SWServicesPermission("signwarp.destroy", PermissionDefault.OP, ""));
        PermissionRegistry.register(new SWServicesPermission("signwarp.admin", PermissionDefault.OP, ""));
        ServerPlayer op = TestHost.join(server, "Olive", true);
        config.set("messages.destroy_permission", "<red>You may not break this");

        // signwarp.use defaults to TRUE, so the non-op passes; destroy defaults to OP, so
        // lacksPermission sends the configured refusal and returns true.
        assertTrue(PermissionUtils.hasPermissionSilent(alex, PermissionType.USE));
        assertEquals("[to Alex] You may not break this",
                TestHost.output(() -> assertTrue(PermissionUtils.lacksPermission(alex, config, PermissionType.DESTROY))).trim());
        assertFalse(PermissionUtils.isOpOrAdmin(alex));
        assertTrue(PermissionUtils.isOpOrAdmin(op));
        // An operator passes even for a node that was never registered.
        assertTrue(PermissionUtils.hasPermissionSilent(op, "signwarp.unregistered"));
    }

    @Test
    void forbiddenWordsMatchInsideNamesIgnoringCase() {
        config.set("forbidden-words", List.of("", "spam"));
        // The match is a case-insensitive substring: "spam" is found as "SPAM" inside
        // "MySPAMWarp", and the matching config entry is returned.
        assertEquals("spam", ForbiddenWordsUtils.getFirstForbiddenWord("MySPAMWarp", config));
        assertFalse(ForbiddenWordsUtils.containsForbiddenWords("Home", config));
    }

    @Test
    void cooldownRefusesUntilItRunsOut() throws InterruptedException {
        // A 1-second cooldown: it passes before it is set, fails right after with {time} shown as
        // 1, and passes again after 1.1 s.
        config.set("teleport-use-cooldown", 1);
        config.set("messages.teleport_cooldown", "<red>Wait {time}s");
        assertTrue(CooldownUtils.checkCooldown(alex, config));
        CooldownUtils.setCooldown(alex, config, "teleport-use-cooldown");
        assertEquals("[to Alex] Wait 1s", TestHost.output(() -> assertFalse(CooldownUtils.checkCooldown(alex, config))).trim());
        Thread.sleep(1100);
        assertTrue(CooldownUtils.checkCooldown(alex, config));
    }

    @Test
    void datesShowInTheConfiguredTimezoneAfterReload() throws Exception {
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.getConfig().set("timezone", "UTC");
        DateUtils.clearCache();
        String stored = LocalDateTime.of(2026, 1, 2, 3, 4, 5).toString();
        // The first format caches the UTC zone, so changing the setting alone does not change the
        // output until clearCache runs.
        String utc = DateUtils.format(stored);
        plugin.getConfig().set("timezone", "UTC+02:00");
        assertEquals(utc, DateUtils.format(stored));
        DateUtils.clearCache();
        // Turns the formatted UTC text back into ISO form by swapping the space for 'T', adds 2
        // hours and swaps back, giving the expected UTC+02:00 text.
        assertEquals(LocalDateTime.parse(utc.replace(' ', 'T')).plusHours(2).toString().replace('T', ' '),
                DateUtils.format(stored));
        // Text that does not parse as a date is returned unchanged.
        assertEquals("not a date", DateUtils.format("not a date"));
    }

    @Test
    void displayNamesAndTheCrossDimensionRule() {
        config.set("world-display-names.minecraft:the_nether", "Nether");
        config.set("allow-cross-dimension-teleport", false);
        // A world with no configured display name shows its id, and getAllDisplayNames returns
        // only the configured entries.
        assertEquals("Nether", WorldUtils.getDisplayWorldName(config, "minecraft:the_nether"));
        assertEquals("minecraft:the_end", WorldUtils.getDisplayWorldName(config, "minecraft:the_end"));
        assertEquals(Map.of("minecraft:the_nether", "Nether"), WorldUtils.getAllDisplayNames(config));

        Level overworld = server.overworld();
        // Cross-dimension teleport is off: the same world passes and the nether is refused, but
        // with the last argument true the nether passes. A null target is refused even then.
        assertTrue(WorldUtils.canCrossDimensionTeleport(config, overworld, server.overworld(), false));
        assertTrue(WorldUtils.cannotCrossDimensionTeleport(config, overworld, server.getLevel(Level.NETHER), false));
        assertTrue(WorldUtils.canCrossDimensionTeleport(config, overworld, server.getLevel(Level.NETHER), true));
        assertFalse(WorldUtils.canCrossDimensionTeleport(config, overworld, null, true));
    }
}
