/*
 * Checks the rules that newjob and the bundler keep: how a data set's files must agree, how a
 * command line is split into words, how new job ids are chosen and what a native bundle must hold.
 * Most cases run through Cli.rapids, while parseLine and NativeBundle are called directly.
 */
package com.solsanix.rapids;

import static com.solsanix.rapids.Cli.TEMPLATES;
import static com.solsanix.rapids.Cli.newJob;
import static com.solsanix.rapids.Cli.rapids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarFile;

import org.junit.Test;

/**
 * The rules that the jobs rest on: data sets, command lines, job ids and native bundles.
 */
public class TemplateRulesTest {

    @Test
    public void dataSetsMustHaveOneCountOfTasks() {
        // Files of one data set disagreeing on their count of tasks is refused, as is a parameter
        // file with no lines.
        assertEquals("Data set error: inconsistency in cardinality of data set\n",
                rapids("newjob", "words", "mismatch", "rs-mismatch"));
        assertEquals("Data set error: parameter file is empty.\n", rapids("newjob", "words", "empty", "rs-empty"));
        // in.txt is made as a directory, not a file, and the template is then expected to have no
        // tasks.
        new File(TEMPLATES, "words/datasets/nofiles/task_elements/in.txt").mkdirs();
        assertEquals("Specified template has no tasks!\n", rapids("newjob", "words", "nofiles", "rs-nofiles"));
    }

    @Test
    public void parseLineKeepsQuotedWordsTogether() {
        TemplateRepository template = new TemplateRepository("words");
        // Quoted text, single or double, stays one word without its quotes, so "" gives an empty
        // word; a blank line gives no words, and null gives null.
        assertArrayEquals(new String[] {"sh", "-c", "echo hi", "x y", ""},
                template.parseLine("sh -c \"echo hi\" 'x y' \"\""));
        assertArrayEquals(new String[0], template.parseLine("   "));
        assertNull(template.parseLine(null));
    }

    @Test
    public void aNewJobTakesTheLowestFreeId() {
        String first = newJob("simple", "1", "rs-id-1");
        String second = newJob("simple", "1", "rs-id-2");
        // Ids come in order, and deleting the first job frees its id, so the next job takes it
        // again.
        assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(second));
        rapids("delete", first);
        assertEquals(first, newJob("simple", "1", "rs-id-3"));
    }

    @Test
    public void nativeBundleHoldsOneEntryForEachPlatform() throws Exception {
        File out = new File(TEMPLATES, "bundles");
        out.mkdirs();
        // Each platform directory of tool gives one jar entry named after its file plus
        // ".<platform>", recorded in the manifest under the platform name.
        NativeBundle.generateNativeElementBundle(TEMPLATES + "/client_elements/tool", out.getPath());
        try (JarFile jar = new JarFile(new File(out, "tool.jar"))) {
            Properties manifest = new Properties();
            manifest.load(jar.getInputStream(jar.getEntry("SOLSANIX-META/ELEMENT-BUNDLE-MANIFEST")));
            assertEquals("tool.sh.linux", manifest.getProperty("linux"));
            assertEquals("echo tool\n", new String(jar.getInputStream(jar.getEntry("tool.sh.linux")).readAllBytes()));
        }

        File twoFiles = new File(TEMPLATES, "twofiles/linux");
        twoFiles.mkdirs();
        FileUtil.writeStringToFile("a", twoFiles + "/a");
        FileUtil.writeStringToFile("b", twoFiles + "/b");
        try {
            // A platform directory with two files is refused with an IOException.
            NativeBundle.generateNativeElementBundle(twoFiles.getParent(), out.getPath());
            fail("a platform with two files was bundled");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("platform directory doesn't contain a single element"));
        }
    }
}
