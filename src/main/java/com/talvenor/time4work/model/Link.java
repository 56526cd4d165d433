package com.talvenor.time4work.model;

public final class Link {
    
    public int fromId;
    public String name;
	public int weight;
	
}
