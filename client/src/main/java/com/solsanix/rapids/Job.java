package com.solsanix.rapids;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.bind.JAXBException;

/**
 * Handles all the job operations for a job: initialization, creation, launching, listening, deletion.
 *
 */
public class Job {
	
	// Passwords reach a Rapids JVM through its environment, which other users can't read, and not
	// on its command line; each under its property name with '_' for '.'.
	static final String[] SECRET_PROPS = { "com.solsanix.io.ssl.proxyAuthPassword",
	                                       "com.solsanix.frontier.user.password" };

	// job id of the job
	String jobId = null;
	// repository associated with the job
	JobRepository jobRepo = null;
	
	/**
	 * Constructs a new job instance. A new job initially only exists
	 * in memory; it must be created to actually exist on disk.
	 * @param _jobId Job id to associate with this job.
	 */
	public Job(String _jobId) {
		// Only builds the repository handle; nothing is created on disk here.
		jobId = _jobId;
		jobRepo = new JobRepository(jobId);
	}

	/**
	 * Constructs a new job instance. A new job initially only exists
	 * in memory; it must be created to actually exist on disk.
	 * @param _jobId Job id to associate with this job.
	 */
	public Job(int _jobId) {
		jobId = Integer.toString(_jobId);
		jobRepo = new JobRepository(jobId);
	}
	
	/**
	 * Gets the job id for this job. 
	 * @return The job id.
	 */
	public String getId() {
		return jobId;
	}

	public String getCmdLine() throws JobNotFoundException {
		return jobRepo.getJobCommand();
	}

	/**
	 * Returns an array containing the status of the tasks in this job.
	 * @return an array containing the status of all the tasks in this job.
	 * @throws JobNotFoundException If no such job exists
	 * 
	 * @see TaskStatus
	 */
	public TaskStatus[] getTaskStatus() throws JobNotFoundException {
		return jobRepo.getTaskStatus();
	}
	
	/**
	 * Returns true if this job exists.
	 * @return true if job exists.
	 */
	public boolean exists() {
		return jobRepo.jobExists();
	}
	
	/**
	 * Returns true if this job is complete.
	 * @return true if completed.
	 * @throws JobNotFoundException if the job doesn't exist.
	 */
	public boolean completed() throws JobNotFoundException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		return jobRepo.isJobCompleted();
	}
	
	/**
	 * Returns true if job has been launched on the Grid, otherwise false;
	 * @return true if job has been launched.
	 * @throws JobNotFoundException if job doesn't exist.
	 */
	public boolean launched() throws JobNotFoundException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		return jobRepo.isJobLaunched();
	}
	
	/**
	 * Returns true if the listener for this job is running. The listener
	 * is a Rapids process that listens for job status.
	 * @return true if the listener for this job is running.
	 * @throws JobNotFoundException if the job doesn't exist.
	 * @throws IOException if there's an I/O error.
	 * @see FrontierServer
	 */
	public boolean listenerRunning() throws JobNotFoundException, IOException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		return jobRepo.isListenerRunning();
	}
	
	/**
	 * Deletes a job from the job repository.
	 * @throws JobNotFoundException if the job could not be found.
	 * @see #kill
	 * @see #stop
	 */
	public void delete() throws JobNotFoundException {
		jobRepo.deleteJob();
	}
	
	/**
	 * Kills a job.
	 * @return true if the job was killed, false otherwise.
	 * @throws JobNotFoundException if the job could not be found.
	 * @see #kill
	 * @see #stop
	 */
	public boolean kill() throws JobNotFoundException {
		return jobRepo.killJob();
	}
	
	/**
	 * Kills an individual task of this job.
	 * @param taskId Task id to kill.
	 * @return true if the task was killed, false otherwise.
	 * @throws JobNotFoundException if the job could not be found.
	 * @throws TaskNotFoundException if the task could not be found.
	 * @see #kill
	 * @see #stop
	 */
	public boolean killTask(String taskId) throws JobNotFoundException, TaskNotFoundException {
		return jobRepo.killTask(taskId);
	}
	
	/**
	 * Stops a job.
	 * @return true if the job was stopped, false otherwise.
	 * @throws JobNotFoundException if the job could not be found.
	 * @see #kill
	 * @see #stop
	 */
	public boolean stop() throws JobNotFoundException {
		return jobRepo.stopJob();
	}
	
	/**
	 * Creates a new job launchable within Rapids. All required files for
	 * job launching are generated and stored locally. No remote Grid deployment takes place
	 * at this point.
	 * @param templateName Name of the Solsanix grid template to use
	 * @param nTasks Number of tasks to create
	 * @param resultSetName Name of the result set to create for this job's result
	 * @param keepRunning If set, the job is marked to keep running.
	 * @return The job id for the newly created job.
	 * @throws TemplateFormatException
	 * @throws IOException
	 * @throws BadParameterException If a batch template is attempted for job creation
	 */
	public static String create(String templateName, int nTasks, String resultSetName, boolean keepRunning) 
		throws TemplateFormatException, IOException, BadParameterException {
		TemplateRepository template = new TemplateRepository(templateName);
		
		// The simple create form accepts only simple templates; the data-set form accepts only the
		// others.
		if (!template.exists()) {
			throw new TemplateFormatException("Specified template does not exist: " + template.getPath());
        }
		if (!template.isSimpleTemplate()) {
			throw new BadParameterException("Incorrect template type");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("newjob ");
		sb.append(templateName); sb.append(" ");
		// The recorded command line has the form "newjob <template> <nTasks> <resultSet>", for
		// example "newjob t1 10 rs".
		sb.append(Integer.toString(nTasks)); sb.append(" ");
		sb.append(resultSetName);
		String cmdLine = sb.toString();
		
		return createBase(templateName, null, resultSetName, nTasks, cmdLine, keepRunning);
	}
	
	/**
	 * Creates a new job launchable within Rapids. All required files for
	 * job launching are generated and stored locally. No remote Grid deployment takes place
	 * at this point.
	 * @param templateName Name of the Solsanix batch grid template to use
	 * @param dataSetName Name of dataset (provided by template creator) to use
	 * @param resultSetName Name of the local result set to create for this job's results
	 * @param keepRunning If set, the job is marked to keep running.
	 * @return The job id for the newly created job.
	 * @throws TemplateFormatException
	 * @throws IOException
	 * @throws BadParameterException If a non-batch template is attempted for job creation
	 */
	public static String create(String templateName, String dataSetName, String resultSetName, boolean keepRunning) 
		throws TemplateFormatException, IOException, BadParameterException {
		TemplateRepository template = new TemplateRepository(templateName);
		
		if (!template.exists()) {
			throw new TemplateFormatException("Specified template does not exist: " + template.getPath());
        }
		if (template.isSimpleTemplate()) {
			throw new BadParameterException("Incorrect template type");
		}
		
        // verify data set
		template.validateDataSet(dataSetName);
		
		StringBuffer sb = new StringBuffer();
		sb.append("newjob ");
		sb.append(templateName); sb.append(" ");
		sb.append(dataSetName); sb.append(" ");
		sb.append(resultSetName);
		String cmdLine = sb.toString();
		
        // The task count comes from the data set, and an empty data set is rejected before
        // anything is written.
        int nTasks = template.getNumTasks(dataSetName);
        if (nTasks == 0) {
        	throw new TemplateFormatException("Specified template has no tasks!");
        }
		
		return createBase(templateName, dataSetName, resultSetName, nTasks, cmdLine, keepRunning);
	}
	
	/**
	 * Adds additional tasks to a non-batch job on disk.
	 * @param nTasks Number of additional tasks to add.
	 * @return Number additional tasks added to the job
	 * @throws IOException if no tasks were added.
	 * @throws BadParameterException If operation is attempted for a batch template.
	 * @throws JobNotFoundException If the job to update doesn't exist.
	 * @throws TemplateFormatException
	 */
	public int update(int nTasks) throws IOException, BadParameterException, JobNotFoundException, TemplateFormatException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		String templateName = jobRepo.getTemplateName();
		if (templateName == null) {
			throw new IOException("Unable to look up job template name");
		}
		TemplateRepository template = new TemplateRepository(templateName);
		if (!template.isSimpleTemplate()) {
			throw new BadParameterException("Incorrect template type");
		}
		// New tasks continue numbering after the existing ones. With n=5 and nTasks=3, ids "5",
		// "6" and "7" are created.
		JobLock mutex = new JobLock(jobRepo.getMutexFile());

		// lock() blocks until it succeeds; the else branch runs only if lock() returns false.
		if (mutex.lock()) {
            // The count is read under the lock, so a concurrent add can't reuse ids.
            int n = jobRepo.getNumTasks();
            try {
                for (int i=n; i<n+nTasks; i++) {
                	String taskId = Integer.toString(i);
                    jobRepo.createTask(taskId);
                }
                addTasksInputs(jobId, templateName, null, n, n+nTasks-1);
            } finally {
                mutex.unlock();
            }
		} else {
            throw new IOException("Couldn't get exclusive access to job repository. No tasks added.");
		}
    	return nTasks;
	}
	
	/**
	 * Add more data to a batch job.
	 * @return The number of tasks added to the job.
	 * @throws JobNotFoundException if the job doesn't exist
	 * @throws IOException if there's a problem writing to disk.
	 * @throws BadParameterException If operation is attempted for a non-batch template.
	 * @throws TemplateFormatException
	 */
	public int update() throws TemplateFormatException, IOException, BadParameterException, JobNotFoundException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		String templateName = jobRepo.getTemplateName();
		if (templateName == null) {
			throw new IOException("Unable to lookup job template name.");
		}
		TemplateRepository template = new TemplateRepository(templateName);
		if (template.isSimpleTemplate()) {
			throw new BadParameterException("Incorrect template type");
		}
        String ds = jobRepo.getDataSetName();
        if (ds == null) {
        	throw new IOException("Unable to lookup job data set name.");
        }
		template.validateDataSet(ds);
		int n;
		// Only the data-set tasks beyond the current count are created. With n=4 and m=7, ids "4"
		// to "6" are created.
		int m = template.getNumTasks(ds);
		JobLock mutex = new JobLock(jobRepo.getMutexFile());
		if (mutex.lock()) {
            n = jobRepo.getNumTasks();
            try {
                for (int i=n; i<m; i++) {
                	String taskId = Integer.toString(i);
                    jobRepo.createTask(taskId);
                }
                // Only the new tasks get their inputs; here that is tasks 4 to 6.
                addTasksInputs(jobId, templateName, ds, n, m-1);
            } finally {
                mutex.unlock();
            }
		} else {
            throw new IOException("Couldn't get exclusive access to job repository. No tasks added.");
		}
		// Returns m-n, which is negative if the data set now has fewer tasks than the job.
		return m-n;
	}
	
	/**
	 * Launch a job. Spawns a background Rapids process that connects to the server,
	 * launches the job and then listens for its status.
	 * @throws IOException if unable to start the background process.
	 * @throws JobNotFoundException if unable to find the job.
	 */
	public void launch() throws IOException, JobNotFoundException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		// A job that is already launched is reported and left alone, and no second background
		// process is started.
		if (launched()) {
			System.out.println("Job " + jobId + " already launched.");
			return;
		}
		String args[] = new String[2];
		args[0] = "launch";
		args[1] = jobId;
		// Starts a child JVM that runs main with "launch <jobId>".
		processInBackground(args);
	}
	
	/**
	 * Spawns a Rapids listener process to listen for job status (if one is not already running). 
	 * @throws JobNotFoundException if the job is not found.
	 * @throws IOException if there's an I/O problem.
	 */
	public void listen() throws IOException, JobNotFoundException {
		if (!exists()) {
			throw new JobNotFoundException("Job " + jobId + " doesn't exist.");
		}
		// Ensures at most one listener is started from here, subject to races between callers.
		if (listenerRunning()){
			return;
		}
		String[] args = new String[2];
		args[0] = "listen";
		args[1] = jobId;
		processInBackground(args);
	}
	
	private static String createBase(String templateName, String dataSetName, String resultSetName, 
			                  int nTasks, String cmdLine, boolean keepRunning) 
                        throws TemplateFormatException, IOException {
		TemplateRepository template = new TemplateRepository(templateName);
		
        if (!template.exists()) {
        	throw new TemplateFormatException("Specified template is not a valid directory.");
        }
		template.validateTemplate();
        // Refuses to reuse a result set, so an existing job's results are never overwritten.
        if (template.resultSetExists(resultSetName)) {
        	throw new IOException("Result set already exists.");
        }
		if (!template.createResultSet(resultSetName)) {
			throw new IOException("Couldn't create resultset directory.");
		}
        // The job id is allocated only after template validation and result set creation succeed.
        String jobId = JobRepository.createJob();
    	JobRepository jobRepo = new JobRepository(jobId);
    	
    	jobRepo.setResultSetDir(template.getResultSetDir(resultSetName));
        // the template in the job ticket is just the name, not the full path
        jobRepo.setTemplateName(templateName);
        jobRepo.setDataSetName(dataSetName);
        
        String[] platformsArray = template.getPlatforms();
        if (platformsArray != null) {
            for (int i = 0; i < platformsArray.length; i++) {
            	String[] commandLine =  template.getPlatformCommandLine(platformsArray[i]);
            	// if platform command line is missing, get default
            	if (commandLine == null) {
            		commandLine = template.getCommandLine();
            		if (commandLine == null) {
            	    	throw new TemplateFormatException("No command line for platform: " + platformsArray[i]);
            		}
            	}
                // Platform command lines are stored before the platform list and command-line
                // elements are generated.
                jobRepo.setPlatformCommandLine(platformsArray[i], Arrays.asList(commandLine));

            }
            jobRepo.setPlatforms(Arrays.asList(platformsArray));
            jobRepo.createCommandLineElements();
        } else {
        	String[] commandLine = template.getCommandLine();
        	if (commandLine != null) {
                jobRepo.setCommandLine(Arrays.asList(commandLine));        		
        	} else {
            	throw new TemplateFormatException("No command line specified in template.");
        	}
        }

        jobRepo.setRuntimeId(template.getRuntime());
        String[] extArray = template.getRequiredExtensions();
        if (extArray != null) {
        	jobRepo.setRequiredExtensions(Arrays.asList(extArray));
        }
        jobRepo.setInterimResultFrequency(template.getInterimResultFrequency());
        jobRepo.setProgressReportFrequency(template.getProgressReportFrequency());
        jobRepo.setRequireNetworkAccess(template.getRequireNetworkAccess());
        jobRepo.setDebugTask(template.getDebugTask());
        jobRepo.setCheckpointTask(template.getCheckpointTask());
        jobRepo.setExceptionFileName(template.getExceptionFileName());
        jobRepo.setDiskQuota(template.getDiskQuota());
        
        try {
            SchedulingConstraints schedulingConstraints = template.getSchedulingConstraints();
            jobRepo.addSchedulingConstraints(schedulingConstraints);
        } catch (JAXBException e) {
        	throw new IOException("Couldn't read schedulingConstraints.xml: " + e);        	
        }
        
        File[] eFiles = template.getCommonJobElementFiles();
        for (int i = 0; eFiles != null && i < eFiles.length; i++) {
            jobRepo.addCommonElement(eFiles[i]);
        }
        if (dataSetName != null) {
            File[] jsFiles = template.getJobElementFiles(dataSetName);
            for (int i = 0; jsFiles != null && i < jsFiles.length; i++) {
            	jobRepo.addCommonElement(jsFiles[i]);	
            }
        }
        String[] v = template.getClientElementNames();
        if (v != null) {
            jobRepo.setClientElementNames(Arrays.asList(v));
        }
        String[] outFiles = template.getOutputFiles();
        if (outFiles != null) {
        	jobRepo.setOutputFileNames(Arrays.asList(outFiles));
        }
        
        // add tasks to the job repo
        for (int i=0; i<nTasks; i++) {
        	jobRepo.createTask(Integer.toString(i));
        }
        
        // add task elements
        addTasksInputs(jobId, templateName, dataSetName, 0, nTasks-1);
        
        // update the template's result set directory with the job id and command line
        template.setJobId(resultSetName, jobId);
        template.setCommandLine(resultSetName, cmdLine);
        // update the command line used to run this job  
        jobRepo.setCommandLine(cmdLine);
        
        if (keepRunning) {
        	jobRepo.setKeepRunning();
        }
		
		return jobId;
	}
    
    // Adds inputs for tasks and environment vars for job
    private static void addTasksInputs(String jobId, String t, String ds, int m, int n) 
        throws IOException, TemplateFormatException {
    	JobRepository jobRepo = new JobRepository(jobId);
    	TemplateRepository template = new TemplateRepository(t);

        String[] env = template.getEnv();
        String[][] paramSet = null;
        
        if (ds != null) {
            paramSet = template.getParamSet(ds);
        }
        // Parameter rows are indexed by task number, so paramSet needs a row for every task index
        // in m..n.
        boolean hasParams = (paramSet != null && paramSet.length > 0);
        
        // m and n are inclusive task indices
        for (int i=m; i<=n; i++) {
            String taskId = Integer.toString(i);
            List<String> taskParameters = new ArrayList<String>();
            if (hasParams) { // optional task parameters
                for (String param: paramSet[i]) {
                	taskParameters.add(param);
                }
            }
            jobRepo.setTaskArgs(taskId,  taskParameters);
            if (env != null) {
            	jobRepo.setTaskEnv(taskId, Arrays.asList(env));
            }
            // The element directories are fetched again on every loop pass; each task gets one
            // input file per directory.
            File[] taskElementDirs = template.getTaskElementDirs(ds);
            for (int j=0; (taskElementDirs != null) && (j < taskElementDirs.length); j++) {
            	File f = template.getTaskInputFile(ds, taskElementDirs[j], taskId);
            	jobRepo.addTaskElement(taskId, taskElementDirs[j].getName(), f);
            }
        }
    }

	/**
	 * Runs inside the child JVM. The status messages above do not stop the launch attempt.
	 */
	private static void launch(String jobId) {
		NativeWrapperApp app = null;
		try {
			Job job = new Job(jobId);
			if (!job.exists()) {
				System.out.println("Job " + jobId + " doesn't exist.");
			}
			if (job.launched()) {
				System.out.println("Job has already been launched.");
			}
			app = new NativeWrapperApp(jobId, true);
			app.connect();
			app.launch();
			app.listen();
		} catch (Exception e) {
			System.out.println("Launch exception: " + e.getMessage());
			e.printStackTrace(System.out);
			// Disconnects and exits only when a connection was made; otherwise the method just
			// returns.
			if ((app != null) && (app.isConnected())) {
				app.disconnect(true);
				app.exit();
			}
		}
	}
	
	private static void listen(String jobId) {
		NativeWrapperApp app = null;
		try {
			Job job = new Job(jobId);
			if (!job.exists()) {
				System.out.println("Job " + jobId + " doesn't exist.");
			}
			if (!job.launched()) {
				System.out.println("Job has not been launched.");
			}
			if (job.listenerRunning()) {
				System.out.println("Listener is already running.");
			}
			app = new NativeWrapperApp(jobId, true);
			app.connect();
			app.reestablish();
			app.listen();
		} catch (Exception e) {
			System.out.println("Listen exception: " + e.getMessage());
			if ((app != null) && (app.isConnected())) {
				app.disconnect(true);
				app.exit();
			}
		}
	}
	
	// Launch a new Java process with Rapids arguments (this is used for job background operations,
	// like listen and launch)
	private static void processInBackground(String[] args) throws IOException {
		// Setting the waitFlag property to true makes the parent block until the child finishes
		// and echo its output.
		boolean waitFlag = false; // if true, we wait for process output before moving on.
		
		String wf = System.getProperty("waitFlag");
		if (wf != null && wf.compareToIgnoreCase("true") == 0) {
			waitFlag = true;
		}
		
		String[] rapidsProps = { "com.solsanix.platform.graph",
				                 "frontier.configuration",
				                 "com.solsanix.client.server",
						         "server",
						         "javax.net.ssl.trustStore",
						         "com.solsanix.io.ssl.proxyHost",
						         "com.solsanix.io.ssl.proxyPort",
						         "com.solsanix.io.ssl.proxyAuthRequired",
						         "com.solsanix.io.ssl.proxyAuthUser",
						         "com.solsanix.io.ssl.proxyAuthPassword",
						         "com.solsanix.frontier.user.username",
						         "com.solsanix.frontier.user.password",
						         "mode",
						         "installDir",
						         "settingsDir",
						         "jobDir",
						         "templateDir",
						         "checkpointFlag",
						         "debugFlag",
						         "reportIntervalMin" };

		Vector<String> procArgs = new Vector<String>();
		Map<String, String> secrets = new HashMap<String, String>();
		procArgs.add("java");
		procArgs.add("-Xmx1024M");
		
		String classPath = System.getProperty("java.class.path");
		
		procArgs.add("-classpath");
        procArgs.add(classPath);
		for (int i=0; i<rapidsProps.length; i++) {
			// Forwards each property that is set to the child; the passwords go in its environment.
			String value = System.getProperty(rapidsProps[i]);
			if (value == null) {
				continue;
			}
			if (Arrays.asList(SECRET_PROPS).contains(rapidsProps[i])) {
				secrets.put(rapidsProps[i].replace('.', '_'), value);
			} else {
				procArgs.add("-D" + rapidsProps[i] + "=" + value);
			}
		}
		// The child runs this class's main with the given args.
		procArgs.add("com.solsanix.rapids.Job");
		procArgs.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(procArgs);
		pb.environment().putAll(secrets);
		// stderr is merged into stdout so that one reader captures all child output.
		pb.redirectErrorStream(true);
						
		try {
			Process p = pb.start();
			if (waitFlag) {
                // The output is drained before waiting, so a child that fills its output pipe can't block.
                BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		        String s;
		        while ((s = inputStreamReader.readLine()) != null) {
		    	    System.out.println(s);
		        }
        	    inputStreamReader.close();
                p.waitFor();
			}
		} catch (Exception e) {
			throw new IOException("Couldn't start process: " + e.getMessage());
		}
	}
	
	/**
	 * Sets the password properties that were handed on in the environment.
	 */
	static void loadSecretProperties() {
		for (String name : SECRET_PROPS) {
			String value = System.getenv(name.replace('.', '_'));
			if (value != null) {
				System.setProperty(name, value);
			}
		}
	}

	/**
	 * Command-line entry point 
	 * @param args
	 */
	public static void main(String[] args) {
		loadSecretProperties();
		// Exactly two args are required; an unknown verb is silently ignored.
		if (args.length != 2) {
			System.out.println("Job launch | listen job-id");
			return;
		}
		if (args[0].equals("launch")) {
			launch(args[1]);
		} else if (args[0].equals("listen")) {
			listen(args[1]);
		}
	}
}
