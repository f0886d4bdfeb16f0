/*
 * Immutable holder for a job's ID, a second job ID named for a frontier system, and its launch
 * date, all kept as strings set in the constructor.
 */
package com.solsanix.rapids;

public class JobStatus {
  private String _jobId       = null;
  private String _frontierJobId  = null;
  private String _launchDate  = null;

  public JobStatus(String jobId, String frontierJobId, String launchDate) {
    _jobId         = jobId;
    _frontierJobId  = frontierJobId;
    _launchDate    = launchDate;
  }

  public String getJobId() {
    return _jobId;
  }

  public String getFrontierJobId() {
    return _frontierJobId;
  }

  public String getLaunchDate() {
    return _launchDate;
  }
}
