/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;

/**
 * A Java task object run on the node, whose class path holds this library and the jars added
 * with addRequiredElementAsClasspathJar.
 */
public class SerializableTaskSpec extends TaskSpec {
    private static final long serialVersionUID = 1L;

    private SerializableTask task;

    public SerializableTaskSpec(Job job, String name) {
        super(job, name);
    }

    /** Not used by the stand-in. */
    public void setRequireNativeAccess(boolean required) {
    }

    public void addRequiredElementAsClasspathJar(URI jar) {
        addRequiredElement(jar);
        classpath.add(new File(jar).getPath());
    }

    /** The options are not used by the stand-in. */
    public void addRequiredElementBundle(URI element, File bundle, Map<String, String> options) {
        addRequiredElement(element);
    }

    public URI addElementBundle(File bundle) throws IOException {
        return addElement(bundle);
    }

    public void setTask(SerializableTask task) {
        this.task = task;
    }

    Serializable run(SerializableTaskContext context) throws Exception {
        return task.run(context);
    }
}
