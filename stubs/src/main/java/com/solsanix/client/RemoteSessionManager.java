/*
 * Stand-in for the grid maker's client library, written for Rapids from its callers; not the
 * real library (see README.md). The "server" is a folder named by a file: URL.
 */
package com.solsanix.client;

import com.solsanix.io.FileDataWrapper;
import com.solsanix.io.InvalidLoginException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A session with a server folder; users.properties holds the accepted user=password pairs.
 */
public class RemoteSessionManager extends SessionManager {

    private RemoteSessionManager(File root) {
        super(root);
    }

    public static RemoteSessionManager createManagerWithLoginPrompt(URL server, String user,
            String password, int timeoutMillis) throws ServerCommunicationException, InvalidLoginException {
        File root = new File(server.getPath()).getAbsoluteFile();
        if (!"file".equals(server.getProtocol()) || !root.isDirectory()) {
            throw new ServerCommunicationException("No server folder at " + server);
        }
        String expected = load(new File(root, "users.properties")).get(user);
        if (password == null || !password.equals(expected)) {
            throw new InvalidLoginException("Invalid username or password for " + server);
        }
        return new RemoteSessionManager(root);
    }

    /** Every call reads the server folder afresh, so there is no session state to renew. */
    public void reestablish() {
    }

    /** All jobs in the server folder, whichever process made them, by job id. */
    public List<Job> getJobs() {
        List<Job> jobs = new ArrayList<Job>();
        File[] dirs = new File(root, "jobs").listFiles(File::isDirectory);
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            jobs.add(new Job(this, dirs[i]));
        }
        jobs.sort(Comparator.comparing(job -> Integer.valueOf(job.getJobID())));
        return jobs;
    }

    public void submitElement(URI element, FileDataWrapper data) throws IOException {
        copy(data.getInputStream(), new File(element));
    }

    /** A bundle is stored as it is; reading it on a node gives the node's platform entry. */
    public void submitElementBundle(URI element, FileDataWrapper data) throws IOException {
        submitElement(element, data);
    }
}
