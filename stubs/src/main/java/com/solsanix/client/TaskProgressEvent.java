/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

public class TaskProgressEvent extends TaskEvent {

    TaskProgressEvent(TaskProxy proxy, double progress, TaskRunMode runMode) {
        super(proxy, progress, runMode);
    }
}
