/*
 * Click handlers for a rating prompt that record the user's answer in the given SharedPreferences
 * under ratingReminder: -1 after opening the store page or declining, or a chosen time in epoch
 * milliseconds when asked to be reminded later. Each writes with apply(), which saves in the
 * background without blocking the click.
 */
package com.talvenor.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.view.View;

import com.talvenor.android.util.AppUtils;

import java.util.Date;

/**
 * Holds the rating buttons' click handlers: OpenStoreListener, RemindLaterListener and
 * StopRemindingListener.
 */
public final class RatingPrompt {

	public static final class OpenStoreListener implements View.OnClickListener {

		final SharedPreferences preferences;
		final String packageName;
		final Activity activity;

		public OpenStoreListener(Activity activity, String packageName, SharedPreferences preferences) {
			this.activity = activity;
			this.packageName = packageName;
			this.preferences = preferences;
		}

		public final void onClick(View view) {
			try {
				// If openUrl throws ActivityNotFoundException for the market: link, the web store
				// address is tried instead.
				AppUtils.openUrl(activity, "market://details?id=" + packageName);
			} catch (ActivityNotFoundException e) {
				AppUtils.openUrl(activity, "http://play.google.com/store/apps/details?id="
						+ packageName);
			}
			final SharedPreferences.Editor editor = this.preferences.edit();
			// -1 marks the prompt as answered, the same value StopRemindingListener writes.
			editor.putLong("ratingReminder", -1L);
			editor.apply();
		}
	}

	public static final class RemindLaterListener implements View.OnClickListener {

		final SharedPreferences preferences;
		final Date date;

		public RemindLaterListener(SharedPreferences sharedPreferences, Date date) {
			this.preferences = sharedPreferences;
			this.date = date;
		}

		public final void onClick(View view) {
			// Get reference to an Editor object
			SharedPreferences.Editor editor = this.preferences.edit();

			// Stores the date given at construction, not the click time, so the caller chooses
			// when the reminder is due.
			editor.putLong("ratingReminder", this.date.getTime());
			editor.apply();
		}
	}

	public static final class StopRemindingListener implements View.OnClickListener {

		final SharedPreferences preferences;

		public StopRemindingListener(SharedPreferences sharedPreferences) {
			this.preferences = sharedPreferences;
		}

		public final void onClick(View view) {
			// Get reference to an Editor object
			SharedPreferences.Editor editor = this.preferences.edit();

			editor.putLong("ratingReminder", -1L);
			editor.apply();
		}
	}
}
