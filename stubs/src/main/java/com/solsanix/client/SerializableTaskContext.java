/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import com.solsanix.runtime.DataBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * What a task sees of the node: it serves elements and records progress and results in the
 * task folder (event.ser), where the listeners' poll picks them up.
 */
public class SerializableTaskContext {
    private final File dir;
    private int seq = 0;
    double progress = 0.0;

    SerializableTaskContext(File dir) {
        this.dir = dir;
    }

    public DataBuffer getElement(URI element) {
        return new DataBuffer(element);
    }

    public void reportProgress(double progress) throws IOException {
        record("progress", progress, TaskRunMode.RUNNING, null);
    }

    public void postIntermediateResultsObject(double progress, Serializable results) throws IOException {
        record("result", progress, TaskRunMode.RUNNING, results);
    }

    /** The stand-in keeps no checkpoints: a task that ends is not resumed. */
    public void logCheckpoint(boolean wait) {
    }

    /** Replaces the recorded event at once, so a reader sees the old one or the new one. */
    synchronized void record(String kind, double progress, TaskRunMode mode, Object payload) throws IOException {
        this.progress = progress;
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("seq", ++seq);
        event.put("kind", kind);
        event.put("progress", progress);
        event.put("mode", mode);
        event.put("payload", payload);
        File next = new File(dir, "event.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(next))) {
            out.writeObject(event);
        }
        Files.move(next.toPath(), new File(dir, "event.ser").toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
