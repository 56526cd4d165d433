/* Stand-in for the support library's FragmentActivity: a plain framework Activity. */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

	/** The fragment manager dialogs are shown on: the framework's own. */
	public FragmentManager getSupportFragmentManager() {
		// Returns the framework's FragmentManager, where the support library returns its own
		// support FragmentManager.
		return getFragmentManager();
	}
}
