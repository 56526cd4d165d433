/* Stand-in for the appcompat ActionBar (shrunk name a): hands on to the framework ActionBar. */
package android.support.v7.app;

import android.app.ActionBar;

public class a {
	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the home button as "up". */
	public void a(boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/** Hides the title, leaving the toolbar's own views (the project spinner) in view. */
	public void a() {
		actionBar.setDisplayShowTitleEnabled(false);
	}
}
