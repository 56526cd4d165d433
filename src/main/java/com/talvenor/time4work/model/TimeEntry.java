/*
 * Plain data holder for one time entry of a task: its date, time, status and notes.
 */
package com.talvenor.time4work.model;

import java.util.Date;

public final class TimeEntry {
	public String notes;
	public int status;
	public Date date;
	public int rowId;
	public int taskId;
	public int time;
}
