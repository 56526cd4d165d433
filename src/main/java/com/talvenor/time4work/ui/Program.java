/*
 * Keeps one database and the default preferences in static fields that onCreate fills when the
 * process starts, before any activity, service or receiver is created.
 */
package com.talvenor.time4work.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talvenor.time4work.data.Time4WorkDatabase;

/**
 * The application: opens the one database and the default preferences that every screen,
 * receiver, service, provider and widget reaches through these fields.
 */
public class Program extends Application {
	/**
	 * Stays null until onCreate runs; the tests read and write rows through it directly.
	 */
	public static Time4WorkDatabase database;
	public static SharedPreferences preferences;
	/**
	 * The licence flag. Only the licence logic (NavigationDrawerActivity, LicenseChecker) sets it.
	 */
	public static boolean configFlag;

	@Override
	public void onCreate() {
		super.onCreate();
		// Opening may upgrade the database, and the upgrade writes the preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		database = new Time4WorkDatabase(this);
	}
}
