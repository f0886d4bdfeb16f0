/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

/**
 * A session with a server folder holding client/ (client-scope elements) and jobs/&lt;id&gt;/.
 */
public abstract class SessionManager {
    final File root;
    /** Delivers what the task folders record to the listeners of this session's jobs. */
    final Timer poller = new Timer(true);

    SessionManager(File root) {
        this.root = root;
        new File(root, "client").mkdirs();
        new File(root, "jobs").mkdirs();
    }

    /** Makes jobs/&lt;n&gt;/ with the next free number n, holding the attributes, data/ and tasks/. */
    public Job createJob(Map<String, String> attributes) throws IOException {
        File dir;
        for (int n = 1; !(dir = new File(root, "jobs" + File.separator + n)).mkdir(); n++) {
            if (!dir.exists()) {
                throw new IOException("Couldn't create job folder " + dir);
            }
        }
        new File(dir, "data").mkdir();
        new File(dir, "tasks").mkdir();
        store(attributes, new File(dir, "attributes.properties"));
        return new Job(this, dir);
    }

    public URI getJobDataURI(String jobID) {
        return new File(root, "jobs" + File.separator + jobID + File.separator + "data").toURI();
    }

    public URI getClientDataURI() {
        return new File(root, "client").toURI();
    }

    /** Stops delivering events; the tasks go on running. */
    public void destroy(int timeoutMillis) {
        poller.cancel();
    }

    static Map<String, String> load(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // a missing file has no entries
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    static void store(Map<String, String> map, File file) throws IOException {
        Properties properties = new Properties();
        properties.putAll(map);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /** Copies the stream to the file, closes it, and returns the file's URI. */
    static URI copy(InputStream in, File dest) throws IOException {
        try (InputStream source = in) {
            Files.copy(source, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest.toURI();
    }

    static void deleteTree(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteTree(files[i]);
        }
        file.delete();
    }
}
