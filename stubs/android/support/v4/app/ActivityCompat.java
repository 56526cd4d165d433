/* Stand-in for the support library's ActivityCompat: asks the framework for permissions. */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	/** Requests the permissions; the answer arrives in the activity's onRequestPermissionsResult. */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Calls the API 23 framework method directly, with none of ActivityCompat's handling for
		// older versions.
		activity.requestPermissions(permissions, requestCode);
	}
}
