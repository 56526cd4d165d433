/* Stand-in for the support library's ContextCompat: the permission check. */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
	public static int checkSelfPermission(Context context, String permission) {
		// Calls Context.checkSelfPermission, which exists only from API 23; the support library's
		// ContextCompat works on older versions too.
		return context.checkSelfPermission(permission);
	}
}
