/* Stand-in for the support library's ContextCompat (shrunk name a_2): the permission check. */
package android.support.v4.a;

import android.content.Context;

public class a_2 {

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
	public static int a(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
