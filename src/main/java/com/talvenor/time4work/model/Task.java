/*
 * Holds one task's fields and gives two static lateness checks plus an open check on its check-in
 * and check-out times.
 */
package com.talvenor.time4work.model;

import com.talvenor.android.util.DateUtils2;

import java.util.Date;

public final class Task {
	public String name;
	public String notes;
	public int estimatedTime;
	public int progress;
	public int projectId;
	public int repeatTime;
	public float rate;
	public int id;
	public Date checkIn;
	public Date checkOut;
	public String externalId;
	/**
	 * Starts at -1, not 0, since GanttActivity marks a task with slack 0 as critical.
	 */
	public int slack = -1;
	public boolean onHold;
	public boolean billable;
	public boolean milestone;
	public boolean autoScheduled;
	public String resource;
	public int parentId;
	public Date finishDate;
    public int categoryId;
	public boolean parent;
	public Date lastWarning;
	public Date startDate;

    /**
     * True only when nothing is logged, progress is 0, a start date exists and
     * DateUtils2.compareDays(today, startDate) is negative; a null start date is never late.
     */
    public static boolean isLate(int loggedTime, int progress, Date startDate, Date today) {
        return loggedTime == 0 && progress == 0 && startDate != null
				&& DateUtils2.compareDays(today, startDate) < 0;
    }

    /**
     * A null finish date is never late; otherwise the result rests on the sign of
     * DateUtils2.compareDays.
     */
    public static boolean isLate(Date finishDate, Date today) {
        return finishDate != null && DateUtils2.compareDays(today, finishDate) < 0;
    }

    /**
     * Open means checked in and not yet checked out.
     */
    public final boolean isOpen() {
        return checkIn != null && checkOut == null;
    }

	@Override
	public final String toString() {
		return name;
	}

}
