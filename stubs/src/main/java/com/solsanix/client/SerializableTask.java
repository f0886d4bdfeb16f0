/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.Serializable;

/**
 * A task object that the node deserializes and runs.
 */
public interface SerializableTask extends Serializable {
    Serializable run(SerializableTaskContext context) throws Exception;
}
