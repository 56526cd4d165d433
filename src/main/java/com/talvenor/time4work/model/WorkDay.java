package com.talvenor.time4work.model;

import java.util.Date;

public final class WorkDay {

    public int dayId;
    public int index;
    public Date date;
    public String label;
    public String code;
    public int workMinutes = 480;
    public boolean isWorking;
    public String comment;
    public float hours;

}
