package com.zenviria.signwarpx.api;

import java.util.concurrent.ScheduledFuture;

import org.jspecify.annotations.NonNull;

/**
 * Abstraction over a platform-specific task scheduler.
 * All tasks are expressed as {@link Runnable}.
 */
public interface SWScheduler {

    void runTask(@NonNull Runnable task);

    void runTaskLater(@NonNull Runnable task, long delayTicks);

    void runTaskTimer(@NonNull Runnable task, long delayTicks, long periodTicks);

    void runTaskAsynchronously(@NonNull Runnable task);

    /**
     * Returns a future that can cancel this one task, unlike runTaskLater; the delay is in
     * milliseconds.
     */
    @NonNull ScheduledFuture<?> runAsyncLater(@NonNull Runnable task, long delayMs);

    /**
     * The returned future cancels the repeating task; delay and period are in milliseconds.
     */
    @NonNull ScheduledFuture<?> runAsyncTimer(@NonNull Runnable task, long delayMs, long periodMs);

    /**
     * Cancels scheduled tasks, while shutdown is a separate step.
     */
    void cancelAllTasks();

    void shutdown();
}
