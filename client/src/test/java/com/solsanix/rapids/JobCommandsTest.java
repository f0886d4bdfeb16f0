/*
 * Runs each server-free Rapids command through Cli.rapids, which captures what Rapids.main prints,
 * and checks both that printed text and the job state that a fresh JobRepository reads back. Each
 * test first makes its own job with newJob under its own result set name, so tests share the
 * template directory but no result set folder. Status, kill, stop and delete run with no listener,
 * so the tests cover the warnings and the signals left for a listener to find later.
 */
package com.solsanix.rapids;

import static com.solsanix.rapids.Cli.TEMPLATES;
import static com.solsanix.rapids.Cli.newJob;
import static com.solsanix.rapids.Cli.rapids;
import static com.solsanix.rapids.Cli.read;
import static com.solsanix.rapids.Cli.resultFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * The jobs that need no server, each run as a user runs it.
 */
public class JobCommandsTest {

    @Test
    public void newjobFromSimpleTemplateSpoolsTasksAndResultSet() throws Exception {
        // The "simple" template takes a task count, so "3" gives three tasks; the result set then
        // holds the new job's id and the exact words of the command that made it.
        String id = newJob("simple", "3", "rs-simple");
        JobRepository repo = new JobRepository(id);
        assertEquals(3, repo.getNumTasks());
        assertEquals(id, read(resultFile("simple", "rs-simple", "jobid.txt")));
        assertEquals("newjob simple 3 rs-simple", read(resultFile("simple", "rs-simple", "command_line.txt")));
        // The whole shell script must stay one argument after "-c", so the stored command line is
        // split into words, not split on every space.
        assertArrayEquals(new String[] {"sh", "-c", "echo simple > out.txt"}, repo.getPlatformCommandLine("linux"));
        // The same word array must also be stored, as the COMMAND_LINE list property, in the linux
        // __RapidsCommandLine file under the common native element directory.
        String commandLine = repo.getCommonNativeElementDir() + "/__RapidsCommandLine/linux/__RapidsCommandLine";
        assertArrayEquals(repo.getPlatformCommandLine("linux"),
                new PropertyFile(commandLine, false).getStringListProperty("COMMAND_LINE"));
    }

    @Test
    public void newjobFromDataSetMakesATaskForEachParameterLine() throws Exception {
        // The "words" template takes a data set name where "simple" takes a count; its "two" data
        // set has two parameter lines, and each line's words become one task's arguments.
        String id = newJob("words", "two", "rs-words");
        JobRepository repo = new JobRepository(id);
        assertEquals(2, repo.getNumTasks());
        assertArrayEquals(new String[] {"one", "two"}, repo.getTaskArgs("0"));
        assertArrayEquals(new String[] {"three", "four", "five"}, repo.getTaskArgs("1"));
        // The template's job element count.sh must be copied into the job's element directory.
        assertTrue(new File(repo.getJobElementDir(), "count.sh").isFile());
        assertEquals("two", repo.getDataSetName());
    }

    @Test
    public void newjobRefusesWrongKindOfArgumentAndMissingTemplate() {
        // Each refusal comes from giving the wrong kind of argument: a word where "simple" needs a
        // count, and a number where "words" needs a data set name.
        assertEquals("Template requires nTasks to be supplied.\n", rapids("newjob", "simple", "two", "rs-x"));
        assertEquals("Specified data set does not exist.\n", rapids("newjob", "words", "3", "rs-x"));
        assertEquals("Specified template does not exist: " + TEMPLATES + File.separator + "nosuch\n",
                rapids("newjob", "nosuch", "1", "rs-x"));
        // resultFile with an empty name gives the result set folder itself, which a refused newjob
        // must not have created.
        assertFalse(new File(resultFile("simple", "rs-x", "")).exists());
    }

    @Test
    public void updateAddsTasksToSimpleAndDataSetJobs() throws Exception {
        String simple = newJob("simple", "2", "rs-update");
        // Updating a "simple" job needs a count: 2 tasks plus 3 added gives 5, numbered 0 to 4,
        // and task 4 must carry the template's environment.
        assertEquals("The nTasks parameter is required when updating a job based on a simple template.\n",
                rapids("update", simple));
        assertEquals("Added 3 tasks to job.\n", rapids("update", simple, "3"));
        assertEquals(5, new JobRepository(simple).getNumTasks());
        assertArrayEquals(new String[] {"TAG=zz"}, new JobRepository(simple).getTaskEnv("4"));

        // The test rewrites the template's own parameter file, so the "grow" data set keeps the
        // added lines; counting tasks first keeps the indexes right whatever the file held before.
        File parameters = new File(TEMPLATES, "words/datasets/grow/parameters.txt");
        String id = newJob("words", "grow", "rs-grow");
        int before = new JobRepository(id).getNumTasks();
        String[] last = new JobRepository(id).getTaskArgs(Integer.toString(before - 1));
        // an edited line leaves its task as it is: update only adds the new ones
        List<String> lines = Files.readAllLines(parameters.toPath());
        // Task ids start at 0, so index before - 1 is the line of the last existing task, and the
        // appended line becomes task number before.
        lines.set(before - 1, "edited");
        lines.add("new line");
        Files.write(parameters.toPath(), lines);
        assertEquals("Added 1 tasks to job.\n", rapids("update", id));
        // The new line's two words become the new task's two arguments, while the edited task
        // keeps the arguments read before the edit.
        assertArrayEquals(new String[] {"new", "line"}, new JobRepository(id).getTaskArgs(Integer.toString(before)));
        assertArrayEquals(last, new JobRepository(id).getTaskArgs(Integer.toString(before - 1)));
    }

    @Test
    public void listShowsJobsWithTheirCommandLines() {
        String id = newJob("simple", "1", "rs-list");
        // Each job is listed as its id, " - " and the command line that made it.
        assertTrue(rapids("list").contains(id + " - newjob simple 1 rs-list\n"));
        assertEquals("Usage: list [-s]\n", rapids("list", "-x"));
    }

    @Test
    public void statusShowsTheListenersTaskStatus() throws Exception {
        String id = newJob("simple", "2", "rs-status");
        JobRepository repo = new JobRepository(id);
        assertEquals("Listener is not running.\n", rapids("status", id));
        repo.createJobDirs();
        // The written file starts with a header row, and the expected output omits it, giving the
        // not-running line and then just the two task rows.
        FileUtil.writeStringToFile("TaskID Progress Mode\n0      1.000000 COMPLETE\n1      0.500000 RUNNING\n",
                repo.getStatusFile());
        assertEquals("Listener is not running.\n0      1.000000 COMPLETE\n1      0.500000 RUNNING\n",
                rapids("status", id));
        // A job with tasks 0 and 1 has no task 7, and job 9999 is assumed never to be made by
        // these tests.
        assertEquals("Task 7 does not exist.\n", rapids("status", id, "7"));
        assertEquals("Job 9999 doesn't exist.\n", rapids("status", "9999"));
    }

    @Test
    public void logShowsTheJobLogAndATasksOutput() throws Exception {
        String id = newJob("simple", "1", "rs-log");
        // "log" with no task prints the result set's log.txt, and "log" with a task id prints that
        // task's stdout<id>.txt.
        FileUtil.writeStringToFile("listener log\n", resultFile("simple", "rs-log", "log.txt"));
        FileUtil.writeStringToFile("task output\n", resultFile("simple", "rs-log", "stdout0.txt"));
        assertEquals("listener log\n", rapids("log", id));
        assertEquals("task output\n", rapids("log", id, "0"));
        assertEquals("Task 1 does not exist.\n", rapids("log", id, "1"));
        assertEquals("Job 9999 doesn't exist.\n", rapids("log", "9999"));
    }

    @Test
    public void killLeavesSignalsForTheListener() {
        String id = newJob("simple", "2", "rs-kill");
        JobRepository repo = new JobRepository(id);
        // With no listener, each kill prints this warning first but still records the signal, as
        // taskKillSignalSent and jobKillSignalSent show.
        String warning = "Warning: Listener is not running. Signal will not be processed until listener is started.\n";
        assertEquals(warning + "Sent kill signal to task.\n", rapids("kill", id, "0"));
        assertTrue(repo.taskKillSignalSent("0"));
        // Only the named task gets a kill signal.
        assertFalse(repo.taskKillSignalSent("1"));
        assertEquals(warning + "Sent kill signal to job.\n", rapids("kill", id));
        assertTrue(repo.jobKillSignalSent());
        // The warning comes even when the named task doesn't exist.
        assertEquals(warning + "Job " + id + " task 5 doesn't exist.\n", rapids("kill", id, "5"));
    }

    @Test
    public void stopNeedsARunningListener() throws Exception {
        String id = newJob("simple", "1", "rs-stop");
        // Unlike kill, stop refuses without a running listener and records no stop signal.
        assertEquals("Listener is not running.\n", rapids("stop", id));
        assertFalse(new JobRepository(id).jobStopSignalSent());
    }

    @Test
    public void deleteRemovesJobUnlessLaunchedAndNotCompleted() throws Exception {
        String id = newJob("simple", "1", "rs-delete");
        JobRepository repo = new JobRepository(id);
        repo.createJobDirs();
        // A job marked launched but not completed is kept by a plain delete, and only "-f" removes
        // it.
        repo.markJobLaunched();
        assertEquals("Job has not completed. Kill with kill command.\n", rapids("delete", id));
        assertTrue(repo.jobExists());
        assertEquals("Job Deleted.\n", rapids("delete", "-f", id));
        assertFalse(repo.jobExists());
        // Deleting a job removes its spool but leaves its result set folder and files.
        assertTrue(new File(resultFile("simple", "rs-delete", "jobid.txt")).exists());
    }

    @Test
    public void helpHasATextForEveryCommandItLists() {
        String list = rapids("help");
        assertTrue(list.startsWith("Rapids Commands: \n"));
        int commands = 0;
        for (String line : list.split("\n")) {
            if (line.contains(" - ")) {
                // The command name is the text before the first space of each " - " line.
                String command = line.substring(0, line.indexOf(' '));
                assertTrue(command, rapids("help", command).startsWith(command));
                commands++;
            }
        }
        // The listing must show exactly 14 such commands, each with its own help text.
        assertEquals(14, commands);
        assertEquals("No help available for: nosuch\n", rapids("help", "nosuch"));
    }
}
