/*
 * Holds one results column's task identity; ContestResults matches columns on UUID, index, name
 * and description and orders them by original start time.
 */
package com.nordedor.f3k.results;

public class ResultColumn {

	public String taskuuid = null;
	public long taskoriginalstarttime = 0;
	public int taskindex = -1;
	public String taskname = null;
	public String taskdescription = null;
	
		
	ResultColumn(String taskuuid, long taskoriginalstarttime, String taskname, String taskdescription, int taskindex) {
	
		this.taskuuid = taskuuid;
		this.taskoriginalstarttime = taskoriginalstarttime;
		this.taskname = taskname;
		this.taskindex = taskindex;
		this.taskdescription = taskdescription;
	}
	
}
