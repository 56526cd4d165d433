/* Stand-in for the wearable support library's WearableActivity (shrunk name a): a plain framework Activity. */
package android.support.wearable.a;

import android.app.Activity;

public class a extends Activity {
}
