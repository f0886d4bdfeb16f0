/*
 * Checks that PropertyFile round-trips ';'-joined lists through a file: one instance writes them,
 * a second reads the same path back, splitting, trimming and dropping blank items, and repeated
 * reads must leave the count of open descriptors unchanged.
 */
package com.solsanix.rapids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The ';'-separated lists that job.properties and the task's command line file hold.
 */
public class PropertyFileTest {

    @Test
    public void listsAreStoredSeparatedAndReadBackTrimmed() throws Exception {
        File dir = Files.createTempDirectory("propertyfile").toFile();
        String path = dir + File.separator + "job.properties";
        PropertyFile written = new PropertyFile(path);
        written.setStringListProperty("COMMAND_LINE", Arrays.asList("sh", "-c", "echo a b"));
        written.setStringListProperty("PLATFORMS", Collections.<String>emptyList());
        // The raw value splits into " out.txt", " ", "log.txt" and a trailing empty piece;
        // trimming and dropping blanks leaves out.txt and log.txt.
        written.setStringProperty("OUTPUT_FILES", " out.txt; ;log.txt;");

        PropertyFile read = new PropertyFile(path, false);
        // The space inside "echo a b" survives, so only ';' separates items.
        assertEquals("sh;-c;echo a b", read.getStringProperty("COMMAND_LINE"));
        assertArrayEquals(new String[] {"sh", "-c", "echo a b"}, read.getStringListProperty("COMMAND_LINE"));
        assertArrayEquals(new String[] {"out.txt", "log.txt"}, read.getStringListProperty("OUTPUT_FILES"));
        // An empty list reads back as null, not an empty array.
        assertNull(read.getStringListProperty("PLATFORMS"));

        // reading leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            new PropertyFile(path, false).getStringProperty("COMMAND_LINE");
        }
        // Any descriptor left open by a read would change the /proc/self/fd count.
        assertEquals(open, new File("/proc/self/fd").list().length);
    }
}
