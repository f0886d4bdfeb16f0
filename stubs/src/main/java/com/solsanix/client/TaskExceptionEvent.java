/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

import java.util.Map;

/**
 * The task ended with an exception; it is ABORTED.
 */
public class TaskExceptionEvent extends TaskEvent {
    private final String description;

    TaskExceptionEvent(TaskProxy proxy, double progress, TaskRunMode runMode, String description) {
        super(proxy, progress, runMode);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getTaskAttributes() {
        return getTaskProxy().getAttributes();
    }
}
