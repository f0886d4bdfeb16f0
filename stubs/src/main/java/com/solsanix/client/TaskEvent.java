/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

/**
 * Something a task's node recorded: its progress and run mode at the time.
 */
public class TaskEvent {
    private final TaskProxy proxy;
    private final double progress;
    private final TaskRunMode runMode;

    TaskEvent(TaskProxy proxy, double progress, TaskRunMode runMode) {
        this.proxy = proxy;
        this.progress = progress;
        this.runMode = runMode;
    }

    public TaskProxy getTaskProxy() {
        return proxy;
    }

    public double getProgress() {
        return progress;
    }

    public TaskRunMode getRunMode() {
        return runMode;
    }
}
