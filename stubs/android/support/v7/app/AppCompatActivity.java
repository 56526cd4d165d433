/* Stand-in for the appcompat AppCompatActivity: the framework's action bar over a Toolbar. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
	private AppCompatDelegate delegate;

	/** Sets the toolbar as the action bar (the theme must have no window action bar). */
	public void setSupportActionBar(Toolbar toolbar) {
		// Unlike appcompat, which builds its own action bar from the toolbar through the delegate,
		// this hands the toolbar to the framework action bar.
		setActionBar(toolbar);
	}

	/** The delegate; its getSupportActionBar() is the action bar. */
	public AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
