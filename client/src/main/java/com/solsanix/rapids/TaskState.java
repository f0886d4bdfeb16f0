/*
 * Tracks the latest known state of a single task: its id, its run mode and its progress. setState
 * replaces all three values from a TaskEvent. The markAs methods force a terminal mode locally
 * without any event. isComplete treats aborted, complete and removed as finished. save writes a
 * header line and the toString line to a file, overwriting any existing content.
 */
package com.solsanix.rapids;

import com.solsanix.client.TaskEvent;
import com.solsanix.client.TaskProxy;
import com.solsanix.client.TaskRunMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TaskState 
{
	private String taskId;	// this will be the rapids task id
	private TaskRunMode runMode;	
	private double progress;
	
	public TaskState(String _taskId)
	{
		this.taskId = _taskId;
		this.runMode = TaskRunMode.UNKNOWN; // unless we have a call to setState we can't determine runMode
		this.progress = 0.0;
	}
  
	public String getTaskId()
	{
		return this.taskId;
	}
	
    public void setState(TaskEvent event) 
    {
    	TaskProxy tp = event.getTaskProxy();
    	// The id is replaced with the proxy's "taskId" attribute, so the id given to the
    	// constructor holds only until the first event arrives.
    	this.taskId = tp.getAttributes().get("taskId");
		this.progress = event.getProgress();
		this.runMode = event.getRunMode();
    }
       
    public void markAsRemoved()
    {
    	runMode = TaskRunMode.REMOVED;
    }

	public void markAsAborted() 
	{
		runMode = TaskRunMode.ABORTED;
	}
    
    public boolean isComplete()
    {
    	// Paused, stopped, unstarted, running and unknown all count as not complete.
    	return (runMode == TaskRunMode.ABORTED) || (runMode == TaskRunMode.COMPLETE) || (runMode == TaskRunMode.REMOVED);
    }

    @Override
    public String toString()
    {
    	// The id is padded on the right to 6 characters and progress shown with 6 decimals, e.g.
    	// "1      0.500000 RUNNING".
    	return String.format("%-6s %8f %s", taskId, progress, getRunModeStr());
    }
    
    public String getRunModeStr()
    {
    	return getRunModeStr(runMode);
    }
    
    public static String getRunModeStr(TaskRunMode runMode)
    {
    	switch(runMode)
    	{
    		case ABORTED : return "ABORTED";
    		case COMPLETE : return "COMPLETE";
    		case PAUSED : return "PAUSED";
    		case REMOVED : return "REMOVED";
    		case RUNNING : return "RUNNING";
    		case STOPPED : return "STOPPED";
    		case UNKNOWN : return "UNKNOWN";
    		case UNSTARTED : return "UNSTARTED";
    		default : return "Invalid Run Mode";
    	}
    }    
    
    public void save(String filePath)
    {
 	   // try-with-resources closes the writer even if a write fails. An IOException is caught and
 	   // left unreported, so callers cannot tell whether the file was written.
 	   try (BufferedWriter out = new BufferedWriter(new FileWriter(new File(filePath)))) {
			out.write("TaskID Progress Mode");
			out.newLine();
			out.write(this.toString());
			out.newLine();
 	   	  } 
 	   catch(IOException e) 
 	   	 {
 		   
 	   	 }
    }
}
