/*
 * Plain data holder for one expense, which EditExpenseActivity fills from its inputs and stores.
 */
package com.talvenor.time4work.model;

import java.util.Date;

public final class Expense {
    
	public int projectId;
	public int id;
	public int category;
    public String notes;
    public String currency;
	public String merchant;
	public float value;
	public float rate;
	/**
	 * Status code 0 to 3, the position chosen in EditExpenseActivity's status spinner.
	 */
	public int status;
	public boolean billable;
	public Date date;
    
}
