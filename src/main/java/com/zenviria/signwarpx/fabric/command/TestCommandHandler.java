package com.zenviria.signwarpx.fabric.command;

/**
 * Test commands are not part of this build (see BuildConfig.TEST_COMMANDS_ENABLED); WPCommand keeps
 * a null field of this type and calls the cleanup on shutdown.
 */
public class TestCommandHandler {

    /**
     * No test command exists, so there is no task to stop.
     */
    public void cleanupAllTestTasks() {
    }
}
