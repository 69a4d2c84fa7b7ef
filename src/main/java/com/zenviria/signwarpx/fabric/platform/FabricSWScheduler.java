package com.zenviria.signwarpx.fabric.platform;

import com.zenviria.signwarpx.api.SWScheduler;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sync tasks wait in a queue until {@link #tick()} runs them on the server thread, counted in
 * ticks; async tasks run on daemon threads of their own, counted in milliseconds, and work before
 * the server exists.
 */
public final class FabricSWScheduler implements SWScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("signwarpx");

    private final Queue<SyncTask> syncTasks = new ConcurrentLinkedQueue<>();
    /**
     * Starts at 0 and is advanced only by tick(), so sync delays count real server ticks.
     */
    private final AtomicLong currentTick = new AtomicLong();
    /**
     * The cached pool adds a thread per concurrent task. Daemon threads do not keep the JVM alive
     * at exit.
     */
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(daemonThreads("signwarpx-async"));
    private final ScheduledExecutorService timerExecutor =
            Executors.newScheduledThreadPool(2, daemonThreads("signwarpx-timer"));
    /**
     * Delayed and repeating async tasks, kept so cancelAllTasks can stop them; finished ones are
     * dropped as new ones arrive.
     */
    private final Set<ScheduledFuture<?>> asyncFutures = ConcurrentHashMap.newKeySet();

    private volatile @Nullable MinecraftServer server;

    public void setServer(@NonNull MinecraftServer server) {
        this.server = server;
    }

    /**
     * Runs the sync tasks that are due; called once per server tick on the server thread. Tasks
     * queued while this runs wait for the next tick.
     */
    public void tick() {
        long now = currentTick.incrementAndGet();
        // The size is taken first so that re-queued tasks and tasks added during this pass are not
        // run twice in one tick.
        int queued = syncTasks.size();
        for (int i = 0; i < queued; i++) {
            SyncTask task = syncTasks.poll();
            // The queue can be emptied at the same time by cancelAllTasks.
            if (task == null) break;
            if (task.cancelled) continue;
            if (task.dueTick > now) {
                // A task that is not yet due goes back to the tail, so queue order is not kept.
                syncTasks.add(task);
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error in scheduled task", e);
            }
            // A repeating task that cancelled itself while running is not re-queued. A period of
            // 20 run at tick 100 is next due at 120.
            if (task.periodTicks > 0 && !task.cancelled) {
                task.dueTick = now + task.periodTicks;
                syncTasks.add(task);
            }
        }
    }

    @Override
    public void runTask(@NonNull Runnable task) {
        runTaskLater(task, 0);
    }

    /**
     * A delay under one tick runs on the next tick.
     */
    @Override
    public void runTaskLater(@NonNull Runnable task, long delayTicks) {
        // Called during tick 50 with delay 0, the task is due at 51. It was added after that
        // tick's snapshot, so it runs on the next tick.
        syncTasks.add(new SyncTask(task, currentTick.get() + Math.max(1, delayTicks), 0));
    }

    @Override
    public void runTaskTimer(@NonNull Runnable task, long delayTicks, long periodTicks) {
        syncTasks.add(new SyncTask(task, currentTick.get() + Math.max(1, delayTicks), Math.max(1, periodTicks)));
    }

    @Override
    public void runTaskAsynchronously(@NonNull Runnable task) {
        asyncExecutor.execute(logged(task));
    }

    @Override
    public @NonNull ScheduledFuture<?> runAsyncLater(@NonNull Runnable task, long delayMs) {
        // A negative delay runs as soon as a timer thread is free.
        return track(timerExecutor.schedule(logged(task), Math.max(0, delayMs), TimeUnit.MILLISECONDS));
    }

    @Override
    public @NonNull ScheduledFuture<?> runAsyncTimer(@NonNull Runnable task, long delayMs, long periodMs) {
        // A task that threw would never run again, so failures are logged instead.
        return track(timerExecutor.scheduleAtFixedRate(logged(task), Math.max(0, delayMs), Math.max(1, periodMs),
                TimeUnit.MILLISECONDS));
    }

    @Override
    public void cancelAllTasks() {
        // Marking before clearing stops a repeating task that tick() is running right now from
        // being re-queued.
        for (SyncTask task : syncTasks) {
            task.cancelled = true;
        }
        syncTasks.clear();
        for (ScheduledFuture<?> future : asyncFutures) {
            // false lets a task that is already running finish.
            future.cancel(false);
        }
        asyncFutures.clear();
    }

    /**
     * Cancels everything and stops the threads; a second call does nothing more.
     */
    @Override
    public void shutdown() {
        cancelAllTasks();
        // Timer threads are interrupted. The async pool lets running tasks finish but takes no new
        // ones.
        timerExecutor.shutdownNow();
        asyncExecutor.shutdown();
    }

    private ScheduledFuture<?> track(ScheduledFuture<?> future) {
        // Pruning finished futures on each add keeps the set from growing without bound.
        asyncFutures.removeIf(ScheduledFuture::isDone);
        asyncFutures.add(future);
        return future;
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error in async task", e);
            }
        };
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            // Threads are named like signwarpx-async-1.
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class SyncTask {
        private final Runnable runnable;
        private final long periodTicks;
        /**
         * Volatile because cancelAllTasks may write cancelled from another thread while tick()
         * reads it.
         */
        private volatile long dueTick;
        private volatile boolean cancelled;

        private SyncTask(Runnable runnable, long dueTick, long periodTicks) {
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.periodTicks = periodTicks;
        }
    }
}
