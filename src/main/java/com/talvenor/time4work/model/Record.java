package com.talvenor.time4work.model;

import java.util.Date;

public final class Record {
    
	public int position;
	public int parentId;
	public int level;
    public String title;
    public String notes;
	public String color;
	public float hours;
	public float cost;
	public int priority;
	public boolean done;
	public Date startDate;
    
}
