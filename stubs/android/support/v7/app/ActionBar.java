/* Stand-in for the appcompat ActionBar: hands on to the framework ActionBar. */
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the home button as "up". */
	public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/** Shows or hides the title; hidden, the toolbar's own views (the project spinner) stay in view. */
	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}
}
