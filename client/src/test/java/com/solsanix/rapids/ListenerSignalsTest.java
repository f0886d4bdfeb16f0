/*
 * Launches jobs so that the listener and the task wrapper really run, polls "status" through
 * awaitStatus, and then checks the task rows and the result set's log and stdout files. Each
 * assertion waits on the text that the listener is expected to end with.
 */
package com.solsanix.rapids;

import static com.solsanix.rapids.Cli.awaitStatus;
import static com.solsanix.rapids.Cli.newJob;
import static com.solsanix.rapids.Cli.rapids;
import static com.solsanix.rapids.Cli.read;
import static com.solsanix.rapids.Cli.resultFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the running listener and the wrapper task must receive: task kill signals, the
 * template's EXCEPTION_FILE and its DISK_QUOTA.
 */
public class ListenerSignalsTest {

    @Test
    public void killingTaskZeroRemovesItAndTheJobCompletes() throws Exception {
        String id = newJob("nap", "long", "rs-kill0");
        rapids("launch", id);
        // Task 1 completes first while task 0 is still running, so the kill reaches a live task:
        // task 0 is then expected as REMOVED, and the job must still complete.
        awaitStatus(id, "1      1.000000 COMPLETE", 30);
        rapids("kill", id, "0");
        assertEquals("Job has completed.\n0      0.000010 REMOVED\n1      1.000000 COMPLETE\n",
                awaitStatus(id, "Job has completed.", 30));
    }

    @Test
    public void taskThatWritesTheExceptionFileIsAbortedUnderItsOwnId() throws Exception {
        String id = newJob("reports", "1", "rs-reports");
        rapids("launch", id);
        // Both the "reports" and the "quiet" templates are expected to end with task 0 ABORTED and
        // a "failed in node" line in the log.
        awaitStatus(id, "Job has completed.\n0      0.000010 ABORTED", 60);
        assertEquals("TaskID Progress Mode\n0      0.000010 ABORTED\n", rapids("status", id, "0"));
        assertTrue(read(resultFile("reports", "rs-reports", "log.txt")).contains("failed in node"));

        String quiet = newJob("quiet", "1", "rs-quiet");
        rapids("launch", quiet);
        awaitStatus(quiet, "Job has completed.\n0      0.000010 ABORTED", 60);
        assertTrue(read(resultFile("quiet", "rs-quiet", "log.txt")).contains("failed in node"));
    }

    @Test
    public void taskThatWritesPastItsDiskQuotaIsStopped() throws Exception {
        // The "hog" task reaches full progress yet ends ABORTED, and its stdout must carry the
        // quota error naming 1000000 bytes.
        String id = newJob("hog", "1", "rs-hog");
        rapids("launch", id);
        awaitStatus(id, "Job has completed.\n0      1.000000 ABORTED", 30);
        assertTrue(read(resultFile("hog", "rs-hog", "stdout0.txt"))
                .contains("ERROR: Process exceeded disk space quota of 1000000 bytes."));
    }
}
