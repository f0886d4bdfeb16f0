/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A task folder: attributes.properties, spec.ser, data/ (its own elements), work/ (the node's
 * working folder), pid, node.log and event.ser (the latest event the node recorded).
 */
public class TaskProxy {
    final File dir;
    private final TaskSpec spec;
    private final Map<String, String> attributes;

    TaskProxy(File dir, TaskSpec spec) {
        this.dir = dir;
        this.spec = spec;
        this.attributes = SessionManager.load(new File(dir, "attributes.properties"));
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Runs the task on a "node": a JVM of its own that outlives this process, working in work/.
     */
    public void start() throws IOException {
        File work = new File(dir, "work");
        StringBuilder classPath = new StringBuilder();
        try {
            classPath.append(Paths.get(TaskProxy.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            throw new IOException("Can't locate the client library: " + e);
        }
        for (String jar : spec.classpath) {
            classPath.append(File.pathSeparator).append(jar);
        }
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Dtmpdir=" + work.getPath());
        command.add("-classpath");
        command.add(classPath.toString());
        command.add(TaskProxy.class.getName());
        command.add(dir.getPath());
        Process node = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
                .redirectOutput(new File(dir, "node.log")).start();
        Files.write(new File(dir, "pid").toPath(), Long.toString(node.pid()).getBytes());
    }

    /** Ends the task's node, if it still runs, with all it started, and deletes the task folder. */
    public void remove() {
        try {
            long pid = Long.parseLong(new String(Files.readAllBytes(new File(dir, "pid").toPath())).trim());
            ProcessHandle.of(pid)
                    .filter(node -> node.info().commandLine().orElse("").contains(dir.getPath()))
                    .ifPresent(node -> {
                        node.descendants().forEach(ProcessHandle::destroyForcibly);
                        node.destroyForcibly();
                    });
        } catch (IOException | NumberFormatException e) {
            // no node was started
        }
        SessionManager.deleteTree(dir);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> readEvent() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "event.ser")))) {
            return (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The node: runs the task stored in the folder given as the only argument, and records its
     * result, or the exception it ended with, for the listeners.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        SerializableTaskContext context = new SerializableTaskContext(dir);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "spec.ser")))) {
            TaskSpec spec = (TaskSpec) in.readObject();
            context.reportProgress(0.0);
            Serializable results = spec.run(context);
            context.record("result", 1.0, TaskRunMode.COMPLETE, results);
        } catch (Throwable t) {
            t.printStackTrace();
            context.record("exception", context.progress, TaskRunMode.ABORTED, t.toString());
        } finally {
            System.exit(0);
        }
    }
}
