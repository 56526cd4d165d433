package com.talvenor.android.ui;

import android.content.SharedPreferences;
import android.view.View;

/**
 * Click handler that writes -1 to ratingReminder, the same value as after rating.
 */
public final class RatingPrompt$3 implements View.OnClickListener {

	final SharedPreferences preferences;

	public RatingPrompt$3(SharedPreferences sharedPreferences) {
		this.preferences = sharedPreferences;
	}

	public final void onClick(View paramView) {
		// Get reference to an Editor object
		SharedPreferences.Editor editor = this.preferences.edit();

		editor.putLong("ratingReminder", -1L);
		editor.apply();
	}
}
