/*
 * Entry points the app calls to verify or buy its license. checkLicense marks the app licensed
 * when a companion package has a matching signature, and launches the companion's main activity
 * for a result when isLicenseCheckDue allows. Without a match it starts BillingActivity in check
 * mode. showBuyDialog starts purchase mode once the user confirms.
 */
package com.talvenor.time4work.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.talvenor.android.license.LicenseHelper;
import com.talvenor.android.ui.DialogHelper;
import com.talvenor.time4work.R;
import com.talvenor.time4work.ui.Program;

public final class LicenseChecker {

	public static void checkLicense(final Activity activity) {
		boolean hasSignature = LicenseHelper.hasValidSignature(activity);
		if (hasSignature) {
			// The in-memory flag is set first and then persisted, so both agree.
			Program.configFlag = true;
			LicenseHelper.setLicensed(activity, Program.configFlag);
			Intent intent;
			try {
				if (LicenseHelper.isLicenseCheckDue(activity)) {
					intent = LicenseHelper.buildMainIntent(activity);
					activity.startActivityForResult(intent, 18);
				}
			}
			catch (ActivityNotFoundException e) {
				Program.configFlag = false;
				LicenseHelper.setLicensed(activity, Program.configFlag);
			}
		}
		else
			LicenseHelper.startBilling(activity, 0, "YOUR_LICENSE_KEY", "time4work.license");
	}

	public static void showBuyDialog(final Activity activity) {
		DialogHelper.showDialogRes(activity, 0, R.string.buy_text, R.string.continu, R.string.not_now, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 opens the purchase flow for the same product id used by the check.
				LicenseHelper.startBilling(activity, 1, "YOUR_LICENSE_KEY", "time4work.license");
			}
		});
	}

}
