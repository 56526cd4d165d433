package com.talvenor.time4work.model;

import com.talvenor.android.util.DateUtils2;

import java.util.Date;

public final class Job {
	public String name;
	public String notes;
	public int level;
	public int progress;
	public int duration;
	public int lag;
	public float cost;
	public int order;
	public Date startDate;
	public Date endDate;
	public String resource;
	public int parentIndex = -1;
	public boolean critical;
	public boolean milestone;
	public boolean collapsed;
	public boolean selected;
	public String color;
	public int priority;
	public Date deadline;
    public int kind;
	public boolean hidden;
	public Date actualStart;
	public Date actualEnd;

    public static boolean isLate(int progress, int lag, Date startDate, Date endDate) {
        return progress == 0 && lag == 0 && startDate != null
				&& DateUtils2.compareDays(endDate, startDate) < 0;
    }

    public static boolean isLate(Date startDate, Date endDate) {
        return startDate != null && DateUtils2.compareDays(endDate, startDate) < 0;
    }

    public final boolean isOpen() {
        return startDate != null && endDate == null;
    }

	@Override
	public final String toString() {
		return name;
	}

}
