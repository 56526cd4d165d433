/*
 * A PreferenceActivity that hands content-view setup, menu inflation, options-menu invalidation,
 * title changes and lifecycle callbacks to an AppCompatDelegate, so it can be used with AppCompat.
 * The delegate is created lazily by getDelegate and then reused for the life of the activity. In
 * onCreate the delegate runs before super.onCreate. The other lifecycle overrides call super first
 * and then the delegate.
 */
package com.talvenor.time4work.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PreferenceActivity} which implements and proxies the necessary calls to be used with
 * AppCompat.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
  /**
   * Null until the first getDelegate call, then holds the same delegate for the rest of the
   * activity's life.
   */
  private AppCompatDelegate delegate;

  /**
   * Returns the AppCompat delegate, creating it on first use.
   */
  final AppCompatDelegate getDelegate() {
    if (this.delegate == null) {
      // Created with a null callback, so the delegate gets no AppCompatCallback.
      this.delegate = AppCompatDelegate.create(this, null);
    }
    return this.delegate;
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    // No super call: added views go into the delegate's content hierarchy, not straight into the
    // PreferenceActivity window.
    getDelegate().addContentView(view, params);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().getMenuInflater();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  /**
   * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  /**
   * @see android.app.Activity#onCreate(Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // installViewFactory has to run before any view is inflated, so AppCompat can swap in its own
    // widgets. That is why both delegate calls come before super.onCreate.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  /**
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  /**
   * @see android.app.Activity#onPostCreate(Bundle)
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  /**
   * @see android.app.Activity#onPostResume()
   */
  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  /**
   * @see android.app.Activity#onStop()
   */
  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  /**
   * @see android.app.Activity#onTitleChanged(CharSequence, int)
   */
  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // The new title is passed to the delegate so the AppCompat action bar shows it. The color
    // argument is only given to super.
    getDelegate().setTitle(title);
  }

  @Override
  public void setContentView(int layoutResId) {
    // None of the three setContentView overloads calls super. Content is set only through the
    // delegate.
    getDelegate().setContentView(layoutResId);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }
}
