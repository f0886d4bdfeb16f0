/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * A session with a fresh temporary server folder of its own, with no login.
 */
public class LocalSessionManager extends SessionManager {

    public LocalSessionManager() {
        super(createFolder());
    }

    private static java.io.File createFolder() {
        try {
            return Files.createTempDirectory("frontier").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
