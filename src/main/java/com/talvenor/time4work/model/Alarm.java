package com.talvenor.time4work.model;

import java.util.Date;

public final class Alarm {
	public String label;
	public int kind;
	public Date date;
	public int hour;
	public int minute;
	public int repeat;
}
