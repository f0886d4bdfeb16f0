/*
 * Runs a native command as a subprocess in a working directory, first writing the given data
 * elements there as input files and finally returning chosen output files as byte arrays. run
 * opens the cmd.out log and hands off to runInternal, which stages the inputs, starts a
 * ProcessRunner thread and then polls every 500 ms to report progress, optional checkpoints and
 * interim Results. The runner reads COMMAND_LINE from a __RapidsCommandLine property file, appends
 * args, logs the merged output and sets the volatile processFinished or processFailed flags that
 * end the poll loop. An optional DiskSpaceMonitor kills the process when the directory grows past
 * a quota, and stop() kills it from outside and makes the next poll throw TaskStoppedException.
 */
package com.solsanix.rapids;

import com.solsanix.client.SerializableTask;
import com.solsanix.client.SerializableTaskContext;
import com.solsanix.runtime.DataBuffer;
import com.solsanix.runtime.TaskStoppedException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Non-transient fields are configuration filled through the setters before run and kept by Java
 * serialization; transient fields are rebuilt inside run.
 */
public class NativeWrapperTask implements SerializableTask {

	// Internal serialization version
	private static final long serialVersionUID = 1L;
	
	// Public properties (set via setters)
	private List<String> args;
	/**
	 * Parallel to inFileDataElements: entry i names the local file that receives data element i.
	 */
	private List<String> inFileNames;
	private List<URI> inFileDataElements;
	/**
	 * Parallel to outputFileTargets: local names are read from the working directory, while the
	 * targets are the names handed back in Results.
	 */
	private List<String> outputFileNames;
	private List<String> outputFileTargets;
	/**
	 * With the default -1 the interval product is negative, so only the first pass and the final
	 * pass report.
	 */
	private int reportIntervalMinutes = -1;
	private String taskId;
	private boolean checkpointFlag = false;
	private boolean debugFlag = false;
	/**
	 * When the process fails, any content in this file, even empty content, makes runInternal
	 * abort with an exception.
	 */
	private String exceptionFilePath = null;
	/**
	 * Parsed as a byte count; a non-positive or unparsable value means no disk monitor.
	 */
	private String diskQuota = null;

	// Task state
	private static final double progressIncrement = 0.00001;
	/**
	 * Grows by progressIncrement per report, e.g. 0.00003 after three reports; the final report
	 * sends 1.0 instead.
	 */
	private double progress = 0.0;
	// volatile: set by the runner thread and read by the main loop
	private volatile boolean processFinished = false;
	/**
	 * Also set by run itself on a debug-mode failure, so the returned Results marks the failure.
	 */
	private volatile boolean processFailed = false;
	/**
	 * Copied into Results; set to "" on each report that is not a failure.
	 */
	private String errorString = null;
	private transient SerializableTaskContext context;
	private transient ProcessRunner pr = null;
	private transient String FS, host;
	private transient Writer localLog = null;
	/**
	 * Set by stop() on the runtime's thread and checked once per poll.
	 */
	private transient volatile boolean runtimeWantsMeToStop = false;
	private transient String workingDirectory;

	// Result object posted back to the caller
	public static class Results implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Index-aligned with outputFileNames; a file that is missing or outside the working
		 * directory gives an empty array, not a gap.
		 */
		private List<byte[]> outputFiles;
		private List<String> outputFileNames;
		private boolean processFailed;
		private String errorString;

		Results() {}

		Results(NativeWrapperTask task) throws IOException {
			this.set(task);
		}

		public List<byte[]> getOutputFiles() {
			return outputFiles;
		}

		public List<String> getOutputFileNames() {
			return outputFileNames;
		}

		public boolean getProcessFailed() {
			return processFailed;
		}

		public String getErrorString() {
			return errorString;
		}

		/**
		 * Reads the output files at call time, so an interim Results holds whatever the process
		 * has written so far.
		 */
		void set(NativeWrapperTask task) throws IOException {

			// Read Output(s)
			this.outputFiles = new ArrayList<byte[]>();
			for(int i = 0; i < task.outputFileNames.size(); i++) {
				String outFileName = task.outputFileNames.get(i);
				// Catches names such as "../x" that resolve outside the directory; those still
				// take a slot so indexes stay aligned.
				if(!task.isInWorkingDirectory(outFileName)) {
					task.warn("Resultfile <" + outFileName + "> is outside the working directory.");
					this.outputFiles.add(new byte[0]);
					continue;
				}
				String outFilePath = task.workingDirectory + task.FS + outFileName;
				this.outputFiles.add(task.fileToBytes(outFilePath));
			}
			// The caller sees the target names, not the local names that were read.
			this.outputFileNames = task.outputFileTargets;
			this.processFailed = task.processFailed;
			this.errorString = task.errorString;
		}
	}

	/**
	 * log() is a no-op until localLog is opened below, so only messages after that point reach
	 * cmd.out.
	 */
	public Serializable run(SerializableTaskContext context) throws Exception, TaskStoppedException, IOException {
		this.context = context;
		// Falls back to the JVM's current directory when the tmpdir property is unset.
		this.workingDirectory = System.getProperty("tmpdir", ".");
		
		try {
			host = InetAddress.getLocalHost().toString();
		} catch (Throwable t) {
			host = "UNKNOWN";
			log("Exception while getting localhost address: " + t.getMessage());
		}

		FS = File.separator;
		String logFile = workingDirectory + FS + "cmd.out";
		// Opened in append mode, so a later task in the same directory adds to the existing
		// cmd.out.
		localLog = new BufferedWriter(new FileWriter(new File(logFile), true));

		log("****Task " + this.taskId + " started.****");
		log("Local machine id: " + host);
		log("CheckpointFlag: " + this.checkpointFlag);
		log("DebugFlag: " + this.debugFlag);
		try {
			return runInternal();
		} catch (TaskStoppedException e) {
			// Rethrown untouched so a stop request is never turned into a failed Results.
			throw e;
		} catch (Exception e) {
			// In debug mode any other exception becomes a Results with processFailed true and the
			// exception text, reported at progress 1.0, instead of propagating.
			if(debugFlag) {
				log("Task " + this.taskId + " failed in node " + host + "\n");
				log(e.toString());

				// log exception traceback
				StringWriter trace = new StringWriter();
				PrintWriter pw = new PrintWriter(trace);
				e.printStackTrace(pw);
				pw.flush();
				trace.flush();
				log(trace.toString());

				log("Posting final result.");
				log("Main task thread exiting.");
				this.errorString = e.toString();
				this.processFailed = true;
				this.context.reportProgress(1.0);
				return new Results(this);
			} else {
				throw e;
			}
		} finally {
			// Closed on every exit path, including rethrown exceptions.
			localLog.close();
		}
	}

	/**
	 * This is the "real" work method.
	 */
	public Serializable runInternal() throws Exception, TaskStoppedException, IOException {

		// Copy input File if we have one
		if(inFileNames != null) {
			// The same index i selects from both input lists, so inFileDataElements needs at least
			// as many entries as inFileNames.
			for(int i = 0; i < inFileNames.size(); i++) {
				DataBuffer inFileDataElement = context.getElement(inFileDataElements.get(i));
				String inFileName = inFileNames.get(i);
				// The check runs before writing, so an escaping name aborts the whole task without
				// touching the file.
				if(!isInWorkingDirectory(inFileName)) {
					throw new IOException("Input file name <" + inFileName + "> is outside the working directory.");
				}
				String inFilePath = workingDirectory + FS + inFileName;
				this.writeDataElementToFile(inFileDataElement, inFilePath);
			}
		}

		// start the process
		pr = new ProcessRunner();
		// Started only after all inputs are written, so the command sees them.
		pr.start();

		// Main loop
		int sleepTotalMillis = 0;
		// Minutes become milliseconds in int arithmetic, e.g. 5 gives 300000.
		long reportIntervalMillis = this.reportIntervalMinutes * 60 * 1000;
		while(true) {
			// Check whether the process failed
			if(processFailed) {
				String msg = "Task " + this.taskId + " failed in node " + host + "\n";

				// Holds the kill reason or the exit-code message set by the runner.
				if(pr.getErrorString() != null) {
					msg += pr.getErrorString(); // if error string was set
				}

				String exceptionMsg = pr.getExceptionMessage(); // if exception file exists
				if(exceptionMsg !=  null) { 
					msg += " " + exceptionMsg;
				}

				// An empty exception file reads as "", which is non-null and still aborts; with no
				// file, the failure is reported through a final Results with processFailed true.
				if(exceptionMsg != null) {
					log("ABORTING Task since process failed - " + msg);
					throw new Exception(msg);
				} else {
					this.processFinished = true;
				}
			}

			// Check if we should stop execution due to the task manager requesting so
			if(runtimeWantsMeToStop) {
				// After stop(), a failure with an exception-file message throws the plain
				// Exception above before this check is reached.
				throw new TaskStoppedException();
			}

			// See if it is time to post an update
			if(sleepTotalMillis == 0 ||
					(reportIntervalMillis > 0 && sleepTotalMillis >= reportIntervalMillis) || 
					processFinished) {

				// increment progress
				progress += progressIncrement;
				// The first pass reports at once, e.g. 0.00001, before any sleep.
				context.reportProgress(progress);

				// checkpointing
				if(checkpointFlag) {
					log("Reached checkpoint. Logging checkpoint.");
					context.logCheckpoint(false);
				} else {
					log("Reached checkpoint. Checkpointing not enabled.");
				}

				sleepTotalMillis = 0;
				// processFinished is read once here so the log text and the return decision below
				// agree even if the runner sets the flag in between.
				boolean exitNow = processFinished;
				if(exitNow) {
					log("Posting final result.");
					log("Main task thread exiting.");
				} else {
					String msg = String.format("Posting interim result. Progress: %f", progress);
					log(msg);
				}

				if(processFailed) {
					this.errorString = pr.getErrorString();
				} else {
					this.errorString = "";
				}

				if(exitNow) {
					// Progress is forced to 1.0 before the final Results is returned.
					context.reportProgress(1.0);
					return new Results(this);
				} else {
					// Each interim post builds a new Results, rereading every output file.
					context.postIntermediateResultsObject(progress, new Results(this));
				}
			}

			// Sleep
			try {
				// sleepTotalMillis counts only these sleeps, so the reporting interval ignores
				// time spent reporting.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log("Info: sleep thread interrupted");
			}
			sleepTotalMillis += 500;
		}
	}

	/**
	 * The destroyed process exits with a non-zero code, so the runner marks processFailed; the
	 * flag then makes runInternal throw on its next poll.
	 */
	public void stop() {
		log("Runtime requested task to stop.");
		if(pr != null) {
			pr.kill("Runtime requested task to stop");
		}
		runtimeWantsMeToStop = true;
	}

	public void setInFileNames(List<String> _inFileNames) {
		inFileNames = _inFileNames;
	}
	
	public void setInFileDataElements(List<URI> _inFileDataElements) {
		inFileDataElements = _inFileDataElements;
	}
	
	public void setOutputFileNames(List<String> _outputFileNames) {
		outputFileNames = _outputFileNames;
	}
	
	public void setOutputFileTargets(List<String> _outputFileTargets) {
		outputFileTargets = _outputFileTargets;
	}

	public void setReportIntervalMinutes(int _reportIntervalMinutes) {
		reportIntervalMinutes = _reportIntervalMinutes;
	}

	public void setTaskId(String _taskId) {
		taskId = _taskId;
	}
	
	public void setArgs(List<String> _args) {
		args = _args;
	}
	
	public void setCheckpointFlag(boolean _checkpointFlag) {
		checkpointFlag = _checkpointFlag;
	}
	
	public void setDebugFlag(boolean _debugFlag) {
		debugFlag = _debugFlag;
	}
	
	public void setExceptionFilePath(String _exceptionFilePath) {
		exceptionFilePath = _exceptionFilePath;
	}
	
	public void setDiskQuota(String _diskQuota) {
		diskQuota = _diskQuota;
	}
	
	public void setProgress(double _progress) {
		progress = _progress;
	}
	
	//TODO: determine which other properties need setters and getters

	/**
	 * Error log
	 *
	 * @param message
	 */
	public void error(String message) {
		this.log("ERROR: " + message);
	}

	/**
	 * Warning log
	 *
	 * @param message
	 */
	public void warn(String message) {
		this.log("WARNING: " + message);
	}

	/**
	 * Writes a timestamped message to the local log file
	 *
	 * @param message
	 */
	public void log(String message) {
		// log file is not opened yet
		if (localLog == null) {
			// Messages logged before run opens the file are dropped.
			return;
		}
		Date d = new Date(System.currentTimeMillis());
		String dateStr = DateFormat.getDateTimeInstance().format(d);
		String str = dateStr + ": " + message + "\n";
		try {
			localLog.write(str);
			// Flushed on every message so cmd.out is current even if the JVM dies.
			localLog.flush();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Whether the given file name resolves to a location inside the working directory
	 *
	 * @param fileName
	 * @return true if the resolved file lies within the working directory
	 * @throws IOException
	 */
	private boolean isInWorkingDirectory(String fileName) throws IOException {
		// A null name counts as outside, giving an empty output array or an aborted input copy.
		if(fileName == null) {
			return false;
		}
		// Canonical paths resolve ".." and symbolic links before the prefix test.
		File base = new File(workingDirectory).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as "/work2/x" from matching base "/work"; it
		// also means "" or "." resolves to the base itself and is rejected.
		if(!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getPath().startsWith(basePath);
	}

	/**
	 * copy data file element to local file
	 * @param inputData
	 * @param filePath
	 * @throws IOException 
	 */
	private void writeDataElementToFile(DataBuffer inputData, String filePath) throws IOException {
		InputStream is = inputData.getInputStream();
		File outFile = new File(filePath);
		
		// If the old file cannot be deleted the copy is still tried, and FileOutputStream
		// truncates it.
		if(outFile.exists() && !outFile.delete()) {
			warn("Cant delete file: " + filePath);
		}
		
		// Both streams are closed when the copy ends, including on a read or write error.
		try (is; FileOutputStream os = new FileOutputStream(outFile)) {
			byte[] buf = new byte[1024];
			int i = 0;
			while((i=is.read(buf))!=-1)
			{
				os.write(buf, 0, i);
			}
		}
	}
	
	/**
	 * Local output file to byte array
	 *
	 * @param filePath
	 * @return the file contents, or an empty array if the file does not exist
	 * @throws IOException
	 */
	private byte[] fileToBytes(String filePath) throws IOException {
		// check if file exists
		File f = new File(filePath);
		// A missing file yields an empty array, the same as a name outside the working directory.
		if(!f.exists()) {
			this.warn("Resultfile <" + filePath + "> does not exist.");
			return new byte[0];
		}

		// The whole file is held in memory.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(f))) {
			byte[] buf = new byte[1024];
			int i=0;
			while((i=is.read(buf))!=-1)
			{
				os.write(buf, 0, i);
			}
		}
		return os.toByteArray();
	}

	// ======= Runs the native code locally as a sub-process ========

	public class ProcessRunner extends Thread {
		/**
		 * Assigned and destroyed only while holding this runner's monitor.
		 */
		private Process p = null;
		/**
		 * Stays -1 unless waitFor returns, so a start or read failure is reported as exit code -1.
		 */
		private int exitVal = -1;
		private String errorString = null;
		/**
		 * A relative path resolves against the JVM's current directory, not the working directory.
		 */
		private File exceptionFile = null;
		private DiskSpaceMonitor diskMonitor = null;

		public int getExitVal() {
			return exitVal;
		}
		public String getErrorString() {
			return errorString;
		}

		/**
		 * look for the error and get it
		 *
		 * @return the contents of the exception file, or null
		 */
		public String getExceptionMessage() {
			// Returns null when no exception file is configured or it cannot be read.
			String exceptionString = null;
			if (exceptionFile != null) {

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(exceptionFile);
					byte[] buf  = new byte[1024];
					int c = fis.read(buf);
					// Reads at most the first 1024 bytes; an empty file gives "".
					exceptionString = new String(buf).substring(0, Math.max(c, 0));
					log("Exception file contained <<" + exceptionString + ">>");
				} catch (FileNotFoundException nf) {
					log("Exception file: " + exceptionFile + " non-existent.");
				} catch (IOException ioe) {
					warn("Couldn't open exception file file: " + 
							exceptionFile + " - " + ioe.getMessage());					
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception ign) {
							// ignore
						}
					}
				}
			}
			return exceptionString;
		}

		public void kill() {
			this.kill(null);
		}

		/**
		 * A non-null reason is stored as the runner's errorString.
		 */
		public void kill(String reason) {
			if (reason != null) {
				warn("Killing process. Reason: " + reason);
				this.errorString = reason;
			}
			synchronized(this) {
				if (p != null) {
					p.destroy();
				}
			}
		}

		public void run() {
			File wdir;
			String propertiesFile;
			PropertyFile taskProperties;

			wdir = new File(workingDirectory);
			propertiesFile = workingDirectory + FS + "__RapidsCommandLine";
			// Passing false reads the command file without taking its lock file.
			taskProperties = new PropertyFile(propertiesFile, false);

			String[] command = null;

			Vector<String> cmdLine = new Vector<String>();

			// Read Command line from task specific properties file
			try {
				// The value is split on ';' and trimmed, with empty pieces dropped, e.g. "prog; -v
				// ;;x" gives prog, -v, x.
				command = taskProperties.getStringListProperty("COMMAND_LINE");
			} catch (IOException e) {
				warn("Couldn't open properties file: " + propertiesFile + ": " + e.getMessage());
				// A read error ends the task as finished rather than failed; a missing file gives
				// null and takes the branch below.
				processFinished = true;
				return;
			}

			if (command != null) {
				cmdLine.addAll(Arrays.asList(command));
			} else {
				log("COMMAND_LINE variable undefined.");
				processFinished = true;
				return;
			}

			// set exception file name already to check on status
			// This file is supposed to be the exceptionfile name as given by user
			if (exceptionFilePath != null) {
				exceptionFile = new File(exceptionFilePath);

				try {
					log("EXCEPTION FILE: " + exceptionFile.getCanonicalPath());
				} catch (Exception ign) {
					// ignore
				}
			}

			// if DISK_QUOTA specified: create the disk space monitor thread
			if(diskQuota != null) {
				try {
					// "abc" throws NumberFormatException and is only warned about; "0" or a
					// negative value imposes no quota.
					long quota = Long.parseLong(diskQuota);
					if (quota > 0) {
						warn("Imposing Disk space quota of " + quota + " bytes on directory: " + wdir);
						diskMonitor = new DiskSpaceMonitor(wdir, this, quota);
						// The baseline is taken before the process starts, so files already
						// present, staged inputs included, do not count against the quota.
						diskMonitor.generateBaseline();
					}
				} catch (Exception e) {
					warn("Invalid value for DISK_QUOTA: " + e.getMessage());
				}
			}

			// Append args to cmdLine
			cmdLine.addAll(args);

			try {

				// Output executing command
				StringBuffer cmdLineString = new StringBuffer();
				// The quotes are for the log line only; ProcessBuilder gets the elements unquoted.
				for(int i = 0; cmdLine != null && i < cmdLine.size(); i++) {
					cmdLineString.append('"');
					cmdLineString.append(cmdLine.get(i));
					cmdLineString.append('"');
					cmdLineString.append(' ');
				}
				log("TASK EXECUTING COMMAND:" + cmdLineString.toString());

				InputStream processInputStream;
				synchronized(this) {
					ProcessBuilder pb = new ProcessBuilder(cmdLine);
					pb.directory(wdir);
					// Merging stderr into stdout lets this single reader drain both streams.
					pb.redirectErrorStream(true);
					p = pb.start();
					processInputStream = p.getInputStream();
				}
				if (diskMonitor != null) {
					// The monitor starts only once a process exists for kill() to destroy.
					diskMonitor.start();
				}
				BufferedReader input =
					new BufferedReader(new InputStreamReader(processInputStream));
				// log STDOUT/STDERR of process
				String line;
				log("**** START STDOUT/STDERR ***");
				// Runs until the process closes its output, normally when it exits.
				while ((line = input.readLine()) != null) {
					log("OUTPUT: " + line);
				}
				log("**** END STDOUT/STDERR ***");

				synchronized(this) {
					exitVal = p.waitFor();
				}
				log("Process exited. ExitValue: " + exitVal);
				input.close();
			} catch (InterruptedException err) {
				log(err.toString());
				processFailed = true;
				errorString = err.toString();
				return;
			} catch (IOException err) {
				log(err.toString());
				processFailed = true;
				errorString = err.toString();
				return;
			} finally {
				// Also runs after the catch blocks return, when exitVal is still -1, so their
				// errorString is replaced by "Command failed: exit code = -1".
				if(exitVal != 0) {
					processFailed = true;
					errorString = "Command failed: exit code = " + exitVal;
				} else {
					processFinished = true;
				}
				if (diskMonitor != null) {
					// Stops the monitor whichever way the process ended.
					diskMonitor.stopMonitoring();
				}
			}
		}
	}

	/**
	 * Polls the working directory every 2 seconds and kills the runner's process once the bytes
	 * added since the baseline pass maxDiskBytes.
	 */
	class DiskSpaceMonitor extends Thread {
		private File directory = null;
		private ProcessRunner runner = null;
		private long diskBaseline = 0;
		private long maxDiskBytes = 0;
		/**
		 * Read and written only under this monitor's lock.
		 */
		private boolean stopRequested = false;

		public DiskSpaceMonitor(File dir, ProcessRunner pr, long maxBytes) {
			directory = dir;
			runner = pr;
			maxDiskBytes = maxBytes;
		}

		public synchronized void stopMonitoring() {
			stopRequested = true;
			// The interrupt cuts the 2-second sleep short so the stop is seen promptly.
			interrupt();
		}

		public void generateBaseline() {
			// Computed once; a directory holding 0 bytes gives 0 here and is measured again in
			// run.
			if(this.diskBaseline <= 0) {
				this.diskBaseline = getDirectoryBytes();
			}
		}

		public void run() {
			generateBaseline();
			log("Started DiskSpaceMonitor thread. Baseline disk space: " + diskBaseline);
			while(true) {

				synchronized(this) {
					if(stopRequested) {
						return;
					}
				}

				// E.g. baseline 1000 and current 6000 give 5000, which exceeds a 4000 quota and
				// leads to the kill.
				long totalBytes = getDirectoryBytes() - diskBaseline;
				if (totalBytes > maxDiskBytes) {
					break; // exit loop
				}

				try {
					sleep(2000);
				} catch (InterruptedException e) {
				}

			}
			error("Process exceeded disk space quota of " + maxDiskBytes + " bytes.");
			// Killed without a reason, so the runner's finally supplies the exit-code message.
			runner.kill();
		}

		protected long getDirectoryBytes() {
			long result = 0L;
			List<File> files = getDirListing(directory);

			Iterator<File> i = files.iterator();

			while (i.hasNext()) {
				// Adds file lengths only; directories are flattened by getDirListing.
				result += i.next().length();
			}

			return result;
		}

		protected List<File> getDirListing(File dir) {
			List<File> result = new ArrayList<File>();
			File[] files = dir.listFiles();

			// listFiles returns null for an unreadable directory, which then counts as empty.
			for (int i = 0; files != null && i < files.length; i++) {
				File f = files[i];

				// Recurses into subdirectories, so nested output counts toward the quota.
				if (f.isDirectory()) {
					result.addAll(getDirListing(f));
				} else if (f.isFile()) {
					try {
						result.add(f.getCanonicalFile());
					} catch (IOException ioe) {
						warn("IOException: " + ioe.getMessage());
					}
				}
			}

			return result;
		}
	}

}
