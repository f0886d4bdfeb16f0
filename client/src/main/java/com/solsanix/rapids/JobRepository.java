/*
 * Maps a job ID to a directory tree under the jobDir system property, and reads and writes that
 * job's state there. Settings go to job.properties through PropertyFile. Kill, stop, launched and
 * completed signals are files whose mere presence is what the checks test. Each task gets its own
 * directories for arguments, environment, elements, output, log and signals. Scheduling
 * constraints are stored as JAXB XML. Static methods work on the whole spool directory: they hand
 * out the lowest free numeric job ID and list the existing jobs. The create methods make the
 * directories that later writers put their files in.
 */
package com.solsanix.rapids;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JobRepository {
  
  private static final String FS = File.separator;
  /**
   * Both properties are read once, when the class loads. settingsDir defaults to the working
   * directory. jobDir defaults to an empty string, which checkEnvironment reports as unset.
   */
  private static final String SETTINGS_DIR = System.getProperty( "settingsDir", "." );
  private static final String JOBS_DIR = System.getProperty( "jobDir", "" );
  /**
   * ExcludeFilter is built from this file only when addCommonElement copies a directory; single
   * files are copied unfiltered.
   */
  private static final String EXCLUDE_FILE = SETTINGS_DIR + FS + ".rapids.exclude";

  private String jobId;
  
  /**
   * Every property setter and getter below stores under a fixed key in this file. Per-platform
   * command lines use the key "COMMAND_LINE." plus the platform name.
   */
  private PropertyFile jobProperties = null;
  private String jobDir = null;
  private String tasksDir = null;
  private String logDir = null;
  private String commonElementsDir = null;
  private String nativeElementsDir = null;
  private String commonNativeBundlesDir = null;
  private String signalsDir = null;
  private String killFilePath = null;
  private String stopFilePath = null;
  private String completedFilePath = null;
  private String launchedFilePath = null;
  private String lockFile = null;
  private String mutexFile = null;
  private String statusFile = null;
  private String numLaunchedFilePath = null;
  
  /**
   * Check if the job spooling directory has been set
   *
   * @throws IOException if the job directory system property isn't set
   */
  public static void checkEnvironment() throws IOException {
    // If this is empty, getJobDir("3") builds FS + "3", a path straight under the filesystem root,
    // so this check guards every path built below.
    if( JOBS_DIR.length() == 0 ) {
      throw new IOException( "jobDir property not set." );
    }
  }

  /**
   * Only computes paths. No directory is made here; createJob, createJobDirs and createTask do
   * that.
   */
  public JobRepository( String jobId ) {
    this.jobId = jobId;

    // With jobDir "/spool", ID "3" and separator "/", this gives "/spool/3", tasks
    // "/spool/3/tasks" and status file "/spool/3/log/status.out".
    jobDir = JOBS_DIR + FS + jobId;
    tasksDir = jobDir + FS + "tasks";
    logDir = jobDir + FS + "log";
    signalsDir = jobDir + FS + "signals";
    commonElementsDir = jobDir + FS + "elements";
    nativeElementsDir = jobDir + FS + "native_elements";
    commonNativeBundlesDir = jobDir + FS + "bundles";
    killFilePath = signalsDir + FS + "job.kill";
    stopFilePath = signalsDir + FS + "job.stop";
    completedFilePath = signalsDir + FS + "job.completed";
    launchedFilePath = signalsDir + FS + "job.launched";
    numLaunchedFilePath = jobDir + FS + "job.numlaunched";
    lockFile = jobDir + FS + "listener.lock";
    mutexFile = jobDir + FS + "mutex";
    statusFile = logDir + FS + "status.out";
    
    jobProperties = new PropertyFile( jobDir + FS + "job.properties" );
  }

  /**
   * Get the path to the directory that contains all of the jobs
   * 
   * @return the base directory of the jobs
   */
  public static String getJobsDir() {
    return JOBS_DIR;
  }

  public static String getJobDir( String jobId ) {
    return JOBS_DIR + FS + jobId;
  }

  /**
   * Get the path to the job directory
   * 
   * @return the job directory
   */
  public String getJobDir() {
    return getJobDir( jobId );
  }

  /**
   * Same path as getTaskDir(taskId) + FS + "output", built from the job directory rather than the
   * tasksDir field.
   */
  public String getOutputDir( String taskId ) {
    return getJobDir() + FS + "tasks" + FS + taskId + FS + "output";
  }

  /**
   * Return the path to the directory where the results for a job will be
   * stored.
   * 
   * @return path to the result set directory
   * @throws IOException
   *           if result set path can't be read from the job properties file
   */
  public String getResultSetDir() throws IOException {
    // RESULT_DIR is also the base of both getLogFile overloads, so it must be set before they are
    // used.
    return jobProperties.getStringProperty( "RESULT_DIR" );
  }

  /**
   * Set the path to the directory where the results for a job will be stored.
   * @param path
   *          path to the result set directory
   */
  public void setResultSetDir( String path ) throws IOException {
    jobProperties.setStringProperty( "RESULT_DIR", path );
  }

  public void setRuntimeId( String runtimeId ) throws IOException {
    jobProperties.setStringProperty( "RUNTIME_ID", runtimeId );
  }

  public String getRuntimeId() throws IOException {
    return jobProperties.getStringProperty( "RUNTIME_ID" );
  }

  public void setInterimResultFrequency( Integer frequency ) throws IOException {
    jobProperties.setIntegerProperty( "INTERIM_RESULT_FREQUENCY", frequency );
  }

  public Integer getInterimResultFrequency() throws IOException {
    return jobProperties.getIntegerProperty( "INTERIM_RESULT_FREQUENCY" );
  }

  public void setRequiredExtensions( List<String> extList ) throws IOException {
    jobProperties.setStringListProperty( "REQUIRED_EXTENSIONS", extList );
  }

  public String[] getRequiredExtensions() throws IOException {
    return jobProperties.getStringListProperty( "REQUIRED_EXTENSIONS" );
  }

  public void setPlatforms( List<String> platformList ) throws IOException {
    jobProperties.setStringListProperty( "PLATFORMS", platformList );
  }

  public String[] getPlatforms() throws IOException {
    return jobProperties.getStringListProperty( "PLATFORMS" );
  }

  public void setCommandLine( List<String> commandLine ) throws IOException {
    jobProperties.setStringListProperty( "COMMAND_LINE", commandLine );
  }

  public String[] getCommandLine() throws IOException {
    return jobProperties.getStringListProperty( "COMMAND_LINE" );
  }

  public void setPlatformCommandLine( String platform,
      List<String> commandLine ) throws IOException {
    jobProperties.setStringListProperty( "COMMAND_LINE." + platform,
        commandLine );
  }

  public String[] getPlatformCommandLine( String platform ) throws IOException {
    return jobProperties.getStringListProperty( "COMMAND_LINE." + platform );
  }

  public void setProgressReportFrequency( Integer frequency ) throws IOException {
    jobProperties.setIntegerProperty( "PROGRESS_REPORT_FREQUENCY", frequency );
  }

  public Integer getProgressReportFrequency() throws IOException {
    return jobProperties.getIntegerProperty( "PROGRESS_REPORT_FREQUENCY" );
  }

  public void setRequireNetworkAccess( Boolean flag ) throws IOException {
    jobProperties.setBooleanProperty( "REQUIRE_NETWORK_ACCESS", flag );
  }

  public boolean getRequireNetworkAccess() throws IOException {
    Boolean result = jobProperties.getBooleanProperty( "REQUIRE_NETWORK_ACCESS" );
    // Unboxing is guarded, so an absent property reads as false instead of throwing. The three
    // boolean getters below do the same.
    return result != null && result;
  }

  public void setDebugTask( Boolean flag ) throws IOException {
    jobProperties.setBooleanProperty( "DEBUG_TASK", flag );
  }

  public boolean getDebugTask() throws IOException {
    Boolean result = jobProperties.getBooleanProperty( "DEBUG_TASK" );
    return result != null && result;
  }

  public void setCheckpointTask( Boolean flag ) throws IOException {
    jobProperties.setBooleanProperty( "CHECKPOINT_TASK", flag );
  }

  public boolean getCheckpointTask() throws IOException {
    Boolean result = jobProperties.getBooleanProperty( "CHECKPOINT_TASK" );
    return result != null && result;
  }

  /**
   * Only ever stores true; no method here clears KEEP_RUNNING.
   */
  public void setKeepRunning() throws IOException {
    jobProperties.setBooleanProperty( "KEEP_RUNNING", true );
  }

  public boolean keepRunning() throws IOException {
    Boolean result = jobProperties.getBooleanProperty( "KEEP_RUNNING" );
    return result != null && result;
  }

  public void setTemplateName( String name ) throws IOException {
    jobProperties.setStringProperty( "TEMPLATE_NAME", name );
  }

  public String getTemplateName() throws IOException {
    return jobProperties.getStringProperty( "TEMPLATE_NAME" );
  }

  public void setDataSetName( String name ) throws IOException {
    jobProperties.setStringProperty( "DATASET_NAME", name );
  }

  public String getDataSetName() throws IOException {
    return jobProperties.getStringProperty( "DATASET_NAME" );
  }

  public void setClientElementNames( List<String> list ) throws IOException {
    jobProperties.setStringListProperty( "CLIENT_ELEMENTS", list );
  }

  public String[] getClientElementNames() throws IOException {
    return jobProperties.getStringListProperty( "CLIENT_ELEMENTS" );
  }

  public void setOutputFileNames( List<String> outFiles ) throws IOException {
    jobProperties.setStringListProperty( "OUTPUT_FILES", outFiles );
  }

  public String[] getOutputFileNames() throws IOException {
    return jobProperties.getStringListProperty( "OUTPUT_FILES" );
  }

  public void setExceptionFileName( String name ) throws IOException {
    jobProperties.setStringProperty( "EXCEPTION_FILE", name );
  }

  public String getExceptionFileName() throws IOException {
    return jobProperties.getStringProperty( "EXCEPTION_FILE" );
  }

  public void setDiskQuota( String quota ) throws IOException {
    jobProperties.setStringProperty( "DISK_QUOTA", quota );
  }

  public String getDiskQuota() throws IOException {
    return jobProperties.getStringProperty( "DISK_QUOTA" );
  }

  public String getSchedulingConstraintsFileName() {
    // Written by addSchedulingConstraints and read back by getSchedulingConstraints.
    return getJobDir() + FS + "schedulingConstraints.xml";
  }
  
  public String getTaskElementDir( String taskId ) {
    return getJobDir() + FS + "tasks" + FS + taskId + FS + "elements";
  }

  public String getTaskDir( String taskId ) {
    return tasksDir + FS + taskId;
  }

  public String getArgsFileName( String taskId ) {
    return getTaskDir( taskId ) + FS + "parameters.txt";
  }

  public String getEnvFileName( String taskId ) {
    return getTaskDir( taskId ) + FS + "env.txt";
  }

  public String getLogDir( String taskId ) {
    return getJobDir() + FS + "tasks" + FS + taskId + FS + "log";
  }

  /**
   * Per-task status file under the task's own log directory, unlike the job-wide one returned by
   * the overload below.
   */
  public String getStatusFile( String taskId ) {
    return getLogDir( taskId ) + FS + "status.out";
  }

  public String getStatusFile() {
    return statusFile;
  }
  
  public String getLogFile() throws IOException {
    return getResultSetDir() + FS + "log.txt";
  }
  
  public String getLogFile( String taskId ) throws IOException {
    // For task "7" this gives RESULT_DIR + FS + "stdout7.txt"; the task ID is appended without a
    // separator.
    return getResultSetDir() + FS + "stdout" + taskId + ".txt";
  }
  
  public String getLockFile() {
    return lockFile;
  }

  public String getMutexFile() {
    return mutexFile;
  }

  public String getJobElementDir() {
    return commonElementsDir;
  }

  public String getCommonNativeElementDir() {
    return nativeElementsDir;
  }

  public String getJobNativeBundleDir() {
    return commonNativeBundlesDir;
  }

  public String getTaskNativeBundleDir( String taskId ) {
    return getJobDir() + FS + "tasks" + FS + taskId + FS + "bundles";
  }

  public String getTaskNativeElementDir( String taskId ) {
    return getJobDir() + FS + "tasks" + FS + taskId + FS + "native_elements";
  }  
  
  public String getSignalsDir( String taskId ) {
    return getJobDir() + FS + "tasks" + FS + taskId + FS + "signals";
  }
  
  public String getKillFileName( String taskId ) {
    return getSignalsDir( taskId ) + FS + "task.kill";
  }

  /**
   * Failure is reported as false rather than thrown. Only the file's existence matters to
   * isJobCompleted; the text written is never read here.
   */
  public boolean markJobCompleted() {
    try {
      FileUtil.writeStringToFile( "completed", completedFilePath );
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  public boolean markJobLaunched() {
    try {
      FileUtil.writeStringToFile( "launched", launchedFilePath );
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  /**
   * Existence alone is the signal; the content written by killJob is not checked.
   */
  public boolean jobKillSignalSent() {
    File dieFile = new File( killFilePath );
    return dieFile.exists();
  }

  public boolean jobStopSignalSent() {
    File stopFile = new File( stopFilePath );
    return stopFile.exists();
  }
  
  /**
   * Returns false both when no stop file exists and when deletion fails.
   */
  public boolean clearJobStopSignal() {
    File f = new File( stopFilePath );
    return f.delete();
  }
  
  public boolean taskKillSignalSent( String taskId ) {
    File dieFile = new File( getKillFileName( taskId ) );
    return dieFile.exists();
  }
  
  public boolean isJobCompleted() {
    File file = new File( completedFilePath );
    return file.exists();
  }

  public boolean isJobLaunched() {
    File file = new File( launchedFilePath );
    return file.exists();
  }
  
  public boolean isListenerRunning() throws IOException {
    try {
      // Any exception from the lock check, checked or not, is rethrown as an IOException that
      // carries its text.
      return JobLock.isFileLocked( getLockFile() );
    } catch(Exception e) {
      throw new IOException( "can't get listener status: "+e.toString() );
    }
  }

  public boolean setNumLaunchedTasks( int n ) {
    try {
      FileUtil.writeStringToFile( Integer.toString( n ), numLaunchedFilePath );
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  /**
   * If the file can't be read, the result is -1, meaning the count was never stored. Content that
   * is not an integer makes parseInt throw NumberFormatException.
   */
  public int getNumLaunchedTasks() {
    String str = "-1";
    try {
      str = FileUtil.readSingleLine( new File( numLaunchedFilePath ) );
    } catch( IOException ioe ) {

    }
    return Integer.parseInt( str );
  }

  public boolean killJob() throws JobNotFoundException {
    if( !this.jobExists() ) {
      throw new JobNotFoundException( "Job " + jobId + "doesn't exist." );
    }

    try {
      // The file's content is the job ID. Only its presence is tested, by jobKillSignalSent.
      FileUtil.writeStringToFile( jobId, killFilePath );
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  public boolean stopJob() throws JobNotFoundException {
    if( !this.jobExists() ) {
      throw new JobNotFoundException( "Job " + jobId + "doesn't exist." );
    }

    try {
      FileUtil.writeStringToFile( jobId, stopFilePath );
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  public boolean killTask( String taskId )
      throws JobNotFoundException, TaskNotFoundException {
    if( !this.jobExists() ) {
      throw new JobNotFoundException( "Job " + jobId + "doesn't exist." );
    }

    // The task must already have its directory from createTask, or this throws before any signal
    // is written.
    if( !this.taskExists( taskId ) ) {
      throw new TaskNotFoundException( "Job " + jobId + " task " + taskId
          + " doesn't exist." );
    }

    try {
      // The job ID, not the task ID, is written into the task kill file; taskKillSignalSent tests
      // only that the file exists.
      FileUtil.writeStringToFile( jobId, getKillFileName( taskId ) );
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  public static void createDirectory( File dir ) throws IOException {
    // If the path already exists, even as a plain file, nothing happens. mkdirs also creates
    // missing parents, so one call can make a whole chain.
    if( !dir.exists() ) {
      boolean success = dir.mkdirs();
      if( !success ) {
        throw new IOException( "couldn't create directory: " + dir.getPath() );
      }
    }
  }

  public void createJobDirs() throws IOException {
    // Because logDir and signalsDir sit under the job directory, mkdirs creates the job directory
    // too if it is missing.
    createDirectory( new File( logDir ) );
    createDirectory( new File( signalsDir ) );
  }

  public void createTaskDirs( String taskId ) throws IOException {
    // Creates the signals, output and log directories of one task, along with any missing parents
    // up to tasks/<taskId>.
    createDirectory( new File( getSignalsDir( taskId ) ) );
    createDirectory( new File( getOutputDir( taskId ) ) );
    createDirectory( new File( getLogDir( taskId ) ) );
  }

  public String getJobCommandFile() {
    return getJobDir() + FS + "cmd_line.txt";
  }

  public static String createJob() throws IOException {
    // The ID is chosen by listing the spool directory, and its directory is created afterwards, as
    // a separate step.
    String jobId = nextJob();

    createDirectory( new File( getJobDir( jobId ) ) );
    return jobId;
  }

  public boolean jobExists() {
    File jobDir = new File( getJobDir() );
    // True only for a directory, so a plain file with the job's name counts as no job.
    return jobDir.isDirectory();
  }
  
  public boolean taskExists( String taskId ) {
    File taskDir = new File( getTaskDir( taskId ) );
    return taskDir.isDirectory();
  }
  
  public void deleteJob() throws JobNotFoundException {

    if( !this.jobExists() ) {
      throw new JobNotFoundException( "Job " + jobId + "doesn't exist." );
    }

    File jobDir = new File( getJobDir() );

    FileUtil.deleteDir( jobDir );
  }

  /**
   * Separate from setCommandLine(List), which stores the COMMAND_LINE property; this writes a
   * single string to cmd_line.txt.
   */
  public void setCommandLine( String commandLine ) throws IOException {
    FileUtil.writeStringToFile( commandLine, getJobCommandFile() );
  }

  public String getJobCommand() {
    File inFile = new File( getJobCommandFile() );

    // An empty string is returned when cmd_line.txt is missing or unreadable.
    String str = "";
    try {
      str = FileUtil.readSingleLine( inFile );
    } catch( IOException ioe ) {
    }

    return str;
  }


  public void createTask( String taskId ) throws IOException {
    createDirectory( new File( tasksDir ) );
    createDirectory( new File( getTaskDir( taskId ) ) );
  }

  public void addTaskElement( String taskId, String name, File src )
      throws IOException {
    // Directories go under the task's native_elements and files under its elements directory, each
    // stored under the given name rather than the source's own name.
    if( src.isDirectory() ) {
      createDirectory( new File( getTaskNativeElementDir( taskId ) ) );
      File dest = new File( getTaskNativeElementDir( taskId ) + FS + name );
      FileUtil.copyDirectory( src, dest );
    } else {
      createDirectory( new File( getTaskElementDir( taskId ) ) );
      File dest = new File( getTaskElementDir( taskId ) + FS + name );
      FileUtil.copyFile( src, dest );
    }
  }

  public void addCommonElement( File src ) throws IOException {
    if( src.isDirectory() ) {
      createDirectory( new File( nativeElementsDir ) );
      // Unlike task elements, common elements keep the source's own name. Only directory copies
      // pass through the exclude filter.
      File dest = new File( nativeElementsDir + FS + src.getName() );
      ExcludeFilter filter = new ExcludeFilter( EXCLUDE_FILE );
      FileUtil.copyDirectory( src, dest, filter );
    } else {
      createDirectory( new File( commonElementsDir ) );
      File dest = new File( commonElementsDir + FS + src.getName() );
      FileUtil.copyFile( src, dest );
    }
  }
  
  public void createCommandLineElements() throws IOException {
    String dummyElementName = "__RapidsCommandLine";
    
    String[] platformArray = getPlatforms();
    // setPlatforms must be called first, and setPlatformCommandLine for each platform, or this
    // throws.
    if( platformArray == null ) {
      throw new IOException( "Unable to get job platform list" );
    }
    List<String> platforms = Arrays.asList( platformArray );
    for( int i = 0; i < platforms.size(); i++ ) {
      // For platform "P" this builds native_elements/__RapidsCommandLine/P/__RapidsCommandLine, a
      // property file holding that platform's COMMAND_LINE list.
      String dirPath = nativeElementsDir + FS + dummyElementName + FS + platforms.get( i );
      String filePath = dirPath + FS + dummyElementName;
      createDirectory( new File( dirPath ) );
      String[] commandLine = getPlatformCommandLine( platforms.get( i ) );
      if( commandLine == null ) {
        throw new IOException( "Unable to get command line for platform: " + platforms.get( i ) );
      }
      PropertyFile p = new PropertyFile( filePath, false );
      p.setStringListProperty( "COMMAND_LINE", Arrays.asList( commandLine ) );
      // The PropertyFile is committed after the list is set, once per platform.
      p.commit();
    }
  }  

  public void addSchedulingConstraints( SchedulingConstraints schedulingConstraints )
      throws IOException, JAXBException {
    // A null argument writes no file, so getSchedulingConstraints later returns null.
    if( schedulingConstraints == null ) return;
    File dest = new File( getSchedulingConstraintsFileName() );
    JAXBContext context = JAXBContext.newInstance( com.solsanix.rapids.SchedulingConstraints.class );
    Marshaller marshaller = context.createMarshaller();  
    // Marshals the object to XML in schedulingConstraints.xml, replacing any earlier content.
    marshaller.marshal( schedulingConstraints, dest );    
  }

  
  public void setTaskArgs( String taskId, List<String> params )
      throws IOException {
    try {
      FileUtil.writeToFile( params, new File( getArgsFileName( taskId ) ) );
    } catch( Exception e ) {
      // Any failure becomes an IOException with a fixed message. The original exception and its
      // cause are not passed on.
      throw new IOException( "Couldn't set task paramaters." );
    }
  }

  public String[] getTaskArgs( String taskId ) {

    // One string per stored entry, read back from parameters.txt in the task directory.
    return FileUtil.loadStrings( getArgsFileName( taskId ) );
  }

  public void setTaskEnv( String taskId, List<String> env )
      throws IOException {
    try {
      FileUtil.writeToFile( env, new File( getEnvFileName( taskId ) ) );
    } catch( Exception e ) {
      throw new IOException( "Couldn't set task environment." );
    }
  }

  public String[] getTaskEnv( String taskId ) {
    return FileUtil.loadStrings( getEnvFileName( taskId ) );
  }
  
  public SchedulingConstraints getSchedulingConstraints() throws IOException, JAXBException {
    File src = new File( getSchedulingConstraintsFileName() );
    // A missing file means no constraints were stored, and the result is null rather than an
    // exception.
    if( !src.exists() ) {
      return null;
    }
    // The file exists but is not a readable regular file; that case is an error, not "no
    // constraints".
    if( !(src.isFile() && src.canRead()) ) {
      throw new IOException( "Cannot read scheduling constraints file \"" + src + "\"" );
    }
    JAXBContext context = JAXBContext.newInstance( com.solsanix.rapids.SchedulingConstraints.class );
    Unmarshaller unmarshaller = context.createUnmarshaller();
    return (SchedulingConstraints) unmarshaller.unmarshal( src );
  }
  
  public int getNumTasks() {
    IntegerFilter filter = new IntegerFilter();
    File dir = new File( tasksDir );
    File[] taskDirs = dir.listFiles( filter );
    // listFiles returns null when the tasks directory does not exist, for example before any
    // createTask call, so the count is 0.
    if( taskDirs == null ) {
      return 0;
    } else {
      return taskDirs.length;
    }
  }

  
  public TaskStatus getTaskStatus( String taskId ) throws JobNotFoundException {
    if( !this.jobExists() ) {
      throw new JobNotFoundException( "Job " + jobId + "doesn't exist." );
    }

    // Each line must split on whitespace into exactly three fields: task ID, numeric progress,
    // then a third field passed to TaskStatus.
    File f = new File( getStatusFile( taskId ) );
    if( !f.isFile() ) {
      return null;
    }
    TaskStatus status = null;
    try {
      String lines[] = FileUtil.loadStrings( f );
      for( int i = 0; i < lines.length; i++ ) {
        String fields[] = lines[i].split( "\\s+" );
        // Any line without exactly three fields makes the whole result null.
        if( fields == null || fields.length != 3 )  {
          return null;
        }

        // skip the header line
        if( !fields[0].equals( "TaskID" ) ) {
          // The first data line decides the result. For "7 0.5 X" this returns TaskStatus("7",
          // "X", 0.5). A parse failure falls into the catch and yields null.
          double progress = Double.parseDouble( fields[1] );
          status = new TaskStatus( fields[0], fields[2], progress );
          return status;
        }
      }
    } catch( Exception e ) {
    }
    // Reached only when the file holds no data line, or when the catch swallowed an exception;
    // status is still null in both cases.
    return status;
    
  }

  public TaskStatus[] getTaskStatus()
      throws JobNotFoundException {
    if( !this.jobExists() ) {
      throw new JobNotFoundException( "Job " + jobId + "doesn't exist." );
    }

    Vector<TaskStatus> status = new Vector<TaskStatus>();

    // Job-wide status file in the job's log directory, one line per task, in the same three-column
    // format.
    File f = new File( statusFile );
    if( !f.isFile() ) {
      return null;
    }
    try {
      String lines[] = FileUtil.loadStrings( f );
      for( int i = 0; i < lines.length; i++ ) {
        String fields[] = lines[i].split( "\\s+" );
        if( fields == null || fields.length != 3 )  {
          // One malformed line discards every task already collected and returns null.
          return null;
        }

        // skip the header line
        if( !fields[0].equals( "TaskID" ) ) {
          double progress = Double.parseDouble( fields[1] );
          status.add( new TaskStatus( fields[0], fields[2], progress ) );
        }
      }
    } catch( Exception e ) {
    }
    // If parseDouble throws partway through, the catch keeps the lines gathered so far, so the
    // array may be partial.
    TaskStatus res[] = new TaskStatus[status.size()];
    return status.toArray( res );
  }

  public static Job[] listJobs() {
    IntegerFilter filter = new IntegerFilter();
    File jobDir = new File( getJobsDir() );
    File [] jobDirs = jobDir.listFiles( filter );
    
    int nJobs = 0;
    if( jobDirs != null ) {
      nJobs = jobDirs.length;
    }
    
    int[] jobno = new int[nJobs];
    for( int i = 0; jobDirs != null && i < jobDirs.length; i++ ) {
      // Names are parsed to ints so that sorting is numeric: "10" comes after "9", not before "2".
      jobno[i] = Integer.parseInt( jobDirs[i].getName() );
    }

    Arrays.sort( jobno );

    Vector<Job> jobVector = new Vector<Job>();

    for( int i = 0; i < jobno.length; i++ ) {
      jobVector.add( new Job( jobno[i] ) );
    }

    Job res[] = new Job[jobVector.size()];
    return jobVector.toArray( res );
  }

  /**
   * Returns the lowest job ID not used by an existing job directory.
   * 
   * @return the next available job ID
   */
  private static String nextJob() {
    IntegerFilter filter = new IntegerFilter();
    File jobDir = new File( getJobsDir() );
    File [] jobIds = jobDir.listFiles( filter );
    
    // An empty or missing spool directory starts numbering at 0.
    if( jobIds == null || jobIds.length == 0 ) {
      return Integer.toString( 0 );
    }
    
    Vector<Integer> intVec = new Vector<Integer>();
    for( int i = 0; i < jobIds.length; i++ ) {
      try {
        intVec.add( Integer.parseInt( jobIds[i].getName() ) );
      } catch( NumberFormatException nfe ) {
      }
    }
    
    int[] intJobIds = new int[intVec.size()];
    for( int i = 0; i < intVec.size(); i++ ) {
      intJobIds[i] = intVec.get( i );
    }
    
    Arrays.sort( intJobIds );

    // The first index whose sorted ID is larger than the index marks a gap. For IDs 0, 1, 3: at
    // i=2, 3 > 2, so "2" is returned.
    for( int i = 0; i < jobIds.length; i++ ) {
      if( intJobIds[i] > i ) {
        return Integer.toString( i );
      }
    }
    
    // No gap was found, so the IDs are 0 to n-1 and n is next; for 0, 1, 2 the result is "3".
    return Integer.toString( intJobIds.length );
  }

}
