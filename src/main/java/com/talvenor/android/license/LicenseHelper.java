/*
 * Static helpers for the licensing flow. The licensed flag lives under "lflag" in default shared
 * preferences, and re-checks are throttled with timestamps stored in the same preferences. A
 * companion package named after this app's package plus ".license" is used both for the signature
 * test and as the target of the verification intent.
 */
package com.talvenor.android.license;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public final class LicenseHelper {

    public static void startBilling(Activity owner, int mode, String licenseKey, String productId) {
        Intent intent = new Intent(owner, BillingActivity.class);
	    intent.putExtra("licenseKey", licenseKey);
	    intent.putExtra("productId", productId);
	    intent.putExtra("mode", mode);
	    // Request code 18 matches the one LicenseChecker uses for the companion intent, so the
	    // caller's onActivityResult sees both flows under one code.
	    owner.startActivityForResult(intent, 18);
    }

	public static void setLicensed(Context ctx, boolean flag) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		boolean lflag = prefs.getBoolean("lflag", false);
		// Writes only when the value changes; commit blocks until the write is on disk.
		if (lflag != flag)
			prefs.edit().putBoolean("lflag", flag).commit();
	}

	public static boolean isLicenseCheckDue(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		Calendar cal1 = Calendar.getInstance();
		long now = cal1.getTimeInMillis();
		long latency = prefs.getLong("latency", 0);
		boolean due = false;
		// On the first call the current time is recorded and the answer is false, so no check is
		// due until at least one day after first use.
		if (latency == 0) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putLong("latency", now);
			prefEditor.apply();
		}
		else {
			cal1.setTimeInMillis(latency);
			// For example, a timestamp taken at noon on one day makes the check due just after
			// noon the next day. Nothing in this class ever rewrites "latency", so once a day has
			// passed this gate stays open.
			cal1.add(Calendar.DATE, 1);
			if (now > cal1.getTimeInMillis())
				due = true;
		}
		if (!due)
			return false;

		cal1 = Calendar.getInstance();
		now = cal1.getTimeInMillis();
		// A second gate on "lag": when it is set, the check is due only more than three days after
		// it; when it is absent (0) the check counts as due.
		latency = prefs.getLong("lag", 0);
		if (latency != 0) {
			cal1.setTimeInMillis(latency);
			cal1.add(Calendar.DATE, 3);
			return now > cal1.getTimeInMillis();
		}
		return true;
	}

	@SuppressLint("WrongConstant")
	public static boolean hasValidSignature(Context ctx) {
		String pkg = ctx.getPackageName();
		String licPkg = pkg + ".license";
		try {
			// Only a SIGNATURE_MATCH from the package manager counts, so an absent companion
			// package or different signing certificates both yield false.
			return ctx.getPackageManager().checkSignatures(pkg, licPkg) == PackageManager.SIGNATURE_MATCH;
		}
		catch (Exception exc) {
			Log.e(pkg, "LF: " + exc.getMessage());
			return false;
		}
	}

    public static Intent buildMainIntent(Context ctx) {
        String pkg = ctx.getPackageName();
        String licPkg = pkg + ".license";
        Intent intent = new Intent();
        intent.setClassName(licPkg, licPkg + ".MainActivity");
        intent.setAction(pkg + ".actions.LV");
        intent.addCategory("CATEGORY_DEFAULT");
        return intent;
    }

}
