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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a task needs and does; made with its job and its task name, which names its folder.
 */
public abstract class TaskSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    final File dir;
    final List<URI> required = new ArrayList<URI>();
    final List<String> classpath = new ArrayList<String>();
    private SchedulingConstraints schedulingConstraints;

    TaskSpec(Job job, String name) {
        dir = new File(job.dir, "tasks" + File.separator + name);
        new File(dir, "data").mkdirs();
        new File(dir, "work").mkdirs();
    }

    /** Kept with the task; the stand-in has one node, this machine, to schedule on. */
    public void setSchedulingConstraints(SchedulingConstraints constraints) {
        schedulingConstraints = constraints;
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

    public static class SchedulingConstraints implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<String, Object> values = new HashMap<String, Object>();
        private final List<String> nodeGroups = new ArrayList<String>();
        private final List<ExternalPackage> externalPackages = new ArrayList<ExternalPackage>();

        public void setMemory(Double value) { values.put("memory", value); }
        public void setDisk(Double value) { values.put("disk", value); }
        public void setCPUType(String value) { values.put("cpuType", value); }
        public void setCPUCores(Integer value) { values.put("cpuCores", value); }
        public void setCPUSpeed(Double value) { values.put("cpuSpeed", value); }
        public void setClusterNodes(Integer value) { values.put("clusterNodes", value); }
        public void setClusterInterconnectSpeed(Double value) { values.put("clusterInterconnectSpeed", value); }
        public void setConnectionSpeed(Double value) { values.put("connectionSpeed", value); }
        public void setOSName(String value) { values.put("osName", value); }
        public void setOSVersion(String value) { values.put("osVersion", value); }
        public void setNodeId(String value) { values.put("nodeId", value); }
        public void addNodeGroup(String group) { nodeGroups.add(group); }
        public void addExternalPackage(ExternalPackage externalPackage) { externalPackages.add(externalPackage); }
    }

    public static class ExternalPackage implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final String version;

        public ExternalPackage(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }
}
