/* Stand-in for the wearable support library's WearableActivity: a plain framework Activity. */
package android.support.wearable.activity;

import android.app.Activity;

/**
 * Has none of the wearable library's ambient-mode methods.
 */
public class WearableActivity extends Activity {
}
