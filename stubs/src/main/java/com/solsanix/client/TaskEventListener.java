/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

/**
 * A listener given to Job.addListener; it gets the events of the kinds it implements.
 */
public interface TaskEventListener {
}
