package com.talvenor.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.view.View;

import com.talvenor.android.util.AppUtils;

public final class RatingPrompt$1 implements View.OnClickListener {

	final SharedPreferences preferences;
	final String packageName;
	final Activity activity;

	public RatingPrompt$1(Activity activity, String packageName, SharedPreferences preferences) {
		this.activity = activity;
		this.packageName = packageName;
		this.preferences = preferences;
	}

	/**
	 * Opens the store page for packageName, then writes -1 to ratingReminder even when the
	 * fallback page was opened.
	 */
	public final void onClick(View paramView) {
		Activity activity = this.activity;
		String str = this.packageName;
		try {
			// The market: URI needs a store app; without one, the web page is the fallback.
			AppUtils.openUrl(activity, "market://details?id=" + str);
		} catch (ActivityNotFoundException e) {
			AppUtils.openUrl(activity, "http://play.google.com/store/apps/details?id="
					+ str);
		}
		final SharedPreferences.Editor editor = this.preferences.edit();
		editor.putLong("ratingReminder", -1L);
		editor.apply();
	}
}
