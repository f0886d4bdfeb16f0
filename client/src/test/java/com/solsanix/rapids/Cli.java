package com.solsanix.rapids;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs Rapids one-shot commands as the start script does, with the settings that the build
 * passes to the test JVM, and returns what they print.
 */
class Cli {
    /**
     * Null when the build does not pass templateDir, and every path built from it then starts with
     * "null".
     */
    static final String TEMPLATES = System.getProperty("templateDir");

    static String rapids(String... args) {
        // System.out is swapped for the buffer and put back in finally, so a command that throws
        // cannot leave later tests printing into a dead buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Rapids.main(args);
        } catch (Exception e) {
            // Rapids.main may throw checked exceptions; wrapping them fails the test with the
            // cause kept.
            throw new AssertionError(e);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** Runs newjob with the arguments and returns the new job's id. */
    static String newJob(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = "newjob";
        System.arraycopy(args, 0, command, 1, args.length);
        String out = rapids(command);
        // Only the first "Created job N." in the output is taken.
        Matcher m = Pattern.compile("Created job (\\d+)\\.").matcher(out);
        assertTrue(out, m.find());
        return m.group(1);
    }

    /** Shows the job's status until it contains the text; fails after the given seconds. */
    static String awaitStatus(String jobId, String text, int seconds) throws InterruptedException {
        String status = "";
        // The long multiply keeps large timeouts from overflowing int; with zero seconds the loop
        // never runs and the wait fails with an empty status.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            status = rapids("status", jobId);
            if (status.contains(text)) {
                return status;
            }
            Thread.sleep(500);
        }
        // fail always throws; the return only satisfies the compiler.
        fail("Status of job " + jobId + " never showed \"" + text + "\":\n" + status);
        return status;
    }

    static String resultFile(String template, String resultSet, String name) {
        return TEMPLATES + File.separator + template + File.separator + "resultsets" + File.separator
                + resultSet + File.separator + name;
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }
}
