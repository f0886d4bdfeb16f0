/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * A job folder on the server: attributes.properties, data/ (job elements) and tasks/.
 */
public class Job {
    final SessionManager manager;
    final File dir;

    Job(SessionManager manager, File dir) {
        this.manager = manager;
        this.dir = dir;
    }

    public String getJobID() {
        return dir.getName();
    }

    public Map<String, String> getAttributes() {
        return SessionManager.load(new File(dir, "attributes.properties"));
    }

    public URI addElement(File file) throws IOException {
        return addElement(file.getName(), file);
    }

    public URI addElement(String name, File file) throws IOException {
        return SessionManager.copy(new FileInputStream(file), new File(dir, "data" + File.separator + name));
    }

    public URI addElementBundle(File bundle) throws IOException {
        return addElement(bundle);
    }

    /** Stores the spec and then the attributes, which make the task visible to getTasks. */
    public TaskProxy addTask(TaskSpec spec, Map<String, String> attributes) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(spec.dir, "spec.ser")))) {
            out.writeObject(spec);
        }
        SessionManager.store(attributes, new File(spec.dir, "attributes.properties"));
        return new TaskProxy(spec.dir, spec);
    }

    public List<TaskProxy> getTasks() {
        List<TaskProxy> tasks = new ArrayList<TaskProxy>();
        File[] dirs = new File(dir, "tasks").listFiles(f -> new File(f, "attributes.properties").isFile());
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            tasks.add(new TaskProxy(dirs[i], null));
        }
        return tasks;
    }

    /** The job is read from its folder on every call, so there is nothing to renew. */
    public void reestablish() {
    }

    /**
     * Polls the task folders each second and hands the listener each task's latest recorded
     * event that it has not had yet; a listener added later first gets every task's latest state.
     */
    public void addListener(final TaskEventListener listener) {
        final Map<String, Object> delivered = new HashMap<String, Object>();
        manager.poller.schedule(new TimerTask() {
            public void run() {
                for (TaskProxy proxy : getTasks()) {
                    Map<String, Object> event = proxy.readEvent();
                    if (event == null || event.get("seq").equals(delivered.get(proxy.dir.getName()))) {
                        continue;
                    }
                    delivered.put(proxy.dir.getName(), event.get("seq"));
                    try {
                        deliver(listener, proxy, event);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 1000);
    }

    private static void deliver(TaskEventListener listener, TaskProxy proxy, Map<String, Object> event) {
        String kind = (String) event.get("kind");
        double progress = (Double) event.get("progress");
        TaskRunMode mode = (TaskRunMode) event.get("mode");
        Object payload = event.get("payload");
        if (kind.equals("progress") && listener instanceof TaskProgressListener) {
            ((TaskProgressListener) listener).progressReported(new TaskProgressEvent(proxy, progress, mode));
        } else if (kind.equals("result") && listener instanceof TaskResultListener) {
            ((TaskResultListener) listener).resultsPosted(new TaskResultEvent(proxy, progress, mode, payload));
        } else if (kind.equals("exception") && listener instanceof TaskExceptionListener) {
            ((TaskExceptionListener) listener).exceptionThrown(new TaskExceptionEvent(proxy, progress, mode, (String) payload));
        }
    }

    /** Ends every task's node and deletes the job folder. */
    public void remove() {
        for (TaskProxy task : getTasks()) {
            task.remove();
        }
        SessionManager.deleteTree(dir);
    }
}
