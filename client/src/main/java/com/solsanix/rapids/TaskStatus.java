/*
 * Holds a task's id, its run mode as text, and its progress as a read-only snapshot. The values
 * are set once in the constructor, and there are no setters.
 */
package com.solsanix.rapids;

public class TaskStatus 
{
	private String taskId = null;
	private String taskRunMode = null;
	private double taskProgress = 0.0;
	
	public TaskStatus(String id, String runMode, double progress)
	{
		this.taskId = id;
		this.taskRunMode = runMode;
		this.taskProgress = progress;
	}
	
	public String getId()
	{
		return this.taskId;
	}
	
	public String getRunMode()
	{
		return this.taskRunMode;
	}
	
	public double getProgress()
	{
		return this.taskProgress;
	}
}
