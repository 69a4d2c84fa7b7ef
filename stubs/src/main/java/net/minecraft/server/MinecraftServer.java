// Stand-in for Minecraft's MinecraftServer (called members only): three flat levels, players, recipes, a task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private static final String SERVER_THREAD_NAME = "Server thread";

    private final Path workDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    /**
     * This is an empty implementation with no registries, unlike the real server's filled registry
     * access.
     */
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.Frozen() {
    };
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile @Nullable Thread serverThread;
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path workDir) {
        this.workDir = workDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, -64, 319));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, 0, 255));
        levels.put(Level.END, new ServerLevel(this, Level.END, 0, 255));
    }

    public Path getServerDirectory() {
        return workDir;
    }

    public Path getFile(String name) {
        return workDir.resolve(name);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server");
    }

    public String getServerVersion() {
        // This is a fixed value rather than the real server's version name.
        return "1.21.11";
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The wait argument is ignored: only the running flag is cleared, whereas the real halt also
     * joins the server thread when wait is true.
     */
    public void halt(boolean wait) {
        running = false;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public boolean isSameThread() {
        Thread current = Thread.currentThread();
        Thread known = serverThread;
        // Before the first tick or queued-task run has recorded a thread, the thread name is used
        // here; the real check compares only against the running server thread.
        return known != null ? current == known : SERVER_THREAD_NAME.equals(current.getName());
    }

    /** Queues the task for the server thread (run between the tick events). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public int getPendingTasksCount() {
        return tasks.size();
    }

    /** Runs the tasks queued so far (tasks queued meanwhile wait for the next tick). */
    public void runQueuedTasks() {
        serverThread = Thread.currentThread();
        int pending = tasks.size();
        for (int i = 0; i < pending; i++) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** One tick of every level: block ticks and entities (mobs walk their paths). */
    public void tickWorlds() {
        serverThread = Thread.currentThread();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }
}
