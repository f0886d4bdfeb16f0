/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.runtime;

/**
 * Thrown by a task that ends because the runtime asked it to stop.
 */
public class TaskStoppedException extends Exception {
    private static final long serialVersionUID = 1L;
}
