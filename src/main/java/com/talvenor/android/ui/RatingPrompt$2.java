package com.talvenor.android.ui;

import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;

/**
 * Click handler that stores the given date as ratingReminder.
 */
public final class RatingPrompt$2 implements View.OnClickListener {

	final SharedPreferences preferences;
	final Date date;

	public RatingPrompt$2(SharedPreferences sharedPreferences, Date date) {
		this.preferences = sharedPreferences;
		this.date = date;
	}

	public final void onClick(View paramView) {
		// Get reference to an Editor object
		SharedPreferences.Editor editor = this.preferences.edit();

		// Stored as epoch milliseconds; -1 is the value the other two handlers write.
		editor.putLong("ratingReminder", this.date.getTime());
		editor.apply();
	}
}
