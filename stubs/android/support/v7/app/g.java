/* Stand-in for the appcompat AppCompatDelegate (shrunk name g): hands each call on to the activity's window. */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/*
 * The activity may route its own setContentView, addContentView, getMenuInflater and
 * invalidateOptionsMenu through here, so these go to the Window, never back to the activity.
 */
public class g {
	private final Activity activity;

	private g(Activity activity) {
		this.activity = activity;
	}

	/** Creates the delegate of an activity; the callback is not used. */
	public static g a(Activity activity, Object callback) {
		return new g(activity);
	}

	/** The action bar, or null when the activity has none. */
	public a a() {
		ActionBar actionBar = activity.getActionBar();
		return actionBar == null ? null : new a(actionBar);
	}

	/** addContentView */
	public void b(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().addContentView(view, params);
	}

	/** getMenuInflater */
	public MenuInflater b() {
		ActionBar actionBar = activity.getActionBar();
		return new MenuInflater(actionBar != null ? actionBar.getThemedContext() : activity);
	}

	/** invalidateOptionsMenu */
	public void g() {
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}

	/** onConfigurationChanged: the framework has done it already. */
	public void a(Configuration newConfig) {
	}

	/** installViewFactory: the framework's views are used as they are. */
	public void j() {
	}

	/** onCreate: nothing to set up before the framework's. */
	public void a(Bundle savedInstanceState) {
	}

	/** onDestroy */
	public void h() {
	}

	/** onPostCreate */
	public void c() {
	}

	/** onPostResume */
	public void f() {
	}

	/** onStop */
	public void e() {
	}

	/** onTitleChanged: the window title is set by the framework; the action bar shows it too. */
	public void a(CharSequence title) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/** setContentView(int) */
	public void b(int layoutResId) {
		activity.getWindow().setContentView(layoutResId);
	}

	/** setContentView(View) */
	public void a(View view) {
		activity.getWindow().setContentView(view);
	}

	/** setContentView(View, LayoutParams) */
	public void a(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().setContentView(view, params);
	}
}
