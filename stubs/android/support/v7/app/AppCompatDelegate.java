/* Stand-in for the appcompat AppCompatDelegate: hands each call on to the activity's window. */
package android.support.v7.app;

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
public class AppCompatDelegate {
	private final Activity activity;

	private AppCompatDelegate(Activity activity) {
		this.activity = activity;
	}

	/** Creates the delegate of an activity; the callback is not used. */
	public static AppCompatDelegate create(Activity activity, Object callback) {
		// The callback is dropped, while appcompat tells it when support action modes start and
		// finish.
		return new AppCompatDelegate(activity);
	}

	/** The action bar, or null when the activity has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = activity.getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}

	public void addContentView(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().addContentView(view, params);
	}

	public MenuInflater getMenuInflater() {
		android.app.ActionBar actionBar = activity.getActionBar();
		return new MenuInflater(actionBar != null ? actionBar.getThemedContext() : activity);
	}

	public void invalidateOptionsMenu() {
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}

	/** The framework has done it already. */
	public void onConfigurationChanged(Configuration newConfig) {
	}

	/** The framework's views are used as they are. */
	public void installViewFactory() {
	}

	/** Nothing to set up before the framework's. */
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Empty here, while appcompat's delegate removes its pending menu work and destroys its action
	 * bar.
	 */
	public void onDestroy() {
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public void onPostResume() {
	}

	public void onStop() {
	}

	/** The window title is set by the framework; the action bar shows it too. */
	public void setTitle(CharSequence title) {
		android.app.ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	public void setContentView(int layoutResId) {
		activity.getWindow().setContentView(layoutResId);
	}

	public void setContentView(View view) {
		activity.getWindow().setContentView(view);
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		activity.getWindow().setContentView(view, params);
	}
}
