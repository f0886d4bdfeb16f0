/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * What a task needs and does; made with its job and its task name, which names its folder.
 */
public abstract class TaskSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    final File dir;
    final List<URI> required = new ArrayList<URI>();
    final List<String> classpath = new ArrayList<String>();

    TaskSpec(Job job, String name) {
        dir = new File(job.dir, "tasks" + File.separator + name);
        new File(dir, "data").mkdirs();
        new File(dir, "work").mkdirs();
    }

    /** Not used: the stand-in has one node, this machine, to schedule on. */
    public void setSchedulingConstraints(SchedulingConstraints constraints) {
    }

    public void addRequiredElement(URI element) {
        required.add(element);
    }

    public URI addElement(File file) throws IOException {
        return addElement(file.getName(), file);
    }

    public URI addElement(String name, File file) throws IOException {
        return SessionManager.copy(new FileInputStream(file), new File(dir, "data" + File.separator + name));
    }

    /** Runs on the node, in the task's working folder. */
    abstract Serializable run(SerializableTaskContext context) throws Exception;

    /** What a task asks of its node; not used by the stand-in. */
    public static class SchedulingConstraints {
        public void setMemory(Double value) { }
        public void setDisk(Double value) { }
        public void setCPUType(String value) { }
        public void setCPUCores(Integer value) { }
        public void setCPUSpeed(Double value) { }
        public void setClusterNodes(Integer value) { }
        public void setClusterInterconnectSpeed(Double value) { }
        public void setConnectionSpeed(Double value) { }
        public void setOSName(String value) { }
        public void setOSVersion(String value) { }
        public void setNodeId(String value) { }
        public void addNodeGroup(String group) { }
        public void addExternalPackage(ExternalPackage externalPackage) { }
    }

    public static class ExternalPackage {
        public ExternalPackage(String name, String version) {
        }
    }
}
