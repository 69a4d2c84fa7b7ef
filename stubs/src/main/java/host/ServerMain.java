// Stand-in for the dedicated server's main loop: entrypoints, lifecycle events, ticks and console lines.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Loaded by the game class loader. The server thread ticks 20 times a second (START_SERVER_TICK, queued
 * tasks, worlds, END_SERVER_TICK) and runs each console line between ticks; the reading thread waits
 * for each line to finish. {@code wait SECONDS} sleeps the reader; {@code stop} or the end of input stops,
 * and the JVM then ends by itself only once no thread of the mod is left running.
 */
public final class ServerMain {

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final LinkedBlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    private ServerMain() {
    }

    public static void run(List<String> entrypoints, Path gameDir) throws Exception {
        ClassLoader loader = ServerMain.class.getClassLoader();
        for (String entrypoint : entrypoints) {
            ((ModInitializer) Class.forName(entrypoint, true, loader).getDeclaredConstructor().newInstance())
                    .onInitialize();
        }
        Files.createDirectories(gameDir.resolve("config"));
        MinecraftServer server = new MinecraftServer(gameDir);
        Method handle = Class.forName("host.Console", true, loader)
                .getMethod("handle", MinecraftServer.class, String.class);
        new ServerMain().serve(server, handle);
    }

    private void serve(MinecraftServer server, Method handle) throws Exception {
        FutureTask<Void> start = new FutureTask<>(() -> {
            // On the real server, SERVER_STARTING and SERVER_STARTED bracket world loading, but
            // here they fire back to back on the server thread with nothing run between them.
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }, null);
        lines.add(start);
        Thread thread = new Thread(() -> loop(server), "Server thread");
        thread.setContextClassLoader(ServerMain.class.getClassLoader());
        thread.start();
        try {
            start.get();
        } catch (java.util.concurrent.ExecutionException e) {
            e.getCause().printStackTrace();
            System.exit(1);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            if (trimmed.equals("stop")) {
                break;
            }
            if (trimmed.startsWith("wait ")) {
                Thread.sleep((long) (Double.parseDouble(trimmed.substring(5).trim()) * 1000));
                continue;
            }
            runOnServer(() -> {
                try {
                    handle.invoke(null, server, trimmed);
                } catch (InvocationTargetException e) {
                    System.out.println("[console] error: " + e.getCause());
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        runOnServer(() -> {
            // The real server saves and closes its worlds between SERVER_STOPPING and
            // SERVER_STOPPED, but here nothing runs between them, and clearing running ends the
            // tick loop once this job is done.
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
            running = false;
        });
        thread.join();
        System.out.flush();
    }

    private void runOnServer(Runnable task) throws Exception {
        FutureTask<Void> job = new FutureTask<>(task, null);
        lines.add(job);
        job.get();
    }

    private void loop(MinecraftServer server) {
        long nextTick = System.nanoTime();
        while (running) {
            try {
                Runnable job = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                    continue;
                }
                nextTick += TICK_NANOS;
                ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
                server.runQueuedTasks();
                server.tickWorlds();
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
