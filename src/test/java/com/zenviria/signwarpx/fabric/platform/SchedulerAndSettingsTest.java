/*
 * Enables the plugin on a test server and drives its scheduler by hand, so tick-based tasks move
 * only on tick calls while async timers run on wall-clock time. The second test writes a settings
 * file, reads it, changes it, saves, and reads it again from disk.
 */
package com.zenviria.signwarpx.fabric.platform;

import com.zenviria.util.TestHost;
import com.zenviria.util.core.SchedulingUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The plugin's scheduler driven by server ticks and its settings file. */
class SchedulerAndSettingsTest {

    @TempDir
    Path dir;

    @Test
    void delayedAndRepeatingTasksRunOnTicksAndAsyncTimersInMilliseconds() throws Exception {
        TestHost.server(dir);
        FabricSWPlugin plugin = new FabricSWPlugin();
        plugin.onEnable();
        // SchedulingUtils is set up from the enabled plugin and shut down in finally after
        // onDisable.
        SchedulingUtils.init(plugin);
        try {
            FabricSWScheduler scheduler = plugin.getFabricScheduler();
            AtomicInteger later = new AtomicInteger();
            AtomicInteger repeated = new AtomicInteger();
            // Times are in milliseconds at 50 per tick: the one-off task waits 3 ticks, and the
            // timer first runs at tick 1 and then every 2. After 2 ticks later is 0 and repeated
            // 1; after 5, later ran at tick 3 and repeated at ticks 1, 3 and 5.
            SchedulingUtils.runTaskLater(later::incrementAndGet, 150);
            SchedulingUtils.runTaskTimer(repeated::incrementAndGet, 50, 100);
            scheduler.tick();
            scheduler.tick();
            assertEquals(0, later.get());
            assertEquals(1, repeated.get());
            scheduler.tick();
            scheduler.tick();
            scheduler.tick();
            assertEquals(1, later.get());
            assertEquals(3, repeated.get());

            CountDownLatch runs = new CountDownLatch(3);
            long start = System.nanoTime();
            // No tick is called here, so three runs 20 ms apart within a second show the async
            // timer keeps its own time.
            ScheduledFuture<?> timer = SchedulingUtils.runAsyncTimer(runs::countDown, 20, 20);
            assertTrue(runs.await(2, TimeUnit.SECONDS));
            assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(1000));
            timer.cancel(false);
        } finally {
            plugin.onDisable();
            SchedulingUtils.shutdown();
        }
    }

    @Test
    void settingsAreReadSetSavedAndReadAgain() throws Exception {
        TestHost.server(dir);
        Path file = dir.resolve("config/signwarpx/settings.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"teleport-delay\": 3, \"web\": {\"port\": 8080}, \"scroll\": {\"allowed-groups\": [\"vip\"]}}");
        // The file sets 3, so the default of 5 is ignored, and the dotted key reaches into the
        // scroll object.
        FabricSWConfig config = TestHost.config();
        assertEquals(3, config.getInt("teleport-delay", 5));
        assertEquals(List.of("vip"), config.getStringList("scroll.allowed-groups"));

        // Setting web.host adds to the existing web object, as the reread map holding both port
        // and host shows; the untouched teleport-delay survives the save.
        config.set("web.host", "127.0.0.1");
        config.set("messages.teleport", "<green>Off to {warp-name}");
        config.save();

        FabricSWConfig reread = TestHost.config();
        assertEquals(Map.of("port", 8080, "host", "127.0.0.1"), reread.get("web", Map.class));
        assertEquals("<green>Off to {warp-name}", reread.getString("messages.teleport"));
        assertEquals(3, reread.getInt("teleport-delay", 5));
    }
}
