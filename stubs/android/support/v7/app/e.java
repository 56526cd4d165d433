/* Stand-in for the appcompat AppCompatActivity (shrunk name e): the framework's action bar over a Toolbar. */
package android.support.v7.app;

import android.support.v4.app.h;
import android.support.v7.widget.Toolbar;

public class e extends h {
	private g delegate;

	/** Sets the toolbar as the action bar (the theme must have no window action bar). */
	public void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The delegate; its a() is the action bar. */
	public g d() {
		if (delegate == null) {
			delegate = g.a(this, null);
		}
		return delegate;
	}
}
