package com.solsanix.rapids;

import com.solsanix.client.RemoteSessionManager;
import com.solsanix.client.ServerCommunicationException;
import com.solsanix.io.FileDataWrapper;
import com.solsanix.io.InvalidLoginException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Connects to a Solsanix Frontier server and manages jobs and client
 * data elements on it. The server URL and login credentials are read
 * from system properties.
 */
public class FrontierServer {
	
	// Timeout passed to the session manager (two minutes)
    private static final int TWO_MINUTES_IN_MILLIS = 120000;

    // the frontier server connection manager
    private RemoteSessionManager manager = null;
    // true if we are successful in reaching the Solsanix Frontier Server
    private boolean connected = false;
    
    // type of local job id to use - either the job id we get from the server (SERVER), 
    // or the local job id
    public enum JobIdType {LOCAL, SERVER};
    
    /**
     * Establishes our connection to the solsanix server.
     * 
     * You <b>must</b> connect before setting up or working with jobs.
     * 
     * @throws IOException if there's a problem making the connection.
     */
    public void connect() throws IOException {
        String server = null;
    	// A missing property, a bad URL, a communication failure and a bad login all surface as
    	// IOException, so callers handle a single exception type.
    	try {
            server = System.getProperty("server");
            if (server == null) {
                throw new IOException("Couldn't connect to server: server property not set.");
            }
            // Throws MalformedURLException, which the outer catch reports with the offending
            // server string.
            URL serverUrl = new URL(server);
    		try {
                manager = RemoteSessionManager.createManagerWithLoginPrompt(serverUrl,
                        System.getProperty("com.solsanix.frontier.user.username"),
                        System.getProperty("com.solsanix.frontier.user.password"),
                        TWO_MINUTES_IN_MILLIS);

            } catch (ServerCommunicationException e) {
    			throw new IOException("Couldn't establish connection to server.");
            } catch (InvalidLoginException e) {
                throw new IOException("Couldn't log in to server: invalid username/password.");
            }
    	} catch (MalformedURLException e) {
            throw new IOException("Couldn't connect to server: bad server URL: " + server);
    	}
    	// Runs only after the manager is created; connected is set last, so any failure leaves the
    	// object unconnected.
    	manager.reestablish();
    	connected = true;
    }
    
    /**
     * Removes a job from the server.
     * @param jobId Job to remove. Can be either a local or server job id (see jit)
     * @param jit Determines if jobId is a local job id or a server job id
     * @throws IOException if the job can't be found, or if not connected.
     */
    public void removeJob(String jobId, JobIdType jit) throws IOException {
        if (!connected) {
            throw new IOException("Not connected to server.");
        }
    	// A null result from findJob means no match, and that is reported as IOException instead
    	// of being ignored.
    	com.solsanix.client.Job job = findJob(jobId, jit);
    	if (job != null) {
    		// The job handle is reestablished before remove is called on it.
    		job.reestablish();
    		job.remove();
    	} else {
    		throw new IOException("Couldn't find job: " + jobId);
    	}
    	
    }

    /**
     * Returns the status of the jobs on the server.
     * @return An array of JobStatus entries describing jobs on the server;
     * empty if there are none.
     * @throws IOException if not connected.
     */
    public JobStatus[] listJobs() throws IOException {
        if (!connected) {
            throw new IOException("Not connected to server.");
        }
    	Vector<JobStatus> statusVector = new Vector<JobStatus>();
    	for (com.solsanix.client.Job job : manager.getJobs()) {
      	    Map<String,String> map = job.getAttributes();
      	    String jobId = map.get("JobId");
    	    // Missing attributes are shown as "-" so every JobStatus entry has non-null fields.
    	    if (jobId == null) {
    	    	jobId = "-";
    	    }
    	    String launchDate = map.get("LaunchDate");
    	    if (launchDate == null) {
    	    	launchDate = "-";
    	    }
            statusVector.add(new JobStatus(jobId, job.getJobID(), launchDate));
    	}
    	// Passing an array of the exact size lets toArray fill and return that same array; with no
    	// jobs it is empty.
    	JobStatus[] res = new JobStatus[statusVector.size()];
    	return statusVector.toArray(res);
    }
    
    /**
     * Uploads a client data element to the server.
     * @param elementName Element name. Must correspond to a valid native or
     * standard client element name.
     * @return The URI of the data element if it was successfully uploaded.
     * @throws TemplateFormatException declared for callers; an invalid element
     * name is reported as an IOException.
     * @throws IOException if the upload fails, the element name is invalid, or if not connected.
     */
    public URI upload(String elementName) throws TemplateFormatException, IOException {
        if (!connected) {
            throw new IOException("Not connected to server.");
        }
    	URI elementURI = null;
    	try {
    		String elementPath = null;
    		URI clientURI = manager.getClientDataURI();
    		// Resolves the element name against the client data URI, so a relative name becomes a
    		// child of that location.
    		elementURI = clientURI.resolve(elementName);
	        if (TemplateRepository.isNativeClientElement(elementName)) {
	        	// Native elements are packaged into a bundle first and then submitted as a bundle;
	        	// standard elements are uploaded as a single file.
	        	TemplateRepository.generateClientElementBundle(elementName);
	        	elementPath = TemplateRepository.getClientElementBundlePath(elementName);
	            manager.submitElementBundle(elementURI, new FileDataWrapper(new File(elementPath)));	        	
	        } else if (TemplateRepository.isStandardClientElement(elementName)) {
	        	elementPath = TemplateRepository.getClientElementPath(elementName);
	        	manager.submitElement(elementURI, new FileDataWrapper(new File(elementPath)));
	        } else {
				throw new TemplateFormatException("Invalid client element: " + elementName);	        	
	        }
			return elementURI;    		
    	} catch (Exception e) {
			log("Exeception while uploading " + elementName + " - " + e.getMessage());
			throw new IOException(e);
    	}
    }
    
    // Finds a job by its local or server job id
    private com.solsanix.client.Job findJob(String jobId, JobIdType jit) {
    	com.solsanix.client.Job retJob = null;
    	
    	// Any jit other than LOCAL or SERVER, including null, finds nothing.
    	if (jit != JobIdType.LOCAL && jit != JobIdType.SERVER) {
    		return null;
    	}
    	for (com.solsanix.client.Job job : manager.getJobs()) {
    		if (jit == JobIdType.LOCAL) {
    	        Map<String,String> jobAttributes  = job.getAttributes();
    	        // Local ids are matched against the "JobId" attribute and server ids against
    	        // getJobID; the first match wins.
    	        if ((jobAttributes != null) && jobId.equals(jobAttributes.get("JobId"))) {
    	        	retJob = job;
    	        	break;
    	        }    			
    		} else if (jit == JobIdType.SERVER) {
    			if (jobId.equals(job.getJobID())) {
    				retJob = job;
    				break;
    			}
    		}
    	}
    	return retJob;
    }
    
    /**
     * Safe to call repeatedly, because the manager is destroyed only while connected.
     */
    public void disconnect() {
        if (connected) {
    	    manager.destroy(-1);
    	    connected = false;
        }
    }
    
	/**
	 * Writes a timestamped line to stdout and flushes, so output from background processes appears
	 * right away.
	 */
	public static void log(String message) {
		Date d = new Date(System.currentTimeMillis());
		String dateStr = DateFormat.getDateTimeInstance().format(d);
		System.out.println(dateStr + ": " + message);
		System.out.flush();
	}
			
}
