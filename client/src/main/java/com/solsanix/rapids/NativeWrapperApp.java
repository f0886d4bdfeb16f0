/*
 * Drives one job on a task server from the command line. main picks a mode. connect builds a local
 * or remote session manager, launch submits tasks read from an on-disk job repository, reestablish
 * reattaches to a job already on the server, and listen polls files for new tasks and for kill or
 * stop signals while event listeners save results. Tasks are built either as native sandbox tasks
 * running a command under a named runtime, or as wrapper tasks carrying a task jar and native
 * bundles. The manager, job, repository and JobStatus are shared by the polling loop and the
 * callbacks; calls must go connect, then launch or reestablish, then listen.
 */
package com.solsanix.rapids;

import com.solsanix.client.LocalSessionManager;
import com.solsanix.client.NativeTaskSpec;
import com.solsanix.client.RemoteSessionManager;
import com.solsanix.client.RuntimeResult;
import com.solsanix.client.SerializableTaskSpec;
import com.solsanix.client.ServerCommunicationException;
import com.solsanix.client.SessionManager;
import com.solsanix.client.TaskEvent;
import com.solsanix.client.TaskEventListener;
import com.solsanix.client.TaskExceptionEvent;
import com.solsanix.client.TaskExceptionListener;
import com.solsanix.client.TaskProgressEvent;
import com.solsanix.client.TaskProgressListener;
import com.solsanix.client.TaskProxy;
import com.solsanix.client.TaskResultEvent;
import com.solsanix.client.TaskResultListener;
import com.solsanix.client.TaskSpec;
import com.solsanix.io.InvalidLoginException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class NativeWrapperApp
{
  /**
   * Root for the task jar path. With no installDir property the current directory is used, so
   * lib/RapidsTask.jar is then looked up relative to where the process started.
   */
  private static final String INSTALL_DIR = System.getProperty("installDir", ".");
  /**
   * Login timeout passed to the remote manager: 1000 * 60 * 2 = 120000 ms.
   */
  private static final int TWO_MINUTES_IN_MILLIS = 1000 * 60 * 2;
  private static final String TASK_JAR = "RapidsTask.jar";
  private static final String FS = File.separator;
  private static final String URL_REGEX = "https?:((//)|(\\\\)).*";

  /**
   * Read from the repository in the constructor. When true, the result handlers leave the job on
   * the server after every task completes instead of removing it and exiting.
   */
  private boolean keepRunning = false; 
  // if we are using a native sandbox we don't bundle native elements with wrapper. 
  private boolean useSandbox = true; 
  /**
   * Null until connect; isConnected tests only this field.
   */
  private SessionManager manager = null;
  /**
   * Set by launch for a new job, or by reestablish when the job is found by its JobId attribute;
   * listen needs it set.
   */
  private com.solsanix.client.Job job = null;
  /**
   * False only in local mode; it selects LocalSessionManager in connect.
   */
  private boolean runRemote = false;
  private String server = null;
  private String jobId = null;
  /**
   * Lock on the repository's lock file, held by the process that is launching or listening; status
   * only queries it and never takes it.
   */
  private JobLock jobLock = null;
  /**
   * Created in listen and shared with the event listeners, which update and save it from their
   * callbacks.
   */
  private JobStatus jobStatus = null;
  private JobRepository jobRepo = null;
  // file elements common to all tasks in this job
  private List<String> inCommonStdFileNames = new ArrayList<String>();
  /**
   * Parallel to inCommonStdFileNames: the URI at index i belongs to the name at index i. Both are
   * instance fields, so later calls of addNativeWrapperTasks from the listen loop reuse entries
   * added by earlier calls instead of adding them twice.
   */
  private List<URI> inCommonStdFileDataElements = new ArrayList<URI>();

  /**
   * Reads the job's settings and opens its log. It fails and exits when the server system property
   * is absent, in local mode as well, since that check does not look at runRemote.
   */
  public NativeWrapperApp(String _jobId, boolean _runRemote) throws Exception
  {
    jobId = _jobId;
    runRemote = _runRemote;
    jobRepo = new JobRepository(jobId);

    keepRunning = jobRepo.keepRunning(); 
    
    // The lock is taken by launch and reestablish, the two ways to start a listener, so status
    // mode can see a running one.
    jobLock = new JobLock(jobRepo.getLockFile());
    if (jobRepo.getRuntimeId() == null)
    {
      // no native runtime spec'd we'll just execute a cmd line
      useSandbox = false;
    }

    server = System.getProperty("server");
    if (server == null)
    {
      fail("Server property not set.");
    }

    // redirect stdout and stderr to a log file for this app
    jobRepo.createJobDirs(); 
    // Directories are created first so the log file's parent exists. The stream opens in append
    // mode, so each run adds to the same log instead of truncating it. After this point
    // System.out, System.err, log and fail all write there.
    String logFile = jobRepo.getLogFile(); 
    PrintStream ps = new PrintStream(new FileOutputStream(logFile, true));
    System.setOut(ps);
    System.setErr(ps);
  }

  public boolean isConnected()
  {
    return manager != null; 
  }

  public boolean isEstablished()
  {
    return manager != null && job != null; 
  }

  /**
   * Creates the session manager. In remote mode it logs in with the username and password system
   * properties, waiting up to two minutes, and then calls reestablish on the manager. In local
   * mode it only constructs a LocalSessionManager. A second call fails because a manager already
   * exists.
   */
  public void connect()
  {
    if ( isConnected() )
      fail("Can't connect. Already connected.");

    if (runRemote)
    {
      try
      {
        URL serverUrl = new URL(server); 
        try
        {
        manager = RemoteSessionManager.createManagerWithLoginPrompt(serverUrl,
            System.getProperty("com.solsanix.frontier.user.username"),
            System.getProperty("com.solsanix.frontier.user.password"), TWO_MINUTES_IN_MILLIS);
        }
        catch (ServerCommunicationException e)
        {
          log("Problem establishing connection");
          e.printStackTrace();
          fail("Couldn't establish connection to server: " + server);
        }
        catch (InvalidLoginException e)
        {
          log("Couldn't log in to server: invalid username/password.");
          e.printStackTrace();
          fail("Couldn't log in to server: invalid username/password.");
        }
      }
      catch (MalformedURLException e)
      {
        e.printStackTrace();
        fail("Bad server URL: " + server);
      }
      // Every failure branch above ends in fail, which exits, so execution reaches this cast only
      // after manager was assigned.
      RemoteSessionManager remoteManager = (RemoteSessionManager) manager;
      log("Reestablishing manager...");
      remoteManager.reestablish();
    }
    else
    {
      manager = new LocalSessionManager();
    }
  }

  /**
   * Submits the whole job for the first time. The steps run in order: take the job lock, require
   * at least one task, require a connection, and in remote mode refuse a job id already on the
   * server. It then creates the server job tagged with JobId and LaunchDate, adds tasks 0 to
   * numTasks-1, and records the job as launched. Any failed check exits through fail.
   */
  public void launch() throws Exception
  {
    try
    {
      // tryLock returns false when another process holds the lock, which means a listener for this
      // job is already running.
      if (!jobLock.tryLock() )
        fail("A listener is already running for this job.");
    }
    catch (Exception e)
    {
      fail("Error acquiring job lock: " + e.toString());
    }
    if (jobRepo.getNumTasks() == 0)
    {
      fail("Job has no tasks!");
    }
    log("Launching job " + jobId + "...");
    String template = jobRepo.getTemplateName();
    if (template != null)
      log("Template: " + template);
    String dataSet = jobRepo.getDataSetName();
    if (dataSet != null)
      log("Data set: " + dataSet);
    if ( !useSandbox )
      log("No native runtime specified. Running in unmanaged mode.");

    if ( ! isConnected() )
      fail("Can't Launch. Not connected.");

    if (runRemote)
    {
      RemoteSessionManager remoteManager = (RemoteSessionManager) manager;
      // Checked before createJob so that relaunching an id does not produce two server jobs with
      // the same JobId, of which findJobByAttribute would return only the first.
      if ( findJobByAttribute(remoteManager, jobId) != null )
      {
        log("Error: Job " + jobId + " already exists on server.");
        fail("Remove job using the rapids \"remove\" command.");
      }
    }

    Map<String, String> map = new HashMap<String, String>();
    map.put("JobId", jobId);
    Date date = new Date();
    map.put("LaunchDate", date.toString());
    // The "JobId" attribute stored here is what findJobByAttribute matches on when listening is
    // reestablished.
    job = manager.createJob(map);

    // Task ids are 0-based, so with 4 tasks in the repository this submits ids 0 through 3.
    int last = jobRepo.getNumTasks() - 1;
    if (useSandbox)
    {
      addNativeSandboxTasks(0, last);
    }
    else
    {
      // bundle all required native element files and adding to tasks.
      NativeBundle.generateNativeElementBundles(
          new File(jobRepo.getCommonNativeElementDir()), 
          new File(jobRepo.getJobNativeBundleDir()));
      // Runs after the common bundle step above, because addNativeWrapperTasks posts whatever
      // files that step left in the job native bundle directory.
      addNativeWrapperTasks(0, last);
    }

    // mark job as launched in the job repository
    jobRepo.markJobLaunched();
  }

  // add a range of tasks to the job using a corresponding native sandbox utilizing 
  // a client installed runtime
  public void addNativeSandboxTasks(int first, int last) throws Exception
  {
    // elements that are common across all tasks
    List<URI> jobScopeElementURIs = new ArrayList<URI>();
    String[] clientScopeElements = jobRepo.getClientElementNames();

    // Filter built on the pattern for names beginning with a dot, the same form the marker files
    // below take.
    RegExFilter filter = new RegExFilter(new String[] { "\\..*" });
    File dir = new File(jobRepo.getJobElementDir()); 
    File[] files = dir.listFiles(filter);
    for (int i=0; files != null && i < files.length; i++)
    {
      String name = files[i].getName();
      String fileName = jobRepo.getJobElementDir() + FS + name; 
      File inFile = new File(fileName);
      File chkFile = new File(jobRepo.getJobElementDir() + FS + "." + name); 

      URI elementURI = null; 
      // The dot-prefixed marker records that this element was already posted. A later call from
      // the listen loop for new tasks therefore computes the URI instead of posting the file
      // again.
      if(!chkFile.exists()) 
      {
        elementURI = job.addElement(name, inFile);
        chkFile.createNewFile();
        log("Posting job scope data element: " + name + ", URI: " + elementURI); 
      }
      else
      {
        // element was posted before; derive its URI from the job data URI
        URI jobURI = manager.getJobDataURI(job.getJobID()); 
        // URI.resolve follows RFC 3986. With a job data URI ending in "/jobs/7/", the name
        // "in.dat" becomes ".../jobs/7/in.dat"; without the trailing slash, the last path segment
        // would be replaced instead.
        elementURI = jobURI.resolve(name); 
        log("Adding job scope data element: " + name + ", URI: " + elementURI); 
      }
      jobScopeElementURIs.add(elementURI);
    }

    // This scheduling constraints object will be reused for every task
    SchedulingConstraints schedulingConstraintsSpec = jobRepo.getSchedulingConstraints();
    // Converted once, outside the loop. When the repository has no constraints, null is set on
    // every task spec.
    TaskSpec.SchedulingConstraints schedulingConstraints = schedulingConstraintsSpec == null? null : schedulingConstraintsSpec.toTaskSpecSchedulingConstraints();
    
    // Each iteration builds, submits and starts one task whose id is the decimal loop index. This
    // is the same id that the listen loop and the result handlers look up.
    for (int k = first; k <= last; k++)
    {
      String taskId = Integer.toString(k);
      log("Creating task: " + taskId);
      
      // directories for task specific output files and stdout
      jobRepo.createTaskDirs(taskId);

      NativeTaskSpec taskSpec = new NativeTaskSpec(job, taskId);
      taskSpec.setSchedulingConstraints(schedulingConstraints);
      String runtimeId = jobRepo.getRuntimeId();
      if (runtimeId == null)
        fail("Job runtime ID is null.");
      log("Setting runtime ID to: " + runtimeId);
      taskSpec.setRuntime(runtimeId);

      // add any job scope elements that are required by this task
      for (int i = 0; i < jobScopeElementURIs.size(); i++)
      {
        taskSpec.addRequiredElement(jobScopeElementURIs.get(i));
      }

      // add standard task input files 
      dir = new File(jobRepo.getTaskElementDir(taskId));
      // Every file in the task element directory is posted to this task alone and also made a
      // required element. A missing directory makes listFiles return null, which the loop treats
      // as empty.
      files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++)
      {
        String name = files[i].getName();
        String fileName = jobRepo.getTaskElementDir(taskId) + FS + name; 
        File inFile = new File(fileName);

        URI elementURI = taskSpec.addElement(name, inFile);
        taskSpec.addRequiredElement(elementURI);
        log("Task " + taskId + ": adding task scope data element: " + name + ", URI: " + elementURI);
      }

      // add any client scope elements
      URI clientURI = manager.getClientDataURI(); 
      // Absolute http(s) entries are used as written. Other names are resolved against the client
      // data URI, so with that URI ending in a slash, "tools/x.bin" becomes that URI followed by
      // "tools/x.bin".
      for (int i = 0; clientScopeElements != null && i < clientScopeElements.length; i++)
      {
        String elt = clientScopeElements[i]; 
        URI elementURI = null; 
        if (elt.matches(URL_REGEX))
          elementURI = URI.create(elt);
        else 
          elementURI = clientURI.resolve(elt); 

        taskSpec.addRequiredElement(elementURI);
        log("Task " + taskId + ": adding client scope element: " + elt + ", URI: " + elementURI);
      }

      // massage output file paths
      FileSpec[] outputFiles = getOutputFiles(jobId, taskId);
      List<String> outputFileNames = new ArrayList<String>(); 
      List<String> outputFileTargets = new ArrayList<String>();
      for (int i=0; outputFiles!=null && i < outputFiles.length; i++)
      {
        // register remote output file name with the task spec
        taskSpec.setOutputFile(new String[] { outputFiles[i].remoteName() });
        outputFileNames.add(outputFiles[i].remoteName()); 
        outputFileTargets.add(outputFiles[i].localName()); 
        log("Task " + taskId + ": adding output file: " + outputFiles[i].remoteName());
      }

      // build the command line from the params in the job repo:
      // cmd line, arguments, custom env args
      List<String> commandLine = new ArrayList<String>(); 
      // The repository's command followed by this task's args form one argument list. With command
      // [run.sh] and args [a, b], the task runs run.sh a b.
      String[] cmd = jobRepo.getCommandLine(); 
      if ( cmd != null )
        commandLine.addAll(Arrays.asList(cmd));
      String[] args = jobRepo.getTaskArgs(taskId);
      if ( args != null )
        commandLine.addAll(Arrays.asList(args));
      // The quoted string only feeds the log line; exec receives the unquoted list.
      StringBuffer commandLineString = new StringBuffer();
      for (int i=0; commandLine != null && i < commandLine.size(); i++)
      {
        commandLineString.append('"');
        commandLineString.append(commandLine.get(i));
        commandLineString.append('"');
        commandLineString.append(' ');
      }
      log("Task " + taskId + ": command line: " + commandLineString.toString());
      
      //  custom environment for job
      String[] env = jobRepo.getTaskEnv(taskId); 
      StringBuffer envLine = new StringBuffer(); 
      for ( int i=0; env != null && i<env.length; i++ )
      {
        envLine.append('"');
        envLine.append(env[i]);
        envLine.append('"');
        envLine.append(' ');
      }
      log("Task " + taskId + ": environment: " + envLine.toString());

      // env is passed through as read from the repository, so it may be null.
      taskSpec.exec(commandLine.toArray(new String[commandLine.size()]), env);

      // set the name for the this task 
      Map<String, String> taskAttributes = new HashMap<String, String>();
      // The taskId attribute is how the rest of this class finds the task again. getTaskProxy,
      // JobStatus and both result listeners read it back as a string, and JobStatus parses it.
      taskAttributes.put("taskName", "RapidsTask"); 
      taskAttributes.put("taskId", taskId);
      
      boolean requireNetworkAccess = jobRepo.getRequireNetworkAccess();
      log("Task " + taskId + ": require network access: " + requireNetworkAccess);
      // Only a true value is pushed to the spec; false leaves the spec's own setting unchanged.
      if (requireNetworkAccess) taskSpec.setRequireNetworkAccess(requireNetworkAccess);
      
      Integer frequency = jobRepo.getInterimResultFrequency();
      if (frequency != null)
      {
        log("Task " + taskId + ": interim result frequency: " + frequency);
        taskSpec.setIntermediateResultFrequency(frequency);
      }
      
      frequency = jobRepo.getProgressReportFrequency();
      if (frequency != null)
      {
        log("Task " + taskId + ": progress report frequency: " + frequency);
        taskSpec.setProgressReportFrequency(frequency);
      }
      
      String[] requiredExtensions = jobRepo.getRequiredExtensions();
      for (int i=0; requiredExtensions != null && i<requiredExtensions.length; i++)
      {
        log("Task " + taskId + ": adding required extension: " + requiredExtensions[i]);
        taskSpec.requireExtension(requiredExtensions[i]);
      }

      // Tasks are started one by one as they are added. An exception partway through leaves the
      // earlier tasks running and the launched count below unwritten.
      TaskProxy proxy = job.addTask(taskSpec, taskAttributes);
      proxy.start();
    }
    // mark how many tasks actually were launched
    jobRepo.setNumLaunchedTasks(last+1); 
  }

  // add a range of tasks to the job using the native wrapper
  public void addNativeWrapperTasks(int first, int last) throws Exception
  {
    // non-native elements common to all tasks
    RegExFilter filter = new RegExFilter(new String[] { "\\..*" });
    // Unlike the sandbox path, job scope elements are posted without an explicit name, and they
    // are kept in instance fields across calls.
    File dir = new File(jobRepo.getJobElementDir()); 
    File[] files = dir.listFiles(filter);
    for (int i=0; files != null && i < files.length; i++)
    {
      String name = files[i].getName();
      String fileName = jobRepo.getJobElementDir() + FS + name; 
      File inFile = new File(fileName);
      File chkFile = new File(jobRepo.getJobElementDir() + FS + "." + name); 
      URI standardFileElement = null; 
      // If the marker is absent, the file is posted and the marker created. If the marker is
      // present and the name not yet listed, this process has not seen it, so its URI is computed
      // without reposting. If the marker is present and the name already listed, nothing is done.
      if(!chkFile.exists()) 
      {
        standardFileElement = job.addElement(inFile); 
        chkFile.createNewFile();
        log("Posting job scope element: " + name); 
        inCommonStdFileNames.add(name); 
        inCommonStdFileDataElements.add(standardFileElement); 
      }
      else if (!inCommonStdFileNames.contains(name))
      {
        // posted by an earlier listener; derive its URI from the job data URI, as the sandbox
        // path does
        standardFileElement = manager.getJobDataURI(job.getJobID()).resolve(name); 
        log("Adding job scope element: " + name); 
        inCommonStdFileNames.add(name); 
        inCommonStdFileDataElements.add(standardFileElement); 
      }
    }

    // native elements common to all tasks
    List<String> inCommonNativeFileNames = new ArrayList<String>(); 
    List<URI> inCommonNativeFileDataElements = new ArrayList<URI>(); 
    List<File> inCommonNativeFileDataElementFiles = new ArrayList<File>(); 

    // Every file here is a bundle that NativeBundle produced for the job's common native elements,
    // and each one is posted again on every call of this method.
    dir = new File(jobRepo.getJobNativeBundleDir()); 
    files = dir.listFiles();
    for (int i=0; files != null && i < files.length; i++)
    {
      String name = files[i].getName();
      String fileName = jobRepo.getJobNativeBundleDir() + FS + name; 
      // The last extension is dropped from the name handed to the task, so "libcalc.zip" becomes
      // "libcalc". A file name without a dot makes substring(0, -1) throw.
      String baseName = name.substring(0, name.lastIndexOf(".")); 
      File inFile = new File(fileName);
      URI nativeFileElement = job.addElementBundle(inFile); 
      inCommonNativeFileNames.add(baseName); 
      inCommonNativeFileDataElements.add(nativeFileElement); 
      inCommonNativeFileDataElementFiles.add(inFile); 
      log("Adding job scope native element: " + baseName); 
    }
    
    // add the task element 
    URI taskElement = null; 
    // The task jar is added as a job element on each call, and every task requires it as a
    // classpath jar. If the file is absent, the app exits.
    File taskJarFile = new File(INSTALL_DIR + FS + "lib" + FS + TASK_JAR);
    try
    {
      taskElement = job.addElement(taskJarFile); 
    }
    catch (FileNotFoundException e)
    {
      fail("Error: element file not found: " + taskJarFile);
    }

    // This scheduling constraints object will be reused for every task
    SchedulingConstraints schedulingConstraintsSpec = jobRepo.getSchedulingConstraints();
    TaskSpec.SchedulingConstraints schedulingConstraints = schedulingConstraintsSpec == null? null : schedulingConstraintsSpec.toTaskSpecSchedulingConstraints();
    
    for (int k = first; k <= last; k++)
    {
      String taskId = Integer.toString(k);
      log("Creating task: " + taskId);
      
      // directories for task specific output files and stdout
      jobRepo.createTaskDirs(taskId);

      // Bundle all required native elements
      NativeBundle.generateNativeElementBundles(
          new File(jobRepo.getTaskNativeElementDir(taskId)), 
          new File(jobRepo.getTaskNativeBundleDir(taskId)));

      // Each wrapper task requires native access, uses the shared scheduling constraints and
      // carries the task jar on its classpath.
      SerializableTaskSpec taskSpec = new SerializableTaskSpec(job, taskId);
      taskSpec.setRequireNativeAccess(true);
      taskSpec.setSchedulingConstraints(schedulingConstraints);
      taskSpec.addRequiredElementAsClasspathJar(taskElement);

      // add common elements 
      for (int i = 0; i < inCommonStdFileDataElements.size(); i++)
      {
        taskSpec.addRequiredElement(inCommonStdFileDataElements.get(i));
      }

      for (int i = 0; i < inCommonNativeFileDataElements.size(); i++)
      {
        log("adding required element: " + inCommonNativeFileDataElements.get(i) + 
            ", " + inCommonNativeFileDataElementFiles.get(i)); 
        taskSpec.addRequiredElementBundle(inCommonNativeFileDataElements.get(i),
            inCommonNativeFileDataElementFiles.get(i), null);
      }

      // input file names and elements passed to the task
      List<String> inStdFileNames = new ArrayList<String>();
      // These two lists stay parallel: the name at index i is the name given to the task for the
      // element at index i. The order is common files, common native bundles, task files, task
      // native bundles, then client elements.
      List<URI> inStdFileDataElements = new ArrayList<URI>();

      // add elements common to all tasks
      inStdFileNames.addAll(inCommonStdFileNames); 
      inStdFileDataElements.addAll(inCommonStdFileDataElements); 
      inStdFileNames.addAll(inCommonNativeFileNames);
      inStdFileDataElements.addAll(inCommonNativeFileDataElements);

      // add task specific elements
      dir = new File(jobRepo.getTaskElementDir(taskId));
      files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++)
      {
        String name = files[i].getName();
        String fileName = jobRepo.getTaskElementDir(taskId) + FS + name; 
        File inFile = new File(fileName);

        URI standardFileElement = taskSpec.addElement(inFile);
        taskSpec.addRequiredElement(standardFileElement);
        inStdFileNames.add(name);
        inStdFileDataElements.add(standardFileElement); 
        log("Task " + taskId + ": adding element: " + name + ", URI: " + standardFileElement);
      }

      // add native elements that are task specific 
      dir = new File(jobRepo.getTaskNativeBundleDir(taskId)); 
      files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++)
      {
        String name = files[i].getName();
        String fileName = jobRepo.getTaskNativeBundleDir(taskId) + FS + name; 
        String baseName = name.substring(0, name.lastIndexOf(".")); 
        File inFile = new File(fileName);
        URI nativeFileElement = taskSpec.addElementBundle(inFile); 
        taskSpec.addRequiredElementBundle(nativeFileElement, inFile, null); 
        inStdFileNames.add(baseName);
        inStdFileDataElements.add(nativeFileElement); 
        log("Task " + taskId + ": adding native element: " + baseName + 
            ", URI: " + nativeFileElement);
      }

      // add client scope elements if any 
      URI clientURI = manager.getClientDataURI(); 
      String[] clientScopeElements = jobRepo.getClientElementNames(); 
      for (int i = 0; clientScopeElements != null && i < clientScopeElements.length; i++)
      {
        String elt = clientScopeElements[i]; 
        URI elementURI = null; 
        if (elt.matches(URL_REGEX))
          elementURI = URI.create(elt);
        else 
          elementURI = clientURI.resolve(elt); 

        // Client elements are passed to the task under their names as written in the repository,
        // including full URLs.
        inStdFileNames.add(clientScopeElements[i]);
        inStdFileDataElements.add(elementURI); 

        // Native client elements are attached as bundles taken from the template repository's
        // bundle path; all others are attached as plain required elements.
        if (TemplateRepository.isNativeClientElement(clientScopeElements[i]))
        {
          File bundle = new File(TemplateRepository.getClientElementBundlePath(clientScopeElements[i]));
          taskSpec.addRequiredElementBundle(elementURI, bundle, null);
          log("Task " + taskId + ": adding client scope element bundle: "
              + clientScopeElements[i] + ", URI: " + elementURI);
        }
        else
        {
          taskSpec.addRequiredElement(elementURI);
          log("Task " + taskId + ": adding client scope element: " + clientScopeElements[i] + ", URI: " + elementURI);
        }

      }

      // massage output file paths
      Vector<FileSpec> outputFiles = new Vector<FileSpec>(); 
      // Uses a Vector so the task log entry can be appended after the configured outputs.
      outputFiles.addAll(Arrays.asList(getOutputFiles(jobId, taskId)));
      // add task log file to output set
      File outFile = new File(jobRepo.getLogFile(taskId)); 
      // The task's captured output is returned as cmd.out and saved to this task's log file. This
      // is the same path the wrapper result handler adds to its expected targets.
      outputFiles.add(new FileSpec(outFile.getPath(), "cmd.out", false)); 

      // Both lists are handed to the wrapper task object; unlike the sandbox path, no
      // setOutputFile call is made on the spec here.
      List<String> outputFileNames = new ArrayList<String>(); 
      List<String> outputFileTargets = new ArrayList<String>();
      for (int i=0; i < outputFiles.size(); i++)
      {
        // record remote output file name and its local target
        outputFileNames.add(outputFiles.get(i).remoteName());
        outputFileTargets.add(outputFiles.get(i).localName()); 
        log("Task " + taskId + ": adding output file: " + outputFiles.get(i).remoteName());
      }

      // set up task specific params
      NativeWrapperTask task = new NativeWrapperTask();

      // pass the task arguments from the job repo
      String[] args = jobRepo.getTaskArgs(taskId); 
      StringBuffer cmdLine = new StringBuffer(); 
      for ( int i=0; args != null && i<args.length; i++ )
      {
        cmdLine.append('"');
        cmdLine.append(args[i]);
        cmdLine.append('"');
        cmdLine.append(' ');
      }
      log("Task " + taskId + ": args: " + cmdLine.toString());
      // A task with no arguments has an empty array here, never null.
      task.setArgs(Arrays.asList(args));

      Integer frequency = jobRepo.getInterimResultFrequency();
      if (frequency != null)
      {
        // the frequency is given in seconds; the wrapper task takes its report interval in minutes
        log("Task " + taskId + ": interim result frequency: " + frequency + " second(s)");
        // This is integer division: 90 seconds gives 1 minute, and anything under 60 seconds gives
        // 0.
        task.setReportIntervalMinutes(frequency.intValue() / 60);
      }

      boolean debugTask = jobRepo.getDebugTask();
      log("Task " + taskId + ": debug task: " + debugTask);
      task.setDebugFlag(debugTask);

      boolean checkpointTask = jobRepo.getCheckpointTask();
      log("Task " + taskId + ": checkpoint task: " + checkpointTask);
      task.setCheckpointFlag(checkpointTask);
      task.setExceptionFilePath(jobRepo.getExceptionFileName());
      task.setDiskQuota(jobRepo.getDiskQuota());

      task.setInFileDataElements(inStdFileDataElements);
      task.setInFileNames(inStdFileNames);
      task.setTaskId(taskId);
      task.setOutputFileNames(outputFileNames);
      task.setOutputFileTargets(outputFileTargets);
      taskSpec.setTask(task);

      // set the name for the this task 
      Map<String, String> taskAttributes = new HashMap<String, String>(); 
      taskAttributes.put("taskName", "NativeWrapperTask"); 
      taskAttributes.put("taskId", taskId);

      // Wrapper tasks are named NativeWrapperTask rather than RapidsTask, but they follow the same
      // taskId convention as sandbox tasks.
      TaskProxy proxy = job.addTask(taskSpec, taskAttributes);

      proxy.start();
    }
    jobRepo.setNumLaunchedTasks(last+1); 
  }

  // This is to be called when restarting a second process that will also 
  // need access to running job
  public void reestablish()
  {
    // Reattaches a new process to a job launched earlier. It requires connect first and casts the
    // manager to RemoteSessionManager, which main arranges only in listen mode. The lock is taken
    // before the search, so a second listener exits before touching the job.
    log("Reestablishing...");
    if ( ! isConnected() )
      fail("Can't Reestablish. Not connected.");

    try
    {
      if (!jobLock.tryLock() )
        fail("A listener is already running for this job.");
    }
    catch (Exception e)
    {
      fail("Error acquiring job lock" + e.toString());
    }

    RemoteSessionManager rmanager = (RemoteSessionManager) manager;
    // The job is found by the prefixed JobId attribute set in launch; the first match wins.
    job = findJobByAttribute(rmanager, jobId);

    if (job != null)
    {
      log("Found job " + jobId + ". Reestablishing job...");
      job.reestablish();
      log("success.");
    }
    else
      fail("Couldn't find job: " + jobId);
  }

  /**
   * Runs until the process exits. It registers the event listener matching the task kind, then
   * every 5 seconds adds newly written tasks and honours job kill, job stop and per-task kill
   * signals. It never returns normally: the process ends on a signal, on job completion here or in
   * a listener, or on an exception.
   */
  public void listen() throws Exception
  {
    log("Listening to job " + jobId + "[" + job.getJobID() + "]...");
    if (!isEstablished())
      fail("Can't Listen. Not established.");

    // Status is seeded from the tasks the job already has, so a reattached listener also tracks
    // tasks launched by an earlier process.
    jobStatus = new JobStatus(job);
    jobStatus.save(jobRepo.getStatusFile());

    TaskEventListener eventListener = null; 
    if (useSandbox)
    {
      eventListener = new NativeSandboxAppEventListener();
    }
    else
    {
      eventListener = new NativeWrapperAppEventListener();
    }
    job.addListener(eventListener);

    // A second file lock, separate from the listener lock, guards each batch of task additions. It
    // is held only while that one batch is added and saved.
    JobLock mutex = new JobLock(jobRepo.getMutexFile());

    // polling loop to monitor job status and kill job/tasks on request
    while (true)
    {
      // check to see if the number of tasks in the job folder has changed
      // if so add that many tasks to the job.
      int m = jobRepo.getNumLaunchedTasks();
      int n = jobRepo.getNumTasks(); 
      // Example: with 3 tasks launched and 5 in the repository, tasks 3 and 4 are added, and the
      // add method then records 5 as launched.
      if (n > m)
      {
        log("Adding " + (n - m) + " new tasks to job...");
        // If the mutex cannot be taken, the batch is skipped. Because the counts are unchanged, it
        // is retried on the next pass.
        if (mutex.lock())
        {
          if (useSandbox)
          {
            addNativeSandboxTasks(m, n - 1);
          }
          else
          {
            addNativeWrapperTasks(m, n - 1);
          }
          jobStatus.update(job);
          jobStatus.save(jobRepo.getStatusFile());
          mutex.unlock();
        }
        else
        {
          log("Couldn't gain exclusive access to the job repository");
        }
      }

      // A kill signal removes the job from the server and marks it completed. The stop signal
      // below only ends this listener and leaves the job running, so a later listen can
      // reestablish it.
      if (jobRepo.jobKillSignalSent())
      {
        log("Removing job at user request...");
        disconnect(true);
        exit();
      }

      if (jobRepo.jobStopSignalSent())
      {
        log("Shutting down listener at user request...");
        // The stop signal is cleared before exiting so the next listener started for this job does
        // not stop at once too.
        jobRepo.clearJobStopSignal();
        exit();
      }

      // check for kill signals on each task.
      // if tasks are removed from job then mark them as complete
      int numTasks = jobStatus.numTasks();
      for (int i = 0; i < numTasks; i++)
      {
        // Tasks are submitted with ids starting at "0", so with 3 tracked tasks the ids checked
        // are "0", "1" and "2".
        String taskId = Integer.toString(i);

        TaskProxy proxy = getTaskProxy(job, taskId);

        if (proxy != null)
        {
          // Tasks already complete are not removed again, even if their kill signal is still
          // present.
          if (!jobStatus.isTaskComplete(taskId) && jobRepo.taskKillSignalSent(taskId))
          {
            log("Removing task " + taskId + " at user request...");
            proxy.remove();
            // mark task as removed so we know its complete
            jobStatus.markTaskAsRemoved(taskId);
            jobStatus.save(jobRepo.getStatusFile());
            if (jobStatus.isComplete())
            {
              log("All tasks have been completed... removing job");
              disconnect(true);
              exit();
            }
          }
        }
      }

      Thread.sleep(5000);
    }
  }

  /**
   * With removeJob set, the server job is removed and the repository marks it completed, which
   * status then reports. In either case the manager is destroyed by calling destroy(-1).
   */
  public void disconnect(boolean removeJob)
  {
    if (removeJob)
    {
      job.remove();
      log("Job removed. ");
      // mark this job as complete in the job repository
      jobRepo.markJobCompleted(); 
    }
    manager.destroy(-1);
    log("Disconnected from server.");
  }

  public void exit()
  {
    log("Exiting listener.");
    System.exit(0);
  }

  /**
   * Reports on the job without connecting. It prints completed if the repository says so;
   * otherwise it prints running when a process holds the job lock. Output goes through System.out,
   * which the constructor pointed at the job log file.
   */
  public void status()
  {
    if ( jobRepo.isJobCompleted() )
    {
      System.out.println("completed") ;
    }
    else
    {
      boolean isLocked = false;
      try
      {
        // If the lock query fails, isLocked stays false, so the error message is followed by
        // "listener not running".
        isLocked = jobLock.isLocked();
      }
      catch (Exception e)
      {
        System.out.println("can't get listener status:" + e.toString());
      }
      if (isLocked)
      {
        System.out.println("running");
      }
      else
      {
        System.out.println("listener not running");
      }
    }
    System.out.flush();
  }

  // listener for events of tasks run in a native sandbox
  class NativeSandboxAppEventListener implements TaskResultListener, TaskProgressListener, TaskExceptionListener 
  {
    /**
     * Saves one task's results: each configured output file to its result-set path and stdout to
     * the task log, then updates status. A non-zero exit value marks the task aborted. When every
     * tracked task is complete and keepRunning is false, the job is removed and the process exits.
     */
    public void resultsPosted(TaskResultEvent event)
    {
      // results wraps stdout, exit value and output file streams
      RuntimeResult results;
      try
      {
        results = new RuntimeResult(event);
      }
      catch (IOException e)
      {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        log("Unable to access task result: " + sw.toString()); 
        return;
      }
      TaskProxy proxy = event.getTaskProxy();
      // results must belong to a task with a taskId attached to it
      String taskId = proxy.getAttributes().get("taskId");

      if (event.isComplete())
        log("Received final result for task: " + taskId);
      else
        log("Received interim result for task: " + taskId);

      FileSpec[] outputFiles = null;
      try
      {
        outputFiles = getOutputFiles(jobId, taskId);
      }
      catch (IOException e)
      {
        log("Unable get output files: " + e.getMessage()); 
        return; 
      }

      for (int i = 0; outputFiles != null && i < outputFiles.length; i++)
      {
        String outFile = outputFiles[i].localName();
        log("Saving to: " + outFile);

        try
        {
          // Each file is saved separately, so one failed write is logged and the remaining files
          // are still attempted.
          InputStream in = results.getFileStream(outputFiles[i].remoteName());
          FileUtil.writeStreamToFile(in, outFile);
        }
        catch (IOException e)
        {
          log("Unable to save output file: " + e.getMessage()); 
        }
      }

      // write stdout of runtime the same place as Wrapper
      String outFile;
      try
      {
        outFile = jobRepo.getLogFile(taskId);
      }
      catch (IOException e)
      {
        log("Unable create task output file: " + e.getMessage()); 
        return; 
      } 
      log("Saving stdout to: " + outFile);
      try
      {
        InputStream in = results.getStdoutStream();
        FileUtil.writeStreamToFile(in, outFile);
      }
      catch (IOException e)
      {
        log("Unable to save output file: " + e.getMessage()); 
      }

      
      // Status is updated even when some writes failed. The exit value is checked afterwards, so
      // an abort mark is applied after the event's state and is not overwritten by it.
      jobStatus.update(event);

      // check for runtime failures.
      if ( results.getExitValue() != 0 )
      {
        log("Task " + taskId + " failed. Exit value: " + results.getExitValue()); 
        jobStatus.markTaskAsAborted(taskId);
      }
      jobStatus.save(jobRepo.getStatusFile());
      // Besides the job-wide status file, each task has its own status file holding its latest
      // state.
      TaskState state = new TaskState(taskId);
      state.setState(event);
      state.save(jobRepo.getStatusFile(taskId));
      if (jobStatus.isComplete() && !keepRunning)
      {
        log("All tasks have been completed... removing job");
        disconnect(true);
        exit();
      }
    }

    /**
     * Progress events only refresh the job and task status files; they never end the job.
     */
    public void progressReported(TaskProgressEvent event)
    {
      TaskProxy proxy = event.getTaskProxy();
      String taskId = proxy.getAttributes().get("taskId"); 
      log("Task " + taskId + " reported progress: " + event.getProgress() + " and run mode: " 
          + TaskState.getRunModeStr(event.getRunMode()));
      jobStatus.update(event);
      jobStatus.save(jobRepo.getStatusFile());
      TaskState state = new TaskState(taskId);
      state.setState(event);
      state.save(jobRepo.getStatusFile(taskId));
    }

    /**
     * Unlike resultsPosted, completion here removes the job and exits regardless of keepRunning.
     */
    public void exceptionThrown(TaskExceptionEvent event)
    {
      log("Received an Exception Event"); 
      log(event.getDescription());
      jobStatus.update(event);
      jobStatus.save(jobRepo.getStatusFile());
      // The task id is read from the event's task attributes rather than from a proxy.
      String taskId = event.getTaskAttributes().get("taskId"); 
      TaskState state = new TaskState(taskId);
      state.setState(event);
      state.save(jobRepo.getStatusFile(taskId));
      if (jobStatus.isComplete())
      {
        log("All tasks have been completed... removing job");
        disconnect(true);
        exit();
      }
    }
  } // end NativeSandboxAppEventListener

  /**
   * Handles results of wrapper tasks, which arrive as a Results object holding file names and byte
   * arrays rather than streams. Progress events are not listened for.
   */
  class NativeWrapperAppEventListener implements TaskResultListener, TaskExceptionListener 
  {
    public void resultsPosted(TaskResultEvent event)
    {
      NativeWrapperTask.Results results = (NativeWrapperTask.Results) event.getResultsObject();
      if (results == null)
        // no results object posted, nothing to save
        return;

      TaskProxy proxy = event.getTaskProxy();
      // results must belong to a task with a taskId attached to it
      String taskId = proxy.getAttributes().get("taskId");

      if (event.isComplete())
        log("Received final result for task: " + taskId);
      else
        log("Received interim result for task: " + taskId);

      // local targets that were handed to this task at submission
      List<String> expectedTargets = new ArrayList<String>();
      // Expected targets are recomputed with getOutputFiles plus the task log path, the same set
      // that addNativeWrapperTasks registered for this task.
      try
      {
        FileSpec[] specs = getOutputFiles(jobId, taskId);
        for (int i = 0; specs != null && i < specs.length; i++)
        {
          expectedTargets.add(specs[i].localName());
        }
        expectedTargets.add(new File(jobRepo.getLogFile(taskId)).getPath());
      }
      catch (IOException e)
      {
        log("Unable get output files: " + e.getMessage()); 
      }

      List<String> outputFileNames = results.getOutputFileNames();
      List<byte[]> outputFileData = results.getOutputFiles();
      for (int i = 0; i < outputFileNames.size(); i++)
      {
        String outFile = outputFileNames.get(i);
        // Only names equal to one of those local paths are written; any other name is logged and
        // not written. If building the list failed, every file is skipped.
        if (outFile == null || !expectedTargets.contains(outFile))
        {
          log("Task " + taskId + ": skipping unexpected output file: " + outFile);
          continue;
        }
        log("Saving to: " + outFile);

        // The names and data lists are read by the same index, and a null buffer is skipped
        // without a log line.
        byte[] buf = outputFileData.get(i);
        if (buf != null)
        {
          try
          {
            FileUtil.writeBytesToFile(buf, outFile);
          }
          catch (IOException e)
          {
            log(e.getMessage()); 
          }
        }
      }
      
      // Updated before the failure check, so markTaskAsAborted is the last state change for a
      // failed task.
      jobStatus.update(event);


      // check for native failures.
      if (results.getProcessFailed())
      {
        log("Task " + taskId + " failed: " + results.getErrorString()); 
        jobStatus.markTaskAsAborted(taskId);
      }
      jobStatus.save(jobRepo.getStatusFile());
      TaskState state = new TaskState(taskId);
      state.setState(event);
      state.save(jobRepo.getStatusFile(taskId));
      if (jobStatus.isComplete() && !keepRunning)
      {
        log("All tasks have been completed... removing job");
        disconnect(true);
        exit();
      }
    }

    public void exceptionThrown(TaskExceptionEvent event)
    {
      log("Received an Exception Event"); 
      log(event.getDescription());
      jobStatus.update(event);
      jobStatus.save(jobRepo.getStatusFile());
      String taskId = event.getTaskAttributes().get("taskId");
      TaskState state = new TaskState(taskId);
      state.setState(event);
      state.save(jobRepo.getStatusFile(taskId));
      if (jobStatus.isComplete())
      {
        log("All tasks have been completed... removing job");
        disconnect(true);
        exit();
      }
    }
  } // end NativeWrapperAppEventListener

  // class that encapsulates a FileSpec (remote copy name and local target file name)
  // note: FileSpec objects are created on demand during task submission and during
  // result posting. They store the mapping from remote to local file name. 
  static class FileSpec
  {
    private String local, remote; 
    private boolean isNative;
    public FileSpec(String _local, String _remote, boolean _isNative) 
    {
      local = _local;
      remote = _remote;
      isNative = _isNative; 
    }
    public String localName()
    {
      return local; 
    }
    public String remoteName()
    {
      return remote; 
    }
    public boolean isNative()
    {
      return isNative; 
    }
  }

  /**
   * Tracks every known task's state keyed by numeric id. Every method that reads or changes the
   * map is synchronized, because the polling loop and the listener callbacks share one instance.
   */
  static class JobStatus
  {
    /**
     * A TreeMap on Integer keys keeps numeric order, so save writes task 2 before task 10, whereas
     * string keys would sort "10" first.
     */
    TreeMap<Integer, TaskState> tasks = new TreeMap<Integer, TaskState>();

    public JobStatus(com.solsanix.client.Job job)
    {
      update(job);
    }

    /**
     * Adds only tasks not yet tracked, so calling it again after new tasks are added keeps the
     * existing states.
     */
    public synchronized void update(com.solsanix.client.Job job)
    {
      for (TaskProxy proxy : job.getTasks())
      {
        String taskId = proxy.getAttributes().get("taskId");
        if (!tasks.containsKey(iTaskId(taskId)))
        {
          addTask(taskId);
        }
      }
    }

    public synchronized int numTasks()
    {
      return tasks.size();
    }

    public Integer iTaskId(String taskId)
    {
      // Ids are the decimal strings made by Integer.toString in the add methods; a non-numeric id
      // throws NumberFormatException.
      return Integer.parseInt(taskId);
    }

    public synchronized void addTask(String taskId)
    {
      tasks.put(iTaskId(taskId), new TaskState(taskId));
    }

    /**
     * The task must already be tracked, through the constructor or update(Job), before its state
     * is set from the event.
     */
    public synchronized void update(TaskEvent event)
    {
      TaskProxy proxy = event.getTaskProxy();
      String taskId = proxy.getAttributes().get("taskId");

      TaskState ts = tasks.get(iTaskId(taskId));
      ts.setState(event);
    }

    /**
     * Returns true only when every tracked task is complete; with no tracked tasks, it returns
     * true.
     */
    public synchronized boolean isComplete()
    {
      for ( Iterator<Map.Entry<Integer, TaskState>> iter = tasks.entrySet().iterator();
          iter.hasNext(); ) 
      {
        Map.Entry<Integer, TaskState> entry = iter.next();
        TaskState ts = entry.getValue();
        if (!ts.isComplete())
          return false;
      }
      return true;
    }

    /**
     * An untracked id is logged and treated as incomplete.
     */
    public synchronized boolean isTaskComplete(String taskId)
    {
      TaskState ts = tasks.get(iTaskId(taskId));
      if ( ts == null )
      {
        NativeWrapperApp.log("lookup of task " + taskId + " failed.");
        return false; 
      }
      else 
        return ts.isComplete();
    }

    public synchronized void markTaskAsRemoved(String taskId)
    {
      TaskState ts = tasks.get(iTaskId(taskId));
      ts.markAsRemoved();
    }

    public synchronized void markTaskAsAborted(String taskId)
    {
      TaskState ts = tasks.get(iTaskId(taskId));
      ts.markAsAborted();
    }

    /**
     * Rewrites the whole file each time: a header line, then one line per task from
     * TaskState.toString, in id order. An I/O error is logged and may leave the file partly
     * written.
     */
    private synchronized void save(String filePath)
    {
      try
      {
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath)));
        Iterator<Map.Entry<Integer, TaskState>> iter = tasks.entrySet().iterator();
        // header line 
        out.write("TaskID Progress Mode");
        out.newLine();
        while (iter.hasNext())
        {
          Map.Entry<Integer, TaskState> entry = iter.next();
          TaskState ts = entry.getValue();
          out.write(ts.toString());
          out.newLine();
        }
        out.close();
      }
      catch (IOException e)
      {
        log(e.getMessage()); 
      }
    }
  } // end JobStatus

  /**
   * Scans the server's jobs in order, skipping jobs without attributes. It returns the first job
   * whose JobId equals jobId, or null if none does.
   */
  private static com.solsanix.client.Job findJobByAttribute(RemoteSessionManager manager, String jobId)
  {
    com.solsanix.client.Job retJob = null;

    for (com.solsanix.client.Job job : manager.getJobs())
    {
      Map<String, String> jobAttributes = job.getAttributes();
      if ( jobAttributes != null ) 
      {
        if ( jobId.equals(jobAttributes.get("JobId")) )
        {
          retJob = job;
          break;
        }
      }
    }
    return retJob;
  }

  /**
   * Returns the first task whose taskId attribute equals taskId, or null. The listen loop calls
   * this for each tracked id on every pass.
   */
  private static TaskProxy getTaskProxy(com.solsanix.client.Job job, String taskId)
  {
    for (TaskProxy proxy : job.getTasks())
    {
      String candidateId = proxy.getAttributes().get("taskId");
      if (taskId.equals(candidateId))
      {
        return proxy;
      }
    }
    return null;
  }

  /**
   * Prefixes each line with the default-locale date and time, and flushes at once so the log is
   * current if the process exits.
   */
  public static void log(String message)
  {
    Date d = new Date(System.currentTimeMillis());
    String dateStr = DateFormat.getDateTimeInstance().format(d);
    System.out.println(dateStr + ": " + message);
    System.out.flush();
  }

  /**
   * Logs the message and then exits the JVM with status 0, so it does not return to its caller.
   */
  public static void fail(String message)
  {
    log(message);
    log("Exiting.");
    System.exit(0);
  }

  /**
   * Builds the output mapping for one task from the repository's output names. Each local path is
   * the result set directory plus the name, passed with the task id to FileUtil.addFileIndex.
   * Throws when there is no result set directory, and returns an empty array when there are no
   * output names.
   */
  public FileSpec[] getOutputFiles(String jobId, String taskId) throws IOException
  {
    Vector<FileSpec> vec = new Vector<FileSpec>(); 
    String[] outputFileNames = jobRepo.getOutputFileNames(); 
    String resultSetDir = jobRepo.getResultSetDir(); 
    if (resultSetDir == null)
      throw new IOException("Unable to retrieve result set directory"); 

    for (int i=0; outputFileNames != null && i < outputFileNames.length; i++)
    {
      String filePath = FileUtil.addFileIndex(resultSetDir + FS + outputFileNames[i],taskId);
      vec.add(new FileSpec(filePath, outputFileNames[i], false)); 
    }

    return vec.toArray(new FileSpec[vec.size()]); 
  }

  public static void main(String[] args) throws Exception
  {
    // modes: local, remote, launch, listen, status
    boolean runRemote = true;

    // The jobId and mode properties must both be set; if either is missing, calling a method on
    // the null value throws.
    String jobId = System.getProperty("jobId");
    if ( jobId.length() == 0 )
      fail("No job-id specified.");

    String mode = System.getProperty("mode"); 
    // Every mode except local, status included, runs with runRemote true.
    if (mode.equals("local"))
      runRemote = false;  

    // we prepend a hostname prefix to created job names in order to disambiguate jobs in
    // different processes on the server
    String jobPrefix = System.getProperty("jobPrefix"); 
    if ( jobPrefix == null )
      fail("No hostName specified.");
    // The prefixed id is used everywhere after this, both on the server and in the repository.
    // With prefix node1 and id 42, it becomes node1_42.
    jobId = jobPrefix + "_" + jobId;

    NativeWrapperApp app = new NativeWrapperApp(jobId, runRemote);

    // Local and remote modes run the same steps; only runRemote, set above, differs between them.
    if (mode.equals("local"))
    {
      log("Running local (launch and listen mode).");
      app.connect();
      app.launch();
      app.listen();
    }
    else if ( mode.equals("remote") )
    {
      log("Running remote (launch and listen mode).");
      app.connect();
      app.launch();
      app.listen();
    }
    else if ( mode.equals("launch") )
    {
      log("Running remote (launch only mode).");
      app.connect();
      app.launch();
    }
    else if ( mode.equals("listen") )
    {
      // Listen mode reattaches through reestablish instead of launching.
      log("Running remote (listen only mode).");
      app.connect();
      app.reestablish();
      app.listen();
    }
    else if ( mode.equals("status") )
    {
      // Status mode skips connect, so it needs only the repository and the lock file.
      app.status();
    }
    else
    {
      fail("Started with invalid mode: " + mode);
    }
  }
}
