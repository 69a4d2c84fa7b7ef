package com.zenviria.signwarpx.database;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

public final class DatabaseQueue {

    private DatabaseQueue() {
    }

    // Queue configuration constants
    private static final int QUEUE_CAPACITY = 50000;
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long INITIAL_RETRY_DELAY_MS = 50;

    // Database command queue
    private static final LinkedBlockingQueue<DatabaseCommand> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

    // Atomic state flags
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);
    private static final AtomicBoolean isShuttingDown = new AtomicBoolean(false);

    // Monitoring statistics
    private static final AtomicLong totalProcessed = new AtomicLong(0);
    private static final AtomicLong totalFailed = new AtomicLong(0);
    private static final AtomicLong totalRejected = new AtomicLong(0);
    private static final AtomicLong avgProcessingTimeMs = new AtomicLong(0);
    private static final AtomicLong processingSamples = new AtomicLong(0);

    // Additional monitoring statistics for enhanced observability
    private static final AtomicLong totalSubmitted = new AtomicLong(0);
    private static final AtomicLong rejectedDuringShutdown = new AtomicLong(0);
    private static final AtomicLong rejectedDueToFullQueue = new AtomicLong(0);
    private static final AtomicLong rejectedDueToInterruption = new AtomicLong(0);

    // Startup coordination
    private static final CountDownLatch startupLatch = new CountDownLatch(1);

    private static volatile Logger logger;
    private static volatile Thread writerThread;

    private static Logger getLogger() {
        return logger;
    }

    /**
     * Initializes the database queue with a logger.
     *
     * @param log The logger instance
     */
    public static void initialize(Logger log) {
        logger = log;
    }

    /**
     * Initializes the background writer thread.
     *
     * This method starts a daemon thread that processes database commands
     * from the queue in FIFO order.
     *
     * @return true if the writer thread was started, false otherwise
     */
    public static boolean initialize() {
        // Only the first caller starts the thread; every later call returns false, even while the
        // writer runs.
        if (isRunning.compareAndSet(false, true)) {
            // A queue shut down at a previous server stop takes commands again.
            isShuttingDown.set(false);
            writerThread = new Thread(new WriterRunnable(), "SignWarpX-DB-Writer");
            writerThread.setDaemon(true);
            writerThread.start();

            try {
                // The latch is counted down once and never reset, so a writer restarted after a
                // timeout would pass straight through.
                if (startupLatch.await(5, TimeUnit.SECONDS)) {
                    return true;
                } else {
                    getLogger().severe("Writer thread failed to start within 5 seconds");
                    // On timeout the thread may still be alive; only the flag is cleared.
                    isRunning.set(false);
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                getLogger().severe("Interrupted while waiting for writer thread to start");
                isRunning.set(false);
                return false;
            }
        }
        return false;
    }

    /**
     * Submits a database command to the queue for async execution.
     *
     * The command will be executed in FIFO order by the background writer thread.
     *
     * Queue Failure Mechanism:
     * - If the queue is full, submission is retried up to 3 times with an
     *   exponential backoff starting at 50ms.
     * - Commands rejected after all retries, by interruption or during shutdown
     *   are counted in the statistics and not executed.
     *
     * @param command The command to execute
     * @param name A descriptive name for the command (for logging)
     */
    public static void submit(Runnable command, String name) {
        // The future is never returned, so callers cannot observe completion or rejection; it only
        // feeds processCommand and shutdown.
        CompletableFuture<Void> future = new CompletableFuture<>();

        // After shutdown the queue stays closed until initialize starts the writer again.
        if (isShuttingDown.get()) {
            rejectedDuringShutdown.incrementAndGet();
            future.completeExceptionally(new IllegalStateException("Database queue is shutting down"));
            return;
        }

        submitWithRetry(command, name, 0, future);
    }

    /**
     * Submits a command with retry mechanism.
     *
     * @param command The command to execute
     * @param name A descriptive name for the command
     * @param attempt The current retry attempt
     * @param future The CompletableFuture to complete when the command finishes or fails
     */
    private static void submitWithRetry(Runnable command, String name, int attempt, CompletableFuture<Void> future) {
        // Attempts 0, 1 and 2 are made; the check rejects on the fourth entry.
        if (attempt >= MAX_RETRY_ATTEMPTS) {
            totalRejected.incrementAndGet();
            rejectedDueToFullQueue.incrementAndGet();
            getLogger().warning("Final rejection after " + MAX_RETRY_ATTEMPTS + " attempts for command: " + name);
            future.completeExceptionally(new RuntimeException("Queue full after " + MAX_RETRY_ATTEMPTS + " retry attempts"));
            return;
        }

        // Counted once per attempt, so a command retried twice adds 3 to totalSubmitted.
        totalSubmitted.incrementAndGet();

        try {
            // Each attempt blocks the caller up to 100 ms waiting for space.
            DatabaseCommand queued = new DatabaseCommand(command, name, future);
            boolean accepted = queue.offer(queued, 100, TimeUnit.MILLISECONDS);

            // A command that got in after shutdown began may have missed the writer's last drain,
            // so it is taken back out and rejected as submit does during shutdown.
            if (accepted && isShuttingDown.get() && queue.remove(queued)) {
                rejectedDuringShutdown.incrementAndGet();
                future.completeExceptionally(new IllegalStateException("Database queue is shutting down"));
            } else if (!accepted) {
                getLogger().warning("Queue full, retrying (" + (attempt + 1) + "/" + MAX_RETRY_ATTEMPTS + ") for command: " + name);
                // Backoff of 50, 100 and 200 ms for attempts 0, 1 and 2; with the 100 ms offers
                // the caller can block about 650 ms before final rejection.
                Thread.sleep(INITIAL_RETRY_DELAY_MS * (1L << attempt));
                submitWithRetry(command, name, attempt + 1, future);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            totalRejected.incrementAndGet();
            rejectedDueToInterruption.incrementAndGet();
            // An interrupt on any attempt rejects the command once; it is not tried again.
            getLogger().warning("Interrupted while submitting command: " + name);
            future.completeExceptionally(e);
        }
    }

    /**
     * Background runnable that executes queued commands one at a time.
     */
    private static class WriterRunnable implements Runnable {
        @Override
        public void run() {
            startupLatch.countDown();
            getLogger().fine("Database writer thread started");

            // After isRunning is cleared the loop keeps draining until the queue is empty, so
            // accepted commands still run during shutdown.
            while (isRunning.get() || !queue.isEmpty()) {
                try {
                    // Polling with a 100 ms timeout lets the loop notice isRunning turning false
                    // without an interrupt.
                    DatabaseCommand command = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (command != null) {
                        processCommand(command);
                    }
                } catch (InterruptedException e) {
                    // An interrupt outside shutdown is swallowed and the loop goes on, but the
                    // interrupt flag stays set.
                    Thread.currentThread().interrupt();
                    if (isShuttingDown.get()) {
                        break;
                    }
                } catch (Exception e) {
                    getLogger().severe("Unexpected error in writer thread: " + e.getMessage());
                }
            }

            getLogger().fine("Database writer thread stopped");
        }
    }

    /**
     * Processes a single database command from the queue.
     * Tracks processing time for monitoring.
     *
     * @param command The command to process
     */
    private static void processCommand(DatabaseCommand command) {
        long startTime = System.currentTimeMillis();

        try {
            // Commands run one at a time on this thread, so writes are serialized in submission
            // order.
            command.run();
            totalProcessed.incrementAndGet();

            if (command.future != null) {
                command.future.complete(null);
            }
        } catch (Exception e) {
            totalFailed.incrementAndGet();
            getLogger().severe("Failed to execute command '" + command.name + "': " + e.getMessage());
            if (getLogger().isLoggable(Level.FINE)) {
                getLogger().fine(getStackTrace(e));
            }

            if (command.future != null) {
                command.future.completeExceptionally(e);
            }
        } finally {
            // Failed commands are timed too, so the average includes them.
            long elapsed = System.currentTimeMillis() - startTime;
            updateAvgProcessingTime(elapsed);
        }
    }

    /**
     * Updates the running average of the processing time.
     *
     * @param elapsed The time taken to process the command
     */
    private static void updateAvgProcessingTime(long elapsed) {
        long samples = processingSamples.incrementAndGet();
        long oldAvg = avgProcessingTimeMs.get();
        // Incremental mean: with old average 10, sample 3 and a new value of 22, it becomes 10 +
        // 12/3 = 14. Integer division rounds toward zero, so values under the sample count are
        // lost.
        long newAvg = oldAvg + (elapsed - oldAvg) / samples;
        // Not atomic with the read above, but only the single writer thread calls this.
        avgProcessingTimeMs.set(newAvg);
    }

    /**
     * Returns the stack trace as a formatted string.
     *
     * @param e The exception to format
     * @return The formatted stack trace
     */
    private static String getStackTrace(Exception e) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append("\n  at ").append(element);
        }
        return sb.toString();
    }

    /**
     * Shuts down the background writer thread.
     *
     * Waits up to 5 seconds for the writer thread to finish the queue, then
     * interrupts it and aborts any commands still pending.
     * It should be called when the plugin is disabled.
     */
    public static void shutdown() {
        // Only the first call shuts down; later calls return at once.
        if (!isShuttingDown.compareAndSet(false, true)) {
            return;
        }

        isRunning.set(false);

        if (writerThread != null && writerThread.isAlive()) {
            try {
                // Up to 5 seconds are given to finish the queue, since the writer drains it before
                // exiting.
                writerThread.join(5000);
                if (writerThread.isAlive()) {
                    getLogger().warning("Writer thread still running after 5s, interrupting");
                    writerThread.interrupt();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        int drained = 0;
        DatabaseCommand command;
        // Anything left after the join or interrupt is aborted rather than run, and its future
        // fails.
        while ((command = queue.poll()) != null) {
            totalRejected.incrementAndGet();
            rejectedDuringShutdown.incrementAndGet();
            if (command.future != null) {
                command.future.completeExceptionally(new IllegalStateException("Server shutting down, command aborted"));
            }
            drained++;
        }

        if (drained > 0) {
            getLogger().info("Aborted " + drained + " pending commands during shutdown");
        }

        getLogger().info("Database write queue shutdown complete. " +
                "Processed: " + totalProcessed.get() + ", Failed: " + totalFailed.get() +
                ", Rejected: " + totalRejected.get() + ", Aborted: " + drained);
    }

    /**
     * Returns queue statistics for monitoring.
     *
     * @return Statistics about the database queue
     */
    public static Map<String, Object> getStats() {
        Map<String, Object> stats = new Object2ObjectOpenHashMap<>();
        stats.put("queueCapacity", QUEUE_CAPACITY);
        stats.put("maxRetryAttempts", MAX_RETRY_ATTEMPTS);
        stats.put("depth", queue.size());
        // For example 12500 queued out of 50000 gives 25.0; queue.size() is read twice, so depth
        // and percentage can differ.
        stats.put("depthPercentage", (queue.size() * 100.0) / QUEUE_CAPACITY);
        stats.put("totalSubmitted", totalSubmitted.get());
        stats.put("totalProcessed", totalProcessed.get());
        stats.put("totalFailed", totalFailed.get());
        stats.put("totalRejected", totalRejected.get());
        stats.put("rejectedDuringShutdown", rejectedDuringShutdown.get());
        stats.put("rejectedDueToFullQueue", rejectedDueToFullQueue.get());
        stats.put("rejectedDueToInterruption", rejectedDueToInterruption.get());
        stats.put("avgProcessingTime", avgProcessingTimeMs.get());
        stats.put("writerThreadRunning", writerThread != null && writerThread.isAlive());
        stats.put("isRunning", isRunning.get());
        stats.put("isShuttingDown", isShuttingDown.get());
        return stats;
    }

    /**
     * Represents a database command to be executed asynchronously.
     */
    public static final class DatabaseCommand implements Runnable {
        private final Runnable command;
        @Getter
        private final String name;
        private final CompletableFuture<Void> future;

        public DatabaseCommand(Runnable command, String name, CompletableFuture<Void> future) {
            this.command = command;
            this.name = name;
            this.future = future;
        }

        @Override
        public void run() {
            command.run();
        }
    }
}
