/*
 * Starts the target activity with the clear-top flag, then finishes the calling activity so it
 * leaves the back stack.
 */
package com.talvenor.android.ui;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {

	public static void launchAndFinish(Activity from, Class<?> to) {
		Intent myIntent = new Intent(from, to);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(myIntent);
		from.finish();
	}
}
