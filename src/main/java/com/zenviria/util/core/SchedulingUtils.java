package com.zenviria.util.core;

import com.zenviria.signwarpx.api.SWPlugin;
import com.zenviria.signwarpx.api.SWScheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.NonNull;

/**
 * Scheduling utilities that wrap the plugin scheduler, running tasks only while
 * the plugin is enabled and logging any errors they throw.
 */
public final class SchedulingUtils {
    /**
     * Fields are volatile so tasks running on other threads see the values set by init and cleared
     * by shutdown.
     */
    private static volatile SWPlugin plugin;
    private static volatile Logger logger;
    private static volatile SWScheduler scheduler;
    
    // Private constructor to prevent instantiation
    private SchedulingUtils() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
    
    /**
     * Initializes the utility class with the plugin instance.
     * This should be called once during plugin startup.
     */
    public static synchronized void init(@NonNull SWPlugin swPlugin) {
        // A second init without shutdown is refused so the scheduler in use cannot be swapped
        // under running tasks.
        if (plugin != null) {
            throw new IllegalStateException("SchedulingUtils is already initialized");
        }
        plugin = swPlugin;
        logger = swPlugin.getLogger();
        scheduler = swPlugin.getScheduler();
    }
    
    /**
     * Runs a task on the scheduler
     */
    public static void runTask(@NonNull Runnable task) {
        if (plugin == null) {
            throw new IllegalStateException("SchedulingUtils is not initialized");
        }
        
        scheduler.runTask(() -> {
            try {
                // Tasks that fire after the plugin is disabled are skipped silently; if shutdown
                // has already nulled the fields, this line throws and the catch's logger may be
                // null too.
                if (plugin.isEnabled()) {
                    task.run();
                }
            } catch (Exception e) {
                // Exceptions are logged, not rethrown, so one failing task does not reach the
                // scheduler.
                logger.log(Level.SEVERE, "Error in scheduled task", e);
            }
        });
    }
    
    /**
     * Runs a task after a delay (in milliseconds)
     */
    public static void runTaskLater(@NonNull Runnable task, long delayMs) {
        if (plugin == null) {
            throw new IllegalStateException("SchedulingUtils is not initialized");
        }
        
        // Integer division truncates toward zero, so 120 ms becomes 2 ticks and anything under 50
        // ms runs on the next tick.
        long delayTicks = Math.max(0, delayMs / 50); // Convert ms to ticks (50ms per tick)
        scheduler.runTaskLater(() -> {
            try {
                if (plugin.isEnabled()) {
                    task.run();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in scheduled task", e);
            }
        }, delayTicks);
    }
    
    /**
     * Runs a task repeatedly at the specified interval (in milliseconds)
     */
    public static void runTaskTimer(@NonNull Runnable task, long initialDelayMs, long periodMs) {
        if (plugin == null) {
            throw new IllegalStateException("SchedulingUtils is not initialized");
        }
        
        long initialDelayTicks = Math.max(0, initialDelayMs / 50);
        // The period is at least one tick, because a zero period would not repeat meaningfully; 30
        // ms becomes 1 tick.
        long periodTicks = Math.max(1, periodMs / 50);
        
        scheduler.runTaskTimer(() -> {
            try {
                if (plugin.isEnabled()) {
                    task.run();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in scheduled timer task", e);
            }
        }, initialDelayTicks, periodTicks);
    }
    
    /**
     * Runs a task asynchronously
     */
    public static void runAsync(@NonNull Runnable task) {
        if (plugin == null) {
            throw new IllegalStateException("SchedulingUtils is not initialized");
        }
        scheduler.runTaskAsynchronously(() -> {
            try {
                if (plugin.isEnabled()) {
                    task.run();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in async task", e);
            }
        });
    }
    
    /**
     * Runs a repeating async task.
     * The task will wait for the initial delay, then run repeatedly at the given period.
     * Returns a handle that can be used to cancel the task.
     * 
     * @param task the task to run
     * @param initialDelayMs initial delay before first execution in milliseconds
     * @param periodMs period between executions in milliseconds
     * @return the scheduled task handle
     */
    public static ScheduledFuture<?> runAsyncTimer(@NonNull Runnable task, long initialDelayMs, long periodMs) {
        if (plugin == null) {
            throw new IllegalStateException("SchedulingUtils is not initialized");
        }
        
        // Unlike the tick-based methods, delays here are passed through in milliseconds without
        // conversion.
        return scheduler.runAsyncTimer(() -> {
            try {
                if (plugin.isEnabled()) {
                    task.run();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in async scheduled timer task", e);
            }
        }, initialDelayMs, periodMs);
    }
    
    /**
     * Shuts down the scheduling system and clears all resources.
     */
    public static synchronized void shutdown() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        // Fields are cleared after the scheduler stops, which allows init to be called again.
        plugin = null;
        logger = null;
        scheduler = null;
    }
}
