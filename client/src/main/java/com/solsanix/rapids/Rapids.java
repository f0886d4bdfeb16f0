/*
 * Command-line client for creating, launching, watching and removing jobs. main runs the
 * environment checks and then calls dispatch, which maps the first word to a handler. Interactive
 * mode is chosen when no arguments are given: dispatch then enters a console loop that feeds each
 * typed line back through dispatch. Otherwise the arguments run as one command. Each handler
 * checks its word count, prints a usage line on mismatch, and then works through Job,
 * JobRepository, TemplateRepository or FrontierServer. Confirmation prompts appear only in
 * interactive mode, because the console exists only there.
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import jline.ConsoleReader;

public class Rapids {
    /**
     * Set from the debug.mode system property in main; when true, dispatch also prints stack
     * traces for failed commands.
     */
    public static boolean debug = false;
    
    /**
     * Created only in interactive mode and null otherwise, so askUser and commandLoop may run only
     * when interactive is true.
     */
    private ConsoleReader reader = null;
    private boolean interactive = true;
    
    /**
     * Any failure to open the console is rethrown as an IOException with a fixed message, and the
     * original cause is dropped.
     */
    private Rapids (boolean _interactive) throws Exception {
        interactive = _interactive;
        if (interactive == true) {
            try {
                reader = new ConsoleReader();
            }
            catch (Exception e) {
                throw new IOException("Couldn't open console.");
            }
        }
    }

    /**
     * If either check throws, main prints the message and exits with status 1 before any command
     * runs.
     */
    private static void checkEnvironment() throws IOException {
        JobRepository.checkEnvironment();
        TemplateRepository.checkEnvironment();
    }
    
    private void newJob(String[] args) throws Exception {
        boolean keepRunning = false;
        
        // Five words are accepted only when the fifth is keep-running; newjob t 10 r keep-running
        // sets the flag, while newjob t 10 r x prints usage.
        if (args.length == 5 && args[4].equals("keep-running")) {
            keepRunning = true;
        }
        else if (args.length != 4) {
            System.out.println("Usage: newjob template-name nTasks result-set [keep-running]");
            System.out.println("Usage: newjob template-name data-set result-set [keep-running]"); 
            return;
        }
        
        String templateName = args[1];
        String resultSetName = args[3];
        
        TemplateRepository template = new TemplateRepository(templateName);
        if (template.resultSetExists(resultSetName)) {
            // The && short-circuits so askUser never runs without a console; in non-interactive
            // mode an existing result set is deleted without asking.
            if (interactive == true &&
                askUser("Results set " + resultSetName + " already exists. Delete") == false) {
                System.out.println("Result set not deleted. Please try again with a different result set name.");
                return;
            }
            template.removeResultSet(resultSetName);
            System.out.println("Result set deleted.");
        }
        
        String jobId = null;
        // The template decides what args[2] means, either a task count or a data set name, so the
        // same position is parsed two ways.
        if (template.isSimpleTemplate()) {
            // simple template -- takes a task count instead of a data set
            int nTasks = 0;
            try {
                nTasks = Integer.parseInt(args[2]);
            }
            catch (NumberFormatException e) {
                System.out.println("Template requires nTasks to be supplied.");
                return;
            }
            jobId = Job.create(templateName, nTasks, resultSetName, keepRunning);
        }
        else {
            String dataSetName = args[2];
            jobId = Job.create(templateName, dataSetName, resultSetName, keepRunning);
        }
        
        System.out.println("Created job " + jobId + ".");
    }
    
    
    private void update(String[] args) throws Exception {
        if ((args.length != 2) && (args.length != 3)) {
            System.out.println("Usage: update job-id [ntasks]");
            return;
        }
        
        int tasksToAdd = 0;
        int added = 0;
        if (args.length == 3) {
            try {
                tasksToAdd = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                System.out.println("Invalid value provided for nTasks.");
                return;
            }
        }
        
        String jobId = args[1];
            JobRepository jobRepo = new JobRepository(jobId);
            String t = jobRepo.getTemplateName();
            TemplateRepository template = new TemplateRepository(t);
            Job job = new Job(jobId);
            // Only simple templates take a task count; other templates are updated without one,
            // and whatever count the job reports as added is printed.
            if (template.isSimpleTemplate()) {
                if (args.length != 3) {
                    System.out.println("The nTasks parameter is required when updating a job based on a simple template.");
                    return;
                }
            added = job.update(tasksToAdd);   
            }
            else {
                added = job.update();
            }
            System.out.println("Added " + added + " tasks to job.");
    }
    
    private void list(String[] args) throws Exception {
        boolean local = true;
        if (args.length > 2) {
            System.out.println("Usage: list [-s]");
            return;
        }
        
        if (args.length == 2) {
            if (args[1].equals("-s")) {
                local = false;
            }
            else {
                System.out.println("Usage: list [-s]");
                return;
            }
        }
        
        if (local) {
            Job[] j = JobRepository.listJobs();
        
            for (int i=0; i<j.length; i++) {
                System.out.println(j[i].getId() + " - " + j[i].getCmdLine());
            }
        }
        else {
            // disconnect runs in finally, so it is reached whether connect, listJobs or printing
            // throws.
            FrontierServer s = new FrontierServer();
            try {
                s.connect();
                JobStatus[] j = s.listJobs();
                for (int i=0; i<j.length; i++) {
                    // Prints the local job id padded to 6 characters, the server job id padded to
                    // 10, and then the launch date.
                    System.out.println(String.format("%-6s %-10s %s", j[i].getJobId(), j[i].getFrontierJobId(), j[i].getLaunchDate()));
                }
            }
            finally {
                s.disconnect();
            }
        }
    }
    
    
    private void deleteJob(String[] args) throws Exception {
        boolean force = false;
        // -f is only recognised as the second of exactly three words; any other three-word form
        // fails the count check below and prints usage.
        if ((args.length == 3) && (args[1].equals("-f"))) {
            force = true;
        }
        else if (args.length != 2) {
            System.out.println("Usage: delete [-f] job-no");
            return;
        }
        // The job id is always the last word, with or without -f.
        String jobId = args[args.length-1];
        Job job = new Job(jobId);
        // Checks run in order: an empty id does nothing, and an unfinished launched job is refused
        // unless forced. A running listener blocks deletion even with -f, so delete -f 12 while
        // the listener is up prints the shutting-down message and deletes nothing.
        if (jobId.length() == 0) {
            return;
        } else if (force == false && job.launched() && !job.completed()) {
            System.out.println("Job has not completed. Kill with kill command.");
            return;
        } else if (job.listenerRunning()) {
            System.out.println("Listener is shutting down. Please try again in a few moments.");
            return;
        } else if (interactive == false || askUser("Delete job " + jobId) == true) {
            job.delete();
            System.out.println("Job Deleted.");
        }
        else {
            System.out.println("Job not deleted.");
        }
    }
    
    private void removeFromServer(String[] args) throws Exception {
        // By default the id names a local job; -s as the second of three words makes it a server
        // job id.
        FrontierServer.JobIdType jit = FrontierServer.JobIdType.LOCAL;
        if ((args.length == 3) && (args[1].equals("-s"))) {
            jit = FrontierServer.JobIdType.SERVER;
        }
        else if (args.length != 2) {
            System.out.println("Usage: remove [-s] job-no");
            return;
        }
        String jobId = args[args.length-1];

        FrontierServer s = new FrontierServer(); 
        try {
            s.connect();
            if (interactive == false || askUser("Remove job " + jobId) == true) {
                s.removeJob(jobId, jit);
                System.out.println("Job Deleted.");
            }
        }
        finally {
            s.disconnect();
        }
    }
    
    private void launch(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: launch job-no");
            return;
        }
        String jobId = args[1];
        
        Job job = new Job(jobId);
        if (job.launched() == true) {
            System.out.println("Job has already been launched.");
            return;
        }
        
        System.out.println("Launching job " + jobId + ".");

        job.launch();
    }
    
    private void listen(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: listen job-no");
            return;
        }
        String jobId = args[1];

        Job job = new Job(jobId);
        // A listener is started only for a launched job, and never while one is already running.
        if (job.launched() == false) {
            System.out.println("Job has not been launched.");
            return;
        } else if (job.listenerRunning() == true) {
            System.out.println("Listener is already running.");
            return;
        }

        System.out.println("Launching listener.");
        job.listen();
    }

    private void status(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.out.println("Usage: status job-no [task-no]");
            return;
        }
        
        String jobId = args[1];
        Job job = new Job(jobId);
        JobRepository jobRepo = new JobRepository(jobId);
        
        if (args.length == 2) {
            
            // A completed job is reported as completed without its listener state being shown.
            if (job.completed()) {
                System.out.println("Job has completed.");
            }
            else if (job.listenerRunning())
            {
                System.out.println("Listener is running.");
            } else {
                System.out.println("Listener is not running.");
            }
            
            TaskStatus[] status = job.getTaskStatus();
            if (status != null) {
                for (int i=0; i<status.length; i++) {
                    // Progress uses %8f, six decimals in an 8-wide field, so 0.5 prints as
                    // 0.500000.
                    System.out.println(String.format("%-6s %8f %s",
                            status[i].getId(),
                            status[i].getProgress(),
                            status[i].getRunMode()));
                }
            }
        } else {
            String taskId = args[2];
            // The task is judged to exist by its directory. If the directory exists but the status
            // file does not, nothing is printed, because dumpFile skips non-files.
            File taskDir = new File(jobRepo.getTaskDir(taskId));
            if (!taskDir.isDirectory()) {
                System.out.println("Task " + taskId + " does not exist.");
                return;
            }
            
            dumpFile(jobRepo.getStatusFile(taskId));
        }
        
    }
    
    private void log(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.out.println("Usage: log job-no [task-no]");
            return;
        }
        
        String jobId = args[1];
        JobRepository jobRepo = new JobRepository(jobId);
        
        if (!jobRepo.jobExists()) {
            System.out.println("Job " + jobId + " doesn't exist.");
            return;
        }
        
        // Handle Job logs
        if (args.length == 2) {
            dumpFile(jobRepo.getLogFile());
        }
        
        // Handle task logs
        else {
            String taskId = args[2];
            File taskDir = new File(jobRepo.getTaskDir(taskId));
            if (!taskDir.isDirectory()) {
                System.out.println("Task " + taskId + " does not exist.");
                return;
            }
            
            dumpFile(jobRepo.getLogFile(taskId));
        }
    }
    
    private void kill(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.out.println("Usage: kill job-no [task-no]");
            return;
        }
        
        String jobId = args[1];
        Job job = new Job(jobId);
        if (job.completed()) {
            System.out.println("Job " + jobId + " has already completed.");
            return;
        }
        // The kill signal is still sent when the listener is down; only a warning is printed.
        if (!job.listenerRunning()) {
            System.out.println("Warning: Listener is not running. Signal will not be processed until listener is started.");
        }
        
        if (args.length == 3) {
            job.killTask(args[2]);
            System.out.println("Sent kill signal to task.");
        }
        else {
            job.kill();
            System.out.println("Sent kill signal to job.");
        }
    
    }
    
    
    private void stop(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: stop job-no");
            return;
        }
        String jobId = args[1];

        Job job = new Job(jobId);
        if (job.listenerRunning() == false) {
            System.out.println("Listener is not running.");
            return;
        }
        
        job.stop();
        System.out.println("Sent stop signal to job.");
    }
    
    private void upload(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: upload element-name");
            return;
        }
        
        String elementName = args[1];
        System.out.println("Uploading element. Please wait...");
        FrontierServer s = new FrontierServer();
        URI elementURI;
        try {
            s.connect();
            elementURI = s.upload(elementName);
        }
        finally {
            s.disconnect();
        }
        
        // elementURI is always assigned here, because an exception from connect or upload leaves
        // the method before this line.
        System.out.println("Element uploaded. URL: " + elementURI);
    }
    
    private void help(String[] args)
    {
        if (args.length > 1) {
            // command specific help
            
            String FS = File.separator;
            String INSTALL_DIR = System.getProperty("installDir", ".");
            // For help launch this reads <installDir>/doc/commands/launch.txt, where installDir
            // defaults to the working directory.
            String helpFilePath =  INSTALL_DIR + FS + "doc" + FS + "commands" + FS + args[1] + ".txt";
            File helpFile = new File(helpFilePath);
            if (helpFile.exists())
                dumpFile(helpFilePath);                                
            else
                System.out.println("No help available for: " + args[1]);
        }
        else {
            // print a list of valid commands
            System.out.println("Rapids Commands: ");
            System.out.println("newjob - create a new job");
            System.out.println("launch - launch a job and start its listener");
            System.out.println("listen - restart the listener for a job");
            System.out.println("stop   - stop a job listener");
            System.out.println("kill   - kill a job or task");
            System.out.println("status - return status information for a job");
            System.out.println("delete - remove the state information for a completed job");
            System.out.println("remove - remove job from server (advanced)");
            System.out.println("log    - display a job or task log");
            System.out.println("list   - list jobs");
            System.out.println("help   - display a list of available commands");
            System.out.println("upload - upload a client scope element");
            System.out.println("update - add new tasks to an existing job");
            System.out.println("quit   - exit Rapids");
            System.out.println("\nType help command-name for help on any command.");
            System.out.flush();
        }
    }
    
    /**
     * Only y or yes, in any case, counts as agreement; end of input (null) or a read error counts
     * as no.
     */
    private boolean askUser(String prompt) {
        String answer = "no";
        try {
            answer = reader.readLine(prompt + " (y/n)? ");
        }
        catch (IOException ioe) {
            return false;
        }

        if (answer == null || (answer.equalsIgnoreCase("y") == false && answer.equalsIgnoreCase("yes") == false)) {
            return false;
        }
        else {
            return true;
        }
    }
    
    private void dumpFile(String path) {
        File f = new File(path);
        // Missing files and read errors are silently ignored; bytes are copied raw in 1 KB chunks
        // with no charset decoding.
        if (!f.isFile()) { return; }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1024];
            int len;
            
            while ((len = in.read(buf)) > 0) {
                System.out.write(buf, 0, len);
            }
        } catch (IOException e) {}
        System.out.flush();
    }
    
    private void commandLoop() throws Exception {
        String line;
        // readLine returns null at end of input, which ends the loop.
        while ((line = reader.readLine("rapids> ")) != null) {
            if (line == null || line.length() == 0) { continue; }
            
            // Splitting on single whitespace characters means doubled spaces give empty words, and
            // a leading space makes args[0] empty, which is reported as an unknown command. A line
            // of only whitespace splits to an empty array and ends the loop.
            String[] args = line.split( "\\s" );
            if (args.length < 1 || args[0].equals("quit") || args[0].equals("q")) {
                break;
            }
            
            dispatch(args);
        }
    }
    
    private void dispatch(String[] args) throws Exception {
        // An empty command in interactive mode starts the console loop; commandLoop never passes
        // an empty array back, so this does not recurse.
        if (args.length < 1 && interactive == true) {
            commandLoop();
            return;
        }
        
        // Every handler exception is caught and only its message printed, so a failing command
        // does not end the interactive loop.
        try {
            if (args[0].equals("newjob")){
                newJob(args);
            } else if (args[0].equals("list")){
                list(args);
            } else if (args[0].equals("delete")){
                deleteJob(args);
            } else if (args[0].equals("launch")){
                launch(args);
            } else if (args[0].equals("listen")){
                listen(args);
            } else if (args[0].equals("status")) {
                status(args);
            } else if (args[0].equals("stop")) {
                stop(args);
            } else if (args[0].equals("kill")) {
                kill(args);
            } else if (args[0].equals("remove")) {
                removeFromServer(args);
            } else if (args[0].equals("log")) {
                log(args);
            } else if (args[0].equals("upload")) {
                upload(args);
            } else if (args[0].equals("update")) {
                update(args);
            } else if (args[0].equals("help") || args[0].equals("?")) {
                help(args);
            } else {
                System.out.println("Unknown command.");
                // An empty array selects the general command list instead of command-specific
                // help.
                help(new String[0]);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            if (debug) { e.printStackTrace(); }
        }
        System.out.flush();

    }
    
    public static void main(String[] args) throws Exception {
        // Runs before the environment check and before any command, help included.
        Job.loadSecretProperties();
        try {
            checkEnvironment();
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        debug = Boolean.getBoolean("debug.mode");
        // No command-line words means interactive mode with a console; otherwise the words run as
        // a single command and main returns afterwards.
        Rapids rapids = new Rapids(args.length == 0);
        rapids.dispatch(args);
    }
}
