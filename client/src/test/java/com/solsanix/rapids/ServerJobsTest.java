/*
 * Launches jobs through the server named by the test JVM's properties, waits on "status" through
 * awaitStatus, and checks the result set files, the listener's log and the server job list printed
 * by "list -s". Some tests start the listener or NativeWrapperApp as their own JVM processes and
 * look at them from outside. Tests whose jobs don't finish alone end with kill and a wait for
 * completion.
 */
package com.solsanix.rapids;

import static com.solsanix.rapids.Cli.TEMPLATES;
import static com.solsanix.rapids.Cli.awaitStatus;
import static com.solsanix.rapids.Cli.newJob;
import static com.solsanix.rapids.Cli.rapids;
import static com.solsanix.rapids.Cli.read;
import static com.solsanix.rapids.Cli.resultFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobs that go through the server: the stand-in server folder of the test settings.
 */
public class ServerJobsTest {

    @Test
    public void launchRunsUnmanagedTasksIntoTheResultSet() throws Exception {
        String id = newJob("words", "two", "rs-launch");
        // launch prints one line and returns, so the tasks' progress can only be followed by
        // polling status.
        assertEquals("Launching job " + id + ".\n", rapids("launch", id));
        assertEquals("Job has completed.\n0      1.000000 COMPLETE\n1      1.000000 COMPLETE\n",
                awaitStatus(id, "Job has completed.", 60));
        // Each task writes out<task>.txt: the word counts of its parameter line, 2 for "one two"
        // and 3 for "three four five".
        assertEquals("2\n", read(resultFile("words", "rs-launch", "out0.txt")));
        assertEquals("3\n", read(resultFile("words", "rs-launch", "out1.txt")));
        assertTrue(read(resultFile("words", "rs-launch", "stdout1.txt")).contains("OUTPUT: counting three four five"));
        assertTrue(read(resultFile("words", "rs-launch", "log.txt")).contains("All tasks have been completed"));
        // Once the job completes, it must no longer appear in the server job list.
        assertFalse(rapids("list", "-s").contains("\n" + id + " "));
    }

    @Test
    public void managedTasksGetTheirInputsAndTheUploadedClientElement() throws Exception {
        // Uploading a plain file prints a URL ending in /client/<name>; the "upper" tasks are
        // expected to print the uploaded file's text, then "managed".
        assertTrue(rapids("upload", "greeting.txt").endsWith("/client/greeting.txt\n"));
        String id = newJob("upper", "two", "rs-managed");
        rapids("launch", id);
        awaitStatus(id, "Job has completed.\n0      1.000000 COMPLETE\n1      1.000000 COMPLETE", 60);
        assertEquals("HELLO\n", read(resultFile("upper", "rs-managed", "out0.txt")));
        assertEquals("WORLD\n", read(resultFile("upper", "rs-managed", "out1.txt")));
        assertEquals("hi from client\nmanaged\n", read(resultFile("upper", "rs-managed", "stdout1.txt")));
    }

    @Test
    public void uploadBundlesANativeClientElement() throws Exception {
        // "tool" is a directory, so it is uploaded as a bundle; the text after "file:" is made
        // into a File through its URI, and the jar must hold the bundle manifest entry.
        String out = rapids("upload", "tool");
        assertTrue(out, out.startsWith("Uploading element. Please wait...\nElement uploaded. URL: file:"));
        File stored = new File(URI.create(out.substring(out.indexOf("file:")).trim()));
        assertTrue(new java.util.jar.JarFile(stored).getEntry("SOLSANIX-META/ELEMENT-BUNDLE-MANIFEST") != null);
        assertTrue(rapids("upload", "nosuch").contains("Invalid client element: nosuch"));
    }

    @Test
    public void stoppedListenerIsRestartedAndGetsTheResultsItMissed() throws Exception {
        // The stop signal shuts the listener down while the tasks still run; the restarted
        // listener must collect what finished meanwhile, such as out1.txt, and log both the
        // shutdown and the reestablishing.
        String id = newJob("nap", "eight", "rs-listen");
        rapids("launch", id);
        awaitStatus(id, "Listener is running.", 30);
        assertEquals("Sent stop signal to job.\n", rapids("stop", id));
        awaitStatus(id, "Listener is not running.", 30);
        assertEquals("Launching listener.\n", rapids("listen", id));
        assertEquals("Job has completed.\n0      1.000000 COMPLETE\n1      1.000000 COMPLETE\n",
                awaitStatus(id, "Job has completed.", 60));
        assertEquals("slept 8\n", read(resultFile("nap", "rs-listen", "out1.txt")));
        String log = read(resultFile("nap", "rs-listen", "log.txt"));
        assertTrue(log.contains("Shutting down listener at user request..."));
        assertTrue(log.contains("Found job " + id + ". Reestablishing job..."));
    }

    @Test
    public void tasksAddedAfterTheListenerRestartsGetTheJobElements() throws Exception {
        // The added task must run after a restart, so the job has to outlive both its first task
        // and the listener's stop.
        String id = newJob("words", "late", "rs-late", "keep-running");
        rapids("launch", id);
        awaitStatus(id, "0      1.000000 COMPLETE", 30);
        rapids("stop", id);
        awaitStatus(id, "Listener is not running.", 30);
        // The appended parameter line becomes task 1 through update, and its "3" output shows it
        // ran with the job's count.sh element.
        Files.write(new File(TEMPLATES, "words/datasets/late/parameters.txt").toPath(),
                "three four five\n".getBytes(), StandardOpenOption.APPEND);
        assertEquals("Added 1 tasks to job.\n", rapids("update", id));
        rapids("listen", id);
        // The wait accepts any mode at full progress, so a wrong mode fails on the next assertion
        // with the status text shown.
        String status = awaitStatus(id, "1      1.000000 ", 60);
        assertTrue(status, status.contains("1      1.000000 COMPLETE"));
        assertEquals("3\n", read(resultFile("words", "rs-late", "out1.txt")));
        rapids("kill", id);
        awaitStatus(id, "Job has completed.", 30);
    }

    @Test
    public void theRunningListenerHoldsTheJobLockAndNoPassword() throws Exception {
        // The job folder is renamed to carry the "st_" prefix; substring(3) strips those three
        // characters to give the plain id that NativeWrapperApp gets with jobPrefix "st".
        String id = "st_" + newJob("nap", "long", "rs-lock");
        assertTrue(new File(JobRepository.getJobDir(id.substring(3))).renameTo(new File(JobRepository.getJobDir(id))));
        rapids("launch", id);
        awaitStatus(id, "1      1.000000 COMPLETE", 30);
        // ProcessHandle finds the listener as the process whose arguments end with "launch <id>";
        // orElseThrow fails the test when none is running.
        String listener = ProcessHandle.allProcesses().map(p -> String.join(" ", p.info().arguments().orElse(new String[0])))
                .filter(args -> args.endsWith(" launch " + id)).findFirst().orElseThrow();
        // The listener's arguments must hold neither the text "secret" nor any "=null" setting.
        assertFalse(listener, listener.contains("secret") || listener.contains("=null"));

        Process status = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-classpath", System.getProperty("java.class.path"), "-DjobDir=" + JobRepository.getJobsDir(),
                "-Dserver=unused", "-Dmode=status", "-DjobPrefix=st", "-DjobId=" + id.substring(3),
                NativeWrapperApp.class.getName()).inheritIO().start();
        // The wrapper runs in status mode and must finish within 30 seconds, writing "running"
        // into the job's log.
        assertTrue(status.waitFor(30, TimeUnit.SECONDS));
        assertTrue(read(resultFile("nap", "rs-lock", "log.txt")).contains("\nrunning\n"));

        JobLock lock = new JobLock(new JobRepository(id).getLockFile());
        // /proc/self/fd lists this Linux process's open descriptors, so an unchanged count shows
        // that ten failed tryLock calls leave none open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            assertFalse(lock.tryLock());
        }
        assertEquals(open, new File("/proc/self/fd").list().length);
        rapids("kill", id);
        awaitStatus(id, "Job has completed.", 30);
        // After the kill, the listener ends and releases the lock, so this test process can then
        // take and free it.
        assertTrue(lock.lock());
        assertTrue(lock.isLocked());
        lock.unlock();
    }

    @Test
    public void killRemovesTheJobFromTheServer() throws Exception {
        String id = newJob("nap", "long", "rs-killjob");
        rapids("launch", id);
        awaitStatus(id, "1      1.000000 COMPLETE", 30);
        // The pattern matches when any line of the server list starts with the id and a space.
        assertTrue(rapids("list", "-s").matches("(?s)(.*\n)?" + id + " .*"));
        assertEquals("Sent kill signal to job.\n", rapids("kill", id));
        String status = awaitStatus(id, "Job has completed.", 30);
        // After the kill the job reports completed, while task 0 is expected to keep a RUNNING
        // row.
        assertTrue(status, status.contains("0      0.000010 RUNNING"));
        assertFalse(rapids("list", "-s").matches("(?s)(.*\n)?" + id + " .*"));
    }

    @Test
    public void listShowsServerJobsAndRemoveTakesThemOff() throws Exception {
        String id = newJob("nap", "long", "rs-remove");
        rapids("launch", id);
        awaitStatus(id, "1      1.000000 COMPLETE", 30);
        // Each server list line is the id, the server's own job number and a date starting with
        // two three-letter words and a two-digit day.
        Matcher job = Pattern.compile("(?m)^" + id + " +(\\d+) +(.+)$").matcher(rapids("list", "-s"));
        assertTrue(job.find());
        assertTrue(job.group(2), job.group(2).matches("\\w{3} \\w{3} \\d\\d .*"));
        // "remove -s" takes the server's number; "remove" with the Rapids id then finds no job.
        assertEquals("Job Deleted.\n", rapids("remove", "-s", job.group(1)));
        assertEquals("Couldn't find job: " + id + "\n", rapids("remove", id));
        rapids("kill", id);
        awaitStatus(id, "Job has completed.", 30);
    }

    @Test
    public void wrongLoginAndMissingServerAreRefused() {
        // Both properties are saved and put back in finally, since later tests in the same JVM
        // read them to reach the server.
        String password = System.getProperty("com.solsanix.frontier.user.password");
        String server = System.getProperty("server");
        try {
            System.setProperty("com.solsanix.frontier.user.password", "wrong");
            assertEquals("Couldn't log in to server: invalid username/password.\n", rapids("list", "-s"));
            System.setProperty("com.solsanix.frontier.user.password", password);
            // Appending "nosuch/" to the server address names a location expected not to exist.
            System.setProperty("server", server + "nosuch/");
            assertEquals("Couldn't establish connection to server.\n", rapids("list", "-s"));
        } finally {
            System.setProperty("com.solsanix.frontier.user.password", password);
            System.setProperty("server", server);
        }
    }

    @Test
    public void failedTaskIsMarkedAborted() throws Exception {
        String id = newJob("broken", "1", "rs-broken");
        rapids("launch", id);
        awaitStatus(id, "Job has completed.\n0      1.000000 ABORTED", 60);
        // The "broken" task is expected to exit with code 3, which the log must report as that
        // task's failure.
        assertTrue(read(resultFile("broken", "rs-broken", "log.txt")).contains("Task 0 failed: Command failed: exit code = 3"));
    }

    @Test
    public void nativeWrapperAppRunsAJobInLocalMode() throws Exception {
        String id = newJob("words", "two", "rs-local");
        // Renaming the spool to the "local_" prefix lets NativeWrapperApp find it through
        // jobPrefix "local" and the plain id.
        File spool = new File(JobRepository.getJobDir(id));
        assertTrue(spool.renameTo(new File(JobRepository.getJobDir("local_" + id))));
        Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-classpath", System.getProperty("java.class.path"),
                "-DinstallDir=" + System.getProperty("installDir"),
                "-DjobDir=" + JobRepository.getJobsDir(),
                "-Dserver=unused", "-Dmode=local", "-DjobPrefix=local", "-DjobId=" + id,
                NativeWrapperApp.class.getName()).inheritIO().start();
        // Local mode launches and listens in one process, which must finish within 60 seconds with
        // the job marked completed.
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));
        assertEquals("3\n", read(resultFile("words", "rs-local", "out1.txt")));
        assertTrue(read(resultFile("words", "rs-local", "log.txt")).contains("Running local (launch and listen mode)."));
        assertTrue(new JobRepository("local_" + id).isJobCompleted());
    }
}
