/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The outcome of a NativeTaskSpec's command: its exit value, stdout and output files.
 */
public class RuntimeResult {
    private final File dir;
    private final int exitValue;

    public RuntimeResult(TaskResultEvent event) throws IOException {
        dir = event.getTaskProxy().dir;
        if (!(event.getResultsObject() instanceof Integer)) {
            throw new IOException("Task " + dir.getName() + " posted no runtime result.");
        }
        exitValue = (Integer) event.getResultsObject();
    }

    public InputStream getFileStream(String name) throws IOException {
        return new FileInputStream(new File(dir, "work" + File.separator + name));
    }

    public InputStream getStdoutStream() throws IOException {
        return new FileInputStream(new File(dir, "stdout.txt"));
    }

    public int getExitValue() {
        return exitValue;
    }
}
