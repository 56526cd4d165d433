/* Stand-in for the support library's FragmentActivity (shrunk name h): a plain framework Activity. */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class h extends Activity {

	/** The fragment manager dialogs are shown on: the framework's own. */
	public FragmentManager b_() {
		return getFragmentManager();
	}
}
