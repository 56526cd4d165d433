/*
 * Holds one category's id, name and icon number; CategoriesActivity edits and stores it.
 */
package com.talvenor.time4work.model;

public final class Category {
    
    public int id;
    public String name;
	public int icon;
	
}
