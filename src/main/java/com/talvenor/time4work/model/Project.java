/*
 * Plain data holder for a project; every field is public, and only maxTimeDay starts at a non-zero
 * value.
 */
package com.talvenor.time4work.model;

import java.util.Date;

public final class Project {

    public int id;
    public int color;
    public Date lastWarning;
    public String name;
    public String client;
    public int maxTimeDay = 480;
    public boolean archived;
    public String notes;
    public float maxCost;

}
