/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md).
 */
package com.solsanix.client;

/**
 * The server could not be reached.
 */
public class ServerCommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerCommunicationException(String message) {
        super(message);
    }
}
