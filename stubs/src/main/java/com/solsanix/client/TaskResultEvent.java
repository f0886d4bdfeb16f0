/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

/**
 * An interim result, or the final one once the task is COMPLETE.
 */
public class TaskResultEvent extends TaskEvent {
    private final Object results;

    TaskResultEvent(TaskProxy proxy, double progress, TaskRunMode runMode, Object results) {
        super(proxy, progress, runMode);
        this.results = results;
    }

    public boolean isComplete() {
        return getRunMode() == TaskRunMode.COMPLETE;
    }

    public Object getResultsObject() {
        return results;
    }
}
