/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

public enum TaskRunMode {
    UNSTARTED, RUNNING, PAUSED, STOPPED, COMPLETE, ABORTED, REMOVED, UNKNOWN
}
